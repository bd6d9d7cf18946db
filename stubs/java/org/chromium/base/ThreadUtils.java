/*
 * Stand-in for Chromium's ThreadUtils (shipped with Crosswalk), written for this project from the
 * app's calls: runs a task on the main thread, at once when already there.
 */
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
