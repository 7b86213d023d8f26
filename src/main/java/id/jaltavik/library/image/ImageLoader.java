/*
 * Loads bitmaps for views from local files, http(s) URLs or video thumbnails, shaped into circles,
 * squares or centre-cropped scales. Each request goes through loadInto, which picks a target size
 * and checks an in-memory LRU cache. On a miss it hands the work to a fixed thread pool that tries
 * a transformed-bitmap file on disk, then the raw source, and transforms, saves and caches the
 * result. viewToUrl records the latest request per view, and isBoundTo compares against it, so
 * results for a view that has since been given another request are dropped. Disk files share one
 * directory and are named from url hash codes, which lets clearCacheExcept keep every file for one
 * url.
 */
package id.jaltavik.library.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;

import id.jaltavik.library.util.Validator;
import id.jaltavik.library.network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressWarnings("unused")
public class ImageLoader {

    /**
     * Instance constants rather than static ones; ImageLoadTask switches on the same numeric
     * values.
     */
    public final int MODE_SCALE = 1;
    public final int MODE_CIRCLE = 2;
    public final int MODE_SQUARE = 3;
    public final int SOURCE_FILE = 0;
    public final int SOURCE_URL = 1;
    public final int SOURCE_VIDEO = 2;
    public final int SOURCE_ANY = 3;

    /**
     * Set only from the constructor's Activity, so the delivery paths below post their callbacks
     * to the UI thread.
     */
    Context context;
    File cacheDir;
    private ExecutorService executor;
    /**
     * Holds the cache key for sized requests and the raw url for unsized ones, matching what each
     * worker passes to isBoundTo.
     */
    private Map<View, String> viewToUrl;
    LruCache<String, Bitmap> memoryCache;

    /**
     * A negative resource id selects the default hidden directory name, and the pool always gets
     * four worker threads.
     */
    public ImageLoader(Activity activity, int cacheDirNameId) {
        init(activity, cacheDirNameId > -1 ? activity.getResources().getString(cacheDirNameId) : "", 4);
    }

    private void init(Context context, String cacheDirName, int numberOfThreads) {
        this.context = context;
        this.viewToUrl = Collections.synchronizedMap(new HashMap<View, String>());
        // Holds bitmaps up to an eighth of the heap by their byte counts, dropping the least
        // recently used first.
        this.memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        executor = Executors.newFixedThreadPool(numberOfThreads <= 0 ? 1 : numberOfThreads);
        // Fallback order: external storage under the given name (or a dot followed by the package
        // name's hash when the name is empty), then the app's internal cache dir under the given
        // name, then the internal cache dir itself.
        cacheDir = new File(Environment.getExternalStorageDirectory(), Validator.isEmpty(cacheDirName) ? "." + String.valueOf(this.context.getPackageName().hashCode()) : cacheDirName);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            cacheDir = new File(this.context.getCacheDir().getAbsolutePath(), cacheDirName);
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                cacheDir = this.context.getCacheDir();
            }
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    final boolean isBoundTo(String key, View view) {
        // A request without a view has nothing that can be rebound, so its result is always
        // delivered.
        if (view == null) {
            return true;
        } else if (viewToUrl.containsKey(view)) {
            String boundKey = viewToUrl.get(view);
            return boundKey != null && boundKey.equals(key);
        } else {
            // A view absent from the map was never bound, so results for it are dropped.
            return false;
        }
    }

    /**
     * Graph picture URLs have no image extension, so they are treated as URLs before the extension
     * check. Local paths without an image extension are assumed to be videos; http(s) URLs without
     * one (or with a query string) are still downloaded.
     */
    final int getSourceType(String url) {
        if (url.startsWith("https://graph.facebook.com")) {
            return SOURCE_URL;
        } else {
            int dotIndex = url.lastIndexOf(".");
            String ext = dotIndex > 0 ? url.substring(dotIndex + 1).toLowerCase() : "";
            switch (ext) {
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                    return url.startsWith("file://") || url.startsWith("\\") || url.startsWith("/") ? SOURCE_FILE : SOURCE_URL;
                default:
                    return url.startsWith("file://") || url.startsWith("\\") || url.startsWith("/") ? SOURCE_VIDEO : url.startsWith("http://") || url.startsWith("https://") ? SOURCE_URL : SOURCE_ANY;
            }

        }
    }

    final Bitmap loadFromCache(String key, int width, int height) {
        File file = new File(cacheDir, key);
        return loadFile(file, width, height);
    }

