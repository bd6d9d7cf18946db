/*
 * A fastjson bean whose annotated accessor pairs write and read the keys id, content, createBy and
 * userName.
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The body of api/Setting/save.
 */
public class SuggestionModel
{
    /**
     * These m-prefixed names never reach the JSON; only the annotation names are used as keys.
     */
    private String mId;
    private String mContent;
    private String mCreateBy;
    private String mUserName;

    @JSONField(name = "id")
    public String getId()
    {
        return mId;
    }

    @JSONField(name = "id")
    public void setId(String id)
    {
        mId = id;
    }

    @JSONField(name = "content")
    public String getContent()
    {
        return mContent;
    }

    @JSONField(name = "content")
    public void setContent(String content)
    {
        mContent = content;
    }

    @JSONField(name = "createBy")
    public String getCreateBy()
    {
        return mCreateBy;
    }

    @JSONField(name = "createBy")
    public void setCreateBy(String createBy)
    {
        mCreateBy = createBy;
    }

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
}
