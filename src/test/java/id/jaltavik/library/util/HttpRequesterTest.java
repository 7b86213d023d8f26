/*
 * Runs HttpRequester against a JDK HttpServer on loopback that answers every path with 200 and the
 * five-byte body hello. It expects onSuccess with the body for a plain request, and onFailure when
 * cancelAll follows send. Each callback writes a short summary into reported, which await polls
 * while idling the main looper.
 */
package id.jaltavik.library.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    private HttpServer server;
    private String url;
    private String reported;
    private final HttpRequester requester = new HttpRequester();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length 5 matches the body written next.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        server.start();
        // The root context matches every path, so /list is served too.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list";
        requester.setCallback(new HttpRequester.Callback() {
            public void onSuccess(String connectionID, String url, String data) { reported = "success " + data; }
            public void onError(String connectionID, String url, int statusCode, String description) { reported = "error " + statusCode; }
            public void onProgress(String connectionID, String url, long transferred, long total, int percentage) { }
            public void onFailure(String connectionID, String url) { reported = "failure"; }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 200 × 25 ms = 5 s, idling the main looper so callbacks posted there run; returns
     * null if none came.
     */
    private String await() throws InterruptedException {
        for (int i = 0; i < 200 && reported == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reported;
    }

    @Test
    public void aStatus200BodyIsReportedAsSuccess() throws Exception {
        requester.send(url);
        assertEquals("success hello", await());
    }

    @Test
    public void aCancelledRequestIsReportedAsFailure() throws Exception {
        requester.send(url);
        // Cancelled right after send; the test expects the failure callback, not success.
        requester.cancelAll();
        assertEquals("failure", await());
    }
}
