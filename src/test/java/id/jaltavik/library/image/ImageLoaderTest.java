package id.jaltavik.library.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    /**
     * Read once from the app's own resources, by a path relative to the directory the tests run
     * in; class setup fails if the file is missing.
     */
    private static final byte[] PNG = readPng();
    private Activity activity;
    private ImageLoader loader;
    private ServerSocket server;
    private Bitmap loaded;
    private boolean done;

    private static byte[] readPng() {
        try {
            return Files.readAllBytes(Paths.get("src/main/res/mipmap/ai_f_1.png"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        loader = new ImageLoader(activity, -1);
    }

    @After
    public void tearDown() throws IOException {
        // Closing the server socket makes accept throw in the serving thread, which then returns.
        if (server != null) server.close();
    }

    /** Answers each connection on 127.0.0.1 with these bytes once its request is read, then closes it. */
    private String serve(String head, byte[] body) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(head.getBytes());
        reply.write(body);
        // Port 0 picks a free port on loopback, with a backlog of 10.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers; the reply is
                    // sent whatever was asked.
                    while (!in.readLine().isEmpty()) { }
                    socket.getOutputStream().write(reply.toByteArray());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread still blocked in accept can't keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /**
     * Starts a load and waits up to 400 × 25 ms = 10 s, idling the main looper each step so that
     * callbacks posted there run. Returns null on failure or timeout.
     */
    private Bitmap display(String url) throws InterruptedException {
        loader.display(url, 40, null, new ImageLoader.LoadCallback() {
            public void onLoading(View view) { }
            public void onLoaded(View view, Bitmap bitmap) { loaded = bitmap; done = true; }
            public void onFailed(View view) { done = true; }
        });
        for (int i = 0; i < 400 && !done; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loaded;
    }

    @Test
    public void theCacheFolderIsOnExternalStorage() {
        // The expected folder is a hidden directory on external storage, named after the package
        // name's hash code.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "." + activity.getPackageName().hashCode()), loader.cacheDir);
    }

    @Test
    public void aFileUriImageLoads() throws Exception {
        File file = new File(activity.getFilesDir(), "avatar.png");
        Files.write(file.toPath(), PNG);
        assertNotNull(display("file://" + file.getAbsolutePath()));
    }

    @Test
    public void anImageUrlWithAQueryLoads() throws Exception {
        // Content-Length and Connection: close make a complete response.
        String url = serve("HTTP/1.1 200 OK\r\nContent-Length: " + PNG.length + "\r\nConnection: close\r\n\r\n", PNG);
        assertNotNull(display(url + "/avatar.png?size=40"));
    }

    @Test
    public void aDownloadThatBreaksOffLeavesNoCachedFile() throws Exception {
        // The chunk size is hex, so 4000 announces 16384 bytes. The body is the PNG alone, with
        // nothing after it to end the chunked body, so the read fails partway.
        String url = serve("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4000\r\n", PNG) + "/avatar.png";
        assertNull(loader.download(url, 40, 40, 0));
        // The cache file is named by the URL's hashCode, so this checks that no partial file was
        // kept.
        assertFalse(new File(loader.cacheDir, String.valueOf(url.hashCode())).exists());
    }
}
