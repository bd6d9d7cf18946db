/*
 * Launches the system camera, picker and crop activities for a host Activity, pointing their
 * output at fixed files in one folder on external storage. The constructor creates that folder and
 * the three File paths once. takephoto writes to the camera file and startPhotoZoom writes to the
 * crop file. The host then reads the result through the getters after onActivityResult arrives
 * with the matching request code. The paths are fixed, so each capture or crop overwrites the
 * previous one.
 */
package cn.com.garrolix.xrm.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import cn.com.garrolix.corelib.image.ImageUtils2;

import java.io.File;

public class CameraManager {

	//requestCode
	public static final int REQUEST_TAKE_PHOTO = 99;
	public static final int SELECT_PIC_KITKAT = 98;
	public static final int REQUEST_CHOOSE_PHOTO = 100;
	public static final int REQUEST_ZOOM_PHOTO = 101;
	public static final int REQUEST_RT_CHOOSEPHOTO = 103;



	public static final int REQUEST_RT_TAKENORMALPHOTO = 199;

	private Activity activity;

	//相机拍照文件
	private File mCameraFile;

	//调用系统裁剪文件
	private File mCropFile;

	//系统相册文件
	private File mGalleryFile;

	public CameraManager(Activity activity) {
		this.activity = activity;
		initFile();
	}

	private void initFile(){
		File dir = new File(Environment.getExternalStorageDirectory(), "jcy");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		//拍摄照片
		mCameraFile = new File(dir, "camara_img.jpg");

		//调用系统裁剪
		mCropFile = new File(dir, "crop_img.jpg");

		//系统相册
		mGalleryFile = new File(dir, "gallery_img.jpg");
	}


	public File getmCameraFile() {
		return mCameraFile;
	}

	public File getmCropFile() {
		return mCropFile;
	}

	public void openGallery(int CallBackCode){
		Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// From Android N on, file Uris cannot be handed to other apps, so a FileProvider content
		// Uri with authority packageName + ".fileprovider" is used with read and write grants; the
		// app must declare a provider with that authority.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", mGalleryFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivityForResult(intent, CallBackCode);
		} else {
			activity.startActivityForResult(intent, CallBackCode);
		}
	}


	public void takephoto(){
		Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takephoto(intent);
	}

	public void takephoto(int x,int y){
		Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("aspectX", x);
		intent.putExtra("aspectY", y);
		takephoto(intent);
	}

	/**
	 * Both public overloads end here, and the result always comes back with
	 * REQUEST_RT_TAKENORMALPHOTO whatever aspect extras were added; the size limit is 120 * 1024 =
	 * 122880 bytes.
	 */
	private void takephoto(Intent intent){
		//default file size=120kb
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 120 * 1024);
		//调用系统相机
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", mCameraFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
		}
		activity.startActivityForResult(intent, REQUEST_RT_TAKENORMALPHOTO);
    }

	/**
	 * 手机相册照片裁剪
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		if (uri == null){
			return;
		}
		Uri inPutUri,outPutUri;
		Intent intent = new Intent("com.android.camera.action.CROP");
		// From Lollipop on, the picked Uri goes to the cropper as is. Below that, ImageUtils2
		// resolves it to a file path that is wrapped as a file Uri. Either way the output goes to
		// mCropFile.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			outPutUri = Uri.fromFile(mCropFile);
			inPutUri = uri;
			intent.setDataAndType(inPutUri, "image/*");
			intent.putExtra("output", outPutUri);
			intent.putExtra("noFaceDetection", false);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			outPutUri = Uri.fromFile(mCropFile);
			String imgPath = ImageUtils2.getImagePath(activity, uri);
			intent.setDataAndType(Uri.fromFile(new File(imgPath)), "image/*");
			intent.putExtra("output", outPutUri);
		}
		//crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// Crops at 1:1 to a 150x150 JPEG; return-data false means the host reads the result from
		// mCropFile, not from the result Intent.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, REQUEST_ZOOM_PHOTO);
	}

}
