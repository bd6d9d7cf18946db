/*
 * Settings screen that wires each row to an action: logout, change password, update check,
 * clearing cached files, about, feedback, a web page and a phone contact list. On setup it also
 * shows the version name, the cached data size and the HTML debug flag. Phoning goes through
 * EasyPermissions: the picked number is kept in a field so the call can be retried once CALL_PHONE
 * is granted. Update checks run on RxJava, and their subscriptions are gathered so that onDestroy
 * can cancel them.
 */
package cn.com.garrolix.xrm.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.notification.JpushInterface;
import cn.com.garrolix.xrm.version.AppDownloadTask;
import cn.com.garrolix.xrm.version.VersionDialog;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.version.VersionModel;
import cn.com.garrolix.xrm.webview.WebViewActivity;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

public class SystemSettingActivity extends BaseActivity  implements EasyPermissions.PermissionCallbacks {

    private static final int RC_CALL_PERM = 123;

    /**
     * Set on every pick, even an empty one, so the annotated retry always dials the latest choice.
     */
    private String mContactPhone;

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Resolved once, when the class loads, from the external storage root. It is one of the three
     * places counted by initCacheSize and removed by cleanData.
     */
    public static final String TEMP_PHOTO_FILE_NAME = Environment.getExternalStorageDirectory().toString() + "/header_photo.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView();
        } catch (Exception ex) {
            processException(ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels any update check still in flight; CompositeDisposable also disposes
        // anything added after this point at once.
        disposables.dispose();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initViews() {
        final RelativeLayout layoutLoginOut = findViewById(R.id.layout_login_out);
        final RelativeLayout layoutChangePwd = findViewById(R.id.layout_change_password);
        final RelativeLayout layoutCheckUpdate = findViewById(R.id.layout_check_update);
        final RelativeLayout layoutCleanData = findViewById(R.id.layout_clean_data);
        final RelativeLayout layoutAboutUs = findViewById(R.id.layout_aboutus);
        final RelativeLayout layoutSuggest = findViewById(R.id.layout_suggestion);
        final RelativeLayout layoutExpress = findViewById(R.id.layout_express);
        final RelativeLayout layoutContactUs = findViewById(R.id.layout_contactus);
        final LinearLayout layoutisDebugable = findViewById(R.id.is_debugable);
        // The text fields are filled before the listeners are attached, so the screen shows values
        // as soon as the views exist.
        initVersionCode();

        initCacheSize();

        initHtmlDebug();

        layoutLoginOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginOut();
            }
        });

        layoutChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangePasswordActivity();
            }
        });

        layoutAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAboutUsActivity();
            }
        });

        layoutCleanData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanData();
            }
        });

        layoutSuggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSuggestionActivity();
            }
        });

        layoutCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The update check blocks, so it runs on the io scheduler. Results come back on the
               // main thread, where dialogs may be shown. Any thrown exception ends up as a toast
               // of its message. Leaving the screen drops a check still running.
               Single.fromCallable(new Callable<VersionModel>() {
                    @Override
                    public VersionModel call() throws Exception {
                        return VersionManager.getInstance(SystemSettingActivity.this).checkAppUpdateSync();
                    }
                }).subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<VersionModel>() {
                   @Override
                   public void onSubscribe(Disposable d) {
                       disposables.add(d);
                   }

                   @Override
                   public void onSuccess(VersionModel value) {
                       if (value.isUpdate()) {
                           new VersionDialog(SystemSettingActivity.this, value).show(null);
                       }
                       else {
                           new AlertDialog.Builder(SystemSettingActivity.this)
                                   .setTitle(getResources().getString(R.string.hit))
                                   .setMessage("已经是最新版本了")
                                   .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           dialog.dismiss();
                                       }
                                   }).create().show();
                       }
                   }

                   @Override
                   public void onError(Throwable e) {
                       ToastUtils.longToast(SystemSettingActivity.this, e.getMessage());
                   }
               });
            }
        });

        layoutExpress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWebViewActivity("app/wechat/list");
            }
        });

        // The dialog's item index i points into this same array, so entry 0 is tel_phone and entry
        // 1 is contact_phone.
        final String[] PhoneNumber = {getResources().getString(R.string.tel_phone), getResources().getString(R.string.contact_phone)};

        layoutContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext())
                        .setItems(PhoneNumber, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                contactUs(PhoneNumber[i]);
                            }
                        }).show();
            }
        });

        // The contact and web rows stay visible only when the app name contains the literal
        // checked here; in every other case both are hidden.
        if(!AppUtils.getAppName(this).contains("决策易")){
            layoutContactUs.setVisibility(View.GONE);
            layoutExpress.setVisibility(View.GONE);
        }

        // The HTML debug toggle is shown only in builds the package reports as debuggable.
        if (!AppUtils.isAppDebuggable(this, getApplicationContext().getPackageName())) {
            layoutisDebugable.setVisibility(View.GONE);
        }
    }

    /**
     * Run again once CALL_PHONE is granted, with the number picked before the request.
     */
    @AfterPermissionGranted(RC_CALL_PERM)
    private void contactUs() {
        contactUs(mContactPhone);
    }

    /**
     * ACTION_CALL dials without asking the user, which needs CALL_PHONE; without that permission
     * the request is made, and the no-arg contactUs runs again once it is granted.
     */
    private void contactUs(String phone) {
        mContactPhone = phone;
        if (StringUtils.isNullOrEmpty(phone)) {
            return;
        }
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            startActivity(intent);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, RC_CALL_PERM, Manifest.permission.CALL_PHONE);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose OK or cancel.
     */
    private void cleanData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.comfirm_clean_data));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //清空apk包
                File file = new File(AppDownloadTask.APK_PATH, AppDownloadTask.APK_NAME);
                // The result of each delete is ignored, and a file that is already missing is
                // simply skipped.
                file.delete();

                //清空头像
                file = new File(TEMP_PHOTO_FILE_NAME);
                file.delete();
                //清空log
                file = new File(FileUtils.getCacheDir(SystemSettingActivity.this));
                // Only direct entries of the cache folder are deleted; File.delete does nothing to
                // a folder that still has contents.
                for(File logFile : file.listFiles()){
                    logFile.delete();
                }

                //显示提示信息
                ToastUtils.longToast(SystemSettingActivity.this, getResources().getString(R.string.clean_success));

                //刷新缓存大小
                initCacheSize();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
    }

    private void gotoChangePasswordActivity() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    private void gotoAboutUsActivity() {
        Intent intent = new Intent(this, AboutusActivity.class);
        startActivity(intent);
    }

    private void gotoSuggestionActivity(){
        Intent intent = new Intent(this, SuggestionActivity.class);
        startActivity(intent);
    }

    private void initVersionCode() {
        TextView txtVersionCode = findViewById(R.id.txt_version_value);

        String packageVersion = AppUtils.getVersionName(this);
        txtVersionCode.setText(packageVersion);
    }

    private void initCacheSize() {
        TextView txtDataSizeValue = findViewById(R.id.txt_data_size_value);
        // File.length gives 0 for a file that does not exist, so a missing APK or photo adds
        // nothing to the total.
        Long fileLength = new File(AppDownloadTask.APK_PATH, AppDownloadTask.APK_NAME).length();
        Long fileTempPhotoLength = new File(TEMP_PHOTO_FILE_NAME).length();
        // The log files are those directly inside the log folder, the ones cleanData deletes; a
        // folder's own length says nothing of its contents.
        long logDirLength = 0;
        for (File logFile : new File(FileUtils.getCacheDir(this)).listFiles()) {
            if (logFile.isFile()) {
                logDirLength += logFile.length();
            }
        }
        // For example, a 2048-byte APK, no photo and two 512-byte logs give 3072 bytes, which
        // bytes2kb then formats for display.
        long lengthWhole = fileLength + fileTempPhotoLength + logDirLength;
        txtDataSizeValue.setText(FileUtils.bytes2kb(lengthWhole));
    }

    private void initHtmlDebug() {
        final CheckBox chkHtml5Debuggable = findViewById(R.id.chk_html5_debuggable);
        // The box starts from the stored flag, and each click writes the box's state after that
        // click has toggled it.
        chkHtml5Debuggable.setChecked(AppUtils.isHtmlDebuggable(this));

        chkHtml5Debuggable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setHtmlDebuggable(SystemSettingActivity.this, ((CheckBox) view).isChecked());
            }
        });
    }

    private void loginOut() {

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.comfirm_loginout))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Auto-login is stored as the string "false", not as a boolean.
                        AppUtils.setLoginAuto(SystemSettingActivity.this, "false");

                        JpushInterface.getInstance(getApplicationContext()).stopPush();
                        JpushInterface.getInstance(getApplicationContext()).clearAllNotification();
                        JpushInterface.getInstance(getApplicationContext()).cleanUserTags();

                        // A Handler made here posts to this thread's looper, so
                        // mApplication.exit() runs 100 ms after this click handler returns, once
                        // the push cleanup calls above have been made.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mApplication.exit();
                            }
                        }, 100);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null).show();
    }

    private void gotoWebViewActivity(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The value is a relative path such as app/wechat/list, not a full address.
        intent.putExtra("extra.url", url);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied, and to
        // the method annotated with RC_CALL_PERM.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_call))
                    .setTitle(getString(R.string.need_permisions))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(RC_CALL_PERM)
                    .build()
                    .show();
        }
    }
}
