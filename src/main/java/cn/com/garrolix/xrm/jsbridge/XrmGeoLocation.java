/*
 * Answers a page's request for the current position synchronously. It checks the fine-location
 * permission, starts the shared LocationService, takes one reading, stops the service and returns
 * the reading as lower-cased JSON. On a missing permission, no reading or an error reported by the
 * service, it returns an empty string, so the page must read "" as no location. Unlike some other
 * bridges, getInstance builds a new object on every call.
 */
package cn.com.garrolix.xrm.jsbridge;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import cn.com.garrolix.corelib.location.Location;
import cn.com.garrolix.corelib.location.LocationService;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;

import org.xwalk.core.JavascriptInterface;

public class XrmGeoLocation {

    private static final int RC_LOCATION_PERM = 123;
    private Context context;

    public static XrmGeoLocation getInstance(Context context) {
        return new XrmGeoLocation(context);
    }

    private XrmGeoLocation(Context context) {
        this.context = context;
    }

    //获取地理位置信息
    @JavascriptInterface
    @Deprecated
    public String getGeoLoaction() {
      // Delegates to getGeoLocation, so both names give the same result.
      return getGeoLocation();
    }

    @JavascriptInterface
    public String getGeoLocation() {
        if(!startLocation()){
            ToastUtils.shortToast(context, "定位失败：没有开启定位权限");
            return "";
        }

        Location loginfo = LocationService.getInstance(context).requestNowtimeLocation();
        if (loginfo != null) {
            LocationService.getInstance(context).stop();
            // The reading's two location codes are turned into an error message; an empty message
            // means the reading is usable.
            String errinfo = LocationService.getInstance(context)
                    .gerErrorInfo(loginfo.getLocationCode_1(), loginfo.getLocationCode_2());
            if (StringUtils.isNullOrEmpty(errinfo)) {
                // Lower-casing applies to the whole JSON text, so keys and string values are both
                // lower-case.
                return JsonUtils.toJSONString(loginfo).toLowerCase();
            } else {
                ToastUtils.shortToast(context, errinfo);
            }
        } else {

            // The permission-hint toast appears only when the permission is missing; if the
            // permission is held but no reading arrives, "" comes back with no message.
            if(!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)){
                ToastUtils.shortToast(context, "定位失败：请开启定位权限");
            }
            LocationService.getInstance(context).stop();
        }

        return "";
    }

    @AfterPermissionGranted(RC_LOCATION_PERM)
    private boolean startLocation() {
        String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION };
        if (EasyPermissions.hasPermissions(context, perms)) {
            LocationService.getInstance(context).start();
            return  true;
        } else {
            EasyPermissions.requestPermissions(context, RC_LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return false;
    }

    @JavascriptInterface
    public void stopLocation () {
        Log.i("StopLocation", "停止定位");
        LocationService.getInstance(context).stop();
    }
}
