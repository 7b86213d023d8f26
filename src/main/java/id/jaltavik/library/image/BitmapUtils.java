/*
 * Provides three bitmap transforms: a centre-crop scale to a target size, a square centre crop,
 * and a circular mask built on the scale step. The public methods return null for a null source or
 * a non-positive size. Otherwise they delegate to private helpers that allocate new bitmaps.
 */
package id.jaltavik.library.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {

    public static Bitmap scaleCrop(Bitmap source, int targetWidth, int targetHeight) {
        return source != null && targetWidth > 0 && targetHeight > 0 ? scaleToFill(source, targetWidth, targetHeight) : null;
    }

    public static Bitmap toCircle(Bitmap source, int size) {
        return source != null && size > 0 ? makeCircle(source, size) : null;
    }

    public static Bitmap squareCrop(Bitmap source, int size) {
        return source != null && size > 0 ? centerSquare(source, size) : null;
    }

    /**
     * Uses the larger of the two scale factors so the scaled image covers the whole target. The
     * image is centred and the overflow falls outside the canvas. Example: 400x200 into 100x100
     * gives xScale 0.25 and yScale 0.5, so scale 0.5, drawn as 200x100 at left -50, top 0.
     */
    private static Bitmap scaleToFill(Bitmap source, int targetWidth, int targetHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        float xScale = (float) targetWidth / sourceWidth;
        float yScale = (float) targetHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (targetWidth - scaledWidth) / 2;
        float top = (targetHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        Bitmap dest = Bitmap.createBitmap(targetWidth, targetHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    private static Bitmap makeCircle(Bitmap source, int size) {
        // Scaled to a size-by-size square first, so the oval and the image cover the same area.
        source = scaleToFill(source, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(new RectF(rect), paint);
        // SRC_IN keeps source pixels only where the opaque oval was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        return output;
    }

    private static Bitmap centerSquare(Bitmap source, int size) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Cuts the largest centred square; for example, 400x200 takes a 200x200 square starting at
        // x=100, which is then scaled to size by size.
        source = width >= height ?
                Bitmap.createBitmap(source, width / 2 - height / 2, 0, height, height) :
                Bitmap.createBitmap(source, 0, height / 2 - width / 2, width, width);
        return Bitmap.createScaledBitmap(source, size, size, true);
    }
}
