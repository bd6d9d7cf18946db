/*
 * Stand-in for Crosswalk's XWalkActivity, written for this project from the app's calls
 * (WebViewActivity, WebViewMainActivity): the web view needs no runtime to load here, so it is
 * ready as soon as the subclass's onCreate has run, and onXWalkReady is called then (onPostCreate).
 */
package org.xwalk.core;

import android.app.Activity;
import android.os.Bundle;

public abstract class XWalkActivity extends Activity {

    protected abstract void onXWalkReady();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onXWalkReady();
    }
}
