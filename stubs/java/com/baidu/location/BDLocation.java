/*
 * Stand-in for Baidu's BDLocation, written for this project from the app's calls
 * (LocationService.castBDLocation): a fix from Android's LocationManager with the address parts
 * that android.location.Geocoder found for it. Text parts that are unknown read as "".
 */
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

public class BDLocation {
    double mLatitude;
    double mLongitude;
    String mTime = "";
    String mAddrStr = "";
    String mCountry = "";
    String mProvince = "";
    String mCity = "";
    String mDistrict = "";
    String mStreet = "";
    String mStreetNumber = "";
    String mLocationDescribe = "";
    List<Poi> mPoiList = new ArrayList<>();

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Time of the fix, yyyy-MM-dd HH:mm:ss. */
    public String getTime() {
        return mTime;
    }

    /** Always 0 here: the stand-in has no table of fix types. */
    public int getLocType() {
        return 0;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getStreetNumber() {
        return mStreetNumber;
    }

    public String getLocationDescribe() {
        return mLocationDescribe;
    }

    public List<Poi> getPoiList() {
        return mPoiList;
    }
}
