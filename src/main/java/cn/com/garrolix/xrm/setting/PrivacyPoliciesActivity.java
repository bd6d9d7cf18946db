/*
 * Shows the privacy policy screen: the layout is set through BaseActivity, and a WebView in it
 * loads a fixed remote policy page.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.xrm.R;

public class PrivacyPoliciesActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.privacy_policies;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from the shared setContentView() path goes to processException, so a
        // layout or view failure is handled there and does not escape onCreate.
        try {
            setContentView();
        }
        catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected void initViews() {
        WebView mWebView = findViewById(R.id.privacy_policies_web);
        // The page is fetched each time the views are set up, and nothing here handles load
        // failures.
        mWebView.loadUrl("http://www.vendor-site.example/privacyPolicies.html");
    }
}
