/*
 * Holds one result string in a static field for the page to read. Each getInstance call replaces
 * the stored string, even when it returns the existing object, and clearImageData sets it to an
 * empty string, not null.
 */
package cn.com.garrolix.xrm.jsbridge;

import org.xwalk.core.JavascriptInterface;

public class XrmImageData {


    private static String mResult;
    private static XrmImageData ourInstance;

    public static XrmImageData getInstance(String result) {
        mResult = result;
        if (ourInstance == null) {
            ourInstance = new XrmImageData();
        }
        return ourInstance;
    }

    private XrmImageData() {
    }

    @JavascriptInterface
    public String getXrmImageData() {
        return mResult;
    }

    @JavascriptInterface
    public void clearImageData() {
        mResult = "";
    }
}
