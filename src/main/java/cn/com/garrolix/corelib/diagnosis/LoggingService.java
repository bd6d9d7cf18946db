/*
 * Background service that, once a day, uploads each log file in the Logger's folder to the server
 * and then deletes entries older than three days. Each file is posted as a LogModel; on success it
 * is moved into a log subfolder, which the upload loop skips as a directory, so a file is not sent
 * again after a successful upload. The first run is one day after onCreate.
 */
package cn.com.garrolix.corelib.diagnosis;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 记录日志的服务，负责将日志上传和删除
 */
public class LoggingService extends Service {
    private DateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Name of the subfolder that receives files after a successful upload.
     */
    private final String LOG = "log";
    RestClient restClient;
    private Timer mTimer;
    private static final int UPDATE_TIME_MS = 1000 * 60 * 60 * 24;
    private static final int ONE_DAY_TIME_MS = UPDATE_TIME_MS;
    private static final int CLEAR_DAY = 3; //超过这个天数的日志文件将被删除。

    public LoggingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        restClient = new RestClient(getApplicationContext());
        // Runs once a day, the first time one day after onCreate. Upload runs before clearing so
        // files are sent before old ones are deleted.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    updateLog();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                clearLog();
            }
        }, UPDATE_TIME_MS, UPDATE_TIME_MS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateLog() throws IOException {
        File file = new File(Logger.getInstance(getApplicationContext()).getLogFileDirPath());
        //循环取出文件里的数据，分条上传
        for (final File f : file.listFiles()) {
            if (f.isDirectory()) continue; //跳过存放已上传日志的log子文件夹
            uploadLog(f);
        }
    }

    private void uploadLog(final File file) throws IOException {
        String url = APPServerUriUtil.GetServerUrl(this) + "api";

        LogModel logModel = new LogModel();
        logModel.setContent(FileUtils.readFile(file));


        restClient.post(url, logModel, new RestClient.Callback<String>(String.class) {

            @Override
            public void onSuccess(String data) {
                // Moving the file out of the top level keeps it from being uploaded the next day;
                // on error it stays in place and is retried on the next run.
                FileUtils.moveFile(file.getAbsolutePath(), file.getParent() + "/" + LOG + "/" + file.getName());
            }

            @Override
            public void onError(String data) {

            }
        });
    }

    private void clearLog() {

        File file = new File(Logger.getInstance(getApplicationContext()).getLogFileDirPath());
        //上传完毕以后，将过期日志删除。
        long nowTimeMS = new Date().getTime();
        for (final File f : file.listFiles()) {
            // Whole days come from integer division: a file modified 2.9 days ago gives 2 and is
            // kept, while one modified 3.1 days ago gives 3 and is deleted.
            if ((nowTimeMS - f.lastModified()) / ONE_DAY_TIME_MS >= CLEAR_DAY) {
                f.delete();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Requests a fresh start of this service before tearing down its timer and pending
        // requests.
        startService(new Intent(this, LoggingService.class));
        mTimer.cancel();
        restClient.cancleAllRequest();
        super.onDestroy();
    }
}
