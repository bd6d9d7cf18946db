/*
 * Request body for log uploads: LoggingService puts one log file's full text into content.
 */
package cn.com.garrolix.corelib.diagnosis;

/**
 * 日志的传输文件
 */
public class LogModel {
    private String mContent;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}
