package id.jaltavik.library.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font from assets once and hands the same Typeface out after that.
 * A font that can't be loaded gives null, so the view keeps its default font.
 */
public class FontCache {
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * synchronized guards the shared static map. Entries are keyed by asset path only, whatever
     * context is passed.
     */
    public static synchronized Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = fontCache.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (Exception e) {
                // A failed load is not cached, so every later call for that name tries the asset
                // again.
                return null;
            }
            fontCache.put(fontName, typeface);
        }
        return typeface;
    }
}