    /**
     * The first pass reads only the dimensions. The sample size then doubles while half of each
     * dimension, divided by it, still exceeds the target on both axes. Example: 2000x1500 for
     * 300x300 gives halves 1000 and 750; size 1 becomes 2 (750>300 and 1000>300), then 4 (375>300
     * and 500>300), and stops at 4 since 187 is not above 300, so the decode is about 500x375.
     */
    final Bitmap decodeSampled(String filePath, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int size = 1;
        if (options.outHeight > height || options.outWidth > width) {
            int heightRatio = options.outHeight / 2;
            int widthRatio = options.outWidth / 2;
            while ((heightRatio / size) > height && (widthRatio / size) > width) {
                size *= 2;
            }
        }
        options.inSampleSize = size;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    final Bitmap loadVideoThumb(String filePath, int width, int height) {
        // The thumbnail is saved as PNG under the path's hash, the same name loadCached checks, so
        // a later request skips extraction. The saved file is then decoded with sampling to the
        // target size.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            OutputStream os = null;
            try {
                File file = new File(cacheDir, String.valueOf(filePath.hashCode()));
                os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                bitmap = loadFile(file, width, height);
            } catch (Exception ignored) {
                try {
                    if (os != null) os.close();
                } catch (Exception e) {
                    e.getMessage();
                }
                bitmap = null;
            }
        }
        return bitmap;
    }

    Bitmap loadCached(String url, int width, int height) {
        // Files named by the plain url hash hold raw downloads or thumbnails, before any mode
        // transform.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        return loadFile(file, width, height);
    }

    private Bitmap loadFile(File file, int width, int height) {
        return file.exists() ? decodeSampled(file.getAbsolutePath(), width, height) : null;
    }

