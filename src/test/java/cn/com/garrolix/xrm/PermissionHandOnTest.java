/*
 * Opens each listed screen as a signed-in user and hands it a denied camera permission result,
 * expecting a newly shown alert dialog each time. The extra.url extra gives the web view screens a
 * page to load. Comparing against the latest dialog from before the screen was built shows that
 * each dialog is new and not left over from an earlier screen.
 */
package cn.com.garrolix.xrm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.xrm.authentication.LoginActivity;
import cn.com.garrolix.xrm.camera.WaterCamera2Activity;
import cn.com.garrolix.xrm.camera.WaterCameraActivity;
import cn.com.garrolix.xrm.setting.AboutusActivity;
import cn.com.garrolix.xrm.setting.MineActivity;
import cn.com.garrolix.xrm.webview.WebViewActivity;
import cn.com.garrolix.xrm.webview.WebViewMainActivity;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class PermissionHandOnTest extends AppTestCase {

	@Test
	public void aRefusalForGoodShowsTheSettingsDialogOnEachScreen() throws Exception {
		signIn("demo", "zhangsan");
		Class<?>[] screens = {LoginActivity.class, AboutusActivity.class, MineActivity.class, WaterCameraActivity.class,
				WaterCamera2Activity.class, WebViewActivity.class, WebViewMainActivity.class};
		for (Class<?> type : screens) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class),
					new Intent(app, type).putExtra("extra.url", "app/maintable")).setup().get();
			// The result is delivered directly to the activity, with no permission request made
			// before it.
			screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
					new int[]{PackageManager.PERMISSION_DENIED});
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The class name labels each failure so it shows which screen did not respond.
			assertNotSame(type.getSimpleName(), before, dialog);
			assertTrue(type.getSimpleName(), dialog.isShowing());
		}
	}
}
