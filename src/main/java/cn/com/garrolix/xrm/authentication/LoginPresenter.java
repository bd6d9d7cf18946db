/*
 * Drives the login screen. It checks the entered tenant code, user name and password, looks up the
 * tenant's server address and probes it, checks for an app update and then an H5 resource package,
 * and finally authenticates and routes to the password-change or main screen. Each network step
 * runs on an RxJava io thread, and its result comes back on the Android main thread, where the
 * next step starts: checkLogin → ConnectServer → checkAPPUpdate → checkH5Update → doLogin. The
 * tenant code is written to app storage before the lookup and restored to its old value on several
 * failure paths. A changed tenant wipes local H5 files and stored users. checkTenantCode runs a
 * shorter chain that ends in loadZipByUrl.
 */
package cn.com.garrolix.xrm.authentication;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.image.BitmapUtils;
import cn.com.garrolix.corelib.network.NetworkUtils;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.setting.SettingManager;
import cn.com.garrolix.xrm.version.DownloadCallback;
import cn.com.garrolix.xrm.version.H5DownloadTask;
import cn.com.garrolix.xrm.version.VersionDialog;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.version.VersionModel;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

class LoginPresenter implements LoginContact.Presenter {
    private static final int RC_PHONE_STATE_PERM = 123;
    private LoginContact.View view;
    private Context context;

    /**
     * Assigned inside doLogin's map step, so it is written on an io thread, not the main thread.
     */
    private AuthenticatedUserModel authenticatedUser;
    /**
     * Package chosen by checkH5Update. It is kept in a field so the download callback, which runs
     * later, can read its version code, and updateH5Package can read its file id.
     */
    private VersionModel h5Version;
    private String h5packagefileid;

    /**
     * Credentials cached by updateH5Package so its asynchronous success callback can pass them to
     * doLogin.
     */
    private String username;
    private String userpsd;

    /**
     * If READ_PHONE_STATE is already granted, fills the tenant field from the stored code.
     * Otherwise it only requests the permission, and the annotation ties this method to that
     * request's code.
     */
    @AfterPermissionGranted(RC_PHONE_STATE_PERM)
    @Override
    public void getTenantCode() {
        if (EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            view.setTenantCode(AppUtils.getTenantCode(context));
        } else {
            EasyPermissions.requestPermissions(context, RC_PHONE_STATE_PERM, Manifest.permission.READ_PHONE_STATE);
        }
    }

    LoginPresenter(Context context, LoginContact.View view) {
        this.context = context;
        this.view = view;
        // Registers with the view so the view can call back into this presenter. The view must
        // therefore exist before the presenter is built.
        this.view.setPresenter(this);
    }

