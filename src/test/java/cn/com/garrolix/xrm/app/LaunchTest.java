/*
 * Launch tests build RootViewActivity with Robolectric and check which screen it opens next. It
 * opens the login screen when no auto-login is stored or auto-login cannot finish, and the home
 * screen when a remembered user logs in again. When storage is denied it asks for that permission
 * before anything else. Settings and the user table are filled before setup(), since the activity
 * reads them while it starts. Further checks cover pruning of old attachment files and the back
 * press that exits.
 */
package cn.com.garrolix.xrm.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.activeandroid.query.Delete;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.authentication.LoginActivity;
import cn.com.garrolix.xrm.authentication.SystemUserModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestCase {

	/**
	 * Returns the first activity start recorded on the application once one appears. The
	 * one-element array lets the lambda hand the intent out, because a lambda cannot assign a
	 * local variable.
	 */
	private Intent started() throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Stores everything auto-login reads: the flag, tenant demo, the test server's URL and a
	 * remembered user whose id comes from the server's own record. Only the password then decides
	 * whether the server accepts the login.
	 */
	private void rememberForAutoLogin(String password) {
		AppUtils.setLoginAuto(app, "true");
		AppUtils.setTenantCode(app, "demo");
		AppUtils.setBaseServerUrl(app, server.baseUrl());
		SystemUserModel user = new SystemUserModel();
		user.setSystemUserId(server.user("demo", "zhangsan").getString("id"));
		user.setSystemUserCode("zhangsan");
		user.setPassword(password);
		user.setRememberPassword(true);
		SystemUserModel.save(user);
	}

	@Test
	public void withoutAutoLoginOpensTheLoginScreenAndCleansOldAttachments() throws Exception {
		File dir = Environment.getAttachmentDirectory(app);
		File old = new File(dir, "old.jpg");
		File recent = new File(dir, "recent.pdf");
		long day = TimeUnit.DAYS.toMillis(1);
		Files.write(old.toPath(), new byte[]{1});
		Files.write(recent.toPath(), new byte[]{2});
		// 100 days back must be deleted and 80 days back must stay, so the pruning cutoff lies
		// between those two ages.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 100 * day));
		assertTrue(recent.setLastModified(System.currentTimeMillis() - 80 * day));
		Robolectric.buildActivity(RootViewActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		// Pruning can finish after the login screen has started, so the test waits for the
		// deletion rather than checking at once.
		waitFor(() -> !old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void asksForStorageAndOnGrantOpensOnlyTheLoginScreen() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		RootViewActivity root = Robolectric.buildActivity(RootViewActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(root).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		// Robolectric records the permission request as a started activity; the null that follows
		// shows no screen opens while the answer is pending.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered by hand with the recorded request code and permissions, since the
		// shadow never answers the request itself.
		root.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void autoLoginChecksH5LogsInAgainAndOpensHome() throws Exception {
		rememberForAutoLogin("Zs@12345");
		AppUtils.setHtmlVersionCode(app, "1.0.0.00001");
		Robolectric.buildActivity(RootViewActivity.class).setup();
		assertEquals(HomeViewActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("zhangsan", server.logins().get(0).user);
		assertEquals("老张", AppUtils.getFriendlyName(app));
		// Runs three seconds of delayed main-thread work to show that no second screen follows
		// home.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void autoLoginFallsBackToLoginOnANewH5PackageOrAFailedLogin() throws Exception {
		// Wrong password and no stored H5 version: the login screen opens without any login
		// request reaching the server.
		rememberForAutoLogin("Zs@00000");
		Robolectric.buildActivity(RootViewActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(server.requests().stream().noneMatch(r -> r.contains("login")));

		// With a version stored the login is tried at the server, which records no successful
		// login, so the login screen opens again.
		AppUtils.setHtmlVersionCode(app, "1.0.0.00001");
		Robolectric.buildActivity(RootViewActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("Authentication2/login")));
		assertTrue(server.logins().isEmpty());

		// With every remembered user deleted, the stored auto-login flag alone still leads to the
		// login screen.
		new Delete().from(SystemUserModel.class).execute();
		Robolectric.buildActivity(RootViewActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void backTwiceExits() {
		RootViewActivity root = Robolectric.buildActivity(RootViewActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		root.dispatchKeyEvent(back);
		assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
		// The first back press only shows the toast; the second one exits.
		assertExits(() -> root.dispatchKeyEvent(back));
	}
}
