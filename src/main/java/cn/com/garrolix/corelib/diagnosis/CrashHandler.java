/*
 * Records exceptions as text files in the Logger's log directory, one file per exception. init
 * must run first: it registers the single shared instance as the process-wide handler and keeps
 * the application context. After the record is written, an uncaught exception goes on to the
 * handler that was installed before. reportException uses the same writer for exceptions that were
 * caught, and it works without init as long as CorelibApplication can supply a context.
 */
package cn.com.garrolix.corelib.diagnosis;

import android.content.Context;
import android.os.Build;

import cn.com.garrolix.corelib.CorelibApplication;
import cn.com.garrolix.corelib.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常的处理类：把异常信息（时间、设备信息、堆栈）写入Logger的日志目录，
 * 由LoggingService上传；之后交给原来的默认处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created lazily by getInstance, which is synchronized, so concurrent first calls still
     * produce a single instance.
     */
    private static CrashHandler INSTANCE;

    private Context mContext;
    /**
     * 系统默认的未捕获异常处理器
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public synchronized static CrashHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CrashHandler();
        }
        return INSTANCE;
    }

    /**
     * 初始化，设置为默认的未捕获异常处理器，并保留原来的处理器
     */
    public void init(Context context) {
        // The application context is kept rather than the one passed in, so a handler that lives
        // for the whole process does not hold an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the handler saved first, so this one never hands on to itself.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The record is written before handing on, because the default handler usually ends the
        // process and anything after it may never run.
        saveCrashInfo(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * 记录已捕获的异常
     */
    public static void reportException(Throwable ex) {
        // A null throwable is ignored here; saveCrashInfo would otherwise fail on it.
        if (ex == null) return;
        getInstance().saveCrashInfo(ex);
    }

    /**
     * 写入日志文件
     */
    private void saveCrashInfo(Throwable ex) {
        // Falls back to the application-wide context when init was never called; with neither
        // context available, the trace only goes to standard error.
        Context context = mContext != null ? mContext : CorelibApplication.getContext();
        if (context == null) {
            ex.printStackTrace();
            return;
        }

        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps ASCII digits in the timestamp whatever the device language is.
        sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)).append('\n');
        sb.append("appVersion=").append(AppUtils.getVersionName(context)).append('\n');
        sb.append("brand=").append(Build.BRAND).append('\n');
        sb.append("model=").append(Build.MODEL).append('\n');
        sb.append("osVersion=Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // Closing flushes the PrintWriter, so the StringWriter holds the complete trace before it
        // is appended.
        printWriter.close();
        sb.append(writer.toString());

        try {
            File dir = new File(Logger.getInstance(context).getLogFileDirPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // System.nanoTime is appended so that two crashes in the same millisecond still get
            // different file names.
            String fileName = "crash-" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(now)
                    + "-" + System.nanoTime() + ".log";
            File file = new File(dir, fileName);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
