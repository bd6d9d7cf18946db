/*
 * A full-screen camera screen that takes a photo, corrects its rotation from EXIF data and hands
 * it to a preview screen, optionally with watermark text for date, time, user name and location.
 * Intent extras choose the return mode, the starting camera facing and the camera type, and
 * onCreate wires the camera callback, the buttons and the output files. When the camera opens in
 * watermark mode, initWaterData fills the labels and starts a location lookup whose callbacks
 * overwrite the shared static watermark strings. A shot flows from takePicture to onPictureTaken,
 * which writes a temp file to read its orientation, rotates and saves the final file, then
 * goPreviewPage forwards the watermark values. When the preview returns OK, onActivityResult
 * finishes with a plain OK or with a fresh random ID.
 */
package cn.com.garrolix.xrm.camera;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.image.ImageUtils2;
import cn.com.garrolix.corelib.location.Location;
import cn.com.garrolix.corelib.location.LocationService;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.setting.ProfileModel;
import cn.com.garrolix.xrm.setting.SettingManager;

import com.google.android.cameraview.CameraView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * 水印相机
 */
public class WaterCamera2Activity extends BaseActivity implements
    ActivityCompat.OnRequestPermissionsResultCallback,
    EasyPermissions.PermissionCallbacks {
  private static final String TAG = "WaterCamera2Activity";
  /**
   * FLASH_OPTIONS, FLASH_ICONS and FLASH_TITLES are parallel arrays: index i in each describes the
   * same flash mode, and mCurrentFlash indexes all three, so they must keep the same length and
   * order.
   */
  private static final int[] FLASH_OPTIONS = {
      CameraView.FLASH_AUTO, CameraView.FLASH_OFF, CameraView.FLASH_ON};
  private static final int[] FLASH_ICONS = {
      R.drawable.watercamera_auto, R.drawable.watercamera_close, R.drawable.watercamera_open
  };
  private static final int[] FLASH_TITLES = {
      R.string.auto, R.string.close, R.string.open
  };
  /**
   * Request codes shared with the permissions library; onPermissionsDenied maps the location
   * permission to 123 and any other permission to 124.
   */
  private static final int RC_LOCATION_PERM = 123;
  private static final int RC_CAMERA_PERM = 124;
  /**
   * Result extra key that carries a random ID when the preview was started with
   * REQUEST_RT_TAKEPHOTO.
   */
  public static final String PHOTO_ID = "extra.result";
  /**
   * Boolean intent extra key; true makes goPreviewPage use REQUEST_RT_TAKEPHOTO.
   */
  public static final String willReturnPHOTOID = "willReturnPHOTOID";
  /**
   * Boolean intent extra key; true opens the front camera first.
   */
  public static final String cameraDirection = "cameraDirection";
  /**
   * String intent extra key; "normal" selects the plain camera, and any other value, including a
   * missing one, selects the watermark camera. The value is also forwarded to the preview.
   */
  public static final String cameraType = "cameraType";
  public static final int REQUEST_TAKE_PHOTO = 99;  //最初默认的为该值
  public static final int REQUEST_RT_TAKEPHOTO = 101;  //返回的不是图片而是图片ID
  private static boolean isReturnPHOTOID = false; //是否返回PHOTO_ID

  /**
   * Static, so these values outlive this instance; null means no value, and goPreviewPage turns a
   * null or empty location, poiInfo or name into "".
   */
  private static String location, poiInfo, day, hour, name;  //水印信息
  private static boolean showFrontCamera = false;
  private static String showCameraType = "";

  private Context mContext = this;

  private CameraView mCameraView;

  private TextView tv_location, tv_poiLocation, tv_time, tv_hour, tv_name, text_camera_light;

  private Button btn_cancel;

  private ImageView mTakePic, camera_light, change_camera;

  private RelativeLayout camera_light_area, water_time_info, water_personal_info;

  private Handler mBackgroundHandler;

  /**
   * Starts at 0, the auto entry, matching the first entries that initFunction shows.
   */
  private int mCurrentFlash;

  private String tempFileName = "";

  private boolean mLocationAsked = false;  //本页面已申请过定位权限

  /**
   * mTempCameraFile holds the raw capture only long enough to read its EXIF orientation;
   * mCameraFile has a fixed name, so each shot overwrites the previous one.
   */
  private File mCameraFile, mTempCameraFile;

  /**
   * Shown while a capture runs and hidden in onPictureTaken, in its finally block and in
   * goPreviewPage.
   */
  private ProgressDialog mProgressDialog;

  private CameraView.Callback mCallback
      = new CameraView.Callback() {

        // Runs each time the camera reports it has opened, so each start in onResume refreshes the
        // time and triggers a new location lookup.
        @Override
        public void onCameraOpened(CameraView cameraView) {
          //相机打开完成，水印模式下填充时间、gps等水印信息
          if (getCameraType() == 0) {
            initWaterData();
          }
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
          Log.d(TAG, "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
          mProgressDialog.hide();
          try {
            if (data != null) {
              // The bytes go to a file first because ExifInterface is read from a path here; the
              // temp file is deleted once the orientation is known.
              ImageUtils2.saveBitmap(mTempCameraFile.getPath(), data);
              int degree = getBitmapDegree(mTempCameraFile.getPath());
              mTempCameraFile.delete();
              Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
              // The rotation angle from EXIF goes to matrixBitmap2; for example,
              // ORIENTATION_ROTATE_90 gives 90. The result is saved as mCameraFile.
              bitmap = ImageUtils2.matrixBitmap2(bitmap, degree);
              ImageUtils2.saveBitmap(mCameraFile.getPath(), bitmap);
              // runOnUiThread makes the preview start run on the UI thread.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  goPreviewPage();
                }
              });
            } else {
              ToastUtils.shortToast(mContext, "拍照失败，请重试！");
              // Re-enables the shutter so the user can retry; onResume also re-enables it after
              // returning from the preview.
              mTakePic.setEnabled(true);
            }
          } catch (Exception e) {
            ToastUtils.shortToast(mContext, "拍照失败，请重试！");
            mTakePic.setEnabled(true);
            CrashHandler.reportException(e);
          } finally {
            // Hides the dialog on the UI thread whatever the outcome of the capture.
            WaterCamera2Activity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mProgressDialog.hide();
              }
            });
          }
        }
      };

  /**
   * 相机类型，"normal"为1（普通相机），其余为0（水印相机）
   *
   * @return 相机类型
   */
  private int getCameraType() {
    // A null showCameraType gives 0, because "normal".equals(null) is false.
    int ret = 0;
    if ("normal".equals(showCameraType)) {
      ret = 1;
    }
    return ret;
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_watercamera2;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before content is added, so this call comes before
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow()
        .setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView();

    isReturnPHOTOID = getIntent().getBooleanExtra(willReturnPHOTOID, false);
    showFrontCamera = getIntent().getBooleanExtra(cameraDirection, false);
    // getStringExtra returns null when the extra is absent, which getCameraType treats as the
    // watermark camera.
    showCameraType = getIntent().getStringExtra(cameraType);
    if (mCameraView != null) {
      mCameraView.addCallback(mCallback);
      mCameraView.setAutoFocus(true);
      // The facing is set here, before onResume calls start.
      if (showFrontCamera) {
        mCameraView.setFacing(CameraView.FACING_FRONT);
      }
    }

    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setMessage("图片生成中...");
    mProgressDialog.setCanceledOnTouchOutside(false);

    // initFunction runs before initFile; initFile may still finish the activity if the picture
    // directory cannot be created.
    initFunction();
    initFile();
  }

  /**
   * With the permissions library, a grant for code 124 can run this method again.
   */
  @AfterPermissionGranted(RC_CAMERA_PERM)
  private void initFunction() {
    text_camera_light.setText(FLASH_TITLES[0]);
    camera_light.setImageResource(FLASH_ICONS[0]);
    mCameraView.setFlash(FLASH_OPTIONS[0]);
    //前后摄像头切换
    change_camera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mCameraView != null) {
          int facing = mCameraView.getFacing();
          mCameraView.setFacing(facing == CameraView.FACING_FRONT ?
              CameraView.FACING_BACK : CameraView.FACING_FRONT);
        }
      }
    });
    //关闭按钮
    btn_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WaterCamera2Activity.this.setResult(Activity.RESULT_CANCELED);
        WaterCamera2Activity.this.finish();
      }
    });

    //闪光灯
    camera_light_area.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mCameraView != null) {
          // The flash mode cycles through the three entries; for example, index 0 (auto) goes to 1
          // (off), then 2 (on), then wraps back to 0.
          mCurrentFlash = (mCurrentFlash + 1) % FLASH_OPTIONS.length;
          text_camera_light.setText(FLASH_TITLES[mCurrentFlash]);
          camera_light.setImageResource(FLASH_ICONS[mCurrentFlash]);
          mCameraView.setFlash(FLASH_OPTIONS[mCurrentFlash]);
        }
      }
    });

    mTakePic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mCameraView != null) {
          try {
            // The shutter is disabled before capture to block double taps; it is re-enabled here
            // on an exception, in onPictureTaken on failure, or in onResume.
            mTakePic.setEnabled(false);
            mCameraView.takePicture();
            mProgressDialog.show();
          } catch (Exception e) {
            CrashHandler.reportException(e);
            ToastUtils.shortToast(mContext, "拍照失败，请重试!错误原因：" + e.getMessage());
            mTakePic.setEnabled(true);
            mProgressDialog.hide();
          }
        } else {
          // Without a camera view, the screen reports a cancel and closes.
          ToastUtils.shortToast(mContext, "拍照失败，未能初始化相机，请稍后重试!");
          WaterCamera2Activity.this.setResult(Activity.RESULT_CANCELED);
          WaterCamera2Activity.this.finish();
        }
      }
    });
    // Raises the watermark layouts above the camera preview so their text is drawn over it.
    water_time_info.bringToFront();
    water_personal_info.bringToFront();
  }

  @Override
  protected void initViews() {
    mCameraView = findViewById(R.id.camera);
    tv_time = findViewById(R.id.tv_time);
    tv_hour = findViewById(R.id.tv_hour);
    tv_location = findViewById(R.id.tv_location);
    tv_name = findViewById(R.id.tv_name);
    tv_poiLocation = findViewById(R.id.tv_poiLocation);
    btn_cancel = findViewById(R.id.btn_cancel);
    camera_light = findViewById(R.id.camera_light);
    camera_light_area = findViewById(R.id.camera_light_area);
    change_camera = findViewById(R.id.change_camera);
    mTakePic = findViewById(R.id.take_pic);
    text_camera_light = findViewById(R.id.text_camera_light);
    water_time_info = findViewById(R.id.water_time_info);
    water_personal_info = findViewById(R.id.water_personal_info);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK is handled; any other result keeps this screen open, and onResume re-enables
    // the shutter for another shot.
    switch (resultCode) {
      case Activity.RESULT_OK:
        if (requestCode == REQUEST_TAKE_PHOTO) { //拍照结束
          try {
            setResult(Activity.RESULT_OK);
            finish();
          } catch (Throwable e) {
            CrashHandler.reportException(e);
          }
        } else if (requestCode == REQUEST_RT_TAKEPHOTO) {
          //返回的不是图片，而是随机生成的图片ID
          try {
            // The ID is a new random UUID that does not come from the photo; the image itself
            // stays at mCameraFile.
            setResult(Activity.RESULT_OK, new Intent().putExtra(PHOTO_ID, UUID.randomUUID().toString()));
            finish();
          } catch (Throwable e) {
            CrashHandler.reportException(e);
          }
        }
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mTakePic != null) {
      mTakePic.setEnabled(true);
    }
    if (mCameraView != null) {
      // start here and stop in onPause tie the camera to the screen being in the foreground.
      mCameraView.start();
    }
  }

  @Override
  protected void onPause() {
    if (mCameraView != null) {
      mCameraView.stop();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mCameraView != null) {
      mCameraView.stop();
    }
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
    if (null != mBackgroundHandler) {
      // quitSafely lets messages that are already due finish before the looper stops.
      mBackgroundHandler.getLooper().quitSafely();
      mBackgroundHandler = null;
    }
  }

  /**
   * 初始化图片路径
   */
  private void initFile() {
    File pictureFileDir = null;
    try {
      pictureFileDir = new File(Environment.getExternalStorageDirectory(), "jcy"); //拍照图片生成路径
      // Goes on when the directory exists or can be created; otherwise the screen cancels.
      if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
        ToastUtils.shortToast(this, "创建预览图片目录失败，请检查对应的权限。");
        setResult(Activity.RESULT_CANCELED);
        finish();
      } else {
        // The UUID prefix gives each temp file a unique name of the form "<uuid>camara_img.jpg".
        tempFileName = UUID.randomUUID().toString() + "camara_img.jpg";
        mTempCameraFile = new File(pictureFileDir, tempFileName); //原生相机的图片
        mCameraFile = new File(pictureFileDir, "camara_img.jpg");  //旋转校正后的图片文件
      }
    } catch (Throwable e) {
      // If this fails, both files stay null, and the later getPath call in onPictureTaken throws
      // inside its try, which ends in the failure toast.
      CrashHandler.reportException(e);
    }
  }

  /**
   * 读取图片属性：旋转的角度
   *
   * @param path 图片绝对路径
   * @return degree 旋转的角度
   */
  public int getBitmapDegree(String path) {
    // 0 is returned for ORIENTATION_NORMAL, for a missing tag, for any other orientation value
    // such as a flip, and on IOException.
    int degree = 0;
    try {
      // 从指定路径下读取图片，并获取其EXIF信息
      ExifInterface exifInterface = new ExifInterface(path);
      // 获取图片的旋转信息
      int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
      }
    } catch (IOException e) {
      CrashHandler.reportException(e);
    }
    return degree;
  }

  /**
   * 跳转至图片预览页面
   */
  private void goPreviewPage() {
    try {
      if (mProgressDialog != null) {
        mProgressDialog.hide();
      }
      WaterCameraParamsModel model = new WaterCameraParamsModel();
      model.setDay(day);
      model.setHour(hour);
      model.setLocation(StringUtils.isNullOrEmpty(location) ? "" : location);
      model.setPoiInfo(StringUtils.isNullOrEmpty(poiInfo) ? "" : poiInfo);
      model.setName(StringUtils.isNullOrEmpty(name) ? "" : name);
      startActivityForResult(new Intent(mContext, PhotoPreviewActivity.class)
              .putExtra("model", model)
              .putExtra("cameraType", showCameraType),
          isReturnPHOTOID ? REQUEST_RT_TAKEPHOTO : REQUEST_TAKE_PHOTO);
    } catch (Throwable e) {
      CrashHandler.reportException(e);
    }
  }

  /**
   * 初始化水印信息（时间、用户名、位置）
   */
  private void initWaterData() {
    Date date = new Date();
    // Placeholders shown until the location callback replaces them.
    poiInfo = "定位中...";
    location = "请稍后...";
    // The day is year-month-day followed by the full weekday name in the default locale; the hour
    // is 24-hour, for example 09:05.
    day = new SimpleDateFormat("yyyy-MM-dd EEEE").format(date);
    hour = new SimpleDateFormat("HH:mm").format(date);
    name = AppUtils.getFriendlyName(mContext);
    if (StringUtils.isNullOrEmpty(name)) { //如果获取的用户名为空，则从用户资料获取
      // This fallback is asynchronous, so tv_name is set later in its callback.
      getPersonalInfo();
    } else {
      tv_name.setText(name);
    }
    tv_time.setText(day);
    tv_hour.setText(hour);
    tv_location.setText(location);
    tv_poiLocation.setText(poiInfo);
    try {
      // If starting the lookup throws, both labels and the shared values are cleared so no
      // placeholder text reaches the preview.
      startLocation();
    } catch (Throwable e) {
      tv_location.setText("");
      tv_poiLocation.setText("");
      location = null;
      poiInfo = null;
      CrashHandler.reportException(e);
    }
  }

  /**
   * 从用户资料获取用户名
   */
  private void getPersonalInfo() {
    SettingManager settingManager = SettingManager.getInstance(mContext);
    settingManager.getProfile(Objects.requireNonNull(settingManager).new Callback() {
      @Override
      public void onSuccess(ProfileModel data) {
        // Also updates the static name so goPreviewPage forwards it.
        name = data.getUserName();
        tv_name.setText(data.getUserName());
      }

      @Override
      public void onError(String data) {
        ToastUtils.longToast(mContext, data);
      }
    });
  }

  /**
   * 开始获取当前位置
   */
  @AfterPermissionGranted(RC_LOCATION_PERM)
  private void startLocation() {
    // Only the fine location permission is checked.
    if (EasyPermissions.hasPermissions(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
      //开启定位
      LocationService myLocation = LocationService.getInstance(mContext);
      myLocation.showDialog = false;
      myLocation.getBDLocation(new LocationService.BDCallback<Location>() {
        @Override
        public void onSuccess(Location mlocation) {
          if (mlocation == null || StringUtils.isNullOrEmpty(mlocation.getAddress()) || StringUtils.isNullOrEmpty(mlocation.getCity())) { //如果为空，则说明匹配不了
            // A null location or empty address clears both values; an address without a city is
            // kept whole, together with the POI name as given.
            if (mlocation == null || StringUtils.isNullOrEmpty(mlocation.getAddress())) {
              location = null;
              poiInfo = null;
            } else {
              location = mlocation.getAddress();
              poiInfo = mlocation.getPoiName();
            }
          } else {
            // String.split treats the city as a regular expression. If the address does not
            // contain the city or ends with it, the whole address without the POI name is used.
            // For example, address "CityRoad 5 Poi", city "City" and POI "Poi" give "Road 5 •(City)".
            String[] locationStrArray = mlocation.getAddress().split(mlocation.getCity());
            try {
              // An empty POI becomes "", and replace("", "") leaves the address unchanged.
              poiInfo = StringUtils.isNullOrEmpty(mlocation.getPoiName()) ? "" : mlocation.getPoiName();
              location = locationStrArray.length < 2 ? mlocation.getAddress().replace(poiInfo, "") :
                  locationStrArray[1].replace(poiInfo, "") + "•" + "(" + mlocation.getCity() + ")";
            } catch (Throwable e) {
              location = null;
              poiInfo = null;
              CrashHandler.reportException(e);
              ToastUtils.shortToast(mContext, "获取位置信息失败！");
            }
          }

          // The labels are updated on the UI thread from the values just computed.
          WaterCamera2Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              tv_location.setText(location == null ? "" : location);
              tv_poiLocation.setText(poiInfo != null ? poiInfo : "");
            }
          });
        }

        @Override
        public void onError(final String error) {
          // On error, the values are cleared so the preview receives "", and the error text is
          // shown as a toast.
          location = null;
          poiInfo = null;
          ToastUtils.shortToast(mContext, error);
          WaterCamera2Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              tv_location.setText("");
              tv_poiLocation.setText("");
            }
          });
        }
      });
    } else {
      // Without location permission the watermark shows no location, and the permission is asked
      // once per screen. The screen stays open: a grant runs this method again.
      tv_location.setText("");
      tv_poiLocation.setText("");
      location = null;
      poiInfo = null;
      if (!mLocationAsked) {
        mLocationAsked = true;
        EasyPermissions.requestPermissions(mContext, RC_LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions,
      int[] grantResults) {
    // Forwarding to EasyPermissions lets it call onPermissionsGranted or onPermissionsDenied and
    // rerun the annotated methods for a granted code.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    for (String perm : perms) {
      // When no rationale should be shown, the request can no longer be made from the app, so a
      // dialog points the user to the settings screen, one dialog for each such permission.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
        new AppSettingsDialog.Builder(this, getString(R.string.rationale_location_camera))
            .setTitle(getString(R.string.need_permisions))
            .setPositiveButton(getString(R.string.setting))
            .setNegativeButton(getString(R.string.cancel), null)
            .setRequestCode(Manifest.permission.ACCESS_FINE_LOCATION.equals(perm) ? RC_LOCATION_PERM : RC_CAMERA_PERM)
            .build()
            .show();
      }
    }
  }
}
