package app.dataset2;

import org.kobjects.base64.Base64;

/**
 * Images that come as Base64 text in query results.
 */
public class ImageAssets {

    public static byte[] decode(String base64Image) {
        return Base64.decode(base64Image);
    }
}
