/*
 * A plain serializable holder for one location fix. It stores coordinates, address parts from
 * country down to street number, a nearby place name, a result type and two error codes. Each
 * field is read and written only through its own getter and setter. The class holds no logic, and
 * every field stays null or zero until its setter runs.
 */
package cn.com.garrolix.corelib.location;

import java.io.Serializable;

/**
 * 定位结果，由LocationService从百度定位结果转换而来
 */
public class Location implements Serializable {

    /**
     * Primitive doubles, so an unset coordinate reads 0.0 rather than null.
     */
    private double latitude;
    private double longitude;
    private String province;
    private String city;
    /**
     * 定位时间
     */
    private String time;
    /**
     * 格式化后的地址
     */
    private String address;
    /**
     * Street and street number are kept apart, so a caller can build its own address line when the
     * formatted address is missing.
     */
    private String street;
    /**
     * 区县
     */
    private String county;
    private String streetNumber;
    private String country;
    /**
     * 最近的POI名称或位置描述
     */
    private String poiName;
    /**
     * 定位结果类型
     */
    private int locType;
    /**
     * 第一类错误码
     */
    private int locationCode_1;
    /**
     * 第二类错误码
     */
    private int locationCode_2;

    /**
     * The accessors store and return values as given, without checking ranges or null.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPoiName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    /**
     * The result type is stored as a raw int; this class does not interpret it.
     */
    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    /**
     * The underscore names are part of this class's public accessor names, so renaming them
     * changes its interface.
     */
    public int getLocationCode_1() {
        return locationCode_1;
    }

    public void setLocationCode_1(int locationCode_1) {
        this.locationCode_1 = locationCode_1;
    }

    public int getLocationCode_2() {
        return locationCode_2;
    }

    public void setLocationCode_2(int locationCode_2) {
        this.locationCode_2 = locationCode_2;
    }
}
