/*
 * Wraps the shared location client behind a singleton that delivers one fix per request, either to
 * a callback or to a blocking caller. Construction configures the client once. getBDLocation
 * stores a callback and starts a request. requestNowtimeLocation clears that callback and polls
 * for up to about ten seconds. The single listener routes each result by whether locationCallback
 * is set: to the callback if so, otherwise into mNowtimeLocation and the two diagnostic-code
 * fields, which the polling loop reads. getInstance must run first, because the static context it
 * stores is used by isLocServiceEnable and the dialog.
 */
package cn.com.garrolix.corelib.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.garrolix.corelib.CorelibApplication;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;

public class LocationService {


    private static LocationService INSTANCE;

    /**
     * Same value as the permission request code on the annotated start and request methods.
     */
    private static final int RC_LOCATION_PERM = 123;
    /**
     * 第一类错误码
     **/
    private int locationCode_1;
    /**
     * 第二类错误码
     **/
    private int locationCode_2;
    public boolean showDialog = true;
    /**
     * Written by the listener and read by the polling loop in requestNowtimeLocation; volatile
     * makes the listener's write visible to the polling thread.
     */
    private volatile Location mNowtimeLocation;

    /**
     * Static, so isLocServiceEnable can use it. It is set only by the constructor, so it keeps the
     * context passed on the first getInstance call.
     */
    private static Context mContext;

    private LocationService(Context context) {
        mContext = context;
        initLocationClient();
    }

    public static LocationService getInstance(Context context) {
        if (INSTANCE == null) {
            // Later calls return this instance and ignore their context argument.
            INSTANCE = new LocationService(context);
        }
        return INSTANCE;
    }

    private void initLocationClient() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // The request interval is in milliseconds, but delivery is still single-shot because the
        // listener calls stop() after each received fix.
        option.setScanSpan(1000);
        option.setIsNeedLocationPoiList(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        CorelibApplication.getLocationClient().setLocOption(option);
    }

    /***
     * 监听位置--单次定位
     **/
    private BDAbstractLocationListener mNowimeListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {

            Location mlocation = castBDLocation(bdLocation);

            if (mlocation != null) {
                // Gives a non-null result a non-empty address, falling back to a message that
                // embeds the coordinates.
                if (StringUtils.isNullOrEmpty(mlocation.getAddress())) {
                    mlocation.setAddress("未能解析位置信息!"+"坐标信息(lat:" + mlocation.getLatitude() + ",lon:" + mlocation.getLongitude() + ")");
                }
                // The callback takes priority. mNowtimeLocation is filled only in blocking mode,
                // where requestNowtimeLocation has cleared the callback.
                if (null != locationCallback) {
                    locationCallback.onSuccess(mlocation);
                } else {
                    mNowtimeLocation = mlocation;
                }
            } else {
                if (null != locationCallback) {
                    locationCallback.onError("定位失败，请稍后重试！");
                } else {
                    mNowtimeLocation = null;
                }
            }

            // Unregisters the listener and stops the client after every result, so each new
            // request must go through startRequestLocation again to re-register.
            stop();
        }

