/*
 * Tests three helper classes: DownloadUtils fetching files with progress callbacks and
 * cancellation, JsonUtils parsing and type checks, and AppUtils settings together with the device
 * id kept in a file. The download test first uploads a 3000-byte attachment through RestClient. It
 * then downloads the attachment whole, cancelled after the first chunk, again, from a server that
 * sends no length, and under an id that was never uploaded. One DownloadUtils instance is reused
 * throughout, with a fresh Progress listener for each download.
 */
package cn.com.garrolix.corelib.utils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.rest.RestClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LibraryHelpersTest extends AppTestCase {

	/**
	 * Keeps every reported size, the last percent and whether completion was reported; when
	 * cancelling is set, it cancels the download from inside the first progress callback.
	 */
	private static class Progress implements DownloadUtils.DownloadListener {
		final List<Integer> sizes = new ArrayList<>();
		int fileSize, percent;
		boolean completed;
		DownloadUtils cancelling;

		@Override
		public void onGetFileSize(int size) {
			fileSize = size;
		}

		@Override
		public void onDownloadSizeChanged(int size, int percent) {
			sizes.add(size);
			this.percent = percent;
			if (cancelling != null) cancelling.cancel();
		}

		@Override
		public void onDownloadCompleted() {
			completed = true;
		}
	}

	private final DownloadUtils downloader = new DownloadUtils();

	/**
	 * The listener is read right after download2SD returns, with no waiting, so each download has
	 * finished or stopped within that call.
	 */
	private Progress download(String url, File folder, String name, boolean cancel) throws IOException {
		Progress progress = new Progress();
		progress.cancelling = cancel ? downloader : null;
		downloader.setDownloadListener(progress);
		downloader.download2SD(url, folder.getPath(), name);
		return progress;
	}

	@Test
	public void filesDownloadWithProgressAndCanBeCancelled() throws Exception {
		signIn("demo", "zhangsan");
		byte[] attachment = new byte[3000];
		Arrays.fill(attachment, (byte) 'x');
		Map<String, String> upload = new HashMap<>();
		upload.put("id", "report");
		upload.put("fileName", "report.txt");
		upload.put("fileBase64Content", Base64.getEncoder().encodeToString(attachment));
		RestClient client = new RestClient(app);
		client.setToken(AppUtils.getUserToken(app));
		client.postSync(server.baseUrl() + "api/File/UploadFile", upload);
		File folder = new File(app.getFilesDir(), "downloads");
		// The token travels in the query string, and the handler serves the uploaded file by its
		// fileid.
		String attachmentUrl = server.baseUrl() + "FileDownloadHandler.ashx?moduletype=attachment&fileid=report&token="
				+ AppUtils.getUserToken(app);

		Progress whole = download(attachmentUrl, folder, "report.txt", false);
		assertEquals(3000, whole.fileSize);
		// There are at least three progress steps, ending at the full 3000 bytes and 100 percent.
		assertTrue(whole.sizes.size() >= 3);
		assertEquals(Integer.valueOf(3000), whole.sizes.get(whole.sizes.size() - 1));
		assertEquals(100, whole.percent);
		assertTrue(whole.completed);
		assertArrayEquals(attachment, Files.readAllBytes(new File(folder, "report.txt").toPath()));

		// The version file goes into nested folders that the test does not create beforehand.
		Progress apk = download(server.baseUrl() + "FileDownloadHandler.ashx?moduletype=version&fileid=apk-4.13.6.20110601",
				new File(folder, "versions/apk"), "app.apk", false);
		assertTrue(apk.completed);
		assertTrue(new String(Files.readAllBytes(new File(folder, "versions/apk/app.apk").toPath()), "UTF-8").startsWith("APK stand-in"));

		// Cancelling in the first progress callback leaves one size report, no completion and a
		// partial file; the next download on the same instance still completes, so the cancel does
		// not carry over.
		Progress cancelled = download(attachmentUrl, folder, "cancelled.txt", true);
		assertFalse(cancelled.completed);
		assertEquals(1, cancelled.sizes.size());
		assertTrue(new File(folder, "cancelled.txt").length() < 3000);
		assertTrue(download(attachmentUrl, folder, "again.txt", false).completed);

		HttpServer unsized = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		unsized.createContext("/", exchange -> {
			// A length of 0 makes HttpServer send the body chunked with no Content-Length, so the
			// size is reported as -1 and the percent stays 0.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(attachment);
			exchange.close();
		});
		unsized.start();
		try {
			Progress chunked = download("http://127.0.0.1:" + unsized.getAddress().getPort() + "/", folder, "chunked.txt", false);
			assertEquals(-1, chunked.fileSize);
			assertEquals(0, chunked.percent);
			assertTrue(chunked.completed);
		} finally {
			unsized.stop(0);
		}

		try {
			// A fileid with no upload behind it ends in an IOException from download2SD.
			download(attachmentUrl.replace("report", "missing"), folder, "missing.txt", false);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void jsonIsParsedAndChecked() {
		// An empty string parses to null, while malformed text throws a RuntimeException whose
		// message starts with json parse error:.
		assertNull(JsonUtils.parseObject(""));
		assertEquals("张三", JsonUtils.parseObject("{\"name\":\"张三\"}").optString("name"));
		assertEquals(2, JsonUtils.parseArray("[1,2]").length());
		try {
			JsonUtils.parseObject("{name");
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("json parse error:"));
		}
		assertTrue(JsonUtils.isJSONObject("{}"));
		assertFalse(JsonUtils.isJSONObject("[]"));
		assertTrue(JsonUtils.isJSONArray("[]"));
		assertFalse(JsonUtils.isJSONArray("true"));
		// The typed overload returns fastjson objects instead.
		assertEquals("李四", JsonUtils.parseArray("[{\"name\":\"李四\"}]", com.alibaba.fastjson.JSONObject.class).get(0).getString("name"));
	}

	@Test
	public void settingsAreStoredAndTheDeviceIdKeptInAFile() throws Exception {
		// Version codes read 0.0.0.00000 before anything is stored.
		assertEquals("0.0.0.00000", AppUtils.getServerVersionCode(app));
		assertEquals("0.0.0.00000", AppUtils.getHtmlVersionCode(app));
		AppUtils.setHtmlVersionCode(app, "1.0.0.00001");
		assertEquals("1.0.0.00001", AppUtils.getHtmlVersionCode(app));
		AppUtils.setTenantCode(app, "demo");
		// An empty tenant code is ignored, so demo stays in place.
		AppUtils.setTenantCode(app, "");
		assertEquals("demo", AppUtils.getTenantCode(app));
		AppUtils.setStringSet(app, new HashSet<>(Arrays.asList("demo", "demo_zhangsan")));
		assertEquals(new HashSet<>(Arrays.asList("demo", "demo_zhangsan")), AppUtils.getStringSet(app));
		// Storing null clears the set.
		AppUtils.setStringSet(app, null);
		assertNull(AppUtils.getStringSet(app));

		String deviceId = AppUtils.getDeviceId(app);
		assertEquals(deviceId, AppUtils.getDeviceId(app));
		// The id is written under .deviceInfo in the app root directory, and later calls read it
		// back from there.
		File stored = new File(new File(Environment.getRootDirectory(app), ".deviceInfo"), ".39ed0e8c-7e06-4133-b538-beb73106a953");
		assertEquals(deviceId, new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		// After the file is overwritten, getDeviceId returns what the file now holds, and after
		// the file is deleted it produces a different id.
		try (FileOutputStream out = new FileOutputStream(stored)) {
			out.write("device-of-an-earlier-install".getBytes("UTF-8"));
		}
		assertEquals("device-of-an-earlier-install", AppUtils.getDeviceId(app));
		assertTrue(stored.delete());
		assertNotEquals(deviceId, AppUtils.getDeviceId(app));
	}
}
