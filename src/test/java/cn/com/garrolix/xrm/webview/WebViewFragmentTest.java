/*
 * Drives the first tab page of the home screen, a WebViewFragment found under the pager tag for
 * position 0. It checks the page's JavaScript bridges, URL commands, error reporting, image
 * interception and photo handling against the test server. The ScriptLog shadow records every
 * evaluated script, so a test can find calls that were not the last one; the main-screen test
 * reuses it along with the static helpers scripts, attachments and writeJpeg. openHome must run
 * first, because every instance helper uses the view it sets.
 */
package cn.com.garrolix.xrm.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.HomeViewActivity;
import cn.com.garrolix.xrm.attachment.FileUploadModel;
import cn.com.garrolix.xrm.authentication.SystemUserModel;
import cn.com.garrolix.xrm.camera.WaterCamera2Activity;
import cn.com.garrolix.xrm.jsbridge.XrmDeviceData;
import cn.com.garrolix.xrm.jsbridge.XrmSetting;
import cn.com.garrolix.xrm.setting.MineActivity;
import cn.com.garrolix.xrm.setting.SystemSettingActivity;
import com.zxing.activity.CaptureActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replaces the WebView shadow for this class with ScriptLog, so shadowOf(view) still gives a
 * ShadowWebView and scripts(view) can cast it.
 */
@Config(shadows = WebViewFragmentTest.ScriptLog.class)
public class WebViewFragmentTest extends AppTestCase {
	private ActivityController<HomeViewActivity> controller;
	private HomeViewActivity home;
	private WebView view;
	private String www;

	/** The WebView shadow, keeping every script the app evaluates. */
	@Implements(WebView.class)
	public static class ScriptLog extends ShadowWebView {
		/**
		 * Each shadow has its own list, and nothing in the tests clears it, so it holds every
		 * script since the view was created.
		 */
		final List<String> scripts = new ArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// The script is recorded before delegating, so the base shadow still tracks the last
			// script and callback that other assertions read.
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	static List<String> scripts(WebView view) {
		// The cast works only while ScriptLog is the active shadow, so the calling test class
		// needs the same @Config.
		return ((ScriptLog) Shadow.extract(view)).scripts;
	}

	static File attachments() {
		// Uses the static application so that static helpers and other test classes can call it.
		return Environment.getAttachmentDirectory(org.robolectric.RuntimeEnvironment.getApplication());
	}

	static void writeJpeg(File file, int width, int height) throws Exception {
		// Creates missing parent folders, such as the folder under external storage used for
		// camera images.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The bitmap is left blank; only its width and height matter to the size checks.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private void openHome(String tenant, String user) throws Exception {
		signIn(tenant, user);
		www = app.getFilesDir().getAbsolutePath() + "/www";
		controller = Robolectric.buildActivity(HomeViewActivity.class).setup();
		home = controller.get();
		WebViewFragment page = (WebViewFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.fragment_container + ":0");
		view = page.mWebView;
	}

