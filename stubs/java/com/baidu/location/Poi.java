/*
 * Stand-in for Baidu's Poi, written for this project from the app's calls (LocationService reads
 * the name of the first one): a named place at the fix.
 */
package com.baidu.location;

public class Poi {
    private final String mName;

    Poi(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
