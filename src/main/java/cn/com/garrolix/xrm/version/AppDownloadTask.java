/*
 * Downloads a new APK from the server in the background while a non-cancelable dialog shows
 * progress, then starts its installation. The constructor wires the downloader to the listener at
 * the bottom of the class. doInBackground builds the download URL and runs the download. The
 * listener turns size and progress callbacks into tagged publishProgress calls, and
 * onProgressUpdate applies them to the dialog on the UI thread. When the download completes, the
 * install is started from the listener, and onPostExecute closes the dialog and toasts the
 * outcome.
 */
package cn.com.garrolix.xrm.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.XrmApplication;

public class AppDownloadTask extends AsyncTask<String, Integer, Void> {

	/**
	 * The APK is written to the root of external storage under this name and read back from there
	 * for installation.
	 */
	public static String APK_NAME = "GarroLixXmobile.apk";

	public static String APK_PATH = Environment.getExternalStorageDirectory().getPath();

	private Context mContext;

	private AlertDialog mDialog;

	private ProgressBar mProgressBar;

	private TextView mProgressText;

	private Exception mException;

	private boolean mCancelable = true;

	public AppDownloadTask(Context context) {
		mContext = context;
		// mDownloader and mListener are declared further down, but their initializers run before
		// this constructor body, so neither is null here.
		mDownloader.setDownloadListener(mListener);
	}

	@Override
	public void onPreExecute() {
		View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_download, null);
		mDialog = new AlertDialog.Builder(mContext).setCancelable(false).setTitle("文件下载")
				.setView(dialogView).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mDownloader.cancel();
						cancel(true);
						// A false mCancelable marks a mandatory update, so abandoning the download
						// closes the whole application; this only happens when the context is an
						// Activity.
						if (!mCancelable && mContext instanceof Activity){
							((XrmApplication)((Activity)mContext).getApplication()).exit();
						}
					}
				}).create();
		mDialog.show();

		mProgressBar = (ProgressBar) dialogView.findViewById(R.id.pb_download_progress);
		mProgressText = (TextView) dialogView.findViewById(R.id.txt_download_progress);
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			// A missing params[0] throws inside the try, so it ends up in mException like any
			// download failure.
			String url = APPServerUriUtil.GetServerUrl(mContext) + "FileDownloadHandler.ashx?moduletype=version&fileid=" + params[0];
			url = AppUtils.addTenantCode(mContext, url);
			mDownloader.download2SD(url, APK_PATH, APK_NAME);
		} catch (Exception e) {
			// The failure is kept rather than shown here because toasts need the UI thread;
			// onPostExecute reports its message.
			mException = e;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... message) {
		if (message == null || message.length < 1) {
			return;
		}

		// The first value is a tag: [0, size] sets the bar's maximum, and [1, downloaded, percent]
		// updates it; for example, (1, 512000, 50) sets progress 512000 and shows "50%".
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
	public void onPostExecute(Void result) {
		super.onPostExecute(result);

		mDialog.dismiss();
		if (mException == null) {
			ToastUtils.shortToast(mContext, "下载完成");
		} else {
			ToastUtils.longToast(mContext, mException.getMessage());
		}
	}

	public void setCancelable(boolean cancelable){
		mCancelable = cancelable;
	}

	DownloadUtils mDownloader = new DownloadUtils();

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
			AppUtils.installApk(mContext, APK_PATH, APK_NAME);
		}
	};

}
