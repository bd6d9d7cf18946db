/*
 * Start-up screen that chooses between the login screen and HomeViewActivity. Attachment files are
 * cleared on a background thread. Login opens at once when the stored auto-login flag is missing
 * or "false", or when the device is older than Lollipop. Otherwise a welcome layout is added as a
 * full-screen window for about three seconds while the HTML5 version check runs; if there is no
 * update, the last saved user is logged in again, and if that is not a first login the home screen
 * opens. judgeState becomes 1 once a screen starts, so later callbacks and the 3 s timer do not
 * navigate again; opening login first needs the storage write permission.
 */
package cn.com.garrolix.xrm.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.CorelibApplication;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.attachment.AttachmentManager;
import cn.com.garrolix.xrm.authentication.AuthenticatedUserModel;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.authentication.LoginActivity;
import cn.com.garrolix.xrm.authentication.SystemUserModel;
import cn.com.garrolix.xrm.notification.JpushInterface;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.version.VersionModel;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class RootViewActivity extends BaseActivity  implements EasyPermissions.PermissionCallbacks {
    private View mWelcomeView = null;
    private WindowManager mWelcomeWindowManager = null;
    /**
     * True only while the welcome view is attached, so that a second call to hidePopupWindow does
     * nothing.
     */
    public Boolean mWelcomeisShown = false;

    private static final int RC_WRITE_STORAGE_PERM = 123;

    private long currentBackPressedTime = 0;
    private static final int BACK_PRESSED_INTERVAL = 2000;
    /**
     * Hides the base class field of the same name; used to register this activity and to call
     * exit().
     */
    private CorelibApplication mApplication;

    private Context mcontext;
    /**
     * Credentials of the last saved user, read on the main thread and then used by the background
     * login call.
     */
    private String userName;
    private String psw;

    /**
     * 0 until goWebMainActivity, or gotoLoginActivity with the permission already granted, starts
     * a screen, then 1; every path checks it first so that only the first one to finish navigates.
     */
    private int judgeState = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();


        judgeState = 0;
        mApplication = (CorelibApplication) getApplication();
        mApplication.addActivity(this);
        mcontext = this;
        String loginAuto;
        // getLoginAuto is called twice, and a null result counts as "false".
        loginAuto = AppUtils.getLoginAuto(this) == null ? "false" : AppUtils.getLoginAuto(this);
        boolean isShowWel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // Cleanup runs on a plain thread alongside everything below, and nothing waits for it.
        Thread thread = new Thread(cleanAttachmentFilesRunnable);
        thread.start();
        if (loginAuto.equals("false") || !isShowWel) {
            if (judgeState != 1)
                gotoLoginActivity();

        } else {

            // The welcome window is added after 100 ms and removed after 3000 ms; if neither check
            // has navigated by then, login opens.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopupWindow();
                }
            }, 100);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hidePopupWindow();

                    if (judgeState != 1)
                        gotoLoginActivity();

                }
            }, 3000);

            // Starts at once, so its result may arrive before or after the 3 s timer; judgeState
            // stops the later of the two from navigating.
            checkH5Version();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The welcome view lives in the window manager, not in this activity's layout, so it is
        // removed here if still attached.
        hidePopupWindow();
    }

    public void showPopupWindow() {

        try {

            mWelcomeisShown = true;
            // Uses the application context's window manager, so the view becomes a separate window
            // over the activity.
            mWelcomeWindowManager = (WindowManager) mcontext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            mWelcomeView = LayoutInflater.from(mcontext).inflate(R.layout.activity_welcome, null);


            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_TOAST;// 系统提示类型,重要
            params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            params.format = PixelFormat.TRANSLUCENT; // 不设置这个弹出框的透明遮罩显示为黑色
            // 设置悬浮窗口长宽数据
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            mWelcomeWindowManager.addView(mWelcomeView, params);
        } catch (Exception ex) {
            Log.d("windowManager:", ex.getMessage());
            // On failure the error is logged and hidePopupWindow is asked to undo whatever was set
            // up.
            hidePopupWindow();
        }
    }

    public void hidePopupWindow() {
        try {
            // onDestroy, the 3 s timer and the back-key exit all call this method; after the first
            // removal the later calls do nothing, and errors are only logged.
            if (mWelcomeisShown && null != mWelcomeView) {
                mWelcomeWindowManager.removeView(mWelcomeView);
                mWelcomeisShown = false;
                mWelcomeWindowManager = null;
                mWelcomeView = null;
            }
        } catch (Exception ex) {
            Log.d("hidePopError:", ex.getMessage());
        }
    }

    @Override
    protected void initViews() {
    }

    /**
     * The initializer runs while mcontext is still null; mcontext is set in onCreate before the
     * thread starts, and run reads it only then.
     */
    final Runnable cleanAttachmentFilesRunnable = new Runnable() {
        @Override
        public void run() {
            AttachmentManager.getInstance(mcontext).cleanAttachmentFiles();
        }
    };


    /**
     * Checks for an HTML5 update on an io thread and handles the result on the main thread. No
     * result or no update leads to checkUser; an update or an error opens login.
     */
    private void checkH5Version() {
        Single.fromCallable(new Callable<VersionModel>() {
            @Override
            public VersionModel call() throws Exception {
                return VersionManager.getInstance(mcontext)
                        .checkHtml5UpdateSync();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<VersionModel>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(VersionModel value) {


                        if (value == null || !value.isUpdate()) {
                            checkUser();
                        } else {
                            if (judgeState != 1)
                                gotoLoginActivity();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (judgeState != 1)
                            gotoLoginActivity();

                    }
                });

    }

    /**
     * Login opens at once when there is no saved user. Otherwise loginSync runs on an io thread,
     * and map stores the friendly name off the main thread and reduces the result to isLoginFirst:
     * true opens login, false opens the home screen, and any error opens login.
     */
    private void checkUser() {
        SystemUserModel systemUserModel = SystemUserModel.getLastLoginSystemUser();
        if (systemUserModel == null) {
            if (judgeState != 1)
                gotoLoginActivity();
            return;
        }
        userName = systemUserModel.getSystemUserCode();
        psw = systemUserModel.getPassword();
        Single.fromCallable(new Callable<AuthenticatedUserModel>() {
            @Override
            public AuthenticatedUserModel call() throws Exception {
                return AuthenticationManager.getInstance(mcontext)
                        .loginSync(userName, psw);
            }
        }).subscribeOn(Schedulers.io())
                .map(
                        new Function<AuthenticatedUserModel, Boolean>() {

                            @Override
                            public Boolean apply(AuthenticatedUserModel model) {
                                AppUtils.setFriendlyName(mcontext, model.getFriendlyName());
                                return model.isLoginFirst();
                            }

                        }).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new SingleObserver<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }


                    @Override
                    public void onSuccess(Boolean value) {


                        if (value.booleanValue()) {
                            if (judgeState != 1)
                                gotoLoginActivity();
                        } else {
                            if (judgeState != 1)
                                goWebMainActivity();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (judgeState != 1)
                            gotoLoginActivity();

                    }
                });


    }

    private void goWebMainActivity() {
        // Set before starting the activity so that pending callbacks and the timer stop
        // navigating.
        judgeState = 1;
        Intent intent = new Intent(mcontext,
                HomeViewActivity.class);
        startActivity(intent);
    }

    /**
     * The annotation is the EasyPermissions hook for rerunning this method once the permission is
     * granted. judgeState is set only after a grant, so other paths may call this again and
     * request again.
     */
    @AfterPermissionGranted(RC_WRITE_STORAGE_PERM)
    private void gotoLoginActivity() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            judgeState = 1;
            Intent intent = new Intent(mcontext,
                    LoginActivity.class);

            startActivity(intent);
        } else {
            // 申请存储权限
            EasyPermissions.requestPermissions(
                    this,
                    RC_WRITE_STORAGE_PERM,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back release goes to the double-press exit and is consumed; the key press itself
        // takes the default path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // if this is back button
            onBackDoublePressed();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onBackDoublePressed() {
        // Same 2000 ms double-press rule; the welcome window is removed before the application's
        // exit().
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.shortToast(this, "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u952e\u9000\u51fa\u7a0b\u5e8f");
        } else {

            hidePopupWindow();
            mApplication.exit();

            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JpushInterface.getInstance(getApplicationContext()).onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JpushInterface.getInstance(getApplicationContext()).onResume();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reports back through onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // When the system will no longer show the request, a dialog offers the settings screen and
        // its cancel button finishes the activity; otherwise a denial finishes the activity at
        // once.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 如果用户选择不再询问，则执行此代码
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_storage)).setTitle(getString(R.string.need_permisions)).setPositiveButton(getString(R.string.setting)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setRequestCode(RC_WRITE_STORAGE_PERM).build().show();
        } else {
            finish();
        }
    }
}
