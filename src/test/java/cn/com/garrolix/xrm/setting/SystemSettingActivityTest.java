/*
 * Tests the system settings screen. It shows the version and cache size, and clears cached data
 * only after confirmation. Update checks either report the latest version or offer a newer one,
 * and none is offered once the screen is gone. The tests also cover the HTML debug switch, the
 * rows that open other screens, calling either contact number (including a refused CALL_PHONE
 * permission), and logging out. The helpers press dialog buttons and answer permission requests
 * the way the system would, running the main looper so posted work completes.
 */
package cn.com.garrolix.xrm.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.notification.JpushInterface;
import cn.com.garrolix.xrm.version.AppDownloadTask;
import cn.com.garrolix.xrm.webview.WebViewActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemSettingActivityTest extends AppTestCase {

	private SystemSettingActivity open() throws Exception {
		signIn("demo", "zhangsan");
		return Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The looper is idled after the click so the work the button posts runs before the test checks
	 * its effects.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Returns null before any alert has been shown, so polling can start before the dialog exists.
	 */
	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static File write(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	/**
	 * Opens the contact chooser and picks item 0 or item 1, which map to the two telephone
	 * numbers.
	 */
	private void contactUs(Activity activity, int item) {
		activity.findViewById(R.id.layout_contactus).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Replies to the most recent permission request with a single result, the way the system calls
	 * back.
	 */
	private static void answerPermission(Activity activity, int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
	}

	@Test
	public void showsVersionAndCacheSizeAndCleansDataAfterConfirming() throws Exception {
		// The four files total 1000 + 500 + 300 + 200 = 2000 bytes. Since 2000 / 1024 ≈ 1.953, the
		// label reads "1.95KB", which shows all four files are counted.
		File apk = write(new File(AppDownloadTask.APK_PATH, AppDownloadTask.APK_NAME), 1000);
		File photo = write(new File(SystemSettingActivity.TEMP_PHOTO_FILE_NAME), 500);
		File log1 = write(new File(FileUtils.getCacheDir(app), "1.log"), 300);
		File log2 = write(new File(FileUtils.getCacheDir(app), "2.log"), 200);
		SystemSettingActivity activity = open();
		assertEquals("4.13.6.20110601", text(activity, R.id.txt_version_value));
		assertEquals("1.95KB", text(activity, R.id.txt_data_size_value));

		activity.findViewById(R.id.layout_clean_data).performClick();
		// Cancelling must leave every file in place.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(apk.exists() && photo.exists() && log1.exists());

		activity.findViewById(R.id.layout_clean_data).performClick();
		// Confirming deletes all four files, shows the cleared toast and resets the size to "0B".
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(apk.exists() || photo.exists() || log1.exists() || log2.exists());
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		assertEquals("0B", text(activity, R.id.txt_data_size_value));
	}

	@Test
	public void checkUpdateSaysLatestOrOffersTheNewerVersionUnlessTheScreenIsLeft() throws Exception {
		signIn("demo", "zhangsan");
		ActivityController<SystemSettingActivity> screen = Robolectric.buildActivity(SystemSettingActivity.class).setup();
		SystemSettingActivity activity = screen.get();
		activity.findViewById(R.id.layout_check_update).performClick();
		waitFor(() -> "已经是最新版本了".equals(latestMessage()));

		// Raising the version stored on the server makes the next check offer an upgrade.
		server.data().getJSONObject("versions").getJSONObject("1").put("versionCode", "4.13.7.20110701");
		activity.findViewById(R.id.layout_check_update).performClick();
		waitFor(() -> "检查到有新的版本，是否升级？".equals(latestMessage()));

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// A third check is started and the screen is destroyed before the reply. After waiting and
		// idling, the latest alert is still the earlier offer, so no dialog was shown for a screen
		// that has been left.
		activity.findViewById(R.id.layout_check_update).performClick();
		screen.pause().stop().destroy();
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void htmlDebugSwitchIsStored() throws Exception {
		// The box starts unchecked. Each click stores the flag, and a newly built screen reads the
		// stored value.
		CheckBox box = open().findViewById(R.id.chk_html5_debuggable);
		assertFalse(box.isChecked());
		box.performClick();
		assertTrue(AppUtils.isHtmlDebuggable(app));

		CheckBox again = Robolectric.buildActivity(SystemSettingActivity.class).setup().get().findViewById(R.id.chk_html5_debuggable);
		assertTrue(again.isChecked());
		again.performClick();
		assertFalse(AppUtils.isHtmlDebuggable(app));
	}

	@Test
	public void entriesOpenTheirScreensAndContactUsCallsEitherNumber() throws Exception {
		SystemSettingActivity activity = open();
		// The rows and screens are parallel arrays. The last row opens the web view with its list
		// URL in "extra.url".
		int[] rows = {R.id.layout_change_password, R.id.layout_aboutus, R.id.layout_suggestion, R.id.layout_express};
		Class<?>[] screens = {ChangePasswordActivity.class, AboutusActivity.class, SuggestionActivity.class, WebViewActivity.class};
		Intent next = null;
		for (int i = 0; i < rows.length; i++) {
			activity.findViewById(rows[i]).performClick();
			next = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
		assertEquals("app/wechat/list", next.getStringExtra("extra.url"));

		contactUs(activity, 0);
		assertEquals("tel:400-000-0000", shadowOf(app).getNextStartedActivity().getDataString());
		contactUs(activity, 1);
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, next.getAction());
		assertEquals("tel:010-00000000", next.getDataString());
	}

	@Test
	public void callPermissionRefusedForGoodShowsSettingsDialogAndGrantedCalls() throws Exception {
		// With CALL_PHONE denied, picking a number starts the permission request. A denied answer
		// shows the rationale, and confirming it opens this package's app details settings.
		shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
		SystemSettingActivity activity = open();
		contactUs(activity, 0);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
		answerPermission(activity, PackageManager.PERMISSION_DENIED);
		assertEquals(app.getString(R.string.rationale_call), latestMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

		contactUs(activity, 1);
		// The queue is cleared so that, after the grant, the next started intent is the call to
		// the second number.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		answerPermission(activity, PackageManager.PERMISSION_GRANTED);
		assertEquals("tel:010-00000000", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void logOutStopsPushClearsTagsAndExits() throws Exception {
		// Logout is confirmed inside assertExits. Afterwards auto-login reads "false", push is
		// stopped, the tags are cleared and the screen is finishing.
		AppUtils.setLoginAuto(app, "true");
		JpushInterface push = JpushInterface.getInstance(app);
		push.setStringTags("demo");
		push.setStringTags("zhangsan");
		SystemSettingActivity activity = open();
		activity.findViewById(R.id.layout_login_out).performClick();
		assertExits(() -> {
			press(DialogInterface.BUTTON_POSITIVE);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		});
		assertEquals("false", AppUtils.getLoginAuto(app));
		assertTrue(push.isPushStopped());
		assertNull(AppUtils.getStringSet(JpushInterface.context));
		assertTrue(activity.isFinishing());
	}
}