    /**
     * Checks run in this order: network, tenant code, user name, password. Each empty-field
     * failure shows a hint and re-enables the button as "登 录". The network failure only shows a
     * toast and leaves the button state unchanged.
     */
    @Override
    public void checkLogin(String userName, String psw, String tenantCode) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            view.showToast("网络异常，请检查网络是否连接");
            return;
        }

        if (StringUtils.isNullOrEmpty(tenantCode)) {
            view.showToast(context.getResources().getString(R.string.url_hint));
            view.setLoginText("登 录", true);
            return;
        }

        if (StringUtils.isNullOrEmpty(userName)) {
            view.showToast(context.getResources().getString(R.string.username_hint));
            view.setLoginText("登 录", true);
            return;
        }
        if (StringUtils.isNullOrEmpty(psw)) {
            view.showToast(context.getResources().getString(R.string.password_hint));
            view.setLoginText("登 录", true);
            return;
        }

        view.setLoginText("正在尝试连接...", false);
        // Keeps the previous tenant code so the failure paths below can put it back. The new code
        // is stored before the address lookup starts.
        final String oldTenantCode = AppUtils.getTenantCode(context);
        AppUtils.setTenantCode(context, tenantCode);

        // The constant only seeds the Single. map ignores it and runs the address lookup on an io
        // thread.
        Single.just("7c761688-911f-4f2a-8bdb-a304b56795e2")
                .subscribeOn(Schedulers.io())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        return APPServerUriUtil.GetServerUrl(context, true);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(String s) {
                // An empty address is handled like a lookup exception: the old tenant code is
                // restored and the button is re-enabled.
                if (StringUtils.isNullOrEmpty(s)) {
                    AppUtils.setTenantCode(context, oldTenantCode);//restore the tenant code
                    view.showToast("获取地址失败，请检查租户信息和网络连接后重试");
                    view.setLoginText("登 录", true);
                } else {
                    ConnectServer(s, userName, psw, tenantCode, oldTenantCode);
                }
            }

            @Override
            public void onError(Throwable e) {
                AppUtils.setTenantCode(context, oldTenantCode);//restore the tenant code
                view.setLoginText("登 录", true);
                view.showToast("获取地址失败，请检查租户信息和网络连接后重试");
            }
        });


    }

    /**
     * Login-path probe. A URL that does not look like a URL fails at once and restores the old
     * tenant. Otherwise tryConnect runs on io. A false result restores the old tenant and
     * re-enables the button. A true result first wipes the previous server's local data if the
     * tenant changed, then continues to the app-update check.
     */
    private void ConnectServer(final String URL, final String userName, final String psw, final String tenantCode, final String oldTenantCode) {
        AppUtils.setTenantCode(context, tenantCode);

        Single<Boolean> connReq;
        if (StringUtils.isUrl(URL)) {
            connReq = Single.just(URL).subscribeOn(Schedulers.io()).map(new Function<String, Boolean>() {
                @Override
                public Boolean apply(String s) throws Exception {
                    return SettingManager.getInstance(context).tryConnect(URL);
                }
            });

            connReq.observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(Boolean value) {
                    if (!value.booleanValue()) {
                        view.setLoginText("登 录", true);
                        Log.e("LoginPresenter", value.toString());
                        view.showToast("尝试连接失败，请检查企业账号是否正确输入");
                        AppUtils.setTenantCode(context, oldTenantCode);
                    } else {
                        // tenantCode is non-empty here because checkLogin rejected empty input. If
                        // no tenant was stored before, oldTenantCode may be null, equals returns
                        // false, and the wipe runs.
                        if (!tenantCode.equals(oldTenantCode)) {
                            switchToNewServer();
                        }
                        checkAPPUpdate(userName, psw);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    view.showError(e);
                    view.setLoginText("登 录", true);
                    Log.e("LoginPresenter", e.toString());
                }
            });
        } else {
            AppUtils.setTenantCode(context, oldTenantCode);
            view.showToast("获取地址失败，请检查租户信息和网络连接后重试");
            view.setLoginText("登 录", true);
        }
    }

    /**
     * Variant used by checkTenantCode. It runs the same URL test and probe, but its failure paths
     * only show a message: they neither restore the old tenant code nor reset the button. Success
     * ends in loadZipByUrl instead of the login chain.
     */
    private void ConnectServer(final String URL, final String tenantCode, final String oldTenantCode) {
        AppUtils.setTenantCode(context, tenantCode);

        Single<Boolean> connReq;
        if (StringUtils.isUrl(URL)) {
            connReq = Single.just(URL).subscribeOn(Schedulers.io()).map(new Function<String, Boolean>() {
                @Override
                public Boolean apply(String s) throws Exception {
                    return SettingManager.getInstance(context).tryConnect(URL);
                }
            });

            connReq.observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(Boolean value) {
                    if (!value.booleanValue()) {

                        view.showToast("尝试连接失败，请检查企业账号是否正确输入");
                    } else {
                        if (!tenantCode.equals(oldTenantCode)) {
                            switchToNewServer();
                        }
                        loadZipByUrl();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    view.showError(e);
                }
            });
        } else {
            view.showToast("获取地址失败，请检查租户信息和网络连接后重试");
        }
    }


    /**
     * Same front half as checkLogin, without the credential checks. Here onError shows the message
     * and resets the button, but it leaves the newly stored tenant code in place.
     */
    @Override
    public void checkTenantCode(final String tenantCode) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            view.showToast("网络异常，请检查网络是否连接");
            return;
        }

        if (StringUtils.isNullOrEmpty(tenantCode)) {
            view.showToast(context.getResources().getString(R.string.url_hint));
            view.setLoginText("登 录", true);
            return;
        }

        final String oldTenantCode = AppUtils.getTenantCode(context);
        AppUtils.setTenantCode(context, tenantCode);
        Single.just("7c761688-911f-4f2a-8bdb-a304b56795e2")
                .subscribeOn(Schedulers.io())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        return APPServerUriUtil.GetServerUrl(context, true);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(String s) {
                if (StringUtils.isNullOrEmpty(s)) {
                    AppUtils.setTenantCode(context, oldTenantCode);//restore the tenant code
                    view.showToast("获取地址失败，请检查租户信息和网络连接后重试");
                    view.setLoginText("登 录", true);
                } else {
                    ConnectServer(s, tenantCode, oldTenantCode);
                }
            }

            @Override
            public void onError(Throwable e) {
                view.showToast("获取地址失败，请检查租户信息和网络连接后重试");
                view.setLoginText("登 录", true);
            }
        });
    }

    /**
     * While a wait dialog is shown, this updates the H5 package if needed and then runs the
     * app-update check on io. The VersionModel that comes back is not inspected. Success always
     * navigates to "app/setphonenum", and any exception hides the dialog and shows the error.
     */
    public void loadZipByUrl() {
        view.hideKeyboard();
        view.showWaitDialog("请稍后");
        Single.fromCallable(new Callable<VersionModel>() {
            @Override
            public VersionModel call() throws Exception {
                // download html5
                VersionManager.getInstance(context).updateHtml5IfNecessary();
                return VersionManager.getInstance(context).checkAppUpdateSync();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new SingleObserver<VersionModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(VersionModel value) {
                        view.hideWaitDialog();
                        view.gotoWebViewActivity("app/setphonenum"); // 跳转到设置手机号
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideWaitDialog();
                        view.showError(e);
                    }
                });
    }


    /**
     * Observable.just emits synchronously on the subscribing thread, so the consumer finishes on
     * the caller's thread before dispose runs. The wipe is therefore complete before the caller
     * continues with checkAPPUpdate or loadZipByUrl.
     */
    @Override
    public void switchToNewServer() {
        // clear last server's local information, at once, before the new server's H5 package is checked
        Disposable dis = Observable.just(true)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // use html version 0, so newest html5 resource package will download.
                        AppUtils.setHtmlVersionCode(context, "0.0.0.00000");
                        // Sets the config-new-web flag alongside the version reset. The old H5
                        // directory and the stored system users are then removed, so nothing from
                        // the previous tenant survives.
                        AppUtils.setConfigNewWeb(context, true);
                        File file = new File(VersionManager.getInstance(context).getHtml5Dir());
                        if (file.exists()) {
                            FileUtils.deleteFileFloder(file);
                        }
                        SystemUserManager.getInstance(context).clearLocalSystemUsers();
                    }
                });
        dis.dispose();
    }

    /**
     * Pre-fills the user name from the last saved login. The avatar is decoded from Base64 only
     * when the stored string is non-empty. If no user was saved, the view is left unchanged.
     */
    @Override
    public void setDefaultUser() {
        SystemUserModel lastUser = SystemUserModel.getLastLoginSystemUser();
        if (lastUser != null) {
            view.setUserName(lastUser.getSystemUserCode());
            if (!StringUtils.isNullOrEmpty(lastUser.getAvatar())) {
                view.setAvatar(BitmapUtils.fromBase64(lastUser.getAvatar()));
            }
        }
    }

    @Override
    public String getDeviceID() {
        return AppUtils.getDeviceId(context);
    }

    /**
     * Null credentials end the chain here with no further view update. When an update is offered,
     * the H5 check continues only when the dialog's button listener fires. Otherwise it continues
     * at once. Any exception from the check resets the button and shows the error.
     */
    public void checkAPPUpdate(final String userName, final String psw) {
        view.hideKeyboard();
        if (userName == null) {
            return;
        }

        if (psw == null) {
            return;
        }

        view.setLoginText("正在加载资源...", false);
        Single.fromCallable(new Callable<VersionModel>() {
            @Override
            public VersionModel call() throws Exception {
                return VersionManager.getInstance(context).checkAppUpdateSync();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<VersionModel>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(VersionModel value) {
                if (value != null && value.isUpdate()) {
                    VersionDialog versionDialog = new VersionDialog(context, value);
                    versionDialog.show(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkH5Update(userName, psw);
                        }
                    });
                } else {
                    checkH5Update(userName, psw);
                }
            }

            @Override
            public void onError(Throwable e) {
                view.setLoginText("登 录", true);
                view.showError(e);
                Log.e("CheckLogin", e.toString());
            }
        });

    }

    /**
     * Chooses how to check for the H5 package. If the www directory is missing, checkUpdateSync is
     * called with the baseline version string, the same one switchToNewServer stores. Otherwise
     * the regular H5 check runs. An offered package is downloaded by file id through
     * H5DownloadTask, and its version is recorded only after a successful download, before login.
     * If nothing is offered, login proceeds directly.
     */
    private void checkH5Update(final String userName, final String psw) {
        Single.fromCallable(new Callable<VersionModel>() {
            @Override
            public VersionModel call() throws Exception {
                // Built from getFilesDir plus "/www". doLogin instead checks VersionManager's
                // getHtml5Dir().
                File h5dir = new File(context.getFilesDir().getAbsolutePath() + "/www");
                if (!h5dir.exists()) {
                    return VersionManager.getInstance(context).checkUpdateSync(4, "0.0.0.00000");
                } else {
                    return VersionManager.getInstance(context).checkHtml5UpdateSync();
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new SingleObserver<VersionModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(final VersionModel value) {
                        if (value != null && value.isUpdate()) {
                            // Stored before the download starts, because the callback below reads
                            // the version code from this field, not from the local value.
                            h5Version = value;
                            H5DownloadTask h5DownloadTask = new H5DownloadTask(context, new DownloadCallback() {
                                @Override
                                public void onSuccess() {
                                    AppUtils.setHtmlVersionCode(context, h5Version.getVersionCode());
                                    doLogin(userName, psw);
                                }

                                @Override
                                public void onError(String error) {
                                    // A download failure resets the button and shows a toast
                                    // through ToastUtils, not through the view.
                                    view.setLoginText("登 录", true);
                                    Log.e("CheckLogin", error);
                                    ToastUtils.shortToast(context, "很抱歉，资源包更新失败，请稍后重试");
                                }
                            });

                            h5DownloadTask.execute(value.getFileId());
                        } else {
                            doLogin(userName, psw);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.setLoginText("登 录", true);
                        view.showError(e);
                        Log.e("CheckLogin", e.toString());
                    }
                });
    }

    /**
     * Builds the download URL from the server base address and the package file id, with the
     * tenant code appended. On io it downloads HtmlXmobile.zip into the www directory. Back on the
     * main thread it unpacks the zip. A false download result and an IOException both show the
     * same failure message and re-enable the button.
     */
    private void updateH5Package(final String userName, final String psw) {
        username = userName;
        userpsd = psw;
        final String mHtml5Dir = context.getFilesDir().getAbsolutePath() + "/www";
        String baseUrl = APPServerUriUtil.GetServerUrl(context);
        String url = baseUrl + "FileDownloadHandler.ashx?moduletype=version&fileid=" + h5Version.getFileId();
        final String downloadUrl = AppUtils.addTenantCode(context, url);

        Single.just("0cb129d1-ef28-462c-98ff-f26cb61fe7d7").subscribeOn(Schedulers.io())
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws Exception {
                        DownloadUtils downloader = new DownloadUtils();
                        return downloader.download2SD_2(downloadUrl, mHtml5Dir, "HtmlXmobile.zip");
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Boolean value) {
                try {
                    if (value) {
                        File tempHtmDir = new File(mHtml5Dir);
                        if (tempHtmDir.exists())
                            FileUtils.deleteFileFloder(tempHtmDir);

                        File tempzip = new File(mHtml5Dir, "HtmlXmobile.zip");
                        FileUtils.upzipFile(tempzip, mHtml5Dir);
                        tempzip.delete();
                        // If the unpacked package has no lib folder, a bundled lib.zip is copied
                        // to the temp directory, unpacked into the same H5 directory, and then
                        // deleted.
                        boolean isJsZip = FileUtils.fileIsExists(mHtml5Dir + "/lib");
                        if (!isJsZip) {
                            String tempStr = Environment.getTempDirectory(context).getAbsolutePath() + "/lib.zip";
                            FileUtils.copyBigDataToSD(context, tempStr);
                            File tempZipJs = new File(tempStr);
                            FileUtils.upzipFile(tempZipJs, mHtml5Dir);
                            tempZipJs.delete();
                        }

                        // The version is recorded only after unpacking succeeds, so a failed
                        // unpack leaves the old version code stored and the package is offered
                        // again next time.
                        AppUtils.setHtmlVersionCode(context, h5Version.getVersionCode());
                        doLogin(username, userpsd);
                    } else {
                        view.showToast("资源包下载失败，请检查连接和租户信息后重试");
                        view.setLoginText("登 录", true);
                    }
                } catch (IOException e) {
                    view.showToast("资源包下载失败，请检查连接和租户信息后重试");
                    view.setLoginText("登 录", true);
                }
            }

            @Override
            public void onError(Throwable e) {
                view.showToast("资源包下载失败，请检查连接和租户信息后重试");
                view.setLoginText("登 录", true);
            }
        });
    }

    /**
     * Requires the H5 directory to exist before it tries to log in. loginSync runs on io. The map
     * step stores the user's name, code, id, token and friendly name, saves the account, and
     * returns the first-login flag. If loginSync returns null or throws, onError resets the
     * button.
     */
    @Override
    public void doLogin(final String userName, final String psw) {
        File h5dir = new File(VersionManager.getInstance(context).getHtml5Dir());
        if (!h5dir.exists()) {
            ToastUtils.shortToast(context, "数据包加载失败，请重试");
            view.setLoginText("登 录", true);
            return;
        }

        view.setLoginText("正在登录...", false);
        Single.fromCallable(new Callable<AuthenticatedUserModel>() {
            @Override
            public AuthenticatedUserModel call() throws Exception {
                return AuthenticationManager.getInstance(context).loginSync(userName, psw);
            }
        }).subscribeOn(Schedulers.io()).map(new Function<AuthenticatedUserModel, Boolean>() {
            @Override
            public Boolean apply(AuthenticatedUserModel authenticatedUserModel) throws Exception {
                authenticatedUser = authenticatedUserModel;
                AppUtils.setUserName(context, authenticatedUser.getUserName());
                AppUtils.setUserCode(context, authenticatedUser.getUserCode());
                AppUtils.setUserID(context, authenticatedUser.getSystemUserId());
                AppUtils.setUserToken(context, authenticatedUser.getAuthToken());
                AppUtils.setFriendlyName(context, authenticatedUser.getFriendlyName());
                rememberAccount(userName, psw, authenticatedUser.getSystemUserId());
                return authenticatedUser.isLoginFirst();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Boolean isFirst) {
                // A true first-login flag sends the user to set a password. Otherwise the user
                // goes to the main screen.
                if (isFirst) {
                    // 设置密码页面
                    view.gotoChangePasswordActivity();
                } else {
                    // 主页面
                    view.gotoMainActivity();
                }
            }

            @Override
            public void onError(Throwable e) {
                view.setLoginText("登 录", true);
                view.showError(e);
                Log.e("doLogin", e.toString());
            }
        });
    }

    /**
     * Called from doLogin's io-thread map step. The password is kept only when the remember option
     * is checked; otherwise an empty string is saved. The auto-login flag is set to "true" only on
     * the remember branch and is never cleared here.
     */
    private void rememberAccount(String userName, String psw, final String authenticatedUserId) {
        SystemUserModel lastUser = new SystemUserModel();
        lastUser.setSystemUserId(authenticatedUserId);
        lastUser.setSystemUserCode(userName);
        if (view.rememberPaw()) {
            lastUser.setRememberPassword(true);
            lastUser.setPassword(psw);
            AppUtils.setLoginAuto(context, "true");
        } else {
            lastUser.setRememberPassword(false);
            lastUser.setPassword("");
        }
        // The current avatar is stored as Base64 along with the login time, so setDefaultUser can
        // restore it on the next launch.
        lastUser.setAvatar(BitmapUtils.toBase64(view.getAvatar()));
        lastUser.setLoginTime(new Date());
        SystemUserModel.save(lastUser);
    }

}
