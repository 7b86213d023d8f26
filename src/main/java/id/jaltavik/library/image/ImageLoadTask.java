/*
 * Runs on the loader's thread pool when a load was requested without a known size. It waits until
 * the view has a size, derives the target dimensions, then follows the same stages as the loader's
 * own worker: the transformed-bitmap file under the cache key, then the raw source chosen by
 * source type, then the mode transform, a PNG save under the key, the memory cache and the
 * callback. Each binding check compares against the url the loader recorded for this view, so a
 * view rebound to another request drops this result.
 */
package id.jaltavik.library.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

class ImageLoadTask implements Runnable {

    final ImageLoader loader;
    final View view;
    final String url;
    final int mode;
    final int sourceType;
    final ImageLoader.LoadCallback callback;
    /**
     * Written on the worker thread and read by the runnable that delivers it on the UI thread.
     */
    Bitmap bitmap;

    ImageLoadTask(ImageLoader loader, View view, String url, int mode, int sourceType, ImageLoader.LoadCallback callback) {
        this.loader = loader;
        this.view = view;
        this.url = url;
        this.mode = mode;
        this.sourceType = sourceType;
        this.callback = callback;
    }

    @Override
    public void run() {
        // wait until the view has been laid out, giving up once it is bound to something else
        boolean ok = false;
        // Polls every 100 ms while the view stays bound to this url; even after a size appears, it
        // sleeps once more and rechecks the binding before going on.
        while (!ok) {
            ok = view.getWidth() > 0 && view.getHeight() > 0;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.getMessage();
            }
            if (!loader.isBoundTo(url, view)) return;
        }
        int width, height;
        // Modes 2 and 3 need a square, so the shorter positive side wins: a 200x120 view gives
        // 120x120, and a 0x80 view gives 80x80.
        switch (mode) {
            case 2:
            case 3:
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
        if (width > 0 && height > 0) {
            // Built with the loader's key scheme, so a file written here is found by a later sized
            // request for the same url, mode and size.
            final String finalKey = loader.cacheKey(loader.getSourceType(url.toLowerCase()), mode, url, width, height);
            // Finds only a previously transformed file; raw downloads and thumbnails are stored
            // under the plain url hash and are read by loadCached instead.
            bitmap = loader.loadFromCache(finalKey, width, height);
            if (bitmap == null) {
                switch (sourceType) {
                    case 1:
                        bitmap = loader.loadCached(url, width, height);
                        if (bitmap == null)
                            bitmap = loader.download(url, width, height, 0);
                        break;
                    case 2:
                        bitmap = loader.loadCached(url, width, height);
                        if (bitmap == null)
                            bitmap = loader.loadVideoThumb(url, width, height);
                        break;
                    case 0:
                        bitmap = loader.decodeSampled(url.startsWith("file://") ? url.substring(7) : url, width, height);
                        break;
                    case 3:
                        bitmap = loader.loadCached(url, width, height);
                        if (bitmap == null)
                            bitmap = loader.loadVideoThumb(url, width, height);
                        break;
                }
                if (bitmap != null) {
                    switch (mode) {
                        case 2:
                            bitmap = BitmapUtils.toCircle(bitmap, width);
                            break;
                        case 3:
                            bitmap = BitmapUtils.squareCrop(bitmap, width);
                            break;
                        case 1:
                            bitmap = BitmapUtils.scaleCrop(bitmap, width, height);
                            break;
                    }
                    // A failed write is swallowed, and the bitmap is still cached in memory and
                    // delivered.
                    if (bitmap != null) {
                        OutputStream os = null;
                        try {
                            File file = new File(loader.cacheDir, finalKey);
                            os = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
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
            if (bitmap != null) {
                // Stored before the binding check, so the work is reused by later requests even
                // when this view has moved on.
                loader.memoryCache.put(finalKey, bitmap);
                if (!loader.isBoundTo(url, view)) return;
                // When the context is an Activity, the callback is posted to the UI thread and the
                // binding is rechecked there, since the view can be rebound between posting and
                // running. Otherwise the callback runs on this worker thread.
                if (loader.context instanceof Activity) {
                    ((Activity) loader.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loader.isBoundTo(url, view))
                                callback.onLoaded(view, bitmap);
                        }
                    });
                } else {
                    callback.onLoaded(view, bitmap);
                }
            } else {
                if (!loader.isBoundTo(url, view)) return;
                if (loader.context instanceof Activity) {
                    ((Activity) loader.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loader.isBoundTo(url, view))
                                callback.onFailed(view);
                        }
                    });
                } else {
                    callback.onFailed(view);
                }
            }
        } else {
            // Reached when the view's size, re-read after the wait, is no longer positive on both
            // sides.
            if (loader.isBoundTo(url, view)) {
                if (loader.context instanceof Activity) {
                    ((Activity) loader.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loader.isBoundTo(url, view))
                                callback.onFailed(view);
                        }
                    });
                } else {
                    callback.onFailed(view);
                }
            }
        }
    }
}
