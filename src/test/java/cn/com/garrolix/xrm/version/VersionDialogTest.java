/*
 * Drives the settings screen's update check against the test server, after editing the server's
 * version entry so that the offered build is newer. offer prepares that entry and opens the
 * settings activity, and checkUpdate clicks the check row and returns whichever dialog replaced
 * the previous latest one. On the optional path the dialog can be dismissed. Its first attempt
 * sends the user to the unknown-sources settings page; once install permission is granted, it
 * downloads the APK, shows progress and hands the file to the installer. On the forced path the
 * dialog cannot be dismissed, and its cancel button ends the process.
 */
package cn.com.garrolix.xrm.version;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.setting.SystemSettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VersionDialogTest extends AppTestCase {
	/**
	 * Set by offer; the forced-update test checks that this screen is finishing after the process
	 * exit.
	 */
	private SystemSettingActivity settings;

	/** The server offers a newer app; the settings screen asks for it. */
	private AlertDialog offer(boolean force) throws Exception {
		signIn("demo", "zhangsan");
		// Edits the entry under versions with key 1 in the server's data, so that entry must exist
		// before any test here runs; versionCode and forceUpdate pick what the dialog offers.
		JSONObject apk = server.data().getJSONObject("versions").getJSONObject("1");
		apk.put("versionCode", "4.14.0.20120101");
		apk.put("forceUpdate", force);
		// the APK folder is taken once per process, from an earlier test's storage
		AppDownloadTask.APK_PATH = Environment.getExternalStorageDirectory().getPath();
		settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		return checkUpdate();
	}

	private AlertDialog checkUpdate() throws Exception {
		// Remembered so the wait can tell a newly shown dialog from one left by an earlier click.
		// The comparison is by reference, so the same dialog object shown again would not end the
		// wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		settings.findViewById(R.id.layout_check_update).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void optionalUpdateDownloadsTheApkAndSendsItToTheInstaller() throws Exception {
		AlertDialog dialog = offer(false);
		assertEquals("检查到有新的版本，是否升级？", shadowOf(dialog).getMessage());
		assertTrue(shadowOf(dialog).isCancelable());

		// This first attempt runs without install permission, so both the toast and the next
		// started activity come from the unknown-sources branch.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("安装未知应用"));
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

		// With install permission granted, a fresh dialog from checkUpdate leads to the download
		// path.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		checkUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("文件下载", shadowOf(progress).getTitle());
		// The downloaded file lands directly in the external storage folder that was set as
		// APK_PATH in offer.
		byte[] apk = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "GarroLixXmobile.apk").toPath());
		assertEquals("APK stand-in, version 4.14.0.20120101", new String(apk, StandardCharsets.UTF_8));
		// Progress is counted in bytes: the bar's final value equals the file length, and the text
		// shows 100%.
		assertEquals(apk.length, ((ProgressBar) progress.findViewById(R.id.pb_download_progress)).getProgress());
		assertEquals("100%", ((TextView) progress.findViewById(R.id.txt_download_progress)).getText().toString());

		// The install intent carries a content URI under the provider's external root, not a file
		// path, and it grants read permission so that the installer can open the file.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.parse("content://cn.com.velnefen.icrm.fileprovider/external/GarroLixXmobile.apk"), install.getData());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// After starting the installer, the app kills its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void forceUpdateCannotBeDismissedAndItsCancelClosesTheApp() throws Exception {
		AlertDialog dialog = offer(true);
		assertEquals("检查到有新的版本，请更新至最新版本后重新打开系统!", shadowOf(dialog).getMessage());
		// A non-cancelable dialog cannot be closed with back or an outside tap, so its buttons are
		// the only way out.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Idling the main looper inside the block runs whatever the click queued, so the exit
		// happens within assertExits.
		assertExits(() -> {
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertTrue(settings.isFinishing());
	}
}
