/*
 * A fastjson bean for the current user's profile. Each getter and setter pair carries the same
 * capitalized key, so the keys written and read match the response's spelling. A key absent from
 * the reply leaves its field null.
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The current user's profile as api/SystemUser/GetCurrentUserInfo returns it.
 */
public class ProfileModel
{
    /**
     * The JSON keys come from the annotations on the accessors, not from these m-prefixed field
     * names.
     */
    private String mUserName;
    private String mUserCode;
    private String mBusinessUnitName;
    private String mEmailAddress;
    private String mPhone;

    @JSONField(name = "UserName")
    public String getUserName()
    {
        return mUserName;
    }

    @JSONField(name = "UserName")
    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    @JSONField(name = "UserCode")
    public String getUserCode()
    {
        return mUserCode;
    }

    @JSONField(name = "UserCode")
    public void setUserCode(String userCode)
    {
        mUserCode = userCode;
    }

    @JSONField(name = "BusinessUnitName")
    public String getBusinessUnitName()
    {
        return mBusinessUnitName;
    }

    @JSONField(name = "BusinessUnitName")
    public void setBusinessUnitName(String businessUnitName)
    {
        mBusinessUnitName = businessUnitName;
    }

    @JSONField(name = "EmailAddress")
    public String getEmailAddress()
    {
        return mEmailAddress;
    }

    @JSONField(name = "EmailAddress")
    public void setEmailAddress(String emailAddress)
    {
        mEmailAddress = emailAddress;
    }

    @JSONField(name = "Phone")
    public String getPhone()
    {
        return mPhone;
    }

    @JSONField(name = "Phone")
    public void setPhone(String phone)
    {
        mPhone = phone;
    }
}
