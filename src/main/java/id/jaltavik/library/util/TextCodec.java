package id.jaltavik.library.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible text encoding for encrypted text kept in files and sent over the wire: Base64 of its UTF-8 bytes.
 */
public class TextCodec {

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
