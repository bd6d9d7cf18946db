/*
 * Exercises the REST client against the test server from AppTestCase, covering synchronous and
 * asynchronous calls, unwrapping of answers from a data wrapper, and how failures turn into
 * exceptions or callback error texts. Async calls report to an Answer callback, and await polls it
 * until a result or an error is set. A second local HttpServer serves a body with no wrapper, and
 * a bare ServerSocket that never replies drives the timeout path.
 */
package cn.com.garrolix.corelib.rest;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.diagnosis.LogModel;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.CryptographyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RestClientTest extends AppTestCase {

	/**
	 * Keeps whichever outcome arrives: the typed onSuccess stores the parsed JSONObject and the
	 * String overload stores plain text, so callers cast result according to the kind of answer
	 * they expect.
	 */
	private static class Answer extends RestClient.Callback<JSONObject> {
		Object result;
		String error;

		Answer() {
			super(JSONObject.class);
		}

		@Override
		public void onSuccess(JSONObject value) {
			result = value;
		}

		@Override
		public void onSuccess(String text) {
			result = text;
		}

		@Override
		public void onError(String text) {
			error = text;
		}

		/**
		 * Polled by await, and false until a success or error callback has fired.
		 */
		boolean done() {
			return result != null || error != null;
		}
	}

	/**
	 * Signs in through AppTestCase and copies the stored user token onto a fresh client, so the
	 * server attributes that client's calls to that tenant and user.
	 */
	private RestClient clientOf(String tenant, String user) throws Exception {
		signIn(tenant, user);
		RestClient client = new RestClient(app);
		client.setToken(AppUtils.getUserToken(app));
		return client;
	}

	private Answer await(Answer answer) throws Exception {
		waitFor(answer::done);
		return answer;
	}

	private static LogModel log(String content) {
		LogModel log = new LogModel();
		log.setContent(content);
		return log;
	}

	/**
	 * Builds a map from alternating keys and values, so map("id", "s1") gives {id=s1}; callers
	 * always pass an even count.
	 */
	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void callsCarryTheTokenAndTheUserAgent() throws Exception {
		String base = server.baseUrl();
		RestClient zhangsan = clientOf("demo", "zhangsan");
		assertTrue(zhangsan.getSync(base + "api/SystemUser/GetCurrentUserInfo").contains("张三"));
		// A LogModel posted to the bare api path is recorded by the server as a log entry, which
		// is read back below as logs().get(0).
		zhangsan.postSync(base + "api", log("sync log"));

		RestClient wangwu = clientOf("north", "wangwu");
		Answer profile = new Answer();
		wangwu.get(base + "api/SystemUser/GetCurrentUserInfo", profile);
		assertEquals("华北销售部", ((JSONObject) await(profile).result).getString("BusinessUnitName"));
		Answer saved = new Answer();
		// The save answer is the plain id text, so it comes through onSuccess(String) rather than
		// as a JSONObject.
		wangwu.post(base + "api/Setting/Save", map("id", "s1", "content", "建议"), saved);
		assertEquals("s1", await(saved).result);
		Answer logged = new Answer();
		wangwu.post(base + "api", log("async log"), logged);
		await(logged);
		Answer deleted = new Answer();
		wangwu.delete(base + "api/Setting/Save", map("id", "s1"), deleted);
		// The server refuses DELETE on this path, and the error text ends with the method and the
		// lower-cased path, while the request log further down keeps the original case.
		assertTrue(await(deleted).error.endsWith("DELETE /api/setting/save"));

		// Server records keep arrival order: zhangsan's sync log comes first, then wangwu's async
		// log, and each carries the tenant of its token.
		assertEquals("wangwu", server.suggestions().get(0).user);
		assertEquals("zhangsan", server.logs().get(0).user);
		assertEquals("demo", server.logs().get(0).tenant);
		assertEquals("wangwu", server.logs().get(1).user);
		assertEquals("north", server.logs().get(1).tenant);
		assertTrue(server.requests().contains("DELETE /api/Setting/Save"));
	}

	@Test
	public void answersAreTakenOutOfTheirDataWrapper() throws Exception {
		String base = server.baseUrl();
		RestClient client = clientOf("demo", "zhangsan");
		JSONObject profile = client.getObjectSync(base + "api/SystemUser/GetCurrentUserInfo", JSONObject.class);
		assertEquals("张三", profile.getString("UserName"));
		// getObjectSync returns the inner object, so no data key is left on the profile.
		assertFalse(profile.containsKey("data"));

		String login = base + "api/Authentication2/login?tenantCode=demo";
		// The login body carries the password DES-encrypted through CryptographyUtils, and both
		// the sync and the async login return the user record.
		Map<String, String> body = map("uid", "zhangsan", "pwd", CryptographyUtils.encryptDES("Zs@12345"));
		assertEquals("zhangsan", client.postSync(login, body, JSONObject.class).getString("UserCode"));
		Answer loggedIn = new Answer();
		client.post(login, body, loggedIn);
		assertEquals("张三", ((JSONObject) await(loggedIn).result).getString("UserName"));

		Answer version = new Answer();
		client.get(base + "api/v/get", version);
		assertEquals("6.2.0.20110601", await(version).result);
		// An unknown customer code yields null instead of an exception.
		assertNull(client.getObjectSync(base + "api/CsmCustomerApi/GetCsmCustomerWebUrlByCode?code=none", String.class));

		// Port 0 lets the system pick a free loopback port; this server returns the object without
		// any data wrapper, showing that the client accepts it as is for both GET and POST.
		HttpServer unwrapped = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		unwrapped.createContext("/", exchange -> {
			byte[] answer = "{\"UserName\":\"李四\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		unwrapped.start();
		try {
			String url = "http://127.0.0.1:" + unwrapped.getAddress().getPort() + "/";
			Answer got = new Answer();
			client.get(url, got);
			assertEquals("李四", ((JSONObject) await(got).result).getString("UserName"));
			Answer posted = new Answer();
			client.post(url, body, posted);
			assertEquals("李四", ((JSONObject) await(posted).result).getString("UserName"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound.
			unwrapped.stop(0);
		}
	}

	@Test
	public void failuresMapToExceptionsAndErrorTexts() throws Exception {
		String base = server.baseUrl();
		// No token is set on this client, so the profile call below is refused.
		RestClient client = new RestClient(app);
		try {
			client.getSync(base + "api/nothing");
			fail();
		} catch (ApiNotFoundException expected) {
			assertEquals("接口不存在: GET /api/nothing", expected.getMessage());
		}
		try {
			client.getSync(base + "api/SystemUser/GetCurrentUserInfo");
			fail();
		} catch (ApiNotFoundException wrong) {
			fail("a refused token is not a missing api");
		} catch (RuntimeException expected) {
			assertEquals("登录已失效，请重新登录", expected.getMessage());
		}
		// Once the base URL is stored, getByteSync takes a relative path, and the error still ends
		// with the method and the full path.
		AppUtils.setBaseServerUrl(app, base);
		try {
			client.getByteSync("api/nothing");
			fail();
		} catch (ApiNotFoundException expected) {
			assertTrue(expected.getMessage().endsWith("GET /api/nothing"));
		}
		try {
			// A log with null content is refused with a message before anything is sent.
			client.postSync(base + "api", log(null));
			fail();
		} catch (RuntimeException expected) {
			assertEquals("日志内容为空", expected.getMessage());
		}

		Answer missing = new Answer();
		client.get(base + "api/nothing", missing);
		assertTrue(await(missing).error.endsWith("GET /api/nothing"));
		// The socket listens with a backlog of 50 but never answers, so the connection opens and
		// no reply ever comes; the short limit passed as the last argument of get then ends the
		// call with the timeout text.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Answer late = new Answer();
			client.get("http://127.0.0.1:" + silent.getLocalPort() + "/api/app/connect", late, 100);
			assertEquals("网络访问超时,请稍后再试", await(late).error);
		}
	}
}
