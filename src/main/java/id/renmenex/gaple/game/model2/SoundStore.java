/*
 * Keeps the sound on/off flag as a static "1"/"0" string mirrored in the "game_sound" preferences,
 * loaded lazily on the first read with a missing key meaning on.
 */
package id.renmenex.gaple.game.model2;

import android.content.Context;
import android.content.SharedPreferences;

public class SoundStore {

    private static String soundEnabledValue;

    public static void setSoundEnabled(Context context, boolean isEnabled) {
        soundEnabledValue = isEnabled ? "1" : "0";

        SharedPreferences prefs = context.getSharedPreferences(
                "game_sound",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing removes every other key in this file before "enable" is written; the cache
        // changes at once while apply saves asynchronously.
        editor.clear();
        editor.putString("enable", soundEnabledValue);
        editor.apply();
    }

    public static boolean isSoundEnabled(Context context) {
        if (soundEnabledValue == null) {
            // A null context reports enabled without caching, so a later call with a context still
            // reads storage.
            if (context == null) return true;

            SharedPreferences prefs = context.getSharedPreferences(
                    "game_sound",
                    Context.MODE_PRIVATE
            );
            soundEnabledValue = prefs.getString("enable","1");
        }
        return soundEnabledValue.equals("1");
    }
}
