/*
 * Checks Crypto with 16-character key and IV strings: round trips for ASCII, non-ASCII and 16-byte
 * text, a different key not giving the text back, and that encryption with the last test's key and
 * IV strings throws.
 */
package id.jaltavik.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CryptoTest {
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Test
    public void roundTripKeepsAsciiAndNonAsciiText() throws Exception {
        String[] texts = {"{\"name\":\"Budi\"}", "Siti Nurhaliza — café ñ 日本 😀", "exactly16bytes!!"};
        for (String text : texts) {
            String hex = Crypto.encrypt(text, KEY, IV);
            // Expects whole 16-byte blocks written as hex, 32 characters per block.
            assertEquals(0, hex.length() % 32);
            assertEquals(text, Crypto.decrypt(hex, KEY, IV));
        }
    }

    @Test
    public void anotherKeyDoesNotGiveTheText() throws Exception {
        String hex = Crypto.encrypt("hello", KEY, IV);
        // Expects decryption with the wrong key to return a result rather than throw, and that
        // result must differ from the text.
        assertNotEquals("hello", Crypto.decrypt(hex, "abcdef0123456789", IV));
    }

    @Test
    public void keysThatAreNot16CharactersAreRefused() {
        try {
            Crypto.encrypt("hello", "ROOM_DECRYPT_KEY", "ROOM_DECRYPT_IV");
            fail();
        } catch (Exception expected) {
        }
    }
}
