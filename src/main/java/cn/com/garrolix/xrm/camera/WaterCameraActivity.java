/*
 * Runs a full-screen camera screen that shows a live preview, lets the user cycle the flash,
 * switch between front and back lenses and take a photo, and in watermark mode fills overlay
 * labels with date, time, user name and a located address. onResume calls retakePhoto, which
 * refreshes the overlay data, starts a location thread and opens the camera, and onPause releases
 * the camera again. A shot is decoded into CameraData, and a worker thread rotates it by
 * change_angle, waits for the location thread and saves it to mCameraFile. A Handler message then
 * opens PhotoPreviewActivity with the overlay values, and an OK result from it finishes this
 * screen with OK. The overlay texts and intent options are static fields, shared between the UI
 * thread, the worker threads and the static handler class.
 */
package cn.com.garrolix.xrm.camera;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class WaterCameraActivity extends BaseActivity implements
        SurfaceHolder.Callback, EasyPermissions.PermissionCallbacks {
    /**
     * Intent extra keys read in onCreate: willReturnPHOTOID picks the request code used to open
     * the preview, cameraDirection true starts on the front lens, and a cameraType of "normal"
     * hides the watermark overlays.
     */
    public static final String willReturnPHOTOID = "willReturnPHOTOID";
    public static final String PHOTO_ID = "extra.result";
    public static final String cameraDirection = "cameraDirection";
    public static final String cameraType = "cameraType";
    /**
     * Static, so the values from the latest onCreate are shared by every instance and are read by
     * the static mHandler when it opens the preview.
     */
    private static boolean isReturnPHOTOID = false;
    private static String showCameraType = "";
    private static boolean showFrontCamera = false;
    /**
     * Request codes for PhotoPreviewActivity; onActivityResult turns 99 into a plain OK result and
     * 101 into OK with a PHOTO_ID extra.
     */
    public static final int REQUEST_TAKE_PHOTO = 99;
    public static final int REQUEST_RT_TAKEPHOTO = 101;

    private static final int RC_CAMERA_PERM = 124;
    private static final int RC_LOCATION_PERM = 123;
    /**
     * Overlay texts written by initWaterData, getPersonalInfo and the location thread, then read
     * by mHandler; null or empty values reach the preview model as "".
     */
    private static String location;
    private static String poiInfo;
    private static String day;
    private static String hour;
    private static String name;

    private int cameraPosition = 0;// 默认打开后置 0,前置1
    private int cameraCount = 0;
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private Thread getLocationThread;
    private File mCameraFile;
    /**
     * Degrees HandlePicRunnable rotates the captured bitmap by; getPreviewDegree overwrites it
     * each time a preview starts, so 90 only holds before any preview.
     */
    private int change_angle = 90;
    /**
     * A new handler is created for each shot in PicCallBack.
     */
    private mHandler handler;
    private ProgressDialog mProgressDialog;
    private TextView tv_location;
    private TextView tv_poiLocation;
    private TextView tv_time;
    private TextView tv_hour;
    private TextView tv_name;
    private RelativeLayout water_personal_info;
    private RelativeLayout water_time_info;
    private ViewPager mViewPager;
    private RelativeLayout camera_light_area;
    private ImageView camera_light;
    private TextView text_camera_light;
    /**
     * The click handler increments before its switch, so 1 becomes 2 (off), 2 becomes 3 (on,
     * stored as 0), and 0 becomes 1 (auto); setStartPreview treats 0 as on.
     */
    private int camera_light_state = 1;// 默认自动闪光 1，关闭2，打开3
    /**
     * Stays true for the life of this instance, so startLocation asks at most once even though
     * every onResume runs it again.
     */
    private boolean locationAsked = false;// 本页面已申请过定位权限
    private ImageView mTakePic;// 拍照按钮
    /**
     * Holds the single inflated overlay page that WaterViewPagerAdapter serves.
     */
    private List<View> views = new ArrayList<>();
    private Context mContext = this;
    /**
     * Set in PicCallBack, read by HandlePicRunnable on its worker thread, recycled in onDestroy.
     */
    private Bitmap CameraData = null;// 原始图片
    /**
     * Last list read by setStartPreview, used only there to pick the largest picture size.
     */
    List<Camera.Size> supportedPictureSizes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView();


        // The extras are read before initWaterView, which relies on showCameraType through
        // getCameraType to hide the overlays.
        isReturnPHOTOID = getIntent().getBooleanExtra(willReturnPHOTOID, false);
        showFrontCamera = getIntent().getBooleanExtra(cameraDirection, false);
        showCameraType = getIntent().getStringExtra(cameraType);
        // getCamera then looks for a front-facing lens instead of a back-facing one.
        if (showFrontCamera) {
            cameraPosition = 1;
        }
        // Sets mCameraFile, the path HandlePicRunnable saves every shot to.
        initFile();
        initWaterView();
    }

    @Override
    protected int getLayoutResId() {
       return R.layout.activity_watercamera;
    }

    @Override
    protected void initViews() {
        mSurfaceView = findViewById(R.id.surfaceView);
        mHolder = mSurfaceView.getHolder();// 绑定SurfaceView，取得SurfaceHolder对象
        // Registering this activity makes surfaceCreated, surfaceChanged and surfaceDestroyed
        // drive the preview.
        mHolder.addCallback(this);// 注册callback方法
        mViewPager = findViewById(R.id.viewPager);
        // Bounds the lens loops in getCamera and changeCamera, and decides in initWaterView
        // whether the switch button is shown.
        cameraCount = Camera.getNumberOfCameras();
        // Shown from the shutter tap until the photo is saved; normal paths only hide it so it can
        // show again, and onDestroy dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("图片生成中...");
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private void initWaterView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with no parent; instantiateItem attaches the page to the ViewPager later.
        View view = inflater.inflate(R.layout.activity_camera_page, null);
        water_time_info = view.findViewById(R.id.water_time_info);// 时间水印
        tv_time = view.findViewById(R.id.tv_time);
        tv_hour = view.findViewById(R.id.tv_hour);
        water_personal_info = view.findViewById(R.id.water_personal_info);// 个人信息水印
        tv_location = view.findViewById(R.id.tv_location);
        tv_name = view.findViewById(R.id.tv_name);
        tv_poiLocation = view.findViewById(R.id.tv_poiLocation);
        Button btn_cancel = view.findViewById(R.id.btn_cancel);// 取消按钮
        camera_light = view.findViewById(R.id.camera_light);// 闪光灯图标
        camera_light_area = view.findViewById(R.id.camera_light_area);// 点击切换闪光灯
        ImageView change_camera = view.findViewById(R.id.change_camera);// 切换前后
        mTakePic = view.findViewById(R.id.take_pic);// 拍照
        text_camera_light = view.findViewById(R.id.text_camera_light);
        // The lens switch button is shown only when more than one camera exists.
        if (cameraCount <= 1) {
            change_camera.setVisibility(View.GONE);
        } else {
            change_camera.setVisibility(View.VISIBLE);
        }
        // In plain-photo mode both watermark blocks are hidden, and retakePhoto also skips filling
        // them.
        if (getCameraType() == 1) {
            // 仅拍照
            water_personal_info.setVisibility(View.GONE);
            water_time_info.setVisibility(View.GONE);
        }

        change_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure while switching lenses releases the camera and closes the screen
                    // as cancelled.
                    changeCamera();
                } catch (Throwable throwable) {
                    releaseCamera();
                    CrashHandler.reportException(throwable);
                    ToastUtils.shortToast(mContext, "打开相机失败，请重试");
                    setResult(RESULT_CANCELED);
                    finish();
                }

            }
        });
        mTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button is disabled before capture so a second tap cannot start another
                    // takePicture; only an autofocus callback enables it again.
                    mTakePic.setEnabled(false);
                    mProgressDialog.show();
                    // No raw callback is passed; PicCallBack receives the JPEG bytes.
                    mCamera.takePicture(new ShutterCallback(), null, new PicCallBack());
                } catch (Throwable throwable) {
                    // A failed capture re-enables the button and hides the dialog so the user can
                    // try again.
                    mTakePic.setEnabled(true);
                    mProgressDialog.hide();
                    CrashHandler.reportException(throwable);
                    ToastUtils.longToast(mContext, "拍照失败，请重试！");
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        camera_light_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no open camera this call throws, which is only reported, and the icon
                    // and state stay unchanged because the increment comes after it.
                    Camera.Parameters params = mCamera.getParameters();
                    camera_light_state += 1;
                    switch (camera_light_state) {
                        case 1:// 自动
                            camera_light.setImageResource(R.drawable.watercamera_auto);
                            text_camera_light.setText(R.string.auto);
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            break;
                        case 2:
                            camera_light.setImageResource(R.drawable.watercamera_close);
                            text_camera_light.setText(R.string.close);
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                        case 3:
                            camera_light.setImageResource(R.drawable.watercamera_open);
                            text_camera_light.setText(R.string.open);
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            camera_light_state = 0;
                            break;
                    }
                    // All three modes reach the camera here, after the icon and label were
                    // updated.
                    mCamera.setParameters(params);
                } catch (Throwable throwable) {
                    CrashHandler.reportException(throwable);
                }

            }
        });
        try {
            // The adapter is set only after the page is in the list, so its first getCount returns
            // 1.
            views.add(view);
            mViewPager.setAdapter(new WaterViewPagerAdapter());
        } catch (Throwable throwable) {
            releaseCamera();
            ToastUtils.shortToast(mContext, "打开相机失败，请重试");
            CrashHandler.reportException(throwable);
        }

    }

    /**
     * Called from onResume and after a failed decode: keeps the shutter disabled until the next
     * autofocus callback, refreshes watermark data in watermark mode, and opens the camera only
     * when none is held.
     */
    public void retakePhoto() {
        mTakePic.setEnabled(false);
        // Hides any dialog left over from the previous shot.
        mProgressDialog.hide();
        if (getCameraType() == 0) {// 水印方式
            initWaterData();
        }
        try {
            // When surfaceCreated already opened a camera, only the overlay data is refreshed
            // here.
            if (mCamera == null) {
                mCamera = getCamera();// 获取相机
                if (mHolder != null) {
                    setStartPreview(mCamera, mHolder);// 开始预览
                }

            }
        } catch (Throwable throwable) {
            releaseCamera();
            ToastUtils.shortToast(mContext, "打开相机失败，请重试");
            CrashHandler.reportException(throwable);
        }
    }

    /**
     * Fallback when no friendly name exists: the profile request sets the static name and the
     * label on success, and shows the error text as a toast otherwise.
     */
    private void getPersonalInfo() {
        SettingManager settingManager = SettingManager.getInstance(this);
        // A null SettingManager throws NullPointerException here, outside any catch in
        // initWaterData.
        Objects.requireNonNull(settingManager).getProfile(settingManager.new Callback() {
            @Override
            public void onSuccess(ProfileModel data) {
                name = data.getUserName();
                tv_name.setText(data.getUserName());
            }

            @Override
            public void onError(String data) {
                ToastUtils.longToast(WaterCameraActivity.this, data);
            }
        });
    }

    private void initWaterData() {
        // One Date feeds both labels so day and hour agree; "yyyy-MM-dd EEEE" gives the date plus
        // the weekday name in the default locale, and "HH:mm" a 24-hour time such as 14:05.
        Date mydate = new Date();
        // Placeholder texts show until the location thread replaces them.
        poiInfo = "定位中...";
        location = "请稍后...";
        day = new SimpleDateFormat("yyyy-MM-dd EEEE").format(mydate);
        hour = new SimpleDateFormat("HH:mm").format(mydate);
        // The device's friendly name is used first; only an empty one triggers the profile
        // request.
        name = AppUtils.getFriendlyName(WaterCameraActivity.this);
        if (StringUtils.isNullOrEmpty(name)) {
            getPersonalInfo();
        } else {
            tv_name.setText(name);
        }
        tv_time.setText(day);
        tv_hour.setText(hour);
        tv_location.setText(location);
        tv_poiLocation.setText(poiInfo);
        try {
            // startLocation asks for a missing permission, and the thread is still started. If an
            // exception skips the thread creation, the join in HandlePicRunnable throws and is
            // only reported.
            startLocation();// 开始定位
            getLocationThread = new Thread(getLocationRunnable); // 开启定位线程
            getLocationThread.start();
        } catch (Throwable throwable) {
            // A failure blanks both labels, and the null values later reach the model as "".
            tv_location.setText("");
            tv_poiLocation.setText("");
            location = null;
            poiInfo = null;
            CrashHandler.reportException(throwable);
        }
    }

    /**
     * Uses a folder "jcy" under external storage, creating it when absent; every shot goes to the
     * same file name, so each save overwrites the previous one.
     */
    private void initFile() {
        try {
            File imagePath = new File(Environment.getExternalStorageDirectory(), "jcy");
            if (!imagePath.exists()) {
                // If the folder cannot be created, the screen is cancelled and mCameraFile stays
                // null.
                if (!imagePath.mkdirs()) {
                    ToastUtils.shortToast(this, "创建预览图片目录失败，请检查对应的权限。");
                    this.setResult(RESULT_CANCELED);
                    this.finish();
                } else {
                    mCameraFile = new File(imagePath, "camara_img.jpg");
                }
            } else {
                mCameraFile = new File(imagePath, "camara_img.jpg");
            }
        } catch (Throwable throwable) {
            CrashHandler.reportException(throwable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result from the preview keeps this screen open, and onResume reopens the
        // camera for a new shot.
        if (RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                try {
                    setResult(RESULT_OK);
                    finish();
                } catch (Throwable throwable) {
                    CrashHandler.reportException(throwable);
                }
                break;
            case REQUEST_RT_TAKEPHOTO:
                try {
                    // A new random UUID string is returned under PHOTO_ID, while the photo itself
                    // stays at mCameraFile.
                    Intent resultIntent = new Intent().putExtra(PHOTO_ID, UUID.randomUUID().toString());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } catch (Throwable throwable) {
                    CrashHandler.reportException(throwable);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is held only while the screen is resumed; onPause releases it.
        retakePhoto();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a still-held camera directly, recycles the decoded bitmap and dismisses the
        // dialog so its window is not leaked.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (CameraData != null) {
            CameraData.recycle();
            CameraData = null;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        ImageUtils2.releaseImageTools();

    }

    //定位的Runnable
    final Runnable getLocationRunnable = new Runnable() {
        @Override
        public void run() {
            Location mlocation = LocationService.getInstance(
                    mContext).requestNowtimeLocation();
            LocationService.getInstance(mContext).stop();
            if (mlocation != null && !StringUtils.isNullOrEmpty(mlocation.getAddress()) && !StringUtils.isNullOrEmpty(mlocation.getCity())) {
                // split treats the city as a regular expression. For example, address "Province
                // City District Road" with city "City" gives ["Province ", " District Road"].
                // Index 1 then has the POI name removed and gets "•(City)" appended. If the city
                // does not occur or ends the address, the array has one element, and the whole
                // address without the POI name is used.
                String[] locationStrArray = mlocation.getAddress().split(mlocation.getCity());
                try {
                    // An empty POI name becomes "", and replacing "" with "" leaves the address
                    // unchanged.
                    poiInfo = StringUtils.isNullOrEmpty(mlocation.getPoiName()) ? "" : mlocation.getPoiName();
                    location = locationStrArray.length < 2 ? mlocation.getAddress().replace(poiInfo, "") : locationStrArray[1].replace(poiInfo, "") + "•(" + mlocation.getCity() + ")";
                } catch (Throwable throwable) {
                    location = null;
                    poiInfo = null;
                    CrashHandler.reportException(throwable);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                // An address without a city is used whole, with the POI name as given.
                if (mlocation != null && !StringUtils.isNullOrEmpty(mlocation.getAddress())) {
                    location = mlocation.getAddress();
                    poiInfo = mlocation.getPoiName();
                } else {
                    // With no address both are null, so the UI step toasts and blanks the labels.
                    location = null;
                    poiInfo = null;
                }
            }
            // The labels are only changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (location == null) {
                        ToastUtils.shortToast(mContext, "未获取到地址,请检查网络连接");
                        tv_location.setText("");
                        tv_poiLocation.setText("");
                    } else {
                        tv_location.setText(location);
                        tv_poiLocation.setText(poiInfo);
                    }
                }
            });

        }
    };

    // 旋转并保存拍摄的图片
    final Runnable HandlePicRunnable = new Runnable() {
        @Override
        public void run() {
            // Rotating before the join lets it overlap with the location lookup.
            Bitmap tempBitmapData = ImageUtils2.matrixBitmap(CameraData, change_angle);
            // 等待定位线程完成
            try {
                // Waits with no timeout, so a slow location fix delays the preview until it
                // finishes.
                getLocationThread.join();
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
            }
            // 保存图片
            if (tempBitmapData != null) {
                ImageUtils2.saveBitmap(mCameraFile.getPath(), tempBitmapData);
                // The message's what value is not read; only its arrival matters.
                handler.sendEmptyMessage(0);
            } else {
                // The toast and the dialog need the UI thread, and a failed rotation cancels the
                // whole screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortToast(mContext, "拍照失败，请重试！");
                        mProgressDialog.hide();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }
    };

    /**
     * Static with a WeakReference so a queued message does not keep a finished activity alive;
     * when the activity is gone, the message is dropped.
     */
    private static class mHandler extends Handler {

        private final WeakReference<WaterCameraActivity> mActivity;

        mHandler(WaterCameraActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final WaterCameraActivity activity = mActivity.get();
            // 数据处理
            if (activity != null) {
                try {
                    if (activity.mProgressDialog != null) {
                        activity.mProgressDialog.hide();
                    }
                    // Day and hour are passed as they are, while location, POI and name fall back
                    // to "" when null or empty.
                    WaterCameraParamsModel model = new WaterCameraParamsModel();
                    model.setDay(day);
                    model.setHour(hour);
                    model.setLocation(StringUtils.isNullOrEmpty(location) ? "" : location);
                    model.setPoiInfo(StringUtils.isNullOrEmpty(poiInfo) ? "" : poiInfo);
                    model.setName(StringUtils.isNullOrEmpty(name) ? "" : name);
                    // The raw showCameraType is forwarded, and isReturnPHOTOID picks the request
                    // code that onActivityResult later maps.
                    activity.startActivityForResult(new Intent(activity.mContext, PhotoPreviewActivity.class).putExtra("model", model).putExtra("cameraType", showCameraType), isReturnPHOTOID ? REQUEST_RT_TAKEPHOTO : REQUEST_TAKE_PHOTO);
                } catch (Throwable throwable) {
                    CrashHandler.reportException(throwable);
                }
            }
        }
    }

    // 快门被点击时调用。这个回调只用于系统执行快门声音时，不提供原始数据。
    private class ShutterCallback implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            if (mCamera == null) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    // 拍照得到JPEG数据后的回调
    private class PicCallBack implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            try {
                // Null data throws here and falls into the catch, which releases the camera and
                // starts over.
                CameraData = BitmapFactory.decodeByteArray(data, 0, data.length);
                // A fresh handler for each shot carries the save result to the preview step.
                handler = new mHandler(WaterCameraActivity.this);
                // 开启拍照数据处理线程
                Thread handlePicThread = new Thread(HandlePicRunnable); // 图片处理
                handlePicThread.start();
            } catch (Throwable throwable) {
                ToastUtils.shortToast(mContext, "生成照片出错，请重试");
                CrashHandler.reportException(throwable);
                // Release first, so retakePhoto finds mCamera null and opens and previews the
                // camera again.
                releaseCamera();
                retakePhoto();
            }
        }
    }

    /**
     * Without permission this requests it once per screen and keeps the screen open; a grant runs
     * this again.
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    private void startLocation() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        // With the permission the location service is started, and the location thread then asks
        // it for a fix.
        if (EasyPermissions.hasPermissions(mContext, perms[0])) {
            LocationService.getInstance(mContext).start();
        } else if (!locationAsked) {
            // 用户未赋予权限，申请一次，等待用户的答复
            locationAsked = true;
            // The request is made at most once for each instance because of locationAsked.
            EasyPermissions.requestPermissions(mContext, RC_LOCATION_PERM, perms[0]);
        }
    }

    /**
     * The first camera with the facing of cameraPosition is opened. With no match, or on any error,
     * it cancels, finishes and returns null. Without permission it requests it and then does the
     * same.
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    private Camera getCamera() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(mContext, perms[0])) {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // The loop ends at the first match because mCamera becomes non-null; if a camera
                // is already held, the body never runs and that camera is returned.
                for (int i = 0; i < cameraCount && mCamera == null; i++) {
                    Camera.getCameraInfo(i, info);
                    if (cameraPosition == 0) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            mCamera = Camera.open(i);
                        }
                    } else {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            mCamera = Camera.open(i);
                        }
                    }
                }
                if (mCamera == null) {
                    releaseCamera();
                    ToastUtils.shortToast(mContext, "打开相机失败，请重试");
                    setResult(RESULT_CANCELED);
                    finish();
                    return null;
                }
                return mCamera;
            } catch (Throwable throwable) {
                releaseCamera();
                CrashHandler.reportException(throwable);
                ToastUtils.shortToast(mContext, "打开相机失败，请重试");
                setResult(RESULT_CANCELED);
                finish();
                return null;
            }
        } else {
            // 用户未赋予权限，该操作凉凉
            EasyPermissions.requestPermissions(mContext, RC_CAMERA_PERM, perms[0]);
            setResult(RESULT_CANCELED);
            finish();
            return null;
        }
    }

    /**
     * Does nothing when no camera is held, so every error path can call it; stopping the preview
     * and clearing the callback come before release.
     */
    private void releaseCamera() {
        try {
            if (mCamera != null) {
                mCamera.stopPreview(); // 停止预览
                mCamera.setPreviewCallback(null);
                mCamera.release(); // 释放相机资源
                mCamera = null;
            }
        } catch (Throwable throwable) {
            CrashHandler.reportException(throwable);
        }
    }

    /**
     * Configures JPEG output, the largest picture size, and focus and flash on the back lens,
     * starts the preview, and after one second autofocuses, which enables the shutter.
     */
    private void setStartPreview(Camera camera, SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);// 图像质量
            supportedPictureSizes = SupportedSizesReflect.getSupportedPictureSizes(parameters);
            if (supportedPictureSizes != null && supportedPictureSizes.size() > 0) {
                // 选取最大的图片尺寸
                Camera.Size size = supportedPictureSizes.get(0);
                for (int i = 0; i < supportedPictureSizes.size(); i++) {
                    if (size.height * size.width < supportedPictureSizes.get(i).height * supportedPictureSizes.get(i).width) {
                        size = supportedPictureSizes.get(i);
                    }
                }
                parameters.setPictureSize(size.width, size.height);
            }
            // The front lens gets neither focus nor flash settings, so the flash mode set by
            // changeCamera stays.
            if (cameraPosition == 0) {// 只有后置功能：自动聚焦，闪光灯
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);// 自动聚焦

                // A newly opened camera takes the flash mode the icon shows: 1 auto, 2 off, 0 on.
                if (camera_light_state == 1) {// 默认自动开启闪光灯
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                } else {
                    parameters.setFlashMode(camera_light_state == 2 ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_ON);
                }
            }
            camera.setPreviewDisplay(holder);
            // Orientation is computed before the parameters are applied, and the call also updates
            // change_angle for the saved picture.
            camera.setDisplayOrientation(getPreviewDegree(this));
            camera.setParameters(parameters);
            camera.startPreview();
            // The shutter button is enabled in the focus callback whether focusing succeeded or
            // not.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (null != mCamera) {
                        try {
                            mCamera.autoFocus(new Camera.AutoFocusCallback() {

                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {

                                    mTakePic.setEnabled(true);
                                }
                            });
                        } catch (Throwable throwable) {
                            CrashHandler.reportException(throwable);
                        }
                    }
                }
            }, 1000);
        } catch (Throwable throwable) {
            // Any configuration failure releases the camera and closes the screen as cancelled.
            releaseCamera();
            CrashHandler.reportException(throwable);
            ToastUtils.shortToast(mContext, "打开相机失败，请重试");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // 0: 水印方式，1: 仅拍照
    private int getCameraType() {
        int cameraType = 0;
        // The literal is compared first, so a null showCameraType gives 0, watermark mode.
        if ("normal".equals(showCameraType)) {
            cameraType = 1;
        }
        return cameraType;
    }


    // 翻转
    private void changeCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (cameraPosition == 0) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    releaseCamera();
                    mCamera = Camera.open(i);
                    // Flash is set here because setStartPreview leaves it alone for the front
                    // lens.
                    Camera.Parameters parameters = mCamera.getParameters();
                    camera_light_area.setVisibility(View.GONE);
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                    cameraPosition = 1;
                    setStartPreview(mCamera, mHolder);// 开始预览
                    return;
                }
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    releaseCamera();
                    mCamera = Camera.open(i);
                    Camera.Parameters parameters = mCamera.getParameters();
                    camera_light_area.setVisibility(View.VISIBLE);
                    camera_light.setImageResource(R.drawable.watercamera_auto);
                    text_camera_light.setText(R.string.auto);
                    camera_light_state = 1;
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    mCamera.setParameters(parameters);
                    cameraPosition = 0;
                    setStartPreview(mCamera, mHolder);// 开始预览
                    return;
                }
            }

        }
    }

    /**
     * Maps the display rotation to degrees and returns the preview rotation, also storing the
     * rotation for the saved picture in change_angle.
     */
    public int getPreviewDegree(Activity activity) {
        // 获得手机的方向
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraPosition, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        // 计算图片应该翻转的角度，使类似系统相机
        int result;
        if (cameraPosition == 1) {
            // compensate the mirror
            result = (info.orientation + degree) % 360;
            result = (360 - result) % 360;
            change_angle = result + 180;
        } else {
            // back-facing
            result = (info.orientation - degree + 360) % 360;
            change_angle = result;
        }
        return result;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Camera id 0 is opened when no camera is held yet. A failed open is only reported, and
        // setStartPreview then ignores the null camera.
        if (mCamera == null) {
            try {
                mCamera = Camera.open(0);
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
            }
        }
        setStartPreview(mCamera, mHolder);
    }

    /**
     * Restarts the preview with recomputed orientation whenever the surface changes.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if (mHolder.getSurface() == null) {// preview surface does not exist
            return;
        }
        // With no camera held, stopPreview throws NullPointerException, which closes the screen as
        // cancelled; setStartPreview then ignores the null camera.
        try {
            // stop preview before making changes
            mCamera.stopPreview();

        } catch (Throwable throwable) {
            CrashHandler.reportException(throwable);
            setResult(RESULT_CANCELED);
            finish();
        }
        setStartPreview(mCamera, mHolder);// 重新设置参数并开启预览

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released and mSurfaceView dropped, but mHolder is kept.
        releaseCamera();
        mSurfaceView = null;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // For each denied permission that has no rationale to show, a settings dialog opens;
        // location uses code 123 and any other permission 124, so two permanent denials give two
        // dialogs.
        final String rationale = getString(R.string.rationale_location_camera);
        for (String perm : perms) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                new AppSettingsDialog.Builder(this, rationale)
                        .setTitle(getString(R.string.need_permisions))
                        .setPositiveButton(getString(R.string.setting))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setRequestCode(Manifest.permission.ACCESS_FINE_LOCATION.equals(perm) ? RC_LOCATION_PERM : RC_CAMERA_PERM)
                        .build()
                        .show();
            }
        }
    }

    /**
     * Serves the pages held in views; errors in its callbacks close the screen as cancelled.
     */
    private class WaterViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            int pageCount = 0;
            try {
                pageCount = views.size();
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
                setResult(RESULT_CANCELED);
                finish();
            }
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                container.removeView(views.get(position));
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
                setResult(RESULT_CANCELED);
                finish();
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                View v = views.get(position);
                // Tapping the overlay page refocuses the camera and re-enables the shutter in the
                // focus callback.
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (null != mCamera) {
                            try {
                                mCamera.autoFocus(new Camera.AutoFocusCallback() {

                                    @Override
                                    public void onAutoFocus(boolean success, Camera camera) {
                                        mTakePic.setEnabled(true);
                                    }
                                });
                            } catch (Throwable throwable) {
                                CrashHandler.reportException(throwable);
                            }
                        }

                    }
                });
                // Adding a page that already has a parent throws IllegalStateException, which the
                // catch turns into a cancelled finish.
                container.addView(v);
                return v;
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
                setResult(RESULT_CANCELED);
                finish();
            }
            // Reached only after a failure, when the screen is already finishing.
            return null;
        }
    }
}
