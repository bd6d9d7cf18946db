/*
 * Gives the page read access to the signed-in user's token, id and name, and to the server base
 * URL and tenant code, each read again on every call through AppUtils or APPServerUriUtil. It also
 * exposes a fixed comma-separated list of feature names the app declares, which the page can read
 * whole or check one name at a time.
 */
package cn.com.garrolix.xrm.jsbridge;

import android.content.Context;

import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;

import java.util.Arrays;
import java.util.List;

import org.xwalk.core.JavascriptInterface;

public class XrmDeviceData {

    private static XrmDeviceData ourInstance;
    private Context context;

    /**
     * getSupportList returns this text as it is; isSupportAction splits it on commas, so each name
     * must be free of commas and surrounding spaces.
     */
    private String supportListString = "openWebView,shareFileSupport,cacheFileSupport,shareUrlDataToWXSupport";

    public static XrmDeviceData getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new XrmDeviceData(context);
        }
        return ourInstance;
    }

    private XrmDeviceData(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getXrmAuthToken() {
        return AppUtils.getUserToken(context);
    }

    @JavascriptInterface
    public  String getXrmBaseUrl(){
        return APPServerUriUtil.GetServerUrl(context);
    }

    @JavascriptInterface
    public  String getXrmTenantCode(){
        return AppUtils.getTenantCode(context);
    }

    @JavascriptInterface
    public String getUserId(){
        return AppUtils.getUserID(context);
    }

    @JavascriptInterface
    public String getUserName(){
        return AppUtils.getUserName(context);
    }

    @JavascriptInterface
    public String getSupportList(){
        return supportListString;
    }

    @JavascriptInterface
    public boolean isSupportAction(String action){
       // Matching is exact and case-sensitive: "openWebView" gives true, while "openwebview", "
       // openWebView", an empty string or null give false.
       List<String> supportList = Arrays.asList(supportListString.split(","));
       return supportList.indexOf(action) > -1 ;
    }
}