	private boolean command(String url) {
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	private byte[] image(String url) throws Exception {
		// Calls the interception hook as the page's request would; the helper requires a JPEG
		// response and reads the whole stream before closing it.
		WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
		assertEquals("image/jpeg", response.getMimeType());
		try (InputStream in = response.getData()) {
			return in.readAllBytes();
		}
	}

	private String started() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@SuppressWarnings("unchecked")
	private <T> T bridge(String name) {
		return (T) shadowOf(view).getJavascriptInterface(name);
	}

	/**
	 * Stores a file on the test server through the app's own REST client and signed-in token, so
	 * that a later download finds it under this id; the file name is the id plus .jpeg.
	 */
	private void upload(String id, byte[] content) throws Exception {
		FileUploadModel file = new FileUploadModel();
		file.setId(id);
		file.setFileName(id + ".jpeg");
		file.setFileBase64Content(Base64.encodeToString(content, Base64.NO_WRAP));
		RestClient client = new RestClient(app);
		client.setToken(AppUtils.getUserToken(app));
		client.postSync(server.baseUrl() + "api/File/UploadFile", file);
	}

	@Test
	public void bridgesAnswerThePageAndTheFirstLoadFillsLocalStorage() throws Exception {
		openHome("demo", "zhangsan");
		String token = AppUtils.getUserToken(app);
		XrmDeviceData device = bridge("XrmDeviceData");
		// XrmDeviceData reports the signed-in session: the token, the server base URL, the tenant,
		// the user id and the display name.
		assertEquals(token, device.getXrmAuthToken());
		assertEquals(server.baseUrl(), device.getXrmBaseUrl());
		assertEquals("demo", device.getXrmTenantCode());
		assertEquals(server.user("demo", "zhangsan").getString("id"), device.getUserId());
		assertEquals("张三", device.getUserName());
		// shareFileSupport is reported as supported and scan is not.
		assertTrue(device.isSupportAction("shareFileSupport"));
		assertFalse(device.isSupportAction("scan"));

		WebViewFragment.PageState state = bridge("PageState");
		state.setPageState(1);
		assertEquals(1, state.getPageState());
		// A getpagestate command with showpage=tabpage resets the page state from 1 to 0.
		assertTrue(command("file://" + www + "/getpagestate?showpage=tabpage"));
		assertEquals(0, state.getPageState());

		WebViewFragment.SetStateColorAndroid color = bridge("SetStateColorAndroid");
		color.SetStateColorByRgb(12, 34, 56);
		// The status bar colour is built from the three components, here 12, 34 and 56.
		assertEquals(Color.rgb(12, 34, 56), home.getWindow().getStatusBarColor());

		XrmSetting setting = bridge("XrmSetting");
		setting.gotoSetting();
		assertEquals(SystemSettingActivity.class.getName(), started());
		setting.gotoUserInfo();
		assertEquals(MineActivity.class.getName(), started());

		WebViewFragment.ShareData share = bridge("ShareData");
		// ShareUrlData starts a chooser whose wrapped intent has the URL in its text; SharePicData
		// with the input abcde ends in the failure toast.
		share.ShareUrlData("http://crm.example/visit/7", "拜访", "", null, "");
		Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://crm.example/visit/7"));
		share.SharePicData("abcde");
		assertEquals(" 分享失败", ShadowToast.getTextOfLatestToast());

		// The quote in this name must be escaped in the generated script, so the name appears with
		// a backslash before the quote inside the single-quoted argument.
		AppUtils.setUserName(app, "张'三");
		shadowOf(view).getWebViewClient().onPageFinished(view, "file://" + www + "/index.html#/app/maintable");
		assertTrue(scripts(view).contains("window.localStorage.setItem('XrmAuthToken','" + token + "')"));
		assertTrue(scripts(view).contains("window.localStorage.setItem('XrmTenantCode','demo')"));
		assertTrue(scripts(view).contains("window.localStorage.setItem('UserName','张\\'三')"));
		// Only the first page finish writes local storage; a later finish on another route
		// evaluates no scripts, so the count stays the same.
		int evaluated = scripts(view).size();
		shadowOf(view).getWebViewClient().onPageFinished(view, "file://" + www + "/index.html#/app/visit");
		assertEquals(evaluated, scripts(view).size());
	}

	@Test
	public void pageCommandsStartTheirScreensAndFiles() throws Exception {
		openHome("demo", "zhangsan");
		assertTrue(command("file://" + www + "/opennew@app/customer/detail?id=7"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("app/customer/detail?id=7", next.getStringExtra("extra.url"));
		// openview takes its target route from the openNewView parameter.
		assertTrue(command("file://" + www + "/openview?openNewView=app/visit"));
		assertEquals("app/visit", shadowOf(app).getNextStartedActivity().getStringExtra("extra.url"));
		assertTrue(command("file://" + www + "/open-myprofile"));
		assertEquals(MineActivity.class.getName(), started());
		assertTrue(command("file://" + www + "/open-systemsetting"));
		assertEquals(SystemSettingActivity.class.getName(), started());
		// index.html routes, scanlist included, are left to the view.
		assertFalse(command("file://" + www + "/index.html#/app/visit"));
		assertFalse(command("file://" + www + "/index.html#/app/scanlist"));

		assertTrue(command("file://" + www + "/scan"));
		Intent scan = shadowOf(app).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("extra.result", "CRM-QR-42"));
		// In the fragment, the scan result lands on the XrmScanData bridge, not on XrmImageData as
		// it does in the standalone screen.
		assertEquals("CRM-QR-42", this.<WebViewFragment.XrmImageData>bridge("XrmScanData").getXrmImageData());

		// The attachment is already cached, so the link opens the local f1.pdf by ACTION_VIEW with
		// type application/pdf.
		Files.write(new File(attachments(), "f1.pdf").toPath(), "%PDF-1.4".getBytes());
		String link = server.baseUrl() + "FileDownloadHandler.ashx?moduletype=attachment&fileid=f1&fileext=pdf&token=t";
		assertTrue(command(link));
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("application/pdf", next.getType());
		// With issharefile=true, the started chooser wraps an ACTION_SEND instead.
		assertTrue(command(link + "&issharefile=true"));
		assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity()
				.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		// A fileid that climbs out of the attachment folder is consumed but starts no activity.
		assertTrue(command(link.replace("fileid=f1", "fileid=../../f1")));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void pageErrorsArePostedToTheServer() throws Exception {
		openHome("north", "wangwu");
		// The saved user record supplies the user code, which the report uses both as the sender
		// and as fileName.
		SystemUserModel user = new SystemUserModel();
		user.setSystemUserId(server.user("north", "wangwu").getString("id"));
		user.setSystemUserCode("wangwu");
		SystemUserModel.save(user);

		// The text after the mobilehtml5error: prefix is posted as errorInfo; the post arrives
		// after the command returns, so the test waits for it.
		assertTrue(command("mobilehtml5error:ReferenceError:visitList_is_not_defined"));
		waitFor(() -> server.h5Errors().size() == 1);
		BackendServer.Received error = server.h5Errors().get(0);
		assertEquals("wangwu", error.user);
		assertEquals("wangwu", error.body.getString("fileName"));
		assertEquals("ReferenceError:visitList_is_not_defined", error.body.getString("errorInfo"));
	}

	@Test
	public void pageImagesComeFromTheAttachmentCacheOrTheServer() throws Exception {
		openHome("demo", "zhangsan");
		byte[] cached = {1, 2, 3, 4};
		Files.write(new File(attachments(), "c1.jpeg").toPath(), cached);
		// appimg:<id> is served from <id>.jpeg in the attachment folder.
		assertArrayEquals(cached, image("appimg:c1"));

		byte[] stored = {5, 6, 7, 8, 9};
		upload("s1", stored);
		// apppicdata: downloads the rest of the URL from the server, returns the bytes and also
		// keeps them as s1.jpeg in the attachment folder.
		assertArrayEquals(stored, image("apppicdata:FileDownloadHandler.ashx?moduletype=attachment&fileid=s1&fileext=.jpeg&token="
				+ AppUtils.getUserToken(app)));
		assertArrayEquals(stored, Files.readAllBytes(new File(attachments(), "s1.jpeg").toPath()));
		// Any other URL is not intercepted and gets null, so the view loads it normally.
		assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "file://" + www + "/index.html"));
	}

	@Test
	public void pagePhotosAreTakenChosenKeptUploadedAndDeleted() throws Exception {
		openHome("demo", "zhangsan");
		// The taken photo is read from this fixed external file; its width of 1200 is scaled to
		// 400 by px=400.
		writeJpeg(new File(android.os.Environment.getExternalStorageDirectory(), "jcy/camara_img.jpg"), 1200, 900);
		WebViewFragment.XrmImageData images = bridge("XrmImageData");

		// imageFileId names the copy kept in the attachment folder, here p1.jpeg.
		assertTrue(command("file://" + www + "/take-photo?px=400&kb=50&imageFileId=p1"));
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(WaterCamera2Activity.class.getName(), camera.getComponent().getClassName());
		// The fragment's camera is WaterCamera2Activity, and a null result intent is accepted.
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		byte[] taken = Base64.decode(images.getXrmImageData(), Base64.DEFAULT);
		assertEquals(400, BitmapFactory.decodeByteArray(taken, 0, taken.length).getWidth());
		assertTrue(new File(attachments(), "p1.jpeg").exists());

		File picked = new File(app.getCacheDir(), "picked.jpg");
		writeJpeg(picked, 300, 200);
		// With no px parameter, the chosen 300x200 image keeps its width of 300 and is kept as
		// p2.jpeg.
		assertTrue(command("file://" + www + "/choose-photo?imageFileId=p2"));
		Intent gallery = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		byte[] chosen = Base64.decode(images.getXrmImageData(), Base64.DEFAULT);
		assertEquals(300, BitmapFactory.decodeByteArray(chosen, 0, chosen.length).getWidth());
		assertTrue(new File(attachments(), "p2.jpeg").exists());

		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		// The denied command is consumed, and the camera starts only after the grant is replayed
		// with the recorded request code.
		assertTrue(command("file://" + www + "/take-photo?px=200&imageFileId=p3"));
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(WaterCamera2Activity.class.getName(), started());

		// takeVuePhoto asks the camera to return a photo id. The returned v1 reaches the page as
		// appimg:v1 through onAppImageTaked and is kept as v1.jpeg.
		images.takeVuePhoto();
		camera = shadowOf(app).getNextStartedActivity();
		assertTrue(camera.getBooleanExtra("willReturnPHOTOID", false));
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("extra.result", "v1"));
		assertTrue(scripts(view).contains("window.onAppImageTaked('appimg:v1')"));
		assertTrue(new File(attachments(), "v1.jpeg").exists());

		// Uploading by appimg reference posts v1.jpeg with the module type and object id, then
		// reports the id through onAppImageUploaded.
		images.uploadVuePhoto("VisitRecord", "visit-9", "appimg:v1");
		waitFor(() -> scripts(view).contains("window.onAppImageUploaded('v1')"));
		BackendServer.Received upload = server.uploads().get(0);
		assertEquals("v1", upload.body.getString("id"));
		assertEquals("VisitRecord", upload.body.getString("moduleType"));
		assertEquals("visit-9", upload.body.getString("objectId"));
		assertEquals("v1.jpeg", upload.body.getString("fileName"));

		// rtDelPhotoById returns the id and deletes the kept file.
		assertEquals("v1", images.rtDelPhotoById("v1"));
		assertFalse(new File(attachments(), "v1.jpeg").exists());

		images.chooseVuePhoto();
		// A canceled choice calls onAppImageCanceled on the page.
		shadowOf(home).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("window.onAppImageCanceled()", shadowOf(view).getLastEvaluatedJavascript());

		// The screen is destroyed while the upload runs. After the server receives the upload, the
		// sleep and the looper idle let any work posted back later run against the destroyed
		// screen inside this test.
		images.uploadVuePhoto("VisitRecord", "visit-9", "appimg:p2");
		controller.pause().stop().destroy();
		waitFor(() -> server.uploads().size() == 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
