package id.jaltavik.library.util;

import java.util.regex.Pattern;

/**
 * Utility class that contains some validator.
 */

public class Validator {

    /**
     * Allows up to 11 digits, so a match is not guaranteed to fit an int: "99999999999" passes.
     */
    private static Pattern digitsPattern = Pattern.compile("^[0-9]{1,11}$");
    /**
     * Lowercase only; any uppercase letter fails.
     */
    private static Pattern usernamePattern = Pattern.compile("^[a-z0-9._-]{4,16}$");
    private static Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    /**
     * Validate if given {@code text} contains only 1 to 11 digits (0 - 9)
     */
    public static boolean isNumeric(String text) {
        return text != null && digitsPattern.matcher(text).matches();
    }

    /**
     * Validate if given {@code text} has certain {@code length}.
     */
    public static boolean hasLength(String text, int length) {
        // Length is counted in UTF-16 chars, not bytes.
        return text != null && text.length() == length;
    }

    /**
     * Validate if given {@code text} is null or empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Validate if given {@code text} has at least <code>length</code> characters.
     */
    public static boolean hasMinLength(String text, int length) {
        // Null never passes, whatever the length.
        return text != null && text.length() >= length;
    }

}
