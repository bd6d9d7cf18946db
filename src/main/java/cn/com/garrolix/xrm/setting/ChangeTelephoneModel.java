/*
 * A one-field fastjson bean; the annotation on both accessors writes and reads the phone number
 * under the key "phoneNumber".
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The body of api/SystemUser/SetUserInfo.
 */
public class ChangeTelephoneModel
{
    private String mPhoneNumber;

    @JSONField(name = "phoneNumber")
    public String getPhoneNumber()
    {
        return mPhoneNumber;
    }

    @JSONField(name = "phoneNumber")
    public void setPhoneNumber(String phoneNumber)
    {
        mPhoneNumber = phoneNumber;
    }
}
