/*
 * Remembers whether the game has run before, using a static string read once from the "game_start"
 * preferences, where a missing "first_time" key reads as "1".
 */
package id.renmenex.gaple.game.model2;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstTimeStore {

    private static String firstTimeValue;

    public static boolean isFirstTime(Context context) {
        if (firstTimeValue == null) {
            // A null context gives true without caching, so a later call with a context still
            // reads storage.
            if (context == null) return true;

            SharedPreferences prefs = context.getSharedPreferences(
                    "game_start",
                    Context.MODE_PRIVATE
            );
            firstTimeValue = prefs.getString("first_time","1");
        }
        return firstTimeValue.equals("1");
    }

    public static void markNotFirstTime(Context context) {
        firstTimeValue = "0";

        SharedPreferences prefs = context.getSharedPreferences(
                "game_start",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing wipes every other key in this file first; apply saves asynchronously while the
        // cache already holds "0".
        editor.clear();
        editor.putString("first_time", firstTimeValue);
        editor.apply();
    }
}
