/*
 * Stand-in for Umeng share's UMShareAPI, written for this project from the app's calls
 * (XrmApplication, the web views). Android's share sheet is started without waiting for a
 * result, so there is no activity result to take back.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public final class UMShareAPI {
    private static UMShareAPI sInstance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
