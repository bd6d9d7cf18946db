/*
 * Singleton that records the FileUtils cache directory as the log folder; LoggingService reads
 * that path to find files to upload and delete. getInstance returns null for a null context and
 * otherwise builds the instance once, so later contexts are ignored and only setLogFileDirPath
 * changes the folder.
 */
package cn.com.garrolix.corelib.diagnosis;

import android.content.Context;

import cn.com.garrolix.corelib.utils.FileUtils;

/**
 * 日志记录类
 */
public class Logger {
    private String logFileDirPath;
    private static Logger logger;

    private Logger(Context context) {
        logFileDirPath = FileUtils.getCacheDir(context);
    }

    /**
     * 获得日志记录类实例
     */
    public synchronized static Logger getInstance(Context context) {

        if (context == null) return null;

        if (logger == null) {
            logger = new Logger(context);
        }

        return logger;
    }

    public void debug(String cls, String msg) {

    }

    public void info(String cls, String msg) {

    }

    public void warn(String cls, String msg) {

    }

    public void error(String cls, String msg) {

    }

    public String getLogFileDirPath() {
        return logFileDirPath;
    }

    public void setLogFileDirPath(String logFileDirPath) {
        this.logFileDirPath = logFileDirPath;
    }
}
