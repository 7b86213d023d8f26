package id.jaltavik.library.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for encrypt or decrypt some string
 */

public class Crypto {

    /**
     * Get MD5 from given text
     */
    public static String md5(String text) throws Exception {
        // Null or empty text throws. getBytes() uses the platform default charset, so non-ASCII
        // text can hash differently across platforms.
        if (Validator.isEmpty(text)) {
            throw new Exception("text empty");
        }
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes());
        byte byteData[] = md.digest();

        StringBuilder sb = new StringBuilder();
        for (byte aByteData : byteData) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so a
            // leading zero is kept. For example, byte 0x0a gives "10a", then "0a". The 16-byte
            // digest yields 32 characters.
            sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Encrypt data using given secret and initialization key
     *
     * @param text     String to encrypt, it will trimed
     * @param secret   Secret key using for encryption, length is 16 characters
     * @param init_key Initialization vector key, length is 16 characters
     * @return Encrypted versin of string text
     * @throws Exception If some error happen
     */
    public static String encrypt(String text, String secret, String init_key) throws Exception {
        // Lengths are checked in chars, but the key and IV are built from UTF-8 bytes. So 16 ASCII
        // characters give 16-byte AES-128 material.
        if (Validator.isEmpty(text) || !Validator.hasLength(secret, 16) || !Validator.hasLength(init_key, 16)) {
            throw new Exception("text empty or secret_key not 16 char or iv_key not 16 char");
        }
        byte[] raw;
        raw = secret.getBytes("UTF-8");
        SecretKeySpec secret_key = new SecretKeySpec(raw, "AES");
        IvParameterSpec iv_key = new IvParameterSpec(init_key.getBytes("UTF-8"));
        return encryptWithKeys(text, secret_key, iv_key);
    }

    /**
     * Encrypt data using given secret and initialization key
     *
     * @param text       String to encrypt, it will trimed
     * @param secret_key Secret key using for encryption, create using SecretKeySpec(byte[] raw, Algorithm)
     * @param iv_key     Initialization vector key, create from IvParameterSpec(byte[] raw)
     * @return Encrypted versin of string text
     * @throws Exception If some error happen
     */
    public static String encryptWithKeys(String text, SecretKeySpec secret_key, IvParameterSpec iv_key) throws Exception {
        // Text is trimmed before the emptiness check, so whitespace-only text throws.
        text = text.trim();
        if (Validator.isEmpty(text) || secret_key == null || iv_key == null) {
            throw new Exception("text empty or secret_key empty or iv_key empty");
        }
        Cipher cipher;
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret_key, iv_key);

        // NoPadding needs a multiple of 16 bytes, so spaces are appended. 5 bytes get 11 spaces,
        // giving 16. An exact 16 bytes still gets a full extra block of 16 spaces, giving 32.
        int len = 16 - (text.getBytes("UTF-8").length % 16);
        for (int i = 0; i < len; i++) {
            text += " ";
        }
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        String res = "";
        // Each byte becomes two lowercase hex digits, so the output is twice the ciphertext
        // length.
        for (byte aEncrypted : encrypted) {
            if ((aEncrypted & 0xff) < 0x10) {
                res += "0" + Integer.toHexString((aEncrypted & 0xFF));
            } else {
                res += Integer.toHexString((aEncrypted & 0xFF));
            }
        }
        return res;
    }

    /**
     * Decrypt data using given secret and initialization key
     *
     * @param text     Hex string to decrypt
     * @param secret   Secret key using for decryption, length is 16 characters
     * @param init_key Initialization vector key, length is 16 characters
     * @return Decrypted versin of string text, trimmed
     * @throws Exception If some error happen
     */
    public static String decrypt(String text, String secret, String init_key) throws Exception {
        if (Validator.isEmpty(text) || !Validator.hasLength(secret, 16) || !Validator.hasLength(init_key, 16)) {
            throw new Exception("text empty or secret_key not 16 char or iv_key not 16 char");
        }
        byte[] raw;
        raw = secret.getBytes("UTF-8");
        SecretKeySpec secretKey = new SecretKeySpec(raw, "AES");
        IvParameterSpec iv_key = new IvParameterSpec(init_key.getBytes("UTF-8"));
        return decryptWithKeys(text, secretKey, iv_key);
    }

    /**
     * Decrypt data using given secret and initialization key
     *
     * @param text       Hex string to decrypt
     * @param secret_key Secret key using for decryption, create using SecretKeySpec(byte[] raw, Algorithm)
     * @param iv_key     Initialization vector key, create from IvParameterSpec(byte[] raw)
     * @return Decrypted versin of string text, trimmed
     * @throws Exception If some error happen
     */
    public static String decryptWithKeys(String text, SecretKeySpec secret_key, IvParameterSpec iv_key) throws Exception {
        // Text is read as hex pairs, and an odd final character is ignored. Non-hex characters
        // throw from parseInt. A byte count that is not a multiple of 16 fails in doFinal.
        if (!Validator.hasMinLength(text, 2) || secret_key == null || iv_key == null) {
            throw new Exception("text min 2 char or secret_key empty or iv_key empty");
        }
        Cipher cipher;
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secret_key, iv_key);

        byte[] enc = new byte[text.length() / 2];
        for (int i = 0; i < enc.length; i++) {
            enc[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }

        byte[] decrypted = cipher.doFinal(enc);
        // Trimming removes the space padding added by encryptWithKeys.
        return new String(decrypted, "UTF-8").trim();
    }

}
