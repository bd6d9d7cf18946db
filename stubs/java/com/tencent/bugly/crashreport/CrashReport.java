/*
 * Stand-in for Bugly's CrashReport (a crash-upload service whose client would contact outside
 * hosts), written for this project from the app's calls (CorelibApplication). It only records
 * the call: the app's own CrashHandler keeps writing crash logs.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
    /** What the last initCrashReport call passed; null app id until it is called. */
    static String sAppId;
    static boolean sDebug;

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean debug) {
        sAppId = appId;
        sDebug = debug;
    }
}
