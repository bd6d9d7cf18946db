/*
 * Stand-in for Umeng share's Log helper, written for this project from the app's calls: hands on
 * to android.util.Log.
 */
package com.umeng.socialize.utils;

public final class Log {
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
