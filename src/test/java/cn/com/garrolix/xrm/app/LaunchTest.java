package cn.com.garrolix.xrm.app;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.xrm.authentication.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestCase {

	@Test
	public void withoutAutoLoginOpensTheLoginScreen() throws Exception {
		Robolectric.buildActivity(RootViewActivity.class).setup();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
