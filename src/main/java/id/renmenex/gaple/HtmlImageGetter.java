/*
 * Supplies drawables for image tags in HTML that Html renders, by mapping a fixed set of file
 * names to bundled images. The constructor records the view width and an icon size derived from
 * the text size, and getDrawable reads them for every image. The coin and star names become small
 * icons sized to the text. The other names become pictures scaled to the view width, or kept at
 * their natural size if no width is known.
 */
package id.renmenex.gaple;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.view.View;

import id.jaltavik.library.util.Validator;

public class HtmlImageGetter implements Html.ImageGetter {
    private Context context;
    /**
     * A value of 0 means no width is known, and pictures then keep their intrinsic size.
     */
    private int viewWidth = 0;
    /**
     * This default of 10 stays in use when the text size passed in is zero or negative.
     */
    private int imageSize = 10;
    public HtmlImageGetter(Context context, View view, int textSize){
        this.context = context;
        if (view != null){
            // The width is read only once, here; a view that has not yet been laid out reports 0.
            viewWidth = view.getWidth();
        }
        if (textSize > 0) {
            // The icon size is the text size plus a fifth of it, using integer division: 20 gives
            // 24, and 14 gives 14 + 2 = 16.
            imageSize = textSize + (textSize / 5);
        }
    }

    @Override
    public Drawable getDrawable(String source) {
        // This drawable is returned even when no image matches, so the caller never gets null; an
        // unknown name yields an empty drawable with no level added.
        LevelListDrawable levelListDrawable = new LevelListDrawable();
        if (!Validator.isEmpty(source)) {
            if (context != null) {
                int imageId = 0;
                boolean resize = false;
                // Any name not listed leaves imageId at 0, and the lookup below is skipped.
                switch (source) {
                    case "p1.jpg":
                        resize = false;
                        imageId = R.drawable.p1;
                        break;
                    case "p2.jpg":
                        resize = false;
                        imageId = R.drawable.p2;
                        break;
                    case "p3.jpg":
                        resize = false;
                        imageId = R.drawable.p3;
                        break;
                    case "c1.jpg":
                        resize = false;
                        imageId = R.drawable.c1;
                        break;
                    case "c2.jpg":
                        resize = false;
                        imageId = R.drawable.c2;
                        break;
                    case "c3.jpg":
                        resize = false;
                        imageId = R.drawable.c3;
                        break;
                    case "c4.jpg":
                        resize = false;
                        imageId = R.drawable.c4;
                        break;
                    case "coin.png":
                        resize = true;
                        imageId = R.mipmap.ic_coin_small;
                        break;
                    case "bintang.png":
                        resize = true;
                        imageId = R.mipmap.ic_level_small;
                        break;
                }

                if (imageId != 0) {
                    Drawable drawable = context.getResources().getDrawable(imageId);
                    if (drawable != null){
                        // The image is registered for level 0, which is the level a new drawable
                        // starts at, so it shows without a call to setLevel.
                        levelListDrawable.addLevel(0,0,drawable);
                        if (resize){
                            // Small icons are sized to match the text
                            levelListDrawable.setBounds(0,0,imageSize,imageSize);
                        } else {
                            if (viewWidth != 0) {
                                // Scale to the view width, keeping the aspect ratio
                                float scaledHeight = (float) viewWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                                // For example, a view 600 wide and an image 200 by 100 give a
                                // height of 600 * 100 / 200 = 300; the cast drops any fraction.
                                levelListDrawable.setBounds(0, 0, viewWidth, (int) scaledHeight);
                            } else {
                                // When no view width is known, the image keeps its intrinsic size.
                                levelListDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            }
                        }
                    }
                }


            }
        }
        return levelListDrawable;
    }
}
