/*
 * Stand-in for Umeng share's WXCallbackActivity, written for this project from the app's calls
 * (WXEntryActivity extends it). Shares go through Android's own share sheet, so no answer from
 * WeChat comes here: the screen closes as soon as it is opened.
 */
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
