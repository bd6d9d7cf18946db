/*
 * Stand-in for Baidu's LocationClientOption, written for this project from the app's calls
 * (LocationService). LocationClient reads the options it can honour on Android.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    LocationMode mLocationMode;
    String mCoorType;
    int mScanSpan;
    boolean mIsNeedLocationPoiList;
    boolean mIsNeedLocationDescribe;
    boolean mIsNeedAddress;
    boolean mOpenGps;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    /** Recorded only: the fix is reported in the device's own coordinates. */
    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    /** Recorded only: each requestLocation gives one fix. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedLocationPoiList(boolean need) {
        mIsNeedLocationPoiList = need;
    }

    public void setIsNeedLocationDescribe(boolean need) {
        mIsNeedLocationDescribe = need;
    }

    public void setIsNeedAddress(boolean need) {
        mIsNeedAddress = need;
    }

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }
}
