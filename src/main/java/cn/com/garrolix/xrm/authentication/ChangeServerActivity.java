/*
 * Lets the user edit either the main server address or the OMS address, chosen by a switch, and
 * stores the address only after a connection test succeeds. initViews sets the switch from
 * AppUtils.getConfigDiyServerState and fills the text field with the stored url for that mode.
 * Toggling the switch swaps the field's content and hides the keyboard. saveServerAddress
 * normalises the input and opens a confirmation dialog; on OK, SettingManager.tryConnect runs on
 * an io thread. A true result is handled on the main thread: the url is saved for the current
 * mode, the custom-server flags and the new-web flag are written, and the activity finishes.
 */
package cn.com.garrolix.xrm.authentication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.setting.SettingManager;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class ChangeServerActivity extends BaseActivity {

    private EditText urlText;
    private Switch mSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The no-argument setContentView is inherited from BaseActivity, not Activity's own.
            // Anything it throws goes to processException instead of escaping onCreate.
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() { return R.layout.activity_serveraddress; }

    @Override
    protected void initViews() {
        urlText = (EditText) findViewById(R.id.edt_server_url);
        mSwitch = (Switch) findViewById(R.id.language_switch);
        mSwitch.setChecked(AppUtils.getConfigDiyServerState(this));
        // Checked means the main server is being edited and unchecked means the OMS server. The
        // same mapping appears in the listener, in the default url below and in the confirm
        // message, so all of them must change together.
        mSwitch.setText(mSwitch.isChecked() ? "使用自定义服务器" : "使用自定义OMS服务器");
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSwitch.setText(isChecked ? "使用自定义服务器" : "使用自定义OMS服务器");
                // Switching modes discards whatever was typed and reloads the stored url of the
                // newly chosen mode.
                urlText.setText(isChecked ? APPServerUriUtil.GetServerUrl(ChangeServerActivity.this) : APPServerUriUtil.GetOmsUrl(ChangeServerActivity.this));
                // peekDecorView gives null while the window has no decor yet; in that case there
                // is no window token to hide the keyboard from.
                View view = getWindow().peekDecorView();
                if (view != null) {
                    try {
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        Log.d("", ex.getMessage());
                    }
                }
            }
        });
        String defaultUrl;
        if (mSwitch.isChecked()){
            defaultUrl = APPServerUriUtil.GetServerUrl(this);
        }else {
            defaultUrl = APPServerUriUtil.GetOmsUrl(this);
        }
        urlText.setText(defaultUrl);
    }

    public void saveServerAddress(View view) {
        try {
            // The emptiness test runs on the untrimmed text, so an entry of spaces alone passes
            // here, becomes "/" after trimming and appending, and is then left to
            // StringUtils.isUrl in the dialog.
            if (StringUtils.isNullOrEmpty(urlText.getText().toString())) {
                throw new Exception("服务器地址不能为空!");
            }
            String url = urlText.getText().toString().trim();
            if (!url.endsWith("/")) {
                url += "/";
            }
            showConfirmView(this, url);
        } catch (Exception e) { // Show the error message to the user
            ToastUtils.longToast(this, e.getMessage());
        }
    }

    private void showConfirmView(final Context context, final String URL) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its OK or Cancel button, never through
        // Back or an outside tap.
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("是否修改" + (mSwitch.isChecked() ? "服务器" : "OMS") + "地址为：" + URL);
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only a url that StringUtils.isUrl accepts is tested; any other url is
                        // rejected with the same "address may not be empty" toast used above.
                        if (StringUtils.isUrl(URL)) {
                            // subscribeOn makes Single.just emit, and so run the map with
                            // tryConnect, on an io thread. observeOn then moves the Boolean back
                            // to the main thread before toasts, preferences and finish are
                            // touched.
                            Single.just(URL)
                                    .subscribeOn(Schedulers.io())
                                    .map(new Function<String, Boolean>() {
                                        @Override
                                        public Boolean apply(String url) throws Exception {
                                            // The captured URL is used instead of the map's url
                                            // parameter; both hold the same string.
                                            return SettingManager.getInstance(context).tryConnect(URL);
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SingleObserver<Boolean>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {

                                        }

                                        @Override
                                        public void onSuccess(Boolean result) {
                                            // The two state flags are written in opposite senses,
                                            // so exactly one of custom server and custom OMS is
                                            // marked active. For example, saving with the switch
                                            // off stores the url as the OMS url, sets the
                                            // custom-server state to false and the custom-OMS
                                            // state to true.
                                            if (result) {
                                                if (mSwitch.isChecked()) {
                                                    AppUtils.setBaseServerUrl(context, URL);
                                                } else {
                                                    AppUtils.setOMSServerUrl(context, URL);
                                                }
                                                AppUtils.setDiyServerState(context, mSwitch.isChecked());
                                                AppUtils.setDiyOmsServerState(context, !mSwitch.isChecked());
                                                // The new-web flag is set to true on every
                                                // successful save, in either mode.
                                                AppUtils.setConfigNewWeb(ChangeServerActivity.this, true);
                                                finish();
                                            } else {
                                                ToastUtils.longToast(context, "尝试连接失败，请检查URL是否正确输入!");
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // An exception from tryConnect ends here and shows the
                                            // same message as a false result, so the user sees no
                                            // difference between the two.
                                            ToastUtils.longToast(context, "尝试连接失败，请检查URL是否正确输入!");
                                        }
                                    });
                        } else {
                            ToastUtils.longToast(context, "服务器地址不能为空!");
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                null);
        builder.show();
    }
}
