/*
 * Downloads one attachment in the background while a modal dialog shows a progress bar and
 * percentage, then opens or shares it through AttachmentManager.openFile. The DownloadUtils
 * listener turns size and progress events into publishProgress calls whose first value is a flag.
 * Cancelling through the dialog stops the downloader and the task, and a failed or cancelled
 * download deletes the partial file so it is not later taken for a complete attachment.
 */
package cn.com.garrolix.xrm.attachment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;

import java.io.File;

public class FileDownloadTask extends AsyncTask<String, Integer, Void> {
	private Context mContext;
	DownloadUtils mDownloader = new DownloadUtils();
	private String mDirName, mFileId, mFileName;
	private boolean mIsShare;
	private AlertDialog mDialog;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private Exception mException;
	/**
	 * Calls onDownloadCompleted only at the end; this opens the file with the same directory, id,
	 * display name and share flag that AttachmentManager passed in.
	 */
	private DownloadUtils.DownloadListener mListener = new DownloadUtils.DownloadListener(){
		@Override
		public void onGetFileSize(int fileSize){
			publishProgress(0, fileSize);
		}
		@Override
		public void onDownloadSizeChanged(int downloadSize, int percentValue){
			publishProgress(1, downloadSize, percentValue);
		}
		@Override
		public void onDownloadCompleted(){
			try {
				AttachmentManager attachmentManager= AttachmentManager.getInstance(mContext);
				attachmentManager.openFile(mDirName, mFileId, mFileName, mIsShare);
			} catch (ActivityNotFoundException e) {
				ToastUtils.longToast(mContext, "手机上未找到软件，无法打开此文件！");
			}
		}
	};
	
	public FileDownloadTask(Context context, String dirname, String fileid, String filename, boolean isShare){
		mContext = context;
		// The listener must be set before execute, because download2SD reports progress and
		// completion only through it.
		mDownloader.setDownloadListener(mListener);
		mDirName = dirname;
		mFileId = fileid;
		mFileName = filename;
		mIsShare = isShare;
	}
	
	@Override
	public void onPreExecute() {
		View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_download, null);
		// The dialog cannot be dismissed by Back or an outside tap, so its cancel button is the
		// only way out.
		mDialog = new AlertDialog.Builder(mContext).setCancelable(false).setTitle("正在处理")
				.setView(dialogView)
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mDownloader.cancel();
						// cancel(true) routes the end of the task to onCancelled instead of
						// onPostExecute.
						FileDownloadTask.this.cancel(true);
					}
				}).create();
		mDialog.show();
		mProgressBar = (ProgressBar)dialogView.findViewById(R.id.pb_download_progress);
		mProgressText = (TextView) dialogView.findViewById(R.id.txt_download_progress);
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			String url = params[0];
			// Errors are stored rather than thrown, so onPostExecute on the UI thread can show
			// them.
			mDownloader.download2SD(url, mDirName, mFileId);
		} catch (Exception e) {
			mException = e;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... message){
		if(message == null || message.length < 1){
			return;
		}
		// Flag 0 carries the total size and sets the bar's maximum. Flag 1 carries the downloaded
		// amount and a percentage; for example (1, 5120, 50) sets progress 5120 and shows "50%".
		int flag = (int) message[0];
		switch(flag){
		case 0:
			//进度条最大值初始化
			mProgressBar.setMax(message[1]);
			break;
		case 1:
			if(message.length < 3){
				return;
			}
			mProgressBar.setProgress(message[1]);
			mProgressText.setText(message[2] + "%");
			break;
		}
	}
	
	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		mDialog.dismiss();
		if(mException != null){
			// 未下载完整的文件不保留，否则下次会被当作已下载的附件打开
			new File(mDirName, mFileId).delete();
			ToastUtils.longToast(mContext, mException.getMessage());
		}
	}

	@Override
	protected void onCancelled() {
		// 取消下载时删除未下载完整的文件
		new File(mDirName, mFileId).delete();
	}
}
