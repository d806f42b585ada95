package org.kobjects.base64;

/**
 * Stands in for kobjects' Base64 (org.kobjects.base64.Base64), which no package registry serves.
 * Only the member the app calls, handed on to the JDK's java.util.Base64.
 */
public class Base64 {

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
