/*
 * Stand-in for Crosswalk's XWalkView (a web renderer), written for this project from the app's
 * calls. It is an android.webkit.WebView: the WebView's own client events (page finished, URL
 * overriding, resource requests) are routed to the XWalkUIClient and XWalkResourceClient the app
 * sets, so a page load or a page's URL command reaches the app's code as it would on a device.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

public class XWalkView extends WebView {
    private XWalkUIClient mUIClient;
    private XWalkResourceClient mResourceClient;
    private String mAcceptLanguages;

    public XWalkView(Context context) {
        super(context);
        applyPreferences();
        setWebViewClient(new Router());
    }

    public XWalkView(Context context, Activity activity) {
        this(context);
    }

    private void applyPreferences() {
        WebSettings settings = getSettings();
        Boolean value = XWalkPreferences.getValue("enable-javascript");
        if (value != null) {
            settings.setJavaScriptEnabled(value);
        }
        value = XWalkPreferences.getValue("javascript-can-open-window");
        if (value != null) {
            settings.setJavaScriptCanOpenWindowsAutomatically(value);
        }
        value = XWalkPreferences.getValue("allow-universal-access-from-file");
        if (value != null) {
            settings.setAllowUniversalAccessFromFileURLs(value);
        }
        value = XWalkPreferences.getValue("support-multiple-windows");
        if (value != null) {
            settings.setSupportMultipleWindows(value);
        }
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    /** Sent as the Accept-Language header of the pages this view loads. */
    public void setAcceptLanguages(String acceptLanguages) {
        mAcceptLanguages = acceptLanguages;
    }

    @Override
    public void loadUrl(String url) {
        if (mAcceptLanguages == null) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, Collections.singletonMap("Accept-Language", mAcceptLanguages));
        }
    }

    /** Loads the URL, or the given content with the URL as its base when content is not null. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    /** A WebView draws inside the window, so there is no separate surface to put on top. */
    public void setZOrderOnTop(boolean onTop) {
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }

    private XWalkWebResourceResponse intercept(Uri url) {
        return mResourceClient == null ? null
                : mResourceClient.shouldInterceptLoadRequest(this, new XWalkWebResourceRequest(url));
    }

    private class Router extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return mResourceClient != null && mResourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            XWalkWebResourceResponse response = intercept(Uri.parse(url));
            return response == null ? null : response.mResponse;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            XWalkWebResourceResponse response = intercept(request.getUrl());
            return response == null ? null : response.mResponse;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mResourceClient != null) {
                mResourceClient.onLoadFinished(XWalkView.this, url);
            }
            if (mUIClient != null) {
                mUIClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
            }
        }
    }
}
