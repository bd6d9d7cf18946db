/*
 * Login screen that acts as the View of LoginContact. The presenter field is set only through
 * setPresenter, and initViews uses it straight away, so onCreate creates a LoginPresenter before
 * building the views. The login, change-password and change-server buttons forward to the
 * presenter or open ChangeServerActivity. The presenter answers through the setters, the wait
 * dialog, toasts and the goto methods. Editing the user name clears the password and the push user
 * tags, then reloads a remembered password and avatar from the local store. Back has to be pressed
 * twice within two seconds to exit.
 */
package cn.com.garrolix.xrm.authentication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.image.BitmapUtils;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.HomeViewActivity;
import cn.com.garrolix.xrm.notification.JpushInterface;
import cn.com.garrolix.xrm.setting.ChangePasswordActivity;
import cn.com.garrolix.xrm.webview.WebViewActivity;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class LoginActivity extends BaseActivity implements LoginContact.View, EasyPermissions.PermissionCallbacks {
    /**
     * Disposed in onDestroy, so anything added to it is cancelled when the activity is destroyed.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Request code attached to the app-settings dialog shown when the phone-state permission has
     * been denied.
     */
    private final static int RC_PHONE_STATE_PERM = 123;
    private LoginContact.Presenter presenter;

    private EditText edtTenantCode;
    private EditText edtUserName;
    private EditText edtPassword;
    private Button loginBtn;
    private ImageView imgAvatar;
    private CheckBox chkRememberPassword;
    private Button txtChangePassword;
    private Button changeServer;
    private WaitingDialog mWaitingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LoginPresenter(LoginActivity.this, this);
        setContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setLoginText with false disables the buttons during a login. When the screen comes back
        // to the foreground, this restores the "登 录" label and re-enables all three buttons.
        if (!loginBtn.isClickable()) {
            setLoginText("登 录", true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of Back is consumed here, so each press is counted once; the key-down
        // and every other key go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onBackDoublePressed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static final int BACK_PRESSED_INTERVAL = 2000;
    private long currentBackPressedTime = 0;//点击的最新的时间

    /**
     * 点击两次back，退出程序
     */
    @Override
    protected void onBackDoublePressed() {
        // currentBackPressedTime starts at 0, so the first press always only toasts. Example: a
        // press at t=10000 ms stores that time; a press at 11500 ms is 1500 ms later, within 2000
        // ms, so mApplication.exit and System.exit(0) end the app. A press at 12500 ms would
        // instead start a new two-second window.
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.shortToast(this,"再按一次返回键退出程序");
        } else {
            mApplication.exit();
            System.exit(0);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initViews() {
        edtTenantCode = (EditText) findViewById(R.id.edt_tenantcode);
        edtUserName = (EditText) findViewById(R.id.edt_username);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        loginBtn = (Button) findViewById(R.id.btn_login);
        imgAvatar = (ImageView) findViewById(R.id.iv_top);
        chkRememberPassword = (CheckBox) findViewById(R.id.chk_remember_password);

        // Asks the presenter for the tenant code before any listeners are attached; the result
        // comes back through setTenantCode.
        presenter.getTenantCode();
        txtChangePassword = (Button) findViewById(R.id.txt_change_password);
        txtChangePassword.setTextColor(loginBtn.getCurrentTextColor());
        txtChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change password does not open ChangePasswordActivity directly; it goes through
                // the presenter's tenant check with the trimmed tenant code.
                presenter.checkTenantCode(edtTenantCode.getText().toString().trim());
            }
        });
        changeServer = (Button) findViewById(R.id.btn_change_server);
        changeServer.setTextColor(loginBtn.getCurrentTextColor());
        changeServer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goChangeServerUrl();
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user name and tenant code are trimmed, but the password is passed exactly as
                // typed, so leading or trailing spaces are kept.
                presenter.checkLogin(edtUserName.getText().toString().trim(),
                        edtPassword.getText().toString(),edtTenantCode.getText().toString().trim());
            }
        });
        // Attached before setDefaultUser, so any user name that call sets through setUserName also
        // runs the watcher.
        edtUserName.addTextChangedListener(new UserNameTextWatcher());
        presenter.setDefaultUser();
        mWaitingDialog = new WaitingDialog((this));
        // The waiting dialog can't be dismissed by tapping outside it; only hideWaitDialog closes
        // it.
        mWaitingDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void setTenantCode(String code) {
        edtTenantCode.setText(code);
    }

    @Override
    public boolean checkUpdate() {
        Intent intent = getIntent();
        // False when the launching intent carries no isNeedUpdate extra.
        return intent.getBooleanExtra("isNeedUpdate", false);
    }

    private void goChangeServerUrl() {
        Intent intent = new Intent(LoginActivity.this, ChangeServerActivity.class);
        startActivity(intent);
    }

    @Override
    public void gotoWebViewActivity(String url) {
        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        // The target url is handed to WebViewActivity under the extra key "extra.url".
        intent.putExtra("extra.url", url);
        startActivity(intent);
    }

    @Override
    public void setUserName(String userCode) {
        edtUserName.setText(userCode);
    }

    public void setAvatar(Bitmap avatar) {
        imgAvatar.setImageBitmap(avatar);
    }

    /**
     * Posted through runOnUiThread so that the presenter may call it from any thread. The flag
     * enables or disables the login, change-password and change-server buttons together.
     */
    public void setLoginText(final String text, final boolean clickable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginBtn.setText(text);
                loginBtn.setClickable(clickable);
                txtChangePassword.setClickable(clickable);
                changeServer.setClickable(clickable);
            }
        });
    }

    @Override
    public void hideKeyboard() {
        // A focused view with a window token is needed; without one there is no window to hide the
        // keyboard from.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager methodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (methodManager != null) {
                methodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public Bitmap getAvatar() {
        // Returns the view's drawing cache, that is, the image currently shown, not the bitmap
        // last passed to setAvatar; the cache stays enabled afterwards.
        imgAvatar.setDrawingCacheEnabled(true);
        return imgAvatar.getDrawingCache();
    }

    @Override
    public boolean rememberPaw() {
        return chkRememberPassword.isChecked();
    }

    @Override
    public void gotoChangePasswordActivity() {
        Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
        intent.putExtra("FirstLogin", true);
        startActivity(intent);
    }

    @Override
    public void gotoMainActivity() {
        //绑定租户和用户
        JpushInterface instance = JpushInterface.getInstance(getApplicationContext());
        // Registers short tags for the tenant code and the user code, then the user tag set from
        // AppUtils.getStringSet, and only then opens HomeViewActivity.
        instance.setStringTags(instance.getShortTag(AppUtils.getTenantCode(this)));
        instance.setStringTags(instance.getShortTag(AppUtils.getUserCode(this)));
        instance.setUserTags(AppUtils.getStringSet(this));
        Intent intent = new Intent(LoginActivity.this, HomeViewActivity.class);
        startActivity(intent);
    }

    @Override
    public void showWaitDialog(String msg){
        // Shown only when not already visible, so a repeated call keeps the first message rather
        // than replacing it.
        if (mWaitingDialog != null && !mWaitingDialog.isShowing()) {
            mWaitingDialog.setTitle("提示");
            mWaitingDialog.setMessage(msg);
            mWaitingDialog.show();
        }
    }

    @Override
    public void hideWaitDialog(){
        // Dismisses only while showing, so hiding twice does nothing the second time.
        if (mWaitingDialog.isShowing()){
            mWaitingDialog.dismiss();
        }
    }

    @Override
    public void showToast(String msg) {
        ToastUtils.shortToast(this, msg);
    }

    @Override
    public void showError(Throwable throwable) {
        processException(throwable);
    }

    @Override
    public void doLogout() {
        logout();
    }

    @Override
    public void setPresenter(LoginContact.Presenter p) {
        presenter = p;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this as the PermissionCallbacks receiver, so results come back to
        // onPermissionsGranted or onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_call))
                    .setTitle(getString(R.string.need_permisions))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(RC_PHONE_STATE_PERM)
                    .build()
                    .show();
        }

    }

    /**
     * Tracks edits to the user name so that a remembered password and avatar always match the name
     * shown. The order of its three steps is before, during and after each change.
     */
    private class UserNameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Runs before every change, including one made through setUserName, so a password
            // loaded for one name never stays after the name changes.
            edtPassword.setText(null);
            chkRememberPassword.setChecked(false);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //清空用户推送标签信息
            JpushInterface.getInstance(LoginActivity.this.getApplicationContext()).cleanUserTags();
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Looks up the full current text of the field. A match with remember-password set
                // restores the password, the avatar (decoded from Base64, or the default header
                // when empty) and the checkbox. No match, or a match without remember-password,
                // only resets the avatar to the default header.
                SystemUserModel systemUserModel = SystemUserModel.loadFromDbByUserCode(s.toString());
                if (systemUserModel != null && systemUserModel.isRememberPassword()) {
                    edtPassword.setText(systemUserModel.getPassword());
                    if (!StringUtils.isNullOrEmpty(systemUserModel.getAvatar())) {
                        imgAvatar.setImageBitmap(BitmapUtils.fromBase64(systemUserModel.getAvatar()));
                    } else {
                        imgAvatar.setImageResource(R.drawable.default_header);
                    }
                    chkRememberPassword.setChecked(true);
                } else {
                    imgAvatar.setImageResource(R.drawable.default_header);
                }
            } catch (Exception e) {
                // A failed lookup or avatar decode goes to processException and leaves the fields
                // as the earlier steps set them.
                processException(e);
            }
        }
    }

}
