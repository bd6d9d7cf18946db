/*
 * Drives HomeViewActivity, whose ViewPager holds two WebView tabs: the ng page at position 0 and
 * the vue page at position 1. It checks the loaded URLs, the tab buttons, the state kept across
 * recreation, the URL commands the pages send and the back key. Commands are fed to a tab's
 * WebViewClient.shouldOverrideUrlLoading as file URLs under the www folder. Results are read from
 * the WebView shadow's last loaded URL and last evaluated JavaScript.
 */
package cn.com.garrolix.xrm.app;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeViewActivityTest extends AppTestCase {
	/**
	 * Set by openHome; every helper below reads the activity through it, so openHome runs first in
	 * each test.
	 */
	private ActivityController<HomeViewActivity> home;
	private String www;

	/** The local H5 package as the login leaves it in files/www, with or without the vue bundle. */
	private void openHome(boolean vue) throws Exception {
		// Writes both index pages, then removes the vue page and its folder when vue is false, so
		// that case has the ng page only.
		File dir = new File(app.getFilesDir(), "www");
		new File(dir, "vue").mkdirs();
		Files.write(new File(dir, "index.html").toPath(), "<html>ng</html>".getBytes());
		Files.write(new File(dir, "vue/index.html").toPath(), "<html>vue</html>".getBytes());
		if (!vue) {
			new File(dir, "vue/index.html").delete();
			new File(dir, "vue").delete();
		}
		www = dir.getAbsolutePath();
		// Signs in before setup, so the activity is created with a stored user.
		signIn("demo", "zhangsan");
		home = Robolectric.buildActivity(HomeViewActivity.class).setup();
	}

	private WebView tab(int position) {
		// FragmentPagerAdapter tags each page as android:switcher: followed by the pager id and
		// the position, and each page's root view is the WebView.
		Fragment page = home.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.fragment_container + ":" + position);
		return (WebView) page.getView();
	}

	private boolean page(int tab, String url) {
		// Feeds a command URL to the tab's client; true means the client handled the URL instead
		// of letting the WebView navigate to it.
		return shadowOf(tab(tab)).getWebViewClient().shouldOverrideUrlLoading(tab(tab), "file://" + www + "/" + url);
	}

	private void back() {
		// Sends only the key-up event of the back key.
		home.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void bothTabsLoadTheLocalPagesAndTheButtonsSwitchThem() throws Exception {
		openHome(true);
		// Each tab loads its index page with a hash route: #/app/maintable for ng and #/ for vue.
		assertEquals("file:////" + www + "/index.html#/app/maintable", shadowOf(tab(0)).getLastLoadedUrl());
		assertEquals("file:////" + www + "/vue/index.html#/", shadowOf(tab(1)).getLastLoadedUrl());

		ViewPager pager = home.get().findViewById(R.id.fragment_container);
		home.get().findViewById(R.id.btn_vue).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(home.get().findViewById(R.id.btn_vue).isSelected());
		assertFalse(home.get().findViewById(R.id.btn_ng).isSelected());
		home.get().findViewById(R.id.btn_ng).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(home.get().findViewById(R.id.btn_ng).isSelected());

		home.get().findViewById(R.id.btn_vue).performClick();
		// After recreation the vue tab is still current and selected and keeps its URL, so the
		// chosen position survives.
		home.recreate();
		pager = home.get().findViewById(R.id.fragment_container);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(home.get().findViewById(R.id.btn_vue).isSelected());
		assertEquals("file:////" + www + "/vue/index.html#/", shadowOf(tab(1)).getLastLoadedUrl());
		// getpagestate with showpage=detail marks the page as showing a detail view, so back is
		// passed to the page through fireAndroidBackClick instead of being handled by the
		// activity.
		assertTrue(page(1, "getpagestate?showpage=detail"));
		back();
		assertEquals("window.fireAndroidBackClick();", shadowOf(tab(1)).getLastEvaluatedJavascript());
	}

	@Test
	public void reloadCommandReloadsThePageInItsTab() throws Exception {
		openHome(true);
		// openwebpage with type vue loads the path in the vue tab through the app/authorize2 route
		// with redirect_url, then switches to that tab.
		assertTrue(page(0, "openwebpage?type=vue&path=app/customer"));
		assertEquals("file:////" + www + "/vue/index.html#/app/authorize2?redirect_url=app/customer",
				shadowOf(tab(1)).getLastLoadedUrl());
		assertEquals(1, ((ViewPager) home.get().findViewById(R.id.fragment_container)).getCurrentItem());

		// With type ng, the path loads straight in the ng tab with v=1 appended, and the pager
		// switches back.
		assertTrue(page(1, "openwebpage?type=ng&path=app/visit"));
		assertEquals("file:////" + www + "/index.html#/app/visit?v=1", shadowOf(tab(0)).getLastLoadedUrl());
		assertEquals(0, ((ViewPager) home.get().findViewById(R.id.fragment_container)).getCurrentItem());

		// Without a path the vue tab keeps its URL and is only told about the switch by calling
		// window.webChanged, if the page defines it.
		assertTrue(page(0, "openwebpage?type=vue"));
		assertEquals("file:////" + www + "/vue/index.html#/app/authorize2?redirect_url=app/customer",
				shadowOf(tab(1)).getLastLoadedUrl());
		assertEquals("if(window.webChanged)window.webChanged()", shadowOf(tab(1)).getLastEvaluatedJavascript());
	}

	@Test
	public void backOnTheFirstPageAsksTwiceThenExitsElsewhereCallsThePage() throws Exception {
		openHome(false);
		// With no vue bundle, the vue tab falls back to the bare www folder URL.
		assertEquals("file:////" + www + "/", shadowOf(tab(1)).getLastLoadedUrl());
		home.get().findViewById(R.id.btn_vue).performClick();
		assertTrue(page(1, "getpagestate?showpage=detail"));
		back();
		assertEquals("window.fireAndroidBackClick();", shadowOf(tab(1)).getLastEvaluatedJavascript());

		// On a tab page the first back shows the exit toast, and the second back exits.
		assertTrue(page(1, "getpagestate?showpage=tabpage"));
		back();
		assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
		assertExits(this::back);
	}
}
