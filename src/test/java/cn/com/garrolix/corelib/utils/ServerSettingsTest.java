/*
 * Checks how APPServerUriUtil picks the server address. It returns the stored or custom address
 * without any request, or it looks up an address per tenant on the OMS server and stores it. The
 * second test checks how AppUtils cleans a tenant code typed as an address.
 */
package cn.com.garrolix.corelib.utils;

import org.junit.Test;

import cn.com.garrolix.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ServerSettingsTest extends AppTestCase {

	@Test
	public void serverAddressIsTheDiyOrStoredOneUnlessTheOmsIsAsked() {
		String stored = server.baseUrl() + "crm/";
		AppUtils.setBaseServerUrl(app, stored);
		AppUtils.setTenantCode(app, "North");
		assertEquals(stored, APPServerUriUtil.GetServerUrl(app));
		AppUtils.setDiyServerState(app, true);
		// With the custom server switch on, even the lookup form returns the stored address, and
		// the server sees no request.
		assertEquals(stored, APPServerUriUtil.GetServerUrl(app, true));
		assertTrue(server.requests().isEmpty());

		AppUtils.setDiyServerState(app, false);
		// With the switch off, the lookup asks the test server and stores its answer as the base
		// URL; an unknown tenant gets an empty string, making two requests in all.
		assertEquals(server.baseUrl(), APPServerUriUtil.GetServerUrl(app, true));
		assertEquals(server.baseUrl(), AppUtils.getBaseServerUrl(app));
		AppUtils.setTenantCode(app, "nowhere");
		assertEquals("", APPServerUriUtil.GetServerUrl(app, true));
		assertEquals(2, server.requests().size());

		assertEquals(server.baseUrl(), APPServerUriUtil.GetOmsUrl(app));
		// With the OMS address pointed somewhere the lookup cannot reach, it returns an empty
		// string and the stored base URL stays unchanged.
		AppUtils.setOMSServerUrl(app, "http://127.0.0.1:1/");
		assertEquals("", APPServerUriUtil.GetServerUrl(app, true));
		assertEquals(server.baseUrl(), AppUtils.getBaseServerUrl(app));
		AppUtils.setDiyOmsServerState(app, false);
		// Once the custom OMS switch is off, GetOmsUrl no longer returns the test server's
		// address.
		assertNotEquals(server.baseUrl(), APPServerUriUtil.GetOmsUrl(app));
	}

	@Test
	public void aTenantCodeTypedAsAnAddressIsCleaned() {
		AppUtils.setTenantCode(app, "https://demo.example.cn/");
		assertEquals("demoexamplecn", AppUtils.getTenantCode(app));
		AppUtils.setTenantCode(app, "http://north/");
		assertEquals("north", AppUtils.getTenantCode(app));
		AppUtils.setTenantCode(app, "");
		AppUtils.setTenantCode(app, null);
		assertEquals("north", AppUtils.getTenantCode(app));
		AppUtils.setTenantCode(app, "demo.cn");
		assertEquals("demo.cn", AppUtils.getTenantCode(app));
	}
}