        @Override
        public void onLocDiagnosticMessage(int locType, int diagnosticType, String message) {

            // With a callback set, any diagnostic message stops locating, but only the three
            // failure codes reach onError. Without a callback, the codes are kept so
            // requestNowtimeLocation can attach them to its result.
            if (locationCallback != null) {
                //62、67、167 为定位失败的诊断码
                if (locType == 62 || locType == 167 || locType == 67) {
                    locationCallback.onError(gerErrorInfo(locType, diagnosticType));
                }
                stop();
            } else {
                locationCode_1 = locType;
                locationCode_2 = diagnosticType;
            }
            super.onLocDiagnosticMessage(locType, diagnosticType, message);
        }
    };


    /**
     * 判断定位服务是否开启
     *
     * @return true 表示开启
     */
    public static boolean isLocServiceEnable() {
        // Needs mContext, so getInstance must have been called before this static method.
        LocationManager mlocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mlocationManager != null) {
            // GPS定位
            boolean gps = mlocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 网络定位
            boolean network = mlocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Either provider being enabled counts as enabled.
            return gps || network;
        }
        return false;
    }

    /**
     * 开始定位
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    public void start() {
        startRequestLocation();
    }

    /**
     * 停止定位
     */
    public void stop() {
        if (CorelibApplication.getLocationClient() != null) {
            CorelibApplication.getLocationClient().unRegisterLocationListener(mNowimeListener);
            CorelibApplication.getLocationClient().stop();
        }
        Log.i("StopLocation", "关闭定位");
    }

    private void startRequestLocation(){
        if (isLocServiceEnable()) {
            if (CorelibApplication.getLocationClient() != null) {
                CorelibApplication.getLocationClient().registerLocationListener(mNowimeListener);
                // Starts the client only if it is not already running, then asks for a fresh fix
                // either way.
                if (!CorelibApplication.getLocationClient().isStarted()) {
                    CorelibApplication.getLocationClient().start();
                }
                Log.i("StartLocation", "开启定位");
                CorelibApplication.getLocationClient().requestLocation();
            }
        } else {
            // When the dialog is used, onError fires only if the user taps the confirm button;
            // without the dialog it fires immediately.
            if (showDialog) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("未开启定位服务");
                builder.setMessage("请开启定位服务后重新定位");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (locationCallback != null) locationCallback.onError("定位失败，没有开启定位服务！");

                    }
                });
                // Shown on the main thread: requestNowtimeLocation polls on a worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        builder.show();
                    }
                });
            } else {
                if (locationCallback != null) locationCallback.onError("定位失败，没有开启定位服务！");
            }
        }
    }


    /**
     * 定位回调
     */
    private BDCallback<Location> locationCallback;

    /**
     * 请求立即定位
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    public Location requestNowtimeLocation() {
        // Clearing the callback switches the listener into blocking mode. A pending getBDLocation
        // callback is dropped and will not be notified.
        mNowtimeLocation = null;
        locationCallback = null;
        locationCode_1 = 0;
        locationCode_2 = 0;
        // Runs at most ten one-second waits. start() runs after waits at i = 2, 5 and 8, so the
        // first request goes out about three seconds in, and the loop returns null after roughly
        // ten seconds with no fix.
        for (int i = 0; i <= 9; i++) {

            if (mNowtimeLocation == null) {
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns whatever mNowtimeLocation holds at
                    // that moment.
                    Thread.currentThread().interrupt();
                    break;
                }

                // 每等待三次重新发起一次定位
                if ((i + 1) % 3 == 0) {
                    start();
                }

            } else {
                // Once a fix is seen, the listener is detached and the diagnostic codes recorded
                // during the wait are copied onto the returned location.
                CorelibApplication.getLocationClient().unRegisterLocationListener(mNowimeListener);
                CorelibApplication.getLocationClient().stop();
                mNowtimeLocation.setLocationCode_1(locationCode_1);
                mNowtimeLocation.setLocationCode_2(locationCode_2);
                break;
            }

        }
        return mNowtimeLocation;
    }

    /**
     * BDLocation转Location
     *
     * @param bdLocation 百度的Location
     */
    private Location castBDLocation(BDLocation bdLocation) {
        if (bdLocation == null) {
            return null;
        }

        String Address = "";
        String mPoiName = "";

        // The POI name comes from the first POI entry, or from the location description when the
        // list is null, empty or starts with null.
        if (bdLocation.getPoiList() != null && !bdLocation.getPoiList().isEmpty() && bdLocation.getPoiList().get(0) != null) {
            mPoiName = bdLocation.getPoiList().get(0).getName();
        } else {
            mPoiName = bdLocation.getLocationDescribe();
        }

        Address = formatAddress(bdLocation, mPoiName);

        Location location = new Location();
        location.setLatitude(bdLocation.getLatitude());
        location.setLongitude(bdLocation.getLongitude());
        location.setProvince(bdLocation.getProvince());
        location.setCity(bdLocation.getCity());
        location.setTime(bdLocation.getTime());
        location.setAddress(Address);
        location.setStreet(bdLocation.getStreet());
        location.setCounty(bdLocation.getDistrict());
        location.setStreetNumber(bdLocation.getStreetNumber());
        location.setCountry(bdLocation.getCountry());
        location.setPoiName(mPoiName);
        location.setLocType(bdLocation.getLocType());

        return location;
    }

    /**
     * 设置格式化位置地址
     *
     * @param location BDLocation类型的地址
     * @param mPoiName 位置描述地址
     * @return 返回格式化地址
     */
    private String formatAddress(BDLocation location, String mPoiName) {
        String Address = "";

        // With a full address string, the POI name is appended. Otherwise city, country, street
        // and street number are concatenated in that order, skipping nulls, and become an empty
        // string when all are null.
        if (!StringUtils.isNullOrEmpty(location.getAddrStr())) {
            Address = location.getAddrStr() + mPoiName;
            // The country name, when known, is removed from the combined address string.
            if (location.getCountry() != null)
                Address = Address.replace(location.getCountry(), "");
        } else {
            if (location.getCity() != null) {
                Address += location.getCity();
            }
            if (location.getCountry() != null) {
                Address += location.getCountry();
            }
            if (location.getStreet() != null) {
                Address += location.getStreet();
            }
            if (location.getStreetNumber() != null) {
                Address += location.getStreetNumber();
            }
        }
        return Address;
    }

    /**
     * 获取错误提示
     *
     * @param locType 错误类型码1
     * @param diagnosticType 错误类型码2
     * @return 相应的描述信息
     */
    public String gerErrorInfo(int locType, int diagnosticType) {
        // Returns an empty string for any pair not listed. For example, locType 62 with
        // diagnosticType 4 or 9 shares one message, and locType 67 yields a message only with
        // diagnosticType 3.
        String msg = "";

        if (locType == 62) {
            switch (diagnosticType) {
                case 4:
                case 9:
                    msg = "定位失败，无法获取任何有效定位依据";
                    break;
                case 5:
                    msg = "定位失败，无法获取有效定位依据，请检查运营商网络或者Wi-Fi网络是否正常开启，尝试重新请求定位";
                    break;
                case 6:
                    msg = "定位失败，无法获取有效定位依据，请尝试插入一张sim卡或打开Wi-Fi重试";
                    break;
                case 7:
                    msg = "定位失败，飞行模式下无法获取有效定位依据，请关闭飞行模式重试";
                    break;
            }
        }
        if (locType == 67) {
            switch (diagnosticType) {
                case 3:
                    msg = "定位失败，请您检查您的网络状态";
                    break;
            }
        }
        if (locType == 167) {
            switch (diagnosticType) {
                case 8:
                    msg = "定位失败，请确认您定位的开关打开状态，是否赋予APP定位权限";
                    break;
            }
        }


        return msg;
    }

    /**
     * 获取百度位置
     *
     * @param _bdlocation 回调
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    public <Location> void getBDLocation(BDCallback<cn.com.garrolix.corelib.location.Location> _bdlocation) {
        if (_bdlocation != null) {
            locationCallback = _bdlocation;
            start();
        }
    }

    /**
     * Both methods are empty by default, so subclasses override only the outcome they need. They
     * take the concrete Location class whatever the type argument is.
     */
    public abstract static class BDCallback<Location> {
        public void onSuccess(cn.com.garrolix.corelib.location.Location location) {};

        public void onError(String msg) {};
    }
}
