/*
 * Data holder for a login record: log id, OS, app and H5 versions and device id, each with a
 * getter and setter. The client type has only a getter and returns the constant 1, so every
 * instance reports the same value.
 */
package cn.com.garrolix.corelib.diagnosis;

/**
 * 日志的传输文件
 */
public class LoginLogModel {
    private String LoginLogId;

    private String OsVersion;

    private String AppVersion;

    private String Html5Version;

    private String DeviceId;

    public int getClientType() {
        return ClientType;
    }

    /**
     * Static and final, so it is shared by all instances and is not part of per-object state.
     */
    private static final int ClientType = 1;

    public void setLoginLogId(String loginLogId) {
        this.LoginLogId = loginLogId;
    }

    public String getLoginLogId() {
        return LoginLogId;
    }

    public void setOsVersion(String osVersion) {
        this.OsVersion = osVersion;
    }

    public String getOsVersion() {
        return OsVersion;
    }

    public void setAppVersion(String appVersion) {
        this.AppVersion = appVersion;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setHtml5Version(String html5Version) {
        this.Html5Version = html5Version;
    }

    public String getHtml5Version() {
        return Html5Version;
    }

    public void setDeviceId(String deviceId) {
        this.DeviceId = deviceId;
    }

    public String getDeviceId() {
        return DeviceId;
    }
}
