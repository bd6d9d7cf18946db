package cn.com.garrolix.xrm.setting;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AboutusActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks
{
    /**
     * Links the CALL_PHONE request, its result and the settings dialog; the same value is used by
     * the annotation, requestPermissions and setRequestCode.
     */
    private final static int  RC_CALL_PERM = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Any failure while building the screen goes to processException instead of escaping from
        // onCreate.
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
        return R.layout.activity_aboutus;
    }

    @Override
    protected void initViews()
    {
        TextView txtVersionCode = (TextView)findViewById(R.id.txt_version_code);
        String appVersion = AppUtils.getVersionName(this);
        String html5Version = AppUtils.getHtmlVersionCode(this);
        final TextView txtOfficialWebsite = (TextView)findViewById(R.id.txt_website);
        TextView txtTelephone = (TextView)findViewById(R.id.txt_telephone);
        TextView txt_email = findViewById(R.id.txt_email);
        TextView privacy_policies = findViewById(R.id.privacy_policies);
        TextView text_tittle = findViewById(R.id.text_tittle);
        TextView content_one = findViewById(R.id.content_one);
        TextView content_two = findViewById(R.id.content_two);
        TextView copyright_text = findViewById(R.id.copyright_text);

        txtOfficialWebsite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The URL comes from a string resource, and ACTION_VIEW lets whichever installed
                // app handles that URI open it.
                Uri uri = Uri.parse(getResources().getString(R.string.offcial_website1));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        txtTelephone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                call();
            }
        });
        privacy_policies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutusActivity.this,PrivacyPoliciesActivity.class);
                startActivity(intent);
            }
        });
        String appName = AppUtils.getAppName(this);
        // When the app name contains this marker, the website, phone and email rows are hidden;
        // their listeners stay attached, but gone views can't be tapped.
        if (appName.contains("智蝶"))
        {
            txtOfficialWebsite.setVisibility(View.GONE);
            txtTelephone.setVisibility(View.GONE);
            txt_email.setVisibility(View.GONE);
        }

        // The "yyyy" pattern formats the current year from the device clock as four digits each
        // time the screen is built.
        copyright_text.setText("Copyright © " + (new SimpleDateFormat("yyyy")).format(new Date()) + " Example Software Co.,Ltd.All Rights Reserved.");
        // For example, version name 1.2.0 and HTML version 15 produce "1.2.0(15)".
        txtVersionCode.setText(appVersion + "(" + html5Version + ")");

    }

    /**
     * The annotation ties this method to RC_CALL_PERM; onPermissionsGranted does nothing itself,
     * so running the call again after a grant depends on that link.
     */
    @AfterPermissionGranted(RC_CALL_PERM)
    private void call() {
        // ACTION_CALL dials straight away, so it is started only while CALL_PHONE is held;
        // otherwise the permission is requested under RC_CALL_PERM.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + getResources().getString(R.string.tel_phone)));
            startActivity(intent);
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    RC_CALL_PERM,
                    Manifest.permission.CALL_PHONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After the platform handling, the result is forwarded to EasyPermissions, which reports
        // back through onPermissionsGranted or onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * No extra work happens on a grant.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // After a denial, a false rationale flag means the system won't show the prompt again, so
        // the settings dialog is the only remaining way to grant CALL_PHONE.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_call))
                    .setTitle(getString(R.string.need_permisions))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(RC_CALL_PERM)
                    .build().show();
        }
    }
}
