/*
 * Tests the watermark camera and its photo preview. placeDevice runs before each test and puts the
 * device at a GPS fix whose geocoder answer is set by hand. The watermark therefore shows a known
 * location line, city and point of interest. A shot is saved to a fixed file on external storage.
 * The preview shows the same watermark text and returns RESULT_OK on use, and the camera passes
 * that result on, adding a photo id when started with willReturnPHOTOID. Other tests cover EXIF
 * rotation, the location permission, a failed shot and a failed save.
 */
package cn.com.garrolix.xrm.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.CorelibApplication;
import cn.com.garrolix.corelib.location.LocationService;
import cn.com.garrolix.xrm.R;

import com.google.android.cameraview.CameraView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WaterCamera2ActivityTest extends AppTestCase {

	@Before
	public void placeDevice() {
		placeDevice(app);
	}

	/** The device stands at a fix whose address the geocoder knows (LocationService is made anew for this app). */
	static void placeDevice(Context app) {
		// Clears the location singleton so the next use builds it for this test's application.
		ReflectionHelpers.setStaticField(LocationService.class, "INSTANCE", null);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.28);
		fix.setLongitude(120.13);
		fix.setTime(System.currentTimeMillis());
		// The fix carries the current time, so it is fresh when the camera reads it.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		geocode("中国浙江省杭州市西湖区文三路90号");
	}

	/** The geocoder answers this address line in the city 杭州市. */
	static void geocode(String line) {
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, line);
		address.setCountryName("中国");
		address.setLocality("杭州市");
		address.setFeatureName("东部软件园");
		// The geocoder is read from the location client's mGeocoder field, so the set answer
		// applies to that client's geocoder.
		Geocoder geocoder = ReflectionHelpers.getField(CorelibApplication.getLocationClient(), "mGeocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static File photo() {
		return new File(Environment.getExternalStorageDirectory(), "jcy/camara_img.jpg");
	}

	@Test
	public void takesAWatermarkedPhotoAndReturnsItsId() throws Exception {
		signIn("demo", "zhangsan");
		WaterCamera2Activity camera = Robolectric.buildActivity(WaterCamera2Activity.class, new Intent(app, WaterCamera2Activity.class)
				.putExtra(WaterCamera2Activity.willReturnPHOTOID, true)).setup().get();
		waitFor(() -> "张三".equals(text(camera, R.id.tv_name)));
		// The time text is the date and weekday, formatted in the default locale.
		String day = new SimpleDateFormat("yyyy-MM-dd EEEE").format(new Date());
		assertEquals(day, text(camera, R.id.tv_time));
		// Here the location text is the part of the address line after the city, followed by
		// •(city): the line 中国浙江省杭州市西湖区文三路90号 with locality 杭州市 gives 西湖区文三路90号•(杭州市).
		assertEquals("西湖区文三路90号•(杭州市)", text(camera, R.id.tv_location));
		assertEquals("东部软件园", text(camera, R.id.tv_poiLocation));

		// Each click on the flash area moves to the next mode label, in this order.
		for (String flash : new String[]{"关闭", "打开", "自动"}) {
			camera.findViewById(R.id.camera_light_area).performClick();
			assertEquals(flash, text(camera, R.id.text_camera_light));
		}

		camera.findViewById(R.id.take_pic).performClick();
		ShadowActivity.IntentForResult[] preview = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (preview[0] = shadowOf(camera).getNextStartedActivityForResult()) != null);
		assertEquals(PhotoPreviewActivity.class.getName(), preview[0].intent.getComponent().getClassName());
		assertTrue(photo().exists());

		PhotoPreviewActivity previewScreen = Robolectric.buildActivity(PhotoPreviewActivity.class, preview[0].intent).setup().get();
		assertEquals(day, text(previewScreen, R.id.pre_tv_time));
		assertEquals("张三", text(previewScreen, R.id.pre_tv_name));
		assertEquals("西湖区文三路90号•(杭州市)", text(previewScreen, R.id.pre_tv_location));
		assertEquals("东部软件园", text(previewScreen, R.id.pre_tv_poiLocation));
		previewScreen.findViewById(R.id.btn_usephoto).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(previewScreen).getResultCode());
		View shown = previewScreen.findViewById(R.id.photo_show_area);
		// The saved image has the size of the on-screen photo area, so the preview saves what that
		// view shows.
		assertEquals(shown.getWidth() + "x" + shown.getHeight(), size(photo()));

		// Feeding the preview's OK back makes the camera finish with OK and, because of the start
		// flag, a photo id.
		shadowOf(camera).receiveResult(preview[0].intent, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertNotNull(shadowOf(camera).getResultIntent().getStringExtra(WaterCamera2Activity.PHOTO_ID));
	}

	@Test
	public void turnsThePhotoByItsExifAngle() throws Exception {
		WaterCamera2Activity camera = Robolectric.buildActivity(WaterCamera2Activity.class).setup().get();
		CameraView.Callback callback = ReflectionHelpers.getField(camera, "mCallback");
		// A 40 by 20 frame tagged as turned 90 degrees is saved as 20 by 40.
		callback.onPictureTaken(camera.findViewById(R.id.camera), jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90));
		assertEquals("20x40", size(photo()));

		// Each EXIF orientation value is paired with the angle getBitmapDegree must return for it.
		int[][] angles = {{ExifInterface.ORIENTATION_NORMAL, 0}, {ExifInterface.ORIENTATION_ROTATE_90, 90},
				{ExifInterface.ORIENTATION_ROTATE_180, 180}, {ExifInterface.ORIENTATION_ROTATE_270, 270}};
		for (int[] angle : angles) {
			File file = new File(app.getCacheDir(), "exif.jpg");
			Files.write(file.toPath(), jpeg(4, 4, angle[0]));
			assertEquals(angle[1], camera.getBitmapDegree(file.getPath()));
		}
	}

	@Test
	public void cancelAndPlainUseReturnNoPhotoId() throws Exception {
		signIn("north", "wangwu");
		WaterCamera2Activity camera = Robolectric.buildActivity(WaterCamera2Activity.class).setup().get();
		camera.findViewById(R.id.btn_cancel).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());

		// Started without willReturnPHOTOID, the camera finishes with OK but sets no result
		// intent.
		WaterCamera2Activity plain = Robolectric.buildActivity(WaterCamera2Activity.class).setup().get();
		plain.findViewById(R.id.take_pic).performClick();
		ShadowActivity.IntentForResult[] preview = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (preview[0] = shadowOf(plain).getNextStartedActivityForResult()) != null);
		shadowOf(plain).receiveResult(preview[0].intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(plain).getResultCode());
		assertEquals(null, shadowOf(plain).getResultIntent());
	}

	@Test
	public void aLocationRefusalAnAddressWithoutTheCityAndAFailedShotKeepTheScreenUsable() throws Exception {
		// A refused location permission must not close the screen; the grant is delivered by hand
		// later, and the address then arrives.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		geocode("中国浙江省西湖区文三路90号");
		WaterCamera2Activity camera = Robolectric.buildActivity(WaterCamera2Activity.class).setup().get();
		assertFalse(camera.isFinishing());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		camera.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				new int[]{PackageManager.PERMISSION_GRANTED});
		// This address line lacks the city 杭州市, so only the country name is dropped and no city
		// suffix is added.
		waitFor(() -> "浙江省西湖区文三路90号".equals(text(camera, R.id.tv_location)));

		camera.findViewById(R.id.take_pic).performClick();
		CameraView.Callback callback = ReflectionHelpers.getField(camera, "mCallback");
		// A shot that delivers no data must leave the shutter button enabled for another try.
		callback.onPictureTaken(camera.findViewById(R.id.camera), null);
		assertTrue(camera.findViewById(R.id.take_pic).isEnabled());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void thePreviewPlacesTheWatermarkByTheGapInPixelsAndTellsOfAFailedSave() throws Exception {
		photo().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo())) {
			Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View time = preview.findViewById(R.id.pre_water_time_info);
		// xhdpi makes 16dp equal 32 px. The 400 by 100 photo fills the width and so is widthPixels
		// / 4 high, and gap is the rest of the preview's height.
		int gap = preview.findViewById(R.id.photo_priview).getHeight() - preview.getResources().getDisplayMetrics().widthPixels / 4;
		// padding top (16dp + gap / 2) / percent against padding left 16dp / percent, 16dp being 32 px
		assertEquals((32 + gap / 2) / 32.0, time.getPaddingTop() / (double) time.getPaddingLeft(), 1);

		// Putting a directory in place of the photo file makes saving fail; the preview must show
		// the toast and stay open.
		photo().delete();
		photo().mkdir();
		preview.findViewById(R.id.btn_usephoto).performClick();
		assertFalse(preview.isFinishing());
		assertEquals("处理图片失败，请重试", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Decodes only the bounds and returns them as width x height text.
	 */
	private static String size(File image) {
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), size);
		return size.outWidth + "x" + size.outHeight;
	}

	/** A JPEG with the given EXIF orientation, as a camera writes it. */
	private byte[] jpeg(int width, int height, int orientation) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		// Every call reuses frame.jpg in the cache folder.
		File file = new File(app.getCacheDir(), "frame.jpg");
		Files.write(file.toPath(), bytes.toByteArray());
		ExifInterface exif = new ExifInterface(file.getPath());
		// The orientation is written only as an EXIF tag, so the pixels stay unturned and any
		// rotation must come from reading the tag.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return Files.readAllBytes(file.toPath());
	}
}
