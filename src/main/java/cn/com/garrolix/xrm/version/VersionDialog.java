/*
 * Shows the update prompt described by a VersionModel and, on confirmation, starts an
 * AppDownloadTask with the model's file id. A forced update makes the prompt non-dismissable, and
 * its cancel button exits the application. An optional update can be dismissed, and its "no"
 * button forwards to the caller's listener. On Android 8 and later, the download only starts once
 * this app may install unknown apps; otherwise the matching system settings screen is opened.
 */
package cn.com.garrolix.xrm.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.XrmApplication;

public class VersionDialog {

    private Context mContext;

    private VersionModel mVersion;

    public VersionDialog(Context context, VersionModel versionModel) {
        mContext = context;
        mVersion = versionModel;
    }

    private void startInstallPermissionSettingActivity() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // NEW_TASK lets the settings screen start even when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void show(final DialogInterface.OnClickListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.hit));
        DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileId = mVersion.getFileId();
                // Without a file id there is nothing to download, so confirming does nothing
                // beyond closing the prompt.
                if (StringUtils.isNullOrEmpty(fileId)) {
                    return;
                }

                // From API 26, each app needs its own permission to install packages. Without it,
                // the download is not started; the user is sent to settings and has to confirm a
                // later prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean hasInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
                    if (!hasInstallPermission){
                        ToastUtils.longToast(mContext,"请允许 决策易 安装未知应用");
                        startInstallPermissionSettingActivity();
                        return;
                    }
                }

                AppDownloadTask task = new AppDownloadTask(mContext);
                // This is false in both modes, so cancelling the download dialog exits the app,
                // when the context is an Activity, even for an optional update.
                task.setCancelable(false);
                task.execute(fileId);
            }
        };
        if (mVersion.isForceUpdate()) {
            builder.setCancelable(false)
                    .setMessage("检查到有新的版本，请更新至最新版本后重新打开系统!")
                    .setPositiveButton(mContext.getResources().getString(R.string.ok), downloadListener)
                    .setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mContext instanceof Activity) {
                                ((XrmApplication) ((Activity) mContext).getApplication()).exit();
                            }
                        }
                    });
        } else {
            builder.setCancelable(true).setMessage("检查到有新的版本，是否升级？")
                    .setPositiveButton(mContext.getResources().getString(R.string.YES), downloadListener)
                    .setNegativeButton(mContext.getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // cancelListener is only invoked from this button; dismissing with
                            // back or outside touch does not call it.
                            if (cancelListener != null) {
                                cancelListener.onClick(dialog, which);
                            }
                        }
                    });
        }
        builder.create().show();
    }
}
