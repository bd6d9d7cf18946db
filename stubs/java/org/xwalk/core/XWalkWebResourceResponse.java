/*
 * Stand-in for Crosswalk's XWalkWebResourceResponse, written for this project from the app's
 * calls: the answer XWalkResourceClient gives for an intercepted request, handed on to
 * android.webkit as a WebResourceResponse.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkWebResourceResponse {
    final WebResourceResponse mResponse;

    XWalkWebResourceResponse(WebResourceResponse response) {
        mResponse = response;
    }
}
