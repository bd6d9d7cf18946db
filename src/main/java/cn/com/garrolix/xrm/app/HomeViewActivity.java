/*
 * Hosts two WebViewFragment pages in a non-swiping pager that two tab buttons switch between, with
 * the first page shown at start. initViews builds both fragments and points the second at a vue
 * entry page when a www/vue folder exists under the app's files. It also wires the buttons and the
 * pager. setSelectedTab keeps mCurrentTabIndex, the pager page and the selected button in step.
 * Back-key releases, activity results and ReloadHomePage go to the current tab's fragment, and
 * onBackDoublePressed ends the process only on a second press within two seconds.
 */
package cn.com.garrolix.xrm.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.UnScrollableViewPager;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.webview.WebViewFragment;

import java.io.File;

public class HomeViewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Largest gap in milliseconds between two back presses that counts as a double press.
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;

    private UnScrollableViewPager viewPager;

    /**
     * Pages in pager order: TAB_NG_INDEX holds firstView and TAB_VUE_INDEX holds secondView,
     * matching the order of mTabs.
     */
    private Fragment[] mFragmentArray = new Fragment[2];
    private WebViewFragment firstView;
    private WebViewFragment secondView;
    private Button[] mTabs = new Button[2];
    private static final int TAB_NG_INDEX = 0;
    private static final int TAB_VUE_INDEX = 1;
    private static final int DEFAULT_TAB_SELECTED_INDEX = TAB_NG_INDEX;
    private long currentBackPressedTime = 0;
    /**
     * The tab last chosen by a click; mCurrentTabIndex is the tab actually shown.
     */
    protected int selectedTabIndex;

    /**
     * Starts at 0, equal to TAB_NG_INDEX, matching the first button that initViews marks as
     * selected.
     */
    private int mCurrentTabIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab pages are set up anew in initViews: restored copies would lack their page URLs
        super.onCreate(null);
        setContentView();
        if (savedInstanceState != null) {
            selectedTabIndex = savedInstanceState.getInt("SelectedTabIndex");
            // Restoring tab 0 does nothing here, because mCurrentTabIndex is already 0.
            setSelectedTab(selectedTabIndex);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab that is shown, so a switch made by ReloadHomePage is kept as well.
        outState.putInt("SelectedTabIndex", mCurrentTabIndex);
    }

    private void setSelectedTab(int tabIndex) {
        // The early return keeps a tab from being deselected and reselected; the old button must
        // be cleared before mCurrentTabIndex is overwritten.
        if (mCurrentTabIndex == tabIndex) {
            return;
        }
        mTabs[mCurrentTabIndex].setSelected(false);
        viewPager.setCurrentItem(tabIndex);
        mTabs[tabIndex].setSelected(true);
        mCurrentTabIndex = tabIndex;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key release is handled here, and the current tab's handleBack decides whether
        // it is consumed; the key press itself still takes the default path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mCurrentTabIndex == TAB_NG_INDEX) {
                return firstView.handleBack();
            } else {
                return secondView.handleBack();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackDoublePressed() {
        // A first press, or one more than 2000 ms after the last, only records the time and shows
        // a toast. Presses at 10000 and 11500 ms exit; presses at 10000 and 12500 ms just restart
        // the window.
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.shortToast(this, "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u952e\u9000\u51fa\u7a0b\u5e8f");
        } else {
            if (mApplication != null) {
                mApplication.exit();
                mApplication = null;
            }
            System.exit(0);
        }
    }

    @Override
    protected void initViews() {
        this.firstView = new WebViewFragment();
        this.secondView = new WebViewFragment();

        // Use the vue entry page when the vue bundle is present
        File vueFile = new File(getFilesDir().getAbsolutePath() + "/www/vue");
        if (vueFile.exists()) {
            this.secondView.viewType = "vue";
            // Without the vue bundle, the second page loads the root path and its viewType is left
            // unchanged.
            this.secondView.EXTRA_URL = "/vue/index.html#/";
        } else {
            this.secondView.EXTRA_URL = "/";
        }

        viewPager = (UnScrollableViewPager) this.findViewById(R.id.fragment_container);
        mTabs[TAB_NG_INDEX] = (Button) this.findViewById(R.id.btn_ng);
        mTabs[TAB_VUE_INDEX] = (Button) this.findViewById(R.id.btn_vue);
        // Sets the first button directly, because setSelectedTab(0) would return early.
        mTabs[TAB_NG_INDEX].setSelected(true);
        mFragmentArray[TAB_NG_INDEX] = this.firstView;
        mFragmentArray[TAB_VUE_INDEX] = this.secondView;

        for (Button tab : mTabs) {
            tab.setOnClickListener(this);
        }

        // The adapter returns the prebuilt fragments rather than creating new ones, so firstView
        // and secondView stay the objects the pager shows.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragmentArray[position];
            }

            @Override
            public int getCount() {
                return mFragmentArray.length;
            }
        });
        viewPager.setCurrentItem(DEFAULT_TAB_SELECTED_INDEX);
        // With two pages the limit is 1, so the page that is not shown keeps its view when the
        // tabs are switched.
        viewPager.setOffscreenPageLimit(mFragmentArray.length - 1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ng) {
            selectedTabIndex = TAB_NG_INDEX;
        } else if (v.getId() == R.id.btn_vue) {
            selectedTabIndex = TAB_VUE_INDEX;
        }
        // A click on any other view leaves selectedTabIndex as it was and reselects it.
        setSelectedTab(selectedTabIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the current tab's fragment receives the result, before the default handling.
        if (mCurrentTabIndex == TAB_NG_INDEX)
            this.firstView.onActivityResult(requestCode, resultCode, intent);
        else
            this.secondView.onActivityResult(requestCode, resultCode, intent);

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Reloads the home page in the tab matching the view type and selects that tab.
    public void ReloadHomePage(String ViewType, String FirstUrl, String BackUrl) {
        // The vue path sets vue page state 1 and wraps FirstUrl as the redirect_url of the
        // authorize2 route. The other path sets the vue page state to 0 and loads the first tab
        // with an empty back URL, so FirstUrl "orders" becomes "index.html#/orders?v=1". A null or
        // empty FirstUrl is passed on unchanged.
        if ("vue".equals(ViewType)) {
            this.secondView.setVuePageState(1);
            if (!StringUtils.isNullOrEmpty(FirstUrl)) {
                FirstUrl = "vue/index.html#/app/authorize2?redirect_url=" + FirstUrl;
            }

            this.secondView.ReLoadWebPage(ViewType, FirstUrl, BackUrl);
            setSelectedTab(TAB_VUE_INDEX);
        } else {
            this.secondView.setVuePageState(0);
            if (!StringUtils.isNullOrEmpty(FirstUrl)) {
                FirstUrl = "index.html#/" + FirstUrl + "?v=1";
            }
            this.firstView.ReLoadWebPage(ViewType, FirstUrl, "");
            setSelectedTab(TAB_NG_INDEX);
        }
    }
}
