/*
 * Holds the user returned by a login request. Each getter and setter pair carries a @JSONField
 * name, so fastjson reads and writes the capitalised keys such as SystemUserId and IsLoginFirst.
 * The only logic is the display-name fallback in getFriendlyName.
 */
package cn.com.garrolix.xrm.authentication;

import cn.com.garrolix.corelib.utils.StringUtils;

import com.alibaba.fastjson.annotation.JSONField;

public class AuthenticatedUserModel {

    private String SystemUserId;
    private String UserName;
    private String UserCode;
    private String FriendlyName;
    private int AuthType;
    private String AuthToken;
    private boolean IsLoginFirst;

    @JSONField(name = "SystemUserId")
    public String getSystemUserId() {
        return SystemUserId;
    }

    @JSONField(name = "SystemUserId")
    public void setSystemUserId(String userId) {
        SystemUserId = userId;
    }

    @JSONField(name = "UserName")
    public String getUserName() {
        return UserName;
    }

    @JSONField(name = "UserName")
    public void setUserName(String userName) {
        UserName = userName;
    }

    @JSONField(name = "UserCode")
    public String getUserCode() {
        return UserCode;
    }

    @JSONField(name = "UserCode")
    public void setUserCode(String userCode) {
        UserCode = userCode;
    }

    /**
     * Falls back to UserName whenever StringUtils.isNullOrEmpty reports FriendlyName as null or
     * empty. For example, FriendlyName "" with UserName "admin" returns "admin", and FriendlyName
     * "Admin Zhao" returns "Admin Zhao".
     */
    @JSONField(name = "FriendlyName")
    public String getFriendlyName() {
        return !StringUtils.isNullOrEmpty(FriendlyName) ? FriendlyName : UserName;
    }

    @JSONField(name = "FriendlyName")
    public void setFriendlyName(String friendlyName) {
        FriendlyName = friendlyName;
    }

    @JSONField(name = "AuthType")
    public int getAuthType() {
        return AuthType;
    }

    @JSONField(name = "AuthType")
    public void setAuthType(int authType) {
        AuthType = authType;
    }

    @JSONField(name = "AuthToken")
    public String getAuthToken() {
        return AuthToken;
    }

    @JSONField(name = "AuthToken")
    public void setAuthToken(String authToken) {
        AuthToken = authToken;
    }

    /**
     * The accessor names isLoginFirst and setLoginFirst drop the Is prefix of the field, so the
     * annotations are what tie this pair to the IsLoginFirst key.
     */
    @JSONField(name = "IsLoginFirst")
    public boolean isLoginFirst() {
        return IsLoginFirst;
    }

    @JSONField(name = "IsLoginFirst")
    public void setLoginFirst(boolean loginFirst) {
        IsLoginFirst = loginFirst;
    }

}
