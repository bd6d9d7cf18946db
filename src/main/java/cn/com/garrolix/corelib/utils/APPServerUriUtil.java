/*
 * Resolves the base server URL the app talks to, either from stored settings or by asking an OMS
 * endpoint for the tenant's address. GetServerUrl reads the tenant code and flags through
 * AppUtils. When a fresh lookup is allowed and no manual server is set, GetUrlFromOMS queries the
 * OMS address given by GetOmsUrl. A non-empty answer gets a trailing slash and is saved with
 * AppUtils.setBaseServerUrl, so later calls without refetch read that saved value.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;

import cn.com.garrolix.corelib.rest.RestClient;

public final class APPServerUriUtil {
    /**
     * 获取服务器地址
     * @param regeturl 是否重新从OMS获取地址
     * @return 服务器地址
     */

    public static String GetServerUrl(Context context,boolean regeturl) {
        String tenantCode = AppUtils.getTenantCode(context);
        String url;
        // The stored URL wins whenever the manual-server flag is set or regeturl is false; OMS is
        // queried only when the flag is off and regeturl is true.
        if (AppUtils.getConfigDiyServerState(context) ||(regeturl == false) ) { //设置动态ServerUrl
            url = AppUtils.getBaseServerUrl(context);
        }
        else {
            url = GetUrlFromOMS(context,tenantCode); //根据TenantCode从OMS获取URL
            // An empty result (null tenant code or a failed request) is returned as is and leaves
            // the stored URL untouched.
            if (!StringUtils.isNullOrEmpty(url)) {
                //补全最后的/符号
                url=(url.endsWith("/") ? url : (url + "/"));
                AppUtils.setBaseServerUrl(context,url);  //设置地址
            }
        }
        return url;
    }

    /**
     * 获取服务器地址
     * @return 服务器地址
     */
    public static String GetServerUrl(Context context) {
        return GetServerUrl(context,false);
    }




    public static String GetOmsUrl(Context context){

        // The custom OMS address is used only when it is non-empty and its flag is on; otherwise
        // the fixed default is returned.
        if (!StringUtils.isNullOrEmpty(AppUtils.getOMSServerUrl(context)) && AppUtils.getDiyOmsServerState(context)) { //设置动态ServerUrl
            return AppUtils.getOMSServerUrl(context);
        }else
            return "https://oms.example/";//oms地址
    }




    /**
     * 根据TenantCode从OMS获取URL
     */
    private static String GetUrlFromOMS(Context context,String tenantCode) {

        String OMSUrl = GetOmsUrl(context);
        if (tenantCode == null) return "";

        try {
            RestClient restClient = new RestClient(context);
            restClient.setConnectTimeout(30*1000);
            // The OMS base must end with "/" because the path is appended directly; the tenant
            // code is lowercased, DES-encrypted and URL-encoded into the code parameter.
            String uriString = OMSUrl + "api/CsmCustomerApi/GetCsmCustomerWebUrlByCode?code=" + AppUtils.encodeString(CryptographyUtils.encryptDES(tenantCode.toLowerCase()));
            return restClient.getSync(uriString).replaceAll("\"", ""); //获取完整URL
        } catch (Exception ignored) {
            return "";
        }
    }


}
