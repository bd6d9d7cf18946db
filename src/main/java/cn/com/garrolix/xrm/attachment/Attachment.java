/*
 * A fastjson bean that pairs a file id with its data string. The getter and setter of each
 * property carry the same JSON name, so writing and reading use the keys "fileid" and "data".
 */
package cn.com.garrolix.xrm.attachment;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 以Base64字符串形式交给页面的图片附件
 */
public class Attachment {

    private String fileid;
    private String data;

    @JSONField(name = "fileid")
    public String getFileid() {
        return fileid;
    }

    @JSONField(name = "fileid")
    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    @JSONField(name = "data")
    public String getData() {
        return data;
    }

    @JSONField(name = "data")
    public void setData(String data) {
        this.data = data;
    }

}
