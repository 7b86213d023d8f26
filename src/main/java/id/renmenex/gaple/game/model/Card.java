/*
 * Holds one domino tile's two pip counts, with their sum and double value worked out once. It also
 * builds two drawables once from an image resource: the image as decoded, and a copy rotated 90°.
 * Both drawables rotate the canvas at draw time by a rotation field that the card shares with
 * them. Each drawable getter sets that field to 0 or 180 before returning, so the latest getter
 * call decides how either drawable draws.
 */
package id.renmenex.gaple.game.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * GAPLE GAME - CARD MODEL
 *
 * Card menyimpan DRAWABLE VERSIONS:
 * - normalDrawable: untuk kartu tanpa rotasi bitmap
 * - rotatedDrawable: untuk kartu dengan bitmap dirotasi 90°
 *
 * Semua drawables di-generate SATU KALI saat Card dibuat.
 */
public class Card {
    /**
     * The -1 defaults are overwritten in the constructor; total is the pip sum, e.g. 2 and 5 give
     * 7.
     */
    private int total = -1;
    private int firstPips = -1;
    private int secondPips = -1;
    /**
     * Holds the pip value when both halves match, e.g. 3 and 3 give 3; a non-double such as 2 and
     * 5 keeps -1.
     */
    private int doublePips = -1;
    /**
     * Degrees applied by both drawables when they draw; only the drawable getters change it, to 0
     * or 180.
     */
    private int rotation = 0;

    // RESOURCE
    private int resourceId;

    // BITMAPS
    private Bitmap bitmap = null;    // referensi ke bitmap di drawables
                                     // akan digunakan untuk generate
    private Drawable[] normalLayers = new Drawable[1];
    /**
     * Single-element arrays whose first entry the draw overrides read for the pivot, so they must
     * stay filled once the drawables exist.
     */
    private Drawable[] rotatedLayers = new Drawable[1];
    // Pre-Generated Drawables
    private LayerDrawable normalDrawable;
    /**
     * Both drawables stay null when the card is built with resourceId -1, so their getters then
     * return null.
     */
    private LayerDrawable rotatedDrawable;

    public Card(Activity context, int firstPips, int secondPips, int resourceId) {
        this.resourceId = resourceId;
        this.firstPips = firstPips;
        this.secondPips = secondPips;
        this.total = this.firstPips + this.secondPips;
        this.doublePips = this.firstPips == this.secondPips ? this.firstPips : -1;

        // ═══════════════════════════════════════════════════════════════
        // GENERATE DRAWABLES: normal dan rotated
        // ═══════════════════════════════════════════════════════════════
        if (resourceId != -1) {
            // The normal drawable keeps this first decode, while the field is replaced below by
            // the rotated copy.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);

            // NORMAL DRAWABLE (no rotation)
            normalLayers[0] = new BitmapDrawable(bitmap);
            normalDrawable = new LayerDrawable(normalLayers) {
                @Override
                public void draw(Canvas canvas) {
                    // Save and restore keep the rotation from carrying over to later drawing on
                    // the canvas; the pivot is half the layer bounds, integer-divided, e.g. bounds
                    // 0,0,100,50 turn around (50,25).
                    canvas.save();
                    // ROTATE CANVAS
                    canvas.rotate(Card.this.rotation,
                            normalLayers[0].getBounds().width() / 2,
                            normalLayers[0].getBounds().height() / 2);
                    // DRAW CARD LAYERS
                    super.draw(canvas);
                    canvas.restore();
                }
            };

            // ROTATED DRAWABLE (90° rotation)
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Builds a new bitmap through the 90° matrix with filtering on; from here the field,
            // and so release(), refers to this rotated copy.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            rotatedLayers[0] = new BitmapDrawable(bitmap);
            rotatedDrawable = new LayerDrawable(rotatedLayers) {
                @Override
                public void draw(Canvas canvas) {
                    canvas.save();
                    // ROTATE CANVAS
                    canvas.rotate(Card.this.rotation,
                            rotatedLayers[0].getBounds().width() / 2,
                            rotatedLayers[0].getBounds().height() / 2);
                    // DRAW CARD LAYERS
                    super.draw(canvas);
                    canvas.restore();
                }
            };
        }
    }

    /**
     * Resets the shared rotation to 0, so the next draw of either drawable is upright.
     */
    public Drawable getNormalDrawable() {
        this.rotation = 0;
        return normalDrawable;
    }

    /**
     * Compares the halves in order, so a (2,5) card does not match (5,2); a null argument gives
     * false.
     */
    public boolean matches(Card card) {
        return card != null && firstPips == card.getFirstPips() && secondPips == card.getSecondPips();
    }

    public Drawable getRotatedDrawable() {
        this.rotation = 0;
        return rotatedDrawable;
    }

    /**
     * Setting 180 here also turns the rotated drawable the next time it draws, since the field is
     * shared.
     */
    public Drawable getNormalDrawableFlipped() {
        this.rotation = 180;  // Add 180 degree rotation
        return normalDrawable;
    }

    public Drawable getRotatedDrawableFlipped() {
        this.rotation = 180;  // Add 180 degree rotation
        return rotatedDrawable;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getFirstPips() {
        return firstPips;
    }

    public int getSecondPips() {
        return secondPips;
    }

    public int getTotalPips() {
        return total;
    }

    public int getDoublePips() {
        return doublePips;
    }

    /**
     * Recycles only the bitmap the field holds, the rotated copy when a resource was decoded, and
     * nulls it, so a second call does nothing.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
