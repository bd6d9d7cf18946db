/*
 * A fastjson bean with four string properties. Each getter and setter pair is annotated with the
 * same key, so the JSON written and the JSON read agree. The class does no encryption itself, so
 * the caller must set pwd to text that is already encrypted, for example by
 * CryptographyUtils.encryptDES. Any property left unset stays null.
 */
package cn.com.garrolix.xrm.authentication;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The body of the login calls: user code, DES-encrypted password and the login log as a plugin.
 */
public class AuthenticationModel {

    private String uid;
    private String pwd;
    private String pluginKey;
    private String pluginContent;

    @JSONField(name = "uid")
    public String getUid() {
        return uid;
    }

    @JSONField(name = "uid")
    public void setUid(String uid) {
        this.uid = uid;
    }

    @JSONField(name = "pwd")
    public String getPwd() {
        return pwd;
    }

    @JSONField(name = "pwd")
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    @JSONField(name = "pluginKey")
    public String getPluginKey() {
        return pluginKey;
    }

    @JSONField(name = "pluginKey")
    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @JSONField(name = "pluginContent")
    public String getPluginContent() {
        return pluginContent;
    }

    @JSONField(name = "pluginContent")
    public void setPluginContent(String pluginContent) {
        this.pluginContent = pluginContent;
    }

}
