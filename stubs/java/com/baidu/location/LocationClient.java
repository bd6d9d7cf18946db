/*
 * Stand-in for Baidu's LocationClient (a device's location service), written for this project
 * from the app's calls (CorelibApplication, LocationService). requestLocation hands on to Android:
 * the newest last known fix of LocationManager's enabled providers, with its address from
 * android.location.Geocoder when one is found. With no fix the listeners get diagnostic 62/4.
 * Results are delivered at once, on the thread that calls requestLocation.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    /** Diagnostic for "no fix could be had", with its detail code, as the app's error table reads them. */
    private static final int DIAGNOSTIC_NO_FIX = 62;
    private static final int DIAGNOSTIC_NO_FIX_DETAIL = 4;

    private final Context mContext;
    private final Geocoder mGeocoder;
    private final List<BDAbstractLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context;
        mGeocoder = new Geocoder(context);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public synchronized void registerLocationListener(BDAbstractLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    /** Locates once and tells the registered listeners; does nothing while the client is stopped. */
    public void requestLocation() {
        List<BDAbstractLocationListener> listeners;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            listeners = new ArrayList<>(mListeners);
        }
        BDLocation location = locate();
        for (BDAbstractLocationListener listener : listeners) {
            if (location == null) {
                listener.onLocDiagnosticMessage(DIAGNOSTIC_NO_FIX, DIAGNOSTIC_NO_FIX_DETAIL, "no location fix");
            } else {
                listener.onReceiveLocation(location);
            }
        }
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location fix = null;
        for (String provider : manager.getProviders(true)) {
            if (!mOption.mOpenGps && LocationManager.GPS_PROVIDER.equals(provider)) {
                continue;
            }
            try {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
            } catch (SecurityException e) {
                // no location permission: this provider gives no fix
            }
        }
        if (fix == null) {
            return null;
        }
        BDLocation location = new BDLocation();
        location.mLatitude = fix.getLatitude();
        location.mLongitude = fix.getLongitude();
        location.mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        if (mOption.mIsNeedAddress) {
            try {
                List<Address> addresses = mGeocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    fillAddress(location, addresses.get(0));
                }
            } catch (IOException | IllegalArgumentException e) {
                // no geocoder service or no answer: the fix goes without an address
            }
        }
        return location;
    }

    private void fillAddress(BDLocation location, Address address) {
        location.mAddrStr = text(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
        location.mCountry = text(address.getCountryName());
        location.mProvince = text(address.getAdminArea());
        location.mCity = text(address.getLocality());
        location.mDistrict = text(address.getSubLocality());
        location.mStreet = text(address.getThoroughfare());
        location.mStreetNumber = text(address.getSubThoroughfare());
        String place = text(address.getFeatureName());
        if (mOption.mIsNeedLocationPoiList && !place.isEmpty()) {
            location.mPoiList.add(new Poi(place));
        }
        if (mOption.mIsNeedLocationDescribe) {
            location.mLocationDescribe = place;
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
