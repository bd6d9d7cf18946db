package cn.com.garrolix;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.jsbridge.SetPicDataToLocal;
import cn.com.garrolix.xrm.jsbridge.XrmDeviceData;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in on a loopback port, reached through the app's own
 * OMS setting, the app's permissions granted, and helpers to let the main looper run while io work
 * finishes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected BackendServer server;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		server = BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
		AppUtils.setOMSServerUrl(app, server.baseUrl());
		AppUtils.setDiyOmsServerState(app, true);
		freshProcess();
	}

	/**
	 * Statics outlive an application in one test JVM: the page bridges keep the first context and
	 * FileProvider caches the first test's folders. A new process starts without them.
	 */
	private static void freshProcess() throws Exception {
		for (Class<?> bridge : new Class<?>[]{XrmDeviceData.class, SetPicDataToLocal.class}) {
			for (Field f : bridge.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == bridge) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** What a login leaves behind: the tenant, its server and the user's token. */
	protected void signIn(String tenant, String user) throws Exception {
		AppUtils.setTenantCode(app, tenant);
		AppUtils.setBaseServerUrl(app, server.baseUrl());
		com.alibaba.fastjson.JSONObject row = server.user(tenant, user);
		AppUtils.setUserCode(app, row.getString("code"));
		AppUtils.setUserName(app, row.getString("name"));
		AppUtils.setUserID(app, row.getString("id"));
		AppUtils.setUserToken(app, server.issueToken(tenant, user));
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached in 10 s");
	}

	/** Runs the code and asserts that it ends the process with System.exit. */
	@SuppressWarnings("removal")
	protected void assertExits(Runnable code) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrapped();
			}
		});
		try {
			code.run();
			fail("the process was not ended");
		} catch (ExitTrapped expected) {
		} finally {
			System.setSecurityManager(before);
		}
	}

	private static class ExitTrapped extends SecurityException {
	}
}
