package cn.com.garrolix.xrm.authentication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.image.BitmapUtils;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.HomeViewActivity;
import cn.com.garrolix.xrm.setting.ChangePasswordActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {
	private LoginActivity login;

	@Before
	public void openLogin() {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	/**
	 * Clicking login starts the whole chain; its effects arrive later, so callers wait for them.
	 */
	private void logIn(String tenant, String user, String password, boolean remember) {
		type(R.id.edt_tenantcode, tenant);
		type(R.id.edt_username, user);
		type(R.id.edt_password, password);
		((CheckBox) login.findViewById(R.id.chk_remember_password)).setChecked(remember);
		login.findViewById(R.id.btn_login).performClick();
	}

	private Intent started() throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void firstLoginUnzipsTheServedH5PackageAndOpensHome() throws Exception {
		logIn("demo", "zhangsan", "Zs@12345", true);
		assertEquals(HomeViewActivity.class.getName(), started().getComponent().getClassName());
		File www = new File(app.getFilesDir(), "www");
		assertTrue(new File(www, "index.html").isFile());
		assertTrue(new File(www, "vue/index.html").isFile());
		assertTrue(new File(www, "lib").isDirectory());
		assertFalse(new File(www, "HtmlXmobile.zip").exists());
		assertEquals("1.0.0.00001", AppUtils.getHtmlVersionCode(app));
		assertEquals(server.baseUrl(), AppUtils.getBaseServerUrl(app));
		assertEquals("zhangsan", server.logins().get(0).user);
		// The token the app stores must belong to the same user on the server.
		assertEquals("zhangsan", server.userOfToken(AppUtils.getUserToken(app)).getString("code"));
		SystemUserModel saved = SystemUserModel.loadFromDbByUserCode("zhangsan");
		assertTrue(saved.isRememberPassword());
		assertEquals("Zs@12345", saved.getPassword());
		assertEquals("true", AppUtils.getLoginAuto(app));
	}

	@Test
	public void aFirstLoginUserPastTheUpdateOfferGoesToChangePasswordUnremembered() throws Exception {
		// Raising the served app version makes an update offer appear during login; declining it
		// lets the login go on.
		server.data().getJSONObject("versions").getJSONObject("1").put("versionCode", "4.14.0.20120101");
		logIn("demo", "lisi", "Ls@12345", false);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检查到有新的版本，是否升级？", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next = started();
		assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
		// This user counts as logging in for the first time, so the change-password screen opens
		// with the FirstLogin flag instead of home.
		assertTrue(next.getBooleanExtra("FirstLogin", false));
		SystemUserModel saved = SystemUserModel.loadFromDbByUserCode("lisi");
		assertFalse(saved.isRememberPassword());
		// Without remember, the password is saved as an empty string and the auto-login setting
		// stays unset.
		assertEquals("", saved.getPassword());
		assertNull(AppUtils.getLoginAuto(app));
	}

	@Test
	public void anEmptyFieldShowsOnlyItsHint() {
		// Each row leaves one field empty and is matched by position to the hint expected in
		// hints.
		String[][] fields = {{"", "zhangsan", "Zs@12345"}, {"demo", "", "Zs@12345"}, {"demo", "zhangsan", ""}};
		int[] hints = {R.string.url_hint, R.string.username_hint, R.string.password_hint};
		for (int i = 0; i < hints.length; i++) {
			logIn(fields[i][0], fields[i][1], fields[i][2], false);
			// The toast is posted to the main looper, so the looper is idled before the toast text
			// is read.
			shadowOf(getMainLooper()).idle();
			assertEquals(login.getString(hints[i]), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(3, ShadowToast.shownToastCount());
		assertTrue(login.findViewById(R.id.btn_login).isClickable());
		// Empty fields are caught before any request reaches the server.
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void aWrongPasswordOrUnknownTenantShowsTheMessageAndReenablesLogin() throws Exception {
		Button button = login.findViewById(R.id.btn_login);
		AppUtils.setTenantCode(app, "demo");
		// An unknown tenant fails the lookup, and the tenant code stored earlier is kept.
		logIn("nowhere", "zhangsan", "Zs@12345", false);
		waitFor(() -> ShadowToast.showedToast("获取地址失败，请检查租户信息和网络连接后重试"));
		assertTrue(button.isClickable());
		assertEquals("demo", AppUtils.getTenantCode(app));
		// an OMS whose answer is no address ("true")
		AppUtils.setOMSServerUrl(app, server.baseUrl() + "api/app/connect?");
		// A count of two stands for this second failure toast, whose text is not checked.
		logIn("north", "wangwu", "Ww@12345", false);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(button.isClickable());
		assertEquals("demo", AppUtils.getTenantCode(app));
		AppUtils.setOMSServerUrl(app, server.baseUrl());
		// One character short of the right password: the server rejects it, and the button comes
		// back clickable with its login label.
		logIn("demo", "zhangsan", "Zs@1234", false);
		waitFor(() -> ShadowToast.showedToast("用户名或密码错误"));
		assertTrue(button.isClickable());
		assertEquals("登 录", button.getText().toString());
		assertTrue(server.logins().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aFailedH5DownloadShowsTheMessageAndReenablesLogin() throws Exception {
		// Each AsyncTask stops the server before it runs on a new thread, so the network step it
		// performs fails.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			server.stop();
			new Thread(task).start();
		});
		logIn("demo", "zhangsan", "Zs@12345", false);
		waitFor(() -> ShadowToast.showedToast("很抱歉，资源包更新失败，请稍后重试"));
		assertTrue(login.findViewById(R.id.btn_login).isClickable());
	}

	@Test
	public void anotherTenantClearsTheLastTenantsH5AndUsers() throws Exception {
		AppUtils.setTenantCode(app, "demo");
		AppUtils.setHtmlVersionCode(app, "1.0.0.00001");
		File stale = new File(app.getFilesDir(), "www/stale.html");
		assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
		// This remembered user belongs to the old tenant and must be gone once another tenant logs
		// in.
		remember("zhangsan", "Zs@12345", true, null);
		logIn("north", "wangwu", "Ww@12345", false);
		assertEquals(HomeViewActivity.class.getName(), started().getComponent().getClassName());
		assertFalse(stale.exists());
		assertTrue(new File(app.getFilesDir(), "www/index.html").isFile());
		assertNull(SystemUserModel.loadFromDbByUserCode("zhangsan"));
		assertEquals("wangwu", SystemUserModel.getLastLoginSystemUser().getSystemUserCode());
	}

	@Test
	public void typingARememberedUserFillsPasswordAndAvatarThatOutlivesTheNextLogin() throws Exception {
		// A 7 by 5 bitmap; its width of 7 identifies it when it is shown.
		Bitmap avatar = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		remember("zhangsan", "Zs@12345", true, BitmapUtils.toBase64(avatar));
		remember("lisi", "", false, null);
		EditText password = login.findViewById(R.id.edt_password);
		CheckBox rememberBox = login.findViewById(R.id.chk_remember_password);
		ImageView shown = login.findViewById(R.id.iv_top);

		// Typing a remembered user name fills the password, checkbox and avatar from the saved
		// row.
		type(R.id.edt_username, "zhangsan");
		assertEquals("Zs@12345", password.getText().toString());
		assertTrue(rememberBox.isChecked());
		assertEquals(7, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		// A user saved without remembering clears the password and unchecks the box.
		type(R.id.edt_username, "lisi");
		assertEquals("", password.getText().toString());
		assertFalse(rememberBox.isChecked());

		logIn("demo", "zhangsan", "Zs@12345", true);
		started();
		// After a new login the saved avatar is still present, and switching the name away and
		// back shows that same bitmap.
		String kept = SystemUserModel.loadFromDbByUserCode("zhangsan").getAvatar();
		assertNotNull(kept);
		type(R.id.edt_username, "lisi");
		type(R.id.edt_username, "zhangsan");
		assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(BitmapUtils.fromBase64(kept)));
	}

	/**
	 * Saves a user row directly with an id built from the code; only the code and the stored
	 * fields matter to these tests.
	 */
	private static void remember(String code, String password, boolean remember, String avatar) {
		SystemUserModel user = new SystemUserModel();
		user.setSystemUserId("id-" + code);
		user.setSystemUserCode(code);
		user.setPassword(password);
		user.setRememberPassword(remember);
		user.setAvatar(avatar);
		SystemUserModel.save(user);
	}
}
