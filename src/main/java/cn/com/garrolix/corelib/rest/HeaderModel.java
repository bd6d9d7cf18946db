/*
 * Holds tenant, user, device and version fields and serializes itself to JSON through toString.
 * RestClient sends that JSON as the User-Agent header of every request it builds.
 */
package cn.com.garrolix.corelib.rest;

import cn.com.garrolix.corelib.utils.JsonUtils;

public class HeaderModel {
    public String TenantCode;
    public String UserCode;
    public String Model ;
    public String OS ;
    public String AppVersion;
    public String H5Version;
    public String ROM;

    public HeaderModel(String TenantCode, String UserCode, String Model, String OS, String AppVersion, String H5Version,String ROM) {
        this.TenantCode = TenantCode;
        this.UserCode = UserCode;
        this.Model =  Model;
        this.OS = OS;
        this.AppVersion = AppVersion;
        this.H5Version = H5Version;
        this.ROM = ROM;
    }

    @Override
    public String toString() {
        return JsonUtils.toJSONString(this);
    }
}
