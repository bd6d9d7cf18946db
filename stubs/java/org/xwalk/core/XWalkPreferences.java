/*
 * Stand-in for Crosswalk's XWalkPreferences, written for this project from the app's calls
 * (XrmApplication, the web views). Keeps the values; each XWalkView applies them to its
 * android.webkit.WebSettings, and "remote-debugging" goes to WebView's debugging switch.
 */
package org.xwalk.core;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public final class XWalkPreferences {
    private static final Map<String, Boolean> sValues = new HashMap<>();

    private XWalkPreferences() {
    }

    public static synchronized void setValue(String key, boolean enabled) {
        sValues.put(key, enabled);
        if ("remote-debugging".equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }

    static synchronized Boolean getValue(String key) {
        return sValues.get(key);
    }
}
