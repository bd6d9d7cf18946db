/*
 * Stand-in for Crosswalk's XWalkResourceClient, written for this project from the app's calls:
 * XWalkView routes the WebView's URL overriding, resource requests and page-finished events here.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

import java.io.InputStream;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    /** True when the app handles the URL itself; the view then does not load it. */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    /** An answer for the request, or null to let the view load it. */
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        return null;
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        return new XWalkWebResourceResponse(new WebResourceResponse(mimeType, encoding, data));
    }
}
