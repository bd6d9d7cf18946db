/*
 * Edits the user's phone number. The field is prefilled from EXTRA_TELEPHONE, checked with
 * StringUtils.isTelephone, and saved through SettingManager on an I/O thread while a waiting
 * dialog is shown. On success the activity returns RESULT_OK with EXTRA_DATA_CHANGED set to true
 * and the new number, which MineActivity reads under REQUEST_CHANGE_TELEPHONE.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class ChangeTelephoneActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Both extra keys are shared with MineActivity, so the caller and this screen must use these
     * constants to match.
     */
    public static String EXTRA_DATA_CHANGED = "extra.data.changed";
    public static final String EXTRA_TELEPHONE = "extra.telephone";

    private EditText edtTelephone;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView();
        }
        catch (Exception e)
        {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_change_telephone;
    }

    @Override
    protected void initViews()
    {
        edtTelephone = (EditText) findViewById(R.id.edt_telephone);

        // Without the extra, getStringExtra returns null and the field starts empty.
        edtTelephone.setText(getIntent().getStringExtra(EXTRA_TELEPHONE));

        // The whole layout acts as the save button and routes taps to onClick.
        LinearLayout layoutChangeTelephone = (LinearLayout)findViewById(R.id.layout_change_telephone);
        layoutChangeTelephone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)   //保存按钮的点击事件
    {
        String telephone = edtTelephone.getText().toString();

        // A number that fails the format check stops here, before any dialog or request.
        if (!StringUtils.isTelephone(telephone))
        {
            ToastUtils.shortToast(this, "输入的电话格式不正确");
            return;
        }

        final WaitingDialog dialog = new WaitingDialog(this, "提示", "正在保存...");
        dialog.show();

        // The save runs on Schedulers.io() and its result is handled on the main thread, where the
        // dialog and result are managed.
        Single.fromCallable(new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                ChangeTelephoneModel telephoneModel = new ChangeTelephoneModel();
                telephoneModel.setPhoneNumber(telephone);

                return SettingManager.getInstance(ChangeTelephoneActivity.this).changeTelephoneSync(telephoneModel);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<String>()
        {
            @Override
            public void onSubscribe(Disposable d)
            {

            }

            @Override
            public void onSuccess(String data)
            {
                dialog.dismiss();
                // The server's returned string is not used; the result is built from the edit
                // field.
                finishWithResult();
            }

            @Override
            public void onError(Throwable e)
            {
                dialog.dismiss();
                processException(e);
            }
        });


    }

    private void finishWithResult()
    {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DATA_CHANGED, true);
        // The number is read again from the field when finishing, so it matches what was sent
        // unless the text changed during the request.
        intent.putExtra(EXTRA_TELEPHONE,edtTelephone.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
