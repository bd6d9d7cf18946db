/*
 * Lets the signed-in user send a feedback message. The typed text goes into a SuggestionModel with
 * a fresh random id. The profile is fetched first so that the model carries the user's name and
 * code. Only after that reply does saveSuggestion post the model and close the screen on success.
 * A failure at either step shows a toast and keeps the screen open.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;

import java.util.Objects;
import java.util.UUID;

public class SuggestionActivity extends BaseActivity {
    private EditText edtContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView();
        }
        catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_suggestion;
    }

    @Override
    protected void initViews() {
        edtContent = findViewById(R.id.edt_content);
    }

    /**
     * The chain is profile, then save; the save is started only from inside the profile callback,
     * so it never runs without creator fields set.
     */
    public void submitSuggestion(View view) {
        try {
            // Empty text is rejected by throwing, so the catch below turns the message into the
            // same toast as other failures.
            if (StringUtils.isNullOrEmpty(edtContent.getText().toString())) {
                throw new Exception("反馈意见不能为空!");
            }
            final SuggestionModel model = new SuggestionModel();
            // A new UUID is made on every submit, so resubmitting after an error sends a different
            // id each time.
            model.setId(UUID.randomUUID().toString());
            model.setContent(edtContent.getText().toString());
            SettingManager settingManager = SettingManager.getInstance(this);
            settingManager.getProfile(Objects.requireNonNull(settingManager).new Callback() {
                @Override
                public void onSuccess(ProfileModel data) {
                    // The profile's user name goes into createBy, and its user code goes into
                    // userName, as the setters are paired here.
                    model.setCreateBy(data.getUserName());
                    model.setUserName(data.getUserCode());
                    saveSuggestion(model);
                }

                @Override
                public void onError(String data) {
                     // On a profile error nothing is saved, and the typed text stays in place.
                     ToastUtils.longToast(SuggestionActivity.this, data);
                }
            });
        }
        catch (Exception ex) {
            ToastUtils.longToast(this, ex.getMessage());
        }
    }

    /**
     * The dialog is dismissed on both outcomes. The activity closes only after a successful save, so
     * on error the typed text stays for another try.
     */
    private void saveSuggestion(SuggestionModel model) {
        final WaitingDialog waitingDialog = new WaitingDialog(this, "提示", "意见反馈提交中...");
        waitingDialog.show();
        // Both getInstance calls return the same manager, because the first result is held as the
        // call's receiver while the second lookup runs.
        SettingManager.getInstance(this).saveSuggestion(model, Objects.requireNonNull(SettingManager.getInstance(this)).new Callback() {
            @Override
            public void onSuccess(String data) {
                waitingDialog.dismiss();
                finish();
            }

            @Override
            public void onError(String data) {
                waitingDialog.dismiss();
                ToastUtils.longToast(SuggestionActivity.this, data);
            }
        });
    }
}
