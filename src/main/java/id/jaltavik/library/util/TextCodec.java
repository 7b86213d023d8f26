package id.jaltavik.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible text encoding for encrypted text kept in files and sent over the wire: Base64 of its UTF-8 bytes,
 * on one line.
 */
public class TextCodec {

    public static String encode(String text) {
        // NO_WRAP keeps the output on one line with no line breaks, so decode must be given the
        // same single-line form.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
