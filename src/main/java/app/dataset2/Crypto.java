package app.dataset2;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads values that came back from the server in the form the login's PasswordType names
 * (see DataSetHelper.decryptByConfig): an AES value made by StringUtil.encrypt, or plain
 * Base64 text in a given character set.
 */
public class Crypto {

    /** An AES value made with the key the app encrypts with. */
    public static String decrypt(String text) throws Exception {
        return decryptWithKey(text, "ENCRYPTION_KEY_PLACEHOLDER");
    }

    /** The older form: Base64 text in the platform's character set. */
    public static String decryptLegacy(String text) {
        return decryptWithCharset(text, "");
    }

    /** Base64 text in the named character set; an empty name means the platform's own. */
    public static String decryptWithCharset(String text, String charset) {
        if (text == null)
            return null;
        try {
            byte[] data = java.util.Base64.getDecoder().decode(text.trim());
            Charset cs = charset == null || charset.equals("") ? Charset.defaultCharset() : Charset.forName(charset);
            return new String(data, cs);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** An AES value made by StringUtil.encrypt(text, key). */
    public static String decryptWithKey(String text, String key) throws Exception {
        byte[] data = java.util.Base64.getDecoder().decode(text.trim());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, StringUtil.secretKey(key), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
