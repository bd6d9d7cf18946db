/*
 * Tests the profile screen. It shows the user's profile and the avatar fetched from the server. A
 * new avatar can be taken with the camera or picked from the gallery, then cropped, uploaded and
 * stored both locally and on the server. Tapping the phone row opens the change-telephone screen,
 * and its result updates the number shown. The helpers fake each step the system would do, such as
 * writing the captured and cropped files and delivering the activity results.
 */
package cn.com.garrolix.xrm.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import backend.BackendServer;
import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.SystemUserModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MineActivityTest extends AppTestCase {

	/**
	 * Saves a local SystemUserModel under the signed-in user's id, so the avatar the screen stores
	 * can be read back from the database. The returned id is the objectId that uploads must carry.
	 */
	private String signInWithLocalUser() throws Exception {
		signIn("demo", "zhangsan");
		SystemUserModel user = new SystemUserModel();
		user.setSystemUserId(AppUtils.getUserID(app));
		user.setSystemUserCode("zhangsan");
		SystemUserModel.save(user);
		return user.getSystemUserId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a blank RGB PNG. Its size is the only thing that tells images apart, both as decoded
	 * bitmaps and as base64 content.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Parent directories are created first, because the camera, crop and DCIM paths do not exist
	 * in a fresh test file system.
	 */
	private static File write(File file, byte[] content) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}

	/**
	 * Taps the avatar and picks an item in the chooser dialog, where 0 is the camera and 1 is the
	 * gallery. Returns the intent the screen then started for a result.
	 */
	private static ShadowActivity.IntentForResult choose(MineActivity activity, int item) {
		activity.findViewById(R.id.img_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * The cropped bytes must be written to the camera manager's crop file before the result is
	 * delivered, because the screen reads that file when RESULT_OK arrives.
	 */
	private static void crop(MineActivity activity, String source, byte[] cropped) throws Exception {
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(source, crop.intent.getData().getLastPathSegment());
		write(activity.cameraManager.getmCropFile(), cropped);
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void showsProfileAndTheAvatarFromTheServer() throws Exception {
		String id = signInWithLocalUser();
		// A 7×5 image is placed on the server before the screen opens, so a shown bitmap of 7 by 5
		// proves it was fetched and decoded.
		server.avatars().put(id, Base64.getEncoder().encodeToString(png(7, 5)));
		MineActivity activity = Robolectric.buildActivity(MineActivity.class).setup().get();
		waitFor(() -> "张三".equals(text(activity, R.id.txt_nickname)));
		assertEquals("华东销售部", text(activity, R.id.txt_depart));
		assertEquals("zhangsan@demo.example", text(activity, R.id.txt_email));
		assertEquals("13800138001", text(activity, R.id.txt_tele));

		// The test waits for the local database to hold the avatar before it reads the image view.
		waitFor(() -> SystemUserModel.loadFromDb(id).getAvatar() != null);
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_avatar)).getDrawable()).getBitmap();
		assertEquals(7, shown.getWidth());
		assertEquals(5, shown.getHeight());
	}

	@Test
	public void newAvatarFromCameraOrGalleryIsCroppedUploadedAndStored() throws Exception {
		String id = signInWithLocalUser();
		MineActivity activity = Robolectric.buildActivity(MineActivity.class).setup().get();

		ShadowActivity.IntentForResult camera = choose(activity, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The captured photo is written where the camera manager said it would be, and the result
		// is delivered with no data, as for a capture to a file.
		write(activity.cameraManager.getmCameraFile(), png(40, 30));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(activity, "camara_img.jpg", png(15, 15));
		waitFor(() -> server.avatarUploads().size() == 1);

		ShadowActivity.IntentForResult gallery = choose(activity, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// A content URI from the media store starts no crop. Only the file URI under external
		// storage, which is written next, leads to the crop request.
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		File picked = write(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.png"), png(60, 60));
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(activity, "picked.png", png(12, 12));
		waitFor(() -> server.avatarUploads().size() == 2);

		// Every upload carries the user's id as objectId and "SystemUser" as moduleType.
		for (BackendServer.Received upload : server.avatarUploads()) {
			assertEquals(id, upload.body.getString("objectId"));
			assertEquals("SystemUser", upload.body.getString("moduleType"));
		}
		// The two crops are 15×15 and 12×12, so their base64 differs. The second one must end up
		// in both the local database and the server's avatars.
		String last = server.avatarUploads().get(1).body.getString("fileBase64Content");
		assertNotEquals(server.avatarUploads().get(0).body.getString("fileBase64Content"), last);
		waitFor(() -> last.equals(SystemUserModel.loadFromDb(id).getAvatar()));
		assertEquals(last, server.avatars().get(id));
	}

	@Test
	public void phoneRowOpensChangeTelephoneAndShowsTheNewNumber() throws Exception {
		signIn("demo", "zhangsan");
		MineActivity activity = Robolectric.buildActivity(MineActivity.class).setup().get();
		waitFor(() -> "13800138001".equals(text(activity, R.id.txt_tele)));
		activity.findViewById(R.id.layout_telephone).performClick();
		ShadowActivity.IntentForResult change = shadowOf(activity).getNextStartedActivityForResult();
		// The request code is what routes the returned result back to the phone row's handler.
		assertEquals(MineActivity.REQUEST_CHANGE_TELEPHONE, change.requestCode);

		ChangeTelephoneActivity phone = Robolectric.buildActivity(ChangeTelephoneActivity.class, change.intent).setup().get();
		EditText number = phone.findViewById(R.id.edt_telephone);
		assertEquals("13800138001", number.getText().toString());
		number.setText("13912345678");
		phone.findViewById(R.id.layout_change_telephone).performClick();
		waitFor(phone::isFinishing);
		// The result is handed over by hand, because the two screens are built separately and
		// nothing connects them.
		shadowOf(activity).receiveResult(change.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		assertEquals("13912345678", text(activity, R.id.txt_tele));
	}
}
