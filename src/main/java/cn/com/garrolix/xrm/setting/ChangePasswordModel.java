/*
 * Request body for a password change; the JSONField annotations make fastjson read and write the
 * keys userName, oldPwd and newPwd instead of the m-prefixed field names. ChangePasswordActivity
 * fills only oldPwd and newPwd, both already DES-encrypted.
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;

public class ChangePasswordModel
{
    private String mOldPwd;
    private String mNewPwd;
    private String mUserName;

    @JSONField(name = "userName")
    public String getUserName()
    {
        return mUserName;
    }

    @JSONField(name = "userName")
    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    @JSONField(name = "oldPwd")
    public String getOldPwd()
    {
        return mOldPwd;
    }

    @JSONField(name = "oldPwd")
    public void setOldPwd(String oldPwd)
    {
        mOldPwd = oldPwd;
    }

    @JSONField(name = "newPwd")
    public String getNewPwd()
    {
        return mNewPwd;
    }

    @JSONField(name = "newPwd")
    public void setNewPwd(String newPwd)
    {
        mNewPwd = newPwd;
    }
}
