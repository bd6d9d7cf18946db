/*
 * Data holder for an error raised in an H5 page; the JSONField annotations keep the JSON keys
 * fileName and errorInfo despite the lowercase accessor names.
 */
package cn.com.garrolix.corelib.diagnosis;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * H5页面错误
 */
public class H5ErrorModel {
    private String errorInfo;
    private String fileName;

    @JSONField(name = "fileName")
    public String getfileName() {
        return fileName;
    }

    @JSONField(name = "fileName")
    public void setfileName(String fileName) {
        this.fileName = fileName;
    }

    @JSONField(name = "errorInfo")
    public String geterrorInfo() {
        return errorInfo;
    }

    @JSONField(name = "errorInfo")
    public void seterrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
