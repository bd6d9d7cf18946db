/*
 * Opens the main web screen after sign-in and runs one long scenario over its bridges and
 * WebViewClient: the initial local maintable load, local storage on page finish, page commands,
 * the camera permission path, the share failure, an error report, appimg interception and back
 * handling. It reuses the ScriptLog shadow and the static helpers of WebViewFragmentTest, so the
 * @Config here must name that shadow.
 */
package cn.com.garrolix.xrm.webview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.authentication.SystemUserModel;
import cn.com.garrolix.xrm.camera.WaterCameraActivity;
import cn.com.garrolix.xrm.jsbridge.XrmDeviceData;
import cn.com.garrolix.xrm.setting.MineActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = WebViewFragmentTest.ScriptLog.class)
public class WebViewMainActivityTest extends AppTestCase {

	@Test
	public void opensTheMainTableFromTheLocalPackageWithThePageBridge() throws Exception {
		signIn("north", "wangwu");
		// The quote in the name checks that the local storage script escapes it.
		AppUtils.setUserName(app, "王'五");
		WebViewMainActivity main = Robolectric.buildActivity(WebViewMainActivity.class).setup().get();
		WebView view = main.mWebView;
		WebViewClient page = shadowOf(view).getWebViewClient();
		String www = "file:////" + app.getFilesDir().getAbsolutePath() + "/www/";
		assertEquals(www + "index.html#/app/maintable", shadowOf(view).getLastLoadedUrl());

		XrmDeviceData device = (XrmDeviceData) shadowOf(view).getJavascriptInterface("XrmDeviceData");
		assertEquals("north", device.getXrmTenantCode());
		// The first page finish writes the token and the escaped name to local storage.
		page.onPageFinished(view, www + "index.html#/app/maintable");
		assertTrue(WebViewFragmentTest.scripts(view).contains("window.localStorage.setItem('XrmAuthToken','" + AppUtils.getUserToken(app) + "')"));
		assertTrue(WebViewFragmentTest.scripts(view).contains("window.localStorage.setItem('UserName','王\\'五')"));

		assertTrue(page.shouldOverrideUrlLoading(view, www + "opennew@app/visit/detail"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("app/visit/detail", next.getStringExtra("extra.url"));
		assertTrue(page.shouldOverrideUrlLoading(view, www + "open-myprofile"));
		assertEquals(MineActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(page.shouldOverrideUrlLoading(view, www + "index.html#/app/scanlist"));
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		// With the camera denied, the command is consumed and a request is recorded; replaying the
		// grant starts WaterCameraActivity here, not WaterCamera2Activity as in the fragment.
		assertTrue(page.shouldOverrideUrlLoading(view, www + "take-photo?px=200"));
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(WaterCameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		((WebViewMainActivity.ShareData) shadowOf(view).getJavascriptInterface("ShareData")).SharePicData("abcde");
		assertEquals(" 分享失败", ShadowToast.getTextOfLatestToast());

		// The error report needs a saved user record matching the current user id, whose code is
		// sent with the report.
		SystemUserModel user = new SystemUserModel();
		user.setSystemUserId(AppUtils.getUserID(app));
		user.setSystemUserCode("wangwu");
		SystemUserModel.save(user);
		assertTrue(page.shouldOverrideUrlLoading(view, "mobilehtml5error:TypeError:Visit"));
		waitFor(() -> server.h5Errors().size() == 1);
		assertEquals("TypeError:Visit", server.h5Errors().get(0).body.getString("errorInfo"));

		byte[] cached = {7, 7, 7};
		// appimg:m1 is served from m1.jpeg in the shared attachment folder.
		Files.write(new File(WebViewFragmentTest.attachments(), "m1.jpeg").toPath(), cached);
		assertArrayEquals(cached, page.shouldInterceptRequest(view, "appimg:m1").getData().readAllBytes());

		Runnable back = () -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The last reported page state decides what back does. After showpage=detail, back calls
		// the page's fireAndroidBackClick; after showpage=tabpage, the first back shows the
		// press-again toast and the second ends the app.
		assertTrue(page.shouldOverrideUrlLoading(view, www + "getpagestate?showpage=detail"));
		back.run();
		assertEquals("window.fireAndroidBackClick();", shadowOf(view).getLastEvaluatedJavascript());
		assertTrue(page.shouldOverrideUrlLoading(view, www + "getpagestate?showpage=tabpage"));
		back.run();
		assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
		assertExits(back);
	}
}
