/*
 * Changes the user's password. The form is checked locally, then both passwords are DES-encrypted
 * and sent through SettingManager on an I/O thread while a waiting dialog covers the screen. On
 * success the activity finishes and opens LoginActivity; on failure the error goes to
 * processException. When started with the FirstLogin extra, a long toast first tells the user to
 * change the password.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.utils.CryptographyUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.LoginActivity;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener
{
    private EditText edtOldPassword;
    private EditText edtNewPassword;
    private EditText edtFirmPassword;

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_changepassword;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        // The extra defaults to false, so callers that don't set it get no prompt.
        boolean isFirstLogin =  getIntent().getBooleanExtra("FirstLogin",false);
        if(isFirstLogin){
            ToastUtils.longToast(this,"首次登录，请修改密码！");
        }
    }

    @Override
    protected void initViews()
    {
        edtOldPassword = (EditText)findViewById(R.id.edtOldPassword);
        edtNewPassword = (EditText)findViewById(R.id.edtNewPassword);
        edtFirmPassword = (EditText)findViewById(R.id.edtFirmPassword);

        Button btnChangePassword = (Button) findViewById(R.id.btn_changePassword);
        btnChangePassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The checks run in a fixed order and stop at the first failure with a toast: old password
        // present, new password present, new password at least 8 characters, confirmation equal,
        // new different from old.
        final String oldPassword = edtOldPassword.getText().toString();
        if(StringUtils.isNullOrEmpty(oldPassword))
        {
            ToastUtils.shortToast(this,"原密码不能为空!");
            return;
        }

        final String newPassword = edtNewPassword.getText().toString();
        if(StringUtils.isNullOrEmpty(newPassword))
        {
            ToastUtils.shortToast(this,"新密码不能为空!");
            return;
        }

        // Length counts characters, so "abc12345" passes and the 7-character "abc1234" is
        // rejected.
        if(newPassword.length() < 8)
        {
            ToastUtils.shortToast(this,"新密码不能小于8位!");
            return;
        }

        String firmPassword = edtFirmPassword.getText().toString();
        if(!newPassword.equals(firmPassword))
        {
            ToastUtils.shortToast(this,"密码输入不一致!");
            return;
        }

        // The comparison uses the plain text before any encryption.
        if (oldPassword.equals(newPassword))
        {
            ToastUtils.shortToast(this, "新密码不能与旧密码相同!");
            return;
        }

        final WaitingDialog dialog = new WaitingDialog(this, "提示", "正在处理...");
        dialog.show();

        // Encryption and the server call both run inside the callable, so they execute on
        // Schedulers.io(); the observer runs on the main thread, where the dialog and toasts are
        // touched.
        Single.fromCallable(new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                // Only the two passwords are set; the user name field stays unset.
                ChangePasswordModel model = new ChangePasswordModel();
                model.setOldPwd(CryptographyUtils.encryptDES(oldPassword));
                model.setNewPwd(CryptographyUtils.encryptDES(newPassword));

               return SettingManager.getInstance(ChangePasswordActivity.this).changePasswordSync(model);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<String>()
        {
            @Override
            public void onSubscribe(Disposable d)
            {

            }

            @Override
            public void onSuccess(String s)
            {
                // The dialog is dismissed on both the success and the error path, so it never
                // stays open after the request ends.
                dialog.dismiss();
                ToastUtils.shortToast(ChangePasswordActivity.this,"密码修改成功!");
                // The user is sent to the login screen to sign in again with the new password.
                finish();
                startActivity(new Intent(ChangePasswordActivity.this,LoginActivity.class));
            }

            @Override
            public void onError(Throwable e)
            {
                dialog.dismiss();
                processException(e);
            }
        });
    }
}
