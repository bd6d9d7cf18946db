/*
 * Stand-in for Crosswalk's XWalkWebResourceRequest, written for this project from the app's
 * calls: the URL of a resource request that XWalkView hands to XWalkResourceClient.
 */
package org.xwalk.core;

import android.net.Uri;

public class XWalkWebResourceRequest {
    private final Uri mUrl;

    XWalkWebResourceRequest(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}
