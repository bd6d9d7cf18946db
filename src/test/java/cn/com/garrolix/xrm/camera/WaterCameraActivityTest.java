/*
 * Tests the watermark camera screen built on the older Camera API, using Robolectric's camera
 * shadow. Each test first places a device that has one back camera. The tests then check the
 * watermark text, which comes from geocoding and the signed-in user. They also check flash
 * cycling, a capture that goes through the preview screen and returns a photo id, and that the
 * chosen camera and flash survive pause and resume. The last test checks that an address without a
 * city, or a refused location permission, leaves the screen open. The helpers placeDevice, text,
 * photo and geocode are reused from WaterCamera2ActivityTest.
 */
package cn.com.garrolix.xrm.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.xrm.R;

import static cn.com.garrolix.xrm.camera.WaterCamera2ActivityTest.photo;
import static cn.com.garrolix.xrm.camera.WaterCamera2ActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera of devices before Android 8, run here on the host's one SDK through its Camera shadow. */
public class WaterCameraActivityTest extends AppTestCase {

	@Before
	public void placeDeviceWithBackCamera() {
		WaterCamera2ActivityTest.placeDevice(app);
		// Camera id 0 is registered as back-facing with a sensor orientation of 90. A test that
		// needs a front camera adds id 1 itself.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	@Test
	public void takesAWatermarkedPhotoAndReturnsItsId() throws Exception {
		signIn("demo", "zhangsan");
		WaterCameraActivity camera = Robolectric.buildActivity(WaterCameraActivity.class, new Intent(app, WaterCameraActivity.class)
				.putExtra(WaterCameraActivity.willReturnPHOTOID, true)).setup().get();
		// The location and the user name arrive asynchronously, so the test polls until both are
		// shown. The date line depends only on today's date and the locale's weekday format.
		waitFor(() -> "西湖区文三路90号•(杭州市)".equals(text(camera, R.id.tv_location)) && "张三".equals(text(camera, R.id.tv_name)));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd EEEE").format(new Date()), text(camera, R.id.tv_time));
		assertEquals("东部软件园", text(camera, R.id.tv_poiLocation));

		// The open Camera is read from the private field so the test can check the parameters the
		// screen actually applied, not just the label.
		Camera device = ReflectionHelpers.getField(camera, "mCamera");
		// Each click moves the label one step, so from the initial mode the three clicks read off,
		// on, auto. Ending on auto is what lets the next assertion check the device's flash mode.
		for (String flash : new String[]{"关闭", "打开", "自动"}) {
			camera.findViewById(R.id.camera_light_area).performClick();
			assertEquals(flash, text(camera, R.id.text_camera_light));
		}
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, device.getParameters().getFlashMode());

		// The main looper is advanced before the autofocus callback is fired by hand, because the
		// shadow camera only reports focus when the test invokes it.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		shadowOf(device).invokeAutoFocusCallback(true, device);
		camera.findViewById(R.id.take_pic).performClick();
		// A one-element array lets the polling lambda keep the intent it found.
		ShadowActivity.IntentForResult[] preview = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (preview[0] = shadowOf(camera).getNextStartedActivityForResult()) != null);
		assertEquals(PhotoPreviewActivity.class.getName(), preview[0].intent.getComponent().getClassName());
		assertTrue(photo().exists());
		WaterCameraParamsModel watermark = (WaterCameraParamsModel) preview[0].intent.getSerializableExtra("model");
		assertEquals("张三", watermark.getName());

		// Returning RESULT_OK from the preview makes the screen finish with RESULT_OK and a
		// PHOTO_ID extra, because the start intent set willReturnPHOTOID.
		shadowOf(camera).receiveResult(preview[0].intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertNotNull(shadowOf(camera).getResultIntent().getStringExtra(WaterCameraActivity.PHOTO_ID));
	}

	@Test
	public void theChosenCameraAndFlashSurviveAPause() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// A front camera is registered as id 1 for this test only, so the switch button has a
		// second camera to move to.
		ShadowCamera.addCameraInfo(1, front);
		ActivityController<WaterCameraActivity> screen = Robolectric.buildActivity(WaterCameraActivity.class).setup();
		WaterCameraActivity camera = screen.get();
		camera.findViewById(R.id.camera_light_area).performClick();
		screen.pause();
		// The flash mode read after resume must come from the screen's own saved choice, because
		// the shadow no longer remembers the earlier parameters.
		ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();// 重新打开的相机带其默认参数
		screen.resume();
		Camera.Parameters flash = ((Camera) ReflectionHelpers.getField(camera, "mCamera")).getParameters();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());

		// Switching to the front camera and back leaves the label reading auto, not the off chosen
		// before the pause.
		camera.findViewById(R.id.change_camera).performClick();
		camera.findViewById(R.id.change_camera).performClick();
		assertEquals("自动", text(camera, R.id.text_camera_light));
		// A third switch leaves the front camera, id 1, selected. The pause and resume must reopen
		// that id rather than fall back to id 0.
		camera.findViewById(R.id.change_camera).performClick();
		screen.pause().resume();
		assertFalse(camera.isFinishing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void anAddressWithoutTheCityOrALocationRefusalKeepsTheScreen() throws Exception {
		// The geocoded address has no city, so the label drops the leading 中国 and adds no city
		// suffix. The screen still stays open.
		WaterCamera2ActivityTest.geocode("中国浙江省西湖区文三路90号");
		WaterCameraActivity camera = Robolectric.buildActivity(WaterCameraActivity.class).setup().get();
		waitFor(() -> "浙江省西湖区文三路90号".equals(text(camera, R.id.tv_location)));
		assertFalse(camera.isFinishing());

		// With fine location denied, a new screen stays open and requests that permission.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WaterCameraActivity refused = Robolectric.buildActivity(WaterCameraActivity.class).setup().get();
		assertFalse(refused.isFinishing());
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
	}
}
