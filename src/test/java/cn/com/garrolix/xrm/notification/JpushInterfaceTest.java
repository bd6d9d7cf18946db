/*
 * Tests the app's JPush wrapper. At start-up it sets up push with a 32-character registration id
 * and a default notification builder. Logging in derives push tags from the tenant and user codes,
 * and typing a different user name on the login screen clears them. Before each test, push is
 * stopped, the wrapper singleton is cleared and Application.onCreate is run again, so each test
 * gets a wrapper started for this application.
 */
package cn.com.garrolix.xrm.notification;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.LoginActivity;
import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class JpushInterfaceTest extends AppTestCase {
	/**
	 * This is the preferences file in which the tags that reach the push library are read back. It
	 * is only checked after the main looper has advanced.
	 */
	private SharedPreferences push;

	/** Push was stopped by the last logout; the wrapper is a process singleton, started here for this test's application. */
	@Before
	public void startApp() {
		JPushInterface.stopPush(app);
		// Nulling INSTANCE makes the getInstance call inside onCreate build a new wrapper rather
		// than reuse one tied to an earlier application.
		ReflectionHelpers.setStaticField(JpushInterface.class, "INSTANCE", null);
		app.onCreate();
		push = app.getSharedPreferences("jpush_stand_in", 0);
	}

	@Test
	public void startUpInitsPushAndLoginSetsShortTagsThatANewUserClears() {
		assertEquals(32, JPushInterface.getRegistrationID(app).length());
		assertFalse(JPushInterface.isPushStopped(app));
		BasicPushNotificationBuilder builder = ReflectionHelpers.getStaticField(JPushInterface.class, "sDefaultBuilder");
		assertEquals(R.drawable.default_header, builder.statusBarDrawable);
		assertEquals(Notification.FLAG_AUTO_CANCEL, builder.notificationFlags);
		assertEquals(Notification.DEFAULT_SOUND, builder.notificationDefaults);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppUtils.setTenantCode(app, "north");
		AppUtils.setUserCode(app, "wang.wu@north");
		login.gotoMainActivity();
		// The tenant code is kept as it is. The user code "wang.wu@north" becomes "wang_wu_north"
		// because '.' and '@' each turn into an underscore.
		HashSet<String> tags = new HashSet<>(Arrays.asList("north", "wang_wu_north"));
		assertEquals(tags, AppUtils.getStringSet(app));
		// The tags reach the push preferences only after the looper runs, so the wrapper applies
		// them with a delay, while AppUtils holds them at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(tags, push.getStringSet("tags", null));

		((EditText) login.findViewById(R.id.edt_username)).setText("zhangsan");
		assertNull(AppUtils.getStringSet(app));
		assertNull(push.getStringSet("tags", null));
	}

	@Test
	public void shortTagsReplaceMarksWithUnderscores() {
		// getShortTag replaces every space and every ASCII or full-width mark with one underscore.
		// Letters, digits, Chinese characters and existing underscores are kept. For example,
		// "(1)" becomes "_1_". An empty string stays empty and null returns null.
		JpushInterface push = JpushInterface.getInstance(app);
		assertEquals("wang_wu_north", push.getShortTag("wang.wu@north"));
		assertEquals("华东_销售_部_1_", push.getShortTag("华东 销售-部(1)"));
		assertEquals("a_b_c_d_e", push.getShortTag("a，b！c：d“e"));
		assertEquals("Demo2024_租户", push.getShortTag("Demo2024_租户"));
		assertEquals("", push.getShortTag(""));
		assertNull(push.getShortTag(null));
	}
}
