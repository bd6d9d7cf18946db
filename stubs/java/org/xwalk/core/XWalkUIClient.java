/*
 * Stand-in for Crosswalk's XWalkUIClient, written for this project from the app's calls: XWalkView
 * calls onPageLoadStopped when the WebView finishes a page.
 */
package org.xwalk.core;

public class XWalkUIClient {

    public enum LoadStatus {
        FINISHED
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
