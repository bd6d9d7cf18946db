/*
 * Holds five string values for a photo watermark in a plain Serializable bean. Every field is a
 * String, which is itself Serializable, so nothing more is needed for it to travel as an extra.
 * Any value that is never set reads back as null.
 */
package cn.com.garrolix.xrm.camera;

import java.io.Serializable;

/**
 * 水印信息，作为Serializable的extra传给PhotoPreviewActivity
 */
public class WaterCameraParamsModel implements Serializable {

    private String day;
    private String hour;
    private String location;
    private String poiInfo;
    private String name;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPoiInfo() {
        return poiInfo;
    }

    public void setPoiInfo(String poiInfo) {
        this.poiInfo = poiInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
