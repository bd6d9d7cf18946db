/*
 * Exercises the standalone web page screen. open starts the screen with an extra.url route, and
 * command feeds URLs to its WebViewClient's override hook, where true means the app consumed the
 * URL as a command and false leaves it to the view. Results from the scanner, camera and gallery
 * come back through the activity shadow and are read from the XrmImageData bridge; width decodes
 * the returned Base64 to check resizing. Other tests cover how routes turn into loaded URLs, how
 * back and a close route finish the screen, and the location bridge's permission request.
 */
package cn.com.garrolix.xrm.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.jsbridge.XrmGeoLocation;
import com.zxing.activity.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestCase {
	/**
	 * open replaces all three fields, so a test can tear down the current screen and then open
	 * another.
	 */
	private ActivityController<WebViewActivity> controller;
	private WebViewActivity screen;
	private WebView view;

	/** The gallery's media provider, answering the file path of the picked image, or no cursor when none is set. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself, so the test sets this
		 * before registering the provider. Null makes query return no cursor, which drives the
		 * empty-result case.
		 */
		static String picked;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (picked == null) {
				return null;
			}
			// Only the MediaStore DATA column is offered, holding the picked file's path; the
			// projection, selection and sort order are ignored.
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[]{picked});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private void open(String url) throws Exception {
		// setup runs the activity through create, start and resume, so the page load has already
		// been issued when open returns.
		controller = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("extra.url", url)).setup();
		screen = controller.get();
		view = screen.mWebView;
	}

	private boolean command(String url) {
		// Calls the client directly, so no navigation happens; the result is the client's own
		// answer for that URL.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	private String local(String page) {
		return "file:///" + app.getFilesDir().getAbsolutePath() + "/www/" + page;
	}

	private int width(String base64) {
		// DEFAULT decoding accepts both wrapped and unwrapped Base64; only the decoded bitmap's
		// width is compared.
		byte[] image = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
	}

	private void back() {
		// Only an ACTION_UP event is sent, and it is enough to trigger the screen's back handling.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensThePageAndHandsItReadCodesAndTakenOrPickedImages() throws Exception {
		signIn("demo", "lisi");
		// A bare route is loaded from the local package as index.html with the route after #/.
		open("app/setphonenum");
		assertEquals(local("index.html#/app/setphonenum"), shadowOf(view).getLastLoadedUrl());
		WebViewActivity.XrmImageData images = (WebViewActivity.XrmImageData) shadowOf(view).getJavascriptInterface("XrmImageData");

		assertTrue(command(local("scan")));
		Intent scan = shadowOf(app).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner's extra.result string reaches the bridge unchanged.
		shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("extra.result", "CRM-QR-7"));
		assertEquals("CRM-QR-7", images.getXrmImageData());

		// The screen reads the taken photo from this fixed external file, so a 1600x1200 JPEG is
		// placed there before the result arrives, and px=320 scales its width to 320.
		WebViewFragmentTest.writeJpeg(new File(android.os.Environment.getExternalStorageDirectory(), "jcy/camara_img.jpg"), 1600, 1200);
		assertTrue(command(local("take-photo?px=320&kb=40")));
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(320, width(images.getXrmImageData()));
		// With the camera permission denied, the command is still consumed and a permission
		// request is recorded. Replaying the grant with that request code opens the camera, and
		// its result is then scaled to px=200.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		assertTrue(command(local("take-photo?px=200")));
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertEquals(200, width(images.getXrmImageData()));

		File picked = new File(app.getCacheDir(), "picked.jpg");
		WebViewFragmentTest.writeJpeg(picked, 240, 180);
		// The gallery URI resolves through the registered media authority to this file. The
		// 240-pixel image keeps width 240 under px=800, so images are not enlarged.
		Gallery.picked = picked.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		assertTrue(command(local("choose-photo?px=800")));
		Intent gallery = shadowOf(app).getNextStartedActivity();
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/5")));
		assertEquals(240, width(images.getXrmImageData()));
		// With no cursor from the provider, the bridge ends up empty; clearing first makes sure
		// the empty string comes from this result and not from the earlier one.
		Gallery.picked = null;
		images.clearImageData();
		assertTrue(command(local("choose-photo")));
		shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/6")));
		assertEquals("", images.getXrmImageData());

		images.clearImageData();
		// A canceled scan leaves the cleared bridge empty.
		assertTrue(command(local("scan")));
		shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("", images.getXrmImageData());
	}

	@Test
	public void closesOnAppCloseAndOnBackWhenThePageSaysSo() throws Exception {
		signIn("demo", "zhangsan");
		open(server.baseUrl() + "h5/visit.html");
		assertEquals(server.baseUrl() + "h5/visit.html", shadowOf(view).getLastLoadedUrl());
		// Back asks the page first: the screen evaluates fireAndroidBackClick and then acts on the
		// callback value. A value of 0 keeps the screen open, and 1 finishes it.
		back();
		assertEquals("fireAndroidBackClick();", shadowOf(view).getLastEvaluatedJavascript());
		shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
		assertFalse(screen.isFinishing());
		back();
		shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
		assertTrue(screen.isFinishing());

		// On a fresh screen, a page finish on the close route finishes the screen, while other
		// routes do not.
		open("app/setphonenum");
		shadowOf(view).getWebViewClient().onPageFinished(view, local("index.html#/app/visit"));
		assertFalse(screen.isFinishing());
		shadowOf(view).getWebViewClient().onPageFinished(view, local("index.html#/app/close"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void urlDispatchRoutesCommandsAndLeavesPagesToTheView() throws Exception {
		signIn("demo", "zhangsan");
		// The opennew@ prefix is dropped from a start URL, and the orientation=landscape parameter
		// sets a landscape orientation request.
		open("opennew@" + server.baseUrl() + "report.html?orientation=landscape");
		assertEquals(server.baseUrl() + "report.html?orientation=landscape", shadowOf(view).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		// With HTML debugging on, openheader@ loads the rest of the URL unchanged, and a bare
		// route loads the server's debug/index.html instead of the local package.
		AppUtils.setHtmlDebuggable(app, true);
		open("openheader@app/visit");
		assertEquals("app/visit", shadowOf(view).getLastLoadedUrl());
		open("app/visit");
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(server.baseUrl()));
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("debug/index.html#/app/visit"));
		// Reset so that later opens and later tests use the local package.
		AppUtils.setHtmlDebuggable(app, false);

		// Local index routes and server h5 pages return false, so the view loads them itself.
		assertFalse(command(local("index.html#/app/visit")));
		assertFalse(command(server.baseUrl() + "h5/visit.html"));
		assertFalse(command(server.baseUrl() + "h5/scanrecord.html"));
		// From inside a page, opennew@ starts another instance of this screen with the text after
		// the prefix, query included, as its extra.url.
		assertTrue(command(local("opennew@app/customer?id=3&tab=2")));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("app/customer?id=3&tab=2", next.getStringExtra("extra.url"));
		// A server FileDownloadHandler link is handed out by ACTION_VIEW with exactly the same
		// URL.
		String file = server.baseUrl() + "FileDownloadHandler.ashx?moduletype=attachment&fileid=f9&fileext=pdf&download=1";
		assertTrue(command(file));
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(file, next.getDataString());
		assertTrue(command(local("open-email")));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void theLocationBridgeAsksItsOwnPageForThePermission() throws Exception {
		signIn("demo", "zhangsan");
		open("app/visit");
		// The first screen is destroyed before the second opens, so the permission request below
		// can only come from the live screen.
		controller.pause().stop().destroy();
		open("app/visit");
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Without fine location, the bridge returns an empty string and requests the permission
		// from this screen with code 123.
		assertEquals("", ((XrmGeoLocation) shadowOf(view).getJavascriptInterface("XrmDeviceGeo")).getGeoLocation());
		assertEquals(123, shadowOf(screen).getLastRequestedPermission().requestCode);
	}
}