    Bitmap download(String url, int width, int height, int retryCount) {
        // Named from the url as passed in, before the graph picture rewrite below.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        Bitmap bitmap;
        InputStream is = null;
        OutputStream os = null;
        try {
            // Graph picture URLs that end in /picture get an explicit size query; otherwise a
            // redirect=false parameter, if present, is removed.
            if (url.startsWith("https://graph.facebook.com")) {
                if (url.endsWith("/picture"))
                    url += "?width=544&height=544";
                else if (url.contains("&redirect=false"))
                    url = url.replace("&redirect=false", "");
                else if (url.contains("?redirect=false"))
                    url = url.replace("?redirect=false", "");
            }
            // Both the connect timeout and each read timeout are 30 s.
            URLConnection connection = (new URL(url)).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // https connections get a verifier that defers each hostname check to the platform
            // default verifier; both connection kinds follow redirects.
            if (url.startsWith("https://")) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                    }
                });
                ((HttpsURLConnection) connection).setInstanceFollowRedirects(true);
            } else {
                ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
            }
            is = connection.getInputStream();
            os = new FileOutputStream(file);
            int length;
            byte[] buffer = new byte[1024];
            // Copied in 1 KB chunks straight into the cache file, and nothing is decoded until the
            // whole body is on disk.
            length = is.read(buffer, 0, buffer.length);
            while (length != -1) {
                os.write(buffer, 0, length);
                length = is.read(buffer, 0, buffer.length);
            }
            is.close();
            os.close();
            bitmap = loadFile(file, width, height);
        } catch (Exception ignored) {
            // A download that breaks off is closed and its partial file deleted, so no later load
            // decodes it.
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (Exception e) {
                e.getMessage();
            }
            file.delete();
            // Allows up to three retries, so four attempts in all, and each retry happens only
            // while the network reports connected. A null context or an offline network ends with
            // null.
            if (context != null && retryCount < 3) {
                if (NetworkUtils.isNetworkConnected(context))
                    bitmap = download(url, width, height, retryCount + 1);
                else
                    bitmap = null;
            } else {
                bitmap = null;
            }
        }
        return bitmap;
    }

    private void loadInto(final int sourceType, final int mode, final String url, int width, int height, final View view, final LoadCallback callback) {
        // Without a callback there is nowhere to report, so nothing is loaded.
        if (callback == null) {
            return;
        }
        // Out-of-range source types and empty urls fail synchronously on the caller's thread.
        if (sourceType < SOURCE_FILE || sourceType > SOURCE_ANY || Validator.isEmpty(url)) {
            callback.onFailed(view);
            return;
        }
        // no size given: take it from the view
        if (width < 1 && height < 1 && view != null) {
            // Uses the same squaring as ImageLoadTask: circle and square modes take the shorter
            // positive side, so a 200x120 view gives 120x120.
            switch (mode) {
                case MODE_CIRCLE:
                case MODE_SQUARE:
                    width = view.getWidth();
                    height = view.getHeight();
                    if (height > 0 && width > height) width = height;
                    else if (width > 0 && height > width) height = width;
                    else if (width == height) height = width;
                    else if (width > 0 && height < 1) height = width;
                    else if (height > 0 && width < 1) width = height;
                    else {
                        width = 0;
                        height = 0;
                    }
                    break;
                default:
                    width = view.getWidth();
                    height = view.getHeight();
                    break;
            }
        }
        String key = null;
        // A key needs both sides positive; a view that has not been laid out gives 0x0 here and
        // takes the deferred path further down.
        if (width > 0 && height > 0) key = cacheKey(getSourceType(url.toLowerCase()), mode, url, width, height);
        if (key != null) {
            Bitmap bitmap = memoryCache.get(key);
            if (bitmap != null) {
                // A memory hit is delivered synchronously on the caller's thread, with no
                // onLoading call and no binding update.
                callback.onLoaded(view, bitmap);
            } else {
                // Binding before queuing makes any earlier queued request for this view stale.
                if (view != null) viewToUrl.put(view, key);
                callback.onLoading(view);
                final String finalKey = key;
                final int finalWidth = width, finalHeight = height;
                executor.execute(new Runnable() {
                    private Bitmap result;

                    @Override
                    public void run() {
                        // Follows the same stages as ImageLoadTask: the transformed file, then the
                        // raw source by type, then the mode transform and a PNG save under the
                        // key.
                        result = loadFromCache(finalKey, finalWidth, finalHeight);
                        if (result == null) {
                            switch (sourceType) {
                                case SOURCE_URL:
                                    result = loadCached(url, finalWidth, finalHeight);
                                    if (result == null)
                                        result = download(url, finalWidth, finalHeight, 0);
                                    break;
                                case SOURCE_VIDEO:
                                    result = loadCached(url, finalWidth, finalHeight);
                                    if (result == null)
                                        result = loadVideoThumb(url, finalWidth, finalHeight);
                                    break;
                                case SOURCE_FILE:
                                    result = decodeSampled(url.startsWith("file://") ? url.substring(7) : url, finalWidth, finalHeight);
                                    break;
                                case SOURCE_ANY:
                                    result = loadCached(url, finalWidth, finalHeight);
                                    if (result == null)
                                        result = loadVideoThumb(url, finalWidth, finalHeight);
                                    break;
                            }
                            if (result != null) {
                                switch (mode) {
                                    case MODE_CIRCLE:
                                        result = BitmapUtils.toCircle(result, finalWidth);
                                        break;
                                    case MODE_SQUARE:
                                        result = BitmapUtils.squareCrop(result, finalWidth);
                                        break;
                                    case MODE_SCALE:
                                        result = BitmapUtils.scaleCrop(result, finalWidth, finalHeight);
                                        break;
                                }
                                if (result != null) {
                                    OutputStream os = null;
                                    try {
                                        File file = new File(cacheDir, finalKey);
                                        os = new FileOutputStream(file);
                                        result.compress(Bitmap.CompressFormat.PNG, 100, os);
                                        os.flush();
                                        os.close();
                                    } catch (Exception e) {
                                        e.getMessage();
                                        try {
                                            if (os != null) os.close();
                                        } catch (Exception e2) {
                                            e2.getMessage();
                                        }
                                    }
                                }
                            }
                        }
                        if (result != null) {
                            memoryCache.put(finalKey, result);
                            // Cached before the binding check, so a later request for the same key
                            // reuses the work even if this view has moved on.
                            if (!isBoundTo(finalKey, view)) return;
                            // A posted result rechecks the binding on the UI thread, since the
                            // view can be rebound between posting and running.
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isBoundTo(finalKey, view))
                                            callback.onLoaded(view, result);
                                    }
                                });
                            } else {
                                callback.onLoaded(view, result);
                            }
                        } else {
                            if (!isBoundTo(finalKey, view)) return;
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isBoundTo(finalKey, view))
                                            callback.onFailed(view);
                                    }
                                });
                            } else {
                                callback.onFailed(view);
                            }
                        }
                    }
                });
            }
        } else if (view != null) {
            // Unsized requests bind the raw url, which is the value ImageLoadTask checks.
            viewToUrl.put(view, url);
            executor.execute(new ImageLoadTask(this, view, url, mode, sourceType, callback));
        } else {
            // With no size and no view to measure, there is nothing to size the bitmap to.
            callback.onFailed(null);
        }
    }

    final String cacheKey(int sourceType, int mode, String url, int width, int height) {
        // Example: for url hash h, a URL source in circle mode at 100x100 gives "h_" plus the hash
        // of "1_2_100_100". Every variant of one url therefore starts with h, as does the raw file
        // named h alone.
        return String.valueOf(url.hashCode()) + "_" + String.valueOf((sourceType + "_" + mode + "_" + width + "_" + height).hashCode());
    }

    /**
     * Keeps every file whose name starts with the url's hash, raw or transformed, and deletes the
     * rest, falling back to deletion at exit; an empty url deletes nothing.
     */
    public void clearCacheExcept(String url) {
        if (!Validator.isEmpty(url)) {
            String urlHash = String.valueOf(url.hashCode());
            for (File f : cacheDir.listFiles()) {
                if (!f.getName().startsWith(urlHash) && !f.delete()) f.deleteOnExit();
            }
        }
    }

    public void display(String url, int size, View view, LoadCallback callback) {
        if (Validator.isEmpty(url)) return;
        // Always uses circle mode with a square target of the given size; a size of 0 leaves the
        // sizing to the view.
        loadInto(getSourceType(url.toLowerCase()), MODE_CIRCLE, url, size, size, view, callback);
    }

    public void displayDefault(String url, View view, LoadCallback callback) {
        display(url, 0, view, callback);
    }

    /**
     * onLoading is sent only for sized requests that miss the memory cache. onLoaded and onFailed
     * come either synchronously from loadInto or from a worker, in which case they are posted to
     * the UI thread when the context is an Activity.
     */
    public interface LoadCallback {
        void onLoading(View view);

        void onLoaded(View view, Bitmap bitmap);

        void onFailed(View view);
    }
}
