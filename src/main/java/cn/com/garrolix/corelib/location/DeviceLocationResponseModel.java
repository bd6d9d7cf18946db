/*
 * Carries either one location result or a failure reason back to the page.
 */
package cn.com.garrolix.corelib.location;

/**
 * 返回给页面的定位结果：成功时devicelocation有值、error为空串，失败时devicelocation为null、error为原因
 */
public class DeviceLocationResponseModel {
    public Location devicelocation;
    public String error;
}
