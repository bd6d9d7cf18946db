/*
 * Stand-in for Umeng share's Base64 helper, written for this project from the app's calls (the
 * page bridges decode page images with it). Characters outside the Base64 alphabet, such as line
 * breaks, are skipped.
 */
package com.umeng.socialize.net.utils;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decodeBase64(String data) {
        return data == null ? null : java.util.Base64.getMimeDecoder().decode(data);
    }
}
