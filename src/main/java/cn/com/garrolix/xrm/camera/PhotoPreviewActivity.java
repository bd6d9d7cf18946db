/*
 * Shows full screen the photo the camera wrote to the shared camera file, optionally with
 * watermark panels for time, place and name drawn over it. Retake just finishes. Use photo takes
 * the drawing cache of the photo area, including any visible panels, writes it back over the same
 * file and returns RESULT_OK, so the caller reads the final image from the same path. The
 * cameraType extra picks the mode: "normal" hides the panels, and any other value or none shows
 * them, filled from a WaterCameraParamsModel extra named "model". Panel padding is adjusted in a
 * posted task, once the views have been measured.
 */
package cn.com.garrolix.xrm.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.util.DisplayMetrics;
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
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;

import java.io.File;

public class PhotoPreviewActivity extends BaseActivity {

    //拍摄图片文件
    private File _photoFile;

    public final static String cameraType = "cameraType";
    /**
     * Static, so the value is shared by all instances; initViews overwrites it from each launching
     * intent.
     */
    private static String showCameraType = "";

    private ImageView _photoImageView;
    private Bitmap _photoBitmap = null;
    private RelativeLayout _layoutPersonInfo;
    private RelativeLayout _layoutTimeInfo;
    private RelativeLayout _layoutPhotoDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before content is set, or Android throws, so
        // window setup comes before setContentView().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_photopreview;
    }


    /**
     * 初始化控件
     */
    @Override
    protected void initViews() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        _photoImageView = (ImageView) findViewById(R.id.photo_priview);
        Button btnReTakePhoto = (Button) findViewById(R.id.btn_retake);
        Button btnUsePhoto = (Button) findViewById(R.id.btn_usephoto);
        _layoutTimeInfo = (RelativeLayout) findViewById(R.id.pre_water_time_info);
        _layoutPersonInfo = (RelativeLayout) findViewById(R.id.pre_water_personal_info);
        _layoutPhotoDisplay = (RelativeLayout) findViewById(R.id.photo_show_area);
        // The cache lets Use photo capture the composed area, panels included, as one bitmap.
        _layoutPhotoDisplay.setDrawingCacheEnabled(true);
        // Must run before the decode below, which reads _photoFile. If the folder cannot be made,
        // _photoFile stays null, and the decode throws into its catch, which finishes the
        // activity.
        initFile();

        btnReTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnUsePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A false return is turned into an exception so both failure paths share one
                    // report and toast, and the activity stays open for another try.
                    if (!ImageUtils2.saveBitmap(_photoFile.getPath(),_layoutPhotoDisplay.getDrawingCache())) {
                        throw new IllegalStateException("保存水印图片失败");
                    }
                    _layoutPhotoDisplay.destroyDrawingCache();
                    setResult(RESULT_OK);
                    finish();
                } catch (Throwable throwable) {
                    CrashHandler.reportException(throwable);
                    ToastUtils.shortToast(PhotoPreviewActivity.this, "处理图片失败，请重试");
                }
            }
        });

        // Catching Throwable also covers OutOfMemoryError from decoding a large photo.
        try {
            _photoBitmap = BitmapFactory.decodeFile(_photoFile.getPath());
            _photoImageView.setImageBitmap(_photoBitmap);
        } catch (Throwable throwable) {
            CrashHandler.reportException(throwable);
            ToastUtils.shortToast(this, "处理图片失败，请重试");
            finish();
        }

        showCameraType = getIntent().getStringExtra(cameraType);
        // Mode 0 is the watermark mode.
        if(getCameraType() == 0){
            TextView tvTime = (TextView) findViewById(R.id.pre_tv_time);
            TextView tvHour = (TextView) findViewById(R.id.pre_tv_hour);
            TextView tvLoaction = (TextView) findViewById(R.id.pre_tv_location);
            TextView tvPoiLocation = (TextView) findViewById(R.id.pre_tv_poiLocation);
            TextView tvName = (TextView) findViewById(R.id.pre_tv_name);
            try {
                WaterCameraParamsModel params = (WaterCameraParamsModel) getIntent().getSerializableExtra("model");
                String time = "决策易";
                String hour="决策易";
                String loaction="决策易";
                String poiInfo="决策易";
                String name="决策易";
                // Without a model each panel shows the fixed default text; null or empty fields
                // from a model show blank.
                if(params != null){
                    time = params.getDay();
                    hour = params.getHour();
                    loaction = params.getLocation();
                    poiInfo = params.getPoiInfo();
                    name = params.getName();
                }
                tvTime.setText(StringUtils.isNullOrEmpty(time)? "" : time);
                tvHour.setText(StringUtils.isNullOrEmpty(hour)? "" : hour);
                tvLoaction.setText(StringUtils.isNullOrEmpty(loaction)?"":loaction);
                tvPoiLocation.setText(StringUtils.isNullOrEmpty(poiInfo)?"":poiInfo);
                tvName.setText(StringUtils.isNullOrEmpty(name)?"":name);
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
            }
            // Raises both panels above the image view so they appear in the drawing cache.
            _layoutTimeInfo.bringToFront();
            _layoutPersonInfo.bringToFront();
            // Posting delays this until after layout, so the view and panel heights used below are
            // real, not 0.
            _photoImageView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int imageWidth = 0, imageHeight = 0;
                    try {
                        ExifInterface exifInterface = new ExifInterface(_photoFile.getPath());
                        // A missing tag reads as 1. If ExifInterface throws, both stay 0, the
                        // ratio is 0/0 = NaN, and the cast turns it into a display height of 0.
                        imageWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);
                        imageHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
                    } catch (Throwable throwable) {
                        CrashHandler.reportException(throwable);
                    }
                    // 照片按屏幕宽度缩放后的显示高度
                    int imgHeight = (int) (dm.widthPixels * (imageHeight * 1.0f / imageWidth * 1.0f));
                    // 按水印区域高度与 240 的比例及照片上下留白调整水印边距
                    double percent = _layoutPersonInfo.getHeight() / 240.0;
                    // Example: a 1080 px wide screen and a 4000x3000 photo give imgHeight 1080 *
                    // 0.75 = 810; in an 1800 px view the blank space is 990, so each side gets
                    // 495.
                    int  imgSpaceHeight = _photoImageView.getHeight() - imgHeight;
                    double _imgSpaceHeight = imgSpaceHeight / 2.0;
                    // Keeps at least 36 px of margin even when the photo fills the view height.
                    if(_imgSpaceHeight < 36.0){
                        _imgSpaceHeight = 36;
                    }
                    // Every padding is divided by percent, and the blank margin goes on the time
                    // panel's top and the person panel's bottom. Example: panel height 480 gives
                    // percent 2, so top padding 20 + 495 becomes 257.
                    _layoutTimeInfo.setPadding((int)(_layoutTimeInfo.getPaddingLeft()/percent),
                                                   (int)((_layoutTimeInfo.getPaddingTop() + (int)_imgSpaceHeight)/percent),
                                                    (int)(_layoutTimeInfo.getPaddingRight()/percent),
                                                     (int)(_layoutTimeInfo.getPaddingBottom()/percent));
                    _layoutPersonInfo.setPadding((int) (_layoutPersonInfo.getPaddingLeft()/percent),
                                                   (int) (_layoutPersonInfo.getPaddingTop()/percent),
                                                    (int) (_layoutPersonInfo.getPaddingRight()/percent),
                                                        (int) ((_layoutPersonInfo.getPaddingBottom() + (int)_imgSpaceHeight)/percent));
                }
            });
        }else{
            // In normal mode the panels are hidden, so the saved cache holds only the photo.
            _layoutTimeInfo.setVisibility(View.GONE);
            _layoutPersonInfo.setVisibility(View.GONE);
        }
        // Only this field reference is dropped; the image view keeps showing the bitmap.
        _photoBitmap = null;
    }

    private int getCameraType() {
        // Only the exact string "normal" gives 1; null or any other value gives 0.
        return "normal".equals(showCameraType) ? 1 : 0;
    }

    private void initFile(){
        try{
            File dir = new File(Environment.getExternalStorageDirectory(), "jcy");
            // mkdirs is tried only when the folder is missing, and a failed attempt finishes the
            // activity.
            if (!dir.exists() && !dir.mkdirs()) {
                ToastUtils.shortToast(this,"创建预览图片目录失败，请检查对应的权限。");
                finish();
            } else {
                //拍摄照片预览
                _photoFile = new File(dir, "camara_img.jpg");
            }
        }catch(Throwable throwable){
            CrashHandler.reportException(throwable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_photoBitmap != null) {
            _photoBitmap = null;
        }
    }
}
