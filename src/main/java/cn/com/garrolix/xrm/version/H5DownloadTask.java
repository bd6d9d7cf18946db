/*
 * Downloads a zip of HTML resources into the app's private files/www directory, unpacks it there,
 * and reports the result through an optional DownloadCallback. doInBackground first wipes the old
 * directory and then downloads the zip. The listener's completion callback unzips the archive,
 * deletes it, and supplies a lib folder when the archive lacks one, before calling onSuccess.
 * Failures are reported from two places: exceptions during download surface in onPostExecute, and
 * IOExceptions during unpacking surface in the listener. FILE_PATH is static, so every instance
 * shares the directory set by the most recent constructor.
 */
package cn.com.garrolix.xrm.version;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;

import java.io.File;
import java.io.IOException;

public class H5DownloadTask extends AsyncTask<String, Integer, Void> {

    private DownloadCallback CallBack;

    private static String FILE_NAME = "HtmlXmobile.zip";

    private static String FILE_PATH = "";

    private Context mContext;

    private AlertDialog mDialog;

    private ProgressBar mProgressBar;

    private TextView mProgressText;

    private Exception mException;

    public H5DownloadTask(Context context, DownloadCallback callback) {
        mContext = context;
        CallBack = callback;
        mDownloader.setDownloadListener(mListener);
        FILE_PATH = mContext.getFilesDir().getAbsolutePath() + "/www";
    }

    @Override
    protected void onProgressUpdate(Integer... message) {
        if (message == null || message.length < 1) {
            return;
        }

        switch (message[0]) {
            case 0:
                mProgressBar.setMax(message[1]);
                break;
            case 1:
                if (message.length >= 3) {
                    mProgressBar.setProgress(message[1]);
                    mProgressText.setText(message[2] + "%");
                }
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_download, null);
        // The dialog has no buttons and ignores back presses, so only onPostExecute or onCancelled
        // close it.
        mDialog = new AlertDialog.Builder(mContext).setCancelable(false).setTitle("资源下载中...").setView(dialogView).create();
        mDialog.show();

        mProgressBar = (ProgressBar) dialogView.findViewById(R.id.pb_download_progress);
        mProgressText = (TextView) dialogView.findViewById(R.id.txt_download_progress);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        mDialog.dismiss();
        if (mException == null) {
            ToastUtils.shortToast(mContext, "下载完成");
        } else {
            ToastUtils.longToast(mContext, mException.getMessage());
            if (CallBack != null) {
                CallBack.onError(mException.getMessage());
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mDialog.dismiss();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            String url = APPServerUriUtil.GetServerUrl(mContext) + "FileDownloadHandler.ashx?moduletype=version&fileid=" + params[0];
            url = AppUtils.addTenantCode(mContext, url);
            File file = new File(FILE_PATH);
            // The whole www tree is removed before downloading so stale files cannot mix with the
            // new ones. If the download then fails, the directory is left absent.
            if (file.exists()) {
                FileUtils.deleteFileFloder(file);
            }
            mDownloader.download2SD(url, FILE_PATH, FILE_NAME);
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }

    private DownloadUtils mDownloader = new DownloadUtils();

    private DownloadUtils.DownloadListener mListener = new DownloadUtils.DownloadListener() {
        @Override
        public void onGetFileSize(int fileSize) {
            publishProgress(0, fileSize);
        }

        @Override
        public void onDownloadSizeChanged(int downloadSize, int percentValue) {
            publishProgress(1, downloadSize, percentValue);
        }

        @Override
        public void onDownloadCompleted() {
            try {
                File zipFile = new File(FILE_PATH, FILE_NAME);
                // The archive is unpacked into the same www directory it was downloaded to, and is
                // removed afterwards.
                FileUtils.upzipFile(zipFile, FILE_PATH);
                zipFile.delete();

                // When the unpacked archive brings no lib folder, lib.zip is copied to the temp
                // directory, unpacked into www, and then removed.
                boolean isExist = FileUtils.fileIsExists(FILE_PATH + "/lib");
                //拷贝lib目录到SD卡中并解压
                if (!isExist) {
                    String sdPath = Environment.getTempDirectory(mContext)
                            .getAbsolutePath() + "/lib.zip";
                    FileUtils.copyBigDataToSD(mContext, sdPath);
                    File zipLib = new File(sdPath);
                    FileUtils.upzipFile(zipLib, mContext.getFilesDir()
                            .getAbsolutePath() + "/www");
                    zipLib.delete();
                }
                if (CallBack != null) {
                    CallBack.onSuccess();
                }
            } catch (IOException ex) {
                if (CallBack != null) {
                    CallBack.onError(ex.getMessage());
                }
                CrashHandler.reportException(ex);
            }
        }
    };

}
