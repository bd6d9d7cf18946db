/*
 * Optional result hooks for the HTML resource download; both do nothing unless overridden.
 */
package cn.com.garrolix.xrm.version;

public abstract class DownloadCallback {
    public void onSuccess() {}
    public void onError(String message) {}
}
