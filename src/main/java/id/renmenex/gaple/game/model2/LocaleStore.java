/*
 * Returns a locale code, cached statically after one read of "game_locale"; a null context gives
 * "id" without caching.
 */
package id.renmenex.gaple.game.model2;

import android.content.Context;
import android.content.SharedPreferences;

public class LocaleStore {

    // default id

    private static String localeCode;

    public static String getLocaleCode(Context context) {
        if (localeCode == null) {
            if (context == null) return "id";

            SharedPreferences prefs = context.getSharedPreferences(
                    "game_locale",
                    Context.MODE_PRIVATE
            );
            localeCode = prefs.getString("code","id");
            // Any stored code other than "id", e.g. "fr", becomes "en".
            localeCode = localeCode.equals("id") ? "id" : "en";
        }
        return localeCode;
    }
}
