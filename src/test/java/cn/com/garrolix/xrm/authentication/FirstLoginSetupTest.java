/*
 * Tests the first-login setup link on the login screen. With no tenant typed it shows the tenant
 * hint. With a tenant it looks that tenant up at the server, replaces the stored H5 package and
 * opens the set-phone web page.
 */
package cn.com.garrolix.xrm.authentication;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.webview.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstLoginSetupTest extends AppTestCase {

	@Test
	public void looksUpTheTypedTenantUpdatesH5AndOpensSetPhone() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.txt_change_password).performClick();
		assertEquals(login.getString(R.string.url_hint), ShadowToast.getTextOfLatestToast());

		AppUtils.setTenantCode(app, "demo");
		AppUtils.setHtmlVersionCode(app, "1.0.0.00001");
		File stale = new File(app.getFilesDir(), "www/stale.html");
		// A leftover file in www and a stored version show that the package is replaced, not
		// merged, when another tenant is typed.
		assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
		((EditText) login.findViewById(R.id.edt_tenantcode)).setText("North");
		login.findViewById(R.id.txt_change_password).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("app/setphonenum", next[0].getStringExtra("extra.url"));
		assertTrue(new File(app.getFilesDir(), "www/index.html").isFile());
		assertFalse(stale.exists());
		assertEquals("1.0.0.00001", AppUtils.getHtmlVersionCode(app));

		String lookup = server.requests().stream().filter(r -> r.contains("GetCsmCustomerWebUrlByCode")).findFirst().get();
		// The code parameter is taken as the rest of the logged request and is URL-encoded DES
		// text. It decrypts to the lower-cased tenant, so North is sent as north.
		String code = URLDecoder.decode(lookup.substring(lookup.indexOf("code=") + 5), StandardCharsets.UTF_8);
		assertEquals("north", BackendServer.decryptDES(code));
	}
}
