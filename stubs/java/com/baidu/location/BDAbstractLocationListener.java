/*
 * Stand-in for Baidu's BDAbstractLocationListener, written for this project from the app's calls
 * (LocationService): receives fixes and diagnostic codes from LocationClient.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
