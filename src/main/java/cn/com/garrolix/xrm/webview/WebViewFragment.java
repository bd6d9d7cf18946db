/*
 * Hosts the single-page web app in an XWalkView and links it to the device. Pages reach native
 * code in two ways: they navigate to special URLs, which dispatchUrl matches by keyword, or they
 * call objects registered with addJavascriptInterface. Native results go back by evaluating window
 * callbacks such as onAppImageTaked or onGetDeviceLocation, or they are parked in mResult for the
 * page to read through XrmImageData. Photo, gallery, scan and screen-capture requests leave
 * through startActivityForResult and are handled in onActivityResult by request code, while
 * imageFileId and mPendingPhotoUrl carry context across that round trip. Page depth in pagestate
 * and the status bar colour channels are static, so every instance of the fragment shares them,
 * and the view is built in onCreate, configured in onCreateView, loaded in onViewCreated and
 * nulled in onDestroy.
 */
package cn.com.garrolix.xrm.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import cn.com.garrolix.corelib.CorelibApplication;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.diagnosis.H5ErrorModel;
import cn.com.garrolix.corelib.image.BitmapUtils;
import cn.com.garrolix.corelib.image.ImageUtils;
import cn.com.garrolix.corelib.image.ImageUtils2;
import cn.com.garrolix.corelib.location.DeviceLocationResponseModel;
import cn.com.garrolix.corelib.location.Location;
import cn.com.garrolix.corelib.location.LocationService;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.utils.URLUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.HomeViewActivity;
import cn.com.garrolix.xrm.attachment.AttachmentManager;
import cn.com.garrolix.xrm.attachment.FileUploadModel;
import cn.com.garrolix.xrm.authentication.SystemUserModel;
import cn.com.garrolix.xrm.camera.CameraManager;
import cn.com.garrolix.xrm.camera.WaterCamera2Activity;
import cn.com.garrolix.xrm.camera.WaterCameraActivity;
import cn.com.garrolix.xrm.jsbridge.SetPicDataToLocal;
import cn.com.garrolix.xrm.jsbridge.XrmDeviceData;
import cn.com.garrolix.xrm.jsbridge.XrmGeoLocation;
import cn.com.garrolix.xrm.jsbridge.XrmSetting;
import cn.com.garrolix.xrm.setting.MineActivity;
import cn.com.garrolix.xrm.setting.SystemSettingActivity;
import cn.com.garrolix.xrm.version.VersionManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.net.utils.Base64;
import com.umeng.socialize.utils.Log;
import com.zxing.activity.CaptureActivity;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * @Description: 用于装载vue的Fragment
 */

public class WebViewFragment extends Fragment
        implements EasyPermissions.PermissionCallbacks {
    public String viewType = "vue";
    protected XWalkView mWebView;
    /**
     * Start route relative to the HTML5 root. Callers may overwrite this public field before
     * onViewCreated, which falls back to the same route when it is empty and passes it through
     * prepareUrl.
     */
    public String EXTRA_URL = "/index.html#/app/maintable";
    private CameraManager cameraManager;
    /**
     * Guards initDeviceData so the login values are written into localStorage only on the first
     * onLoadFinished of this fragment.
     */
    private boolean isFirstLoad = true;
    /**
     * Size limits passed to BitmapUtils.toBase64 for photos returned as base64. choosePhoto and
     * takePhoto overwrite them from the px and kb URL parameters, and the new values stay in force
     * for later requests.
     */
    private int mImagePx = 800;
    private int mImageKb = 100;
    /**
     * Last photo or scan result for the page to read through XrmImageData.getXrmImageData: base64
     * image data, the scanned text, or ImageCanceled when the user backed out; clearImageData
     * resets it to empty.
     */
    private String mResult = "";
    /**
     * Permission request codes. onPermissionsDenied chooses between them for the settings dialog,
     * and a camera grant replays mPendingPhotoUrl.
     */
    private static final int RC_LOCATION_PERM = 123;
    private static final int RC_CAMERA_PERM = 124;
    private Context mContext;
    protected CorelibApplication mApplication;
    /**
     * URL keywords that dispatchUrl tests against the lowercased URL, which is why every one of
     * them is written in lower case.
     */
    private static final String OPEN_WEB_PAGE = "openwebpage";
    private static final String KEYWORD_OPEN_FILE = "filedownloadhandler.ashx";
    private static final String KEYWORD_CHOOSE_PHOTO = "choose-photo";
    private static final String KEYWORD_TAKE_PHOTO = "take-photo";
    private static final CharSequence OPEN_MINE_ACTIVITY = "open-myprofile";
    private static final CharSequence OPEN_SYSTEM_SETTING = "open-systemsetting";
    private static final String KEYWORD_SCAN = "scan";
    private static final String MOBILE_H5_ERROR = "mobilehtml5error";
    private static final String NOW_SHOW_PAGE = "getpagestate";
    private static final String OPEN_NEW_VIEW = "openview";
    /**
     * The two markers ending in @ also prefix a target URL; both dispatchUrl and prepareUrl keep
     * only the text after the marker.
     */
    private static final String KEYWORD_OPEN_NEW = "opennew@";
    private static final String KEYWORD_OPEN_HEADER = "openheader@";
    /**
     * Created lazily by getRestClient and used by the H5 error report.
     */
    private RestClient mRestClient;
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which screen is
     * returning. The REQUEST_RT codes push an image id back into the page, while scan and
     * take-photo fill mResult.
     */
    public static final int REQUEST_SCAN = 0x60;
    public static final int REQUEST_TAKE_PHOTO = 0x63;
    public static final int REQUEST_RT_TAKEPHOTO = 0x65;
    public static final int REQUEST_RT_TAKENORMALPHOTO = 0xC7;
    /**
     * Id under which AttachmentManager stores the next taken or chosen photo, read from the
     * imageFileId URL parameter. It is null when reading that parameter throws.
     */
    private String imageFileId;
    /**
     * Take-photo URL held while the camera permission dialog is showing, so onPermissionsGranted
     * can dispatch it again.
     */
    private String mPendingPhotoUrl;
    // 当前显示页面 0为首页 1余首页之外
    private static int pagestate = 0;

    // 录屏
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Screen capture chain: the projection renders into mVirtualDisplay, which mirrors the screen
     * into mImageReader's surface, and startCapture reads one frame from the reader.
     */
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Default display size and density, measured once in createEnvironment; they size both the
     * ImageReader and the virtual display.
     */
    private int mWindowWidth;
    private int mWindowHeight;
    private int mScreenDensity;
    private ImageReader mImageReader;
    /**
     * Request code for the system screen capture consent screen.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * Consent result kept so that later screenshots can rebuild the projection without asking
     * again; it survives recreation through onSaveInstanceState and onCreate.
     */
    private int mScreenShotResultCode;
    private Intent mScreenShotResultData;
    /**
     * Shown while a share is starting; umShareListener hides it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Cropped screenshot waiting for the watermark step in handler; SharePicDataId and
     * SharePicData recycle it and clear the field.
     */
    private Bitmap mScreenShotBitmap;
    // 状态栏改变颜色定义
    private static int Alpha = 0;
    /**
     * Static, so a colour set by any page applies to every instance. onCreate resets the RGB
     * channels but leaves Alpha as it was last set.
     */
    private static int Red = 0;
    private static int Green = 0;
    private static int Blue = 0;

    public void ReLoadWebPage(String routeType, String reloadPage, String rootPage) {
        if (mWebView == null)
            return;
        // rootPage is written to localStorage under rootRoute before the reload is requested.
        if (!StringUtils.isNullOrEmpty(rootPage)) {
            mWebView.evaluateJavascript("window.localStorage.setItem('rootRoute','" + rootPage + "')", null);
        }
        if (!StringUtils.isNullOrEmpty(reloadPage)) {
            mWebView.loadUrl(mWebView.getUrl().split("(vue/)?index.html#/")[0] + reloadPage);
        }
        // Runs whether or not a reload was requested, and only calls webChanged if the page
        // defines it.
        mWebView.evaluateJavascript("if(window.webChanged)window.webChanged()", null);
    }

    /**
     * Builds the XWalkView and CameraManager before any view exists, restores the screen capture
     * consent from saved state, and sets up capture resources when the MediaProjection API is
     * present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mWebView = new XWalkView(mContext);
        cameraManager = new CameraManager(getActivity());
        if (savedInstanceState != null) {
            mScreenShotResultCode = savedInstanceState.getInt("result_code");
            mScreenShotResultData = savedInstanceState.getParcelable("result_data");
        }
        // MediaProjection needs API 21. On older devices the capture fields stay null, and
        // ShareData.ScreenShot takes its link-sharing branch instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            createEnvironment();
        }
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("请稍后...");
        // 初始化重置状态栏颜色
        WebViewFragment.Red = 128;
        WebViewFragment.Green = 186;
        WebViewFragment.Blue = 255;
        ColorByRgb();
    }

    /**
     * Calls window.initH5View on every resume, including the first, then restarts the view's
     * timers and tells it that it is visible. mWebView is null only after onDestroy.
     */
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.evaluateJavascript("window.initH5View();", null);
            mWebView.resumeTimers();
            mWebView.onShow();
        }
    }

    /**
     * Releases the view first and nulls it so that location, upload and other late callbacks skip
     * it. It then ends any running capture and closes the reader, which stays null below API 21.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.onDestroy();
            mWebView = null;
        }
        stopScreenCapture();
        if (mImageReader != null) {
            mImageReader.close();
        }
        mProgressDialog.dismiss();
    }

    /**
     * Pauses the view's JavaScript timers and marks it hidden while the fragment is not in front;
     * onResume undoes both.
     */
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.pauseTimers();
            mWebView.onHide();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("result_code", mScreenShotResultCode);
        outState.putParcelable("result_data", mScreenShotResultData);
    }

    /**
     * Configures the XWalkView built in onCreate, registers the JavaScript bridge objects and both
     * clients, and returns the view itself as the fragment's content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mWebView.setAcceptLanguages("zh-CN");
        mWebView.setBackgroundColor(getResources().getColor(R.color.background));
        mWebView.setZOrderOnTop(true);
        // Images start switched off and are switched on in onPageLoadStopped, so the first page
        // finishes loading before its images load. The setting is never turned off again.
        mWebView.getSettings().setLoadsImagesAutomatically(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Remote debugging follows the app's debuggable flag.
        XWalkPreferences.setValue("remote-debugging", AppUtils.isAppDebuggable(mContext, mContext.getApplicationContext().getPackageName()));

        initDeviceFunc();
        mWebView.setUIClient(new XWalkUIClient(mWebView) {
            // When a load stops on a URL containing app/close, the load is treated as a request to
            // go back: the page's BackViewClick runs and the default handling is skipped.
            @Override
            public void onPageLoadStopped(XWalkView view, String url,
                                          LoadStatus status) {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
                if (url.contains("app/close")){
                    mWebView.evaluateJavascript("window.BackViewClick();", null);
                }
                else {
                    super.onPageLoadStopped(view, url, status);
                }
            }
        });
        mWebView.setResourceClient(new XWalkResourceClient(mWebView) {
            // Gives dispatchUrl first say on each navigation; true means a native action handled
            // it and the view does not load the URL. A missing activity for an intent shows a
            // toast, and any other exception lets the view load the URL normally.
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                try {
                    if (dispatchUrl(url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.longToast(mContext, "手机上未安装软件，无法打开此文件！");
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }

            // Serves apppicdata: and appimg: URLs from the attachment cache as JPEG. appimg:abc
            // becomes
            // FileDownloadHandler.ashx?fileid=abc&moduletype=attachment&fileext=.jpeg&token=
            // followed by the user token. An apppicdata: URL must already carry a fileid
            // parameter, since getImageFromCache returns null without one. Other schemes load
            // normally.
            @Override
            public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
                if(request.getUrl()!= null && !StringUtils.isNullOrEmpty(request.getUrl().getScheme()) && (request.getUrl().getScheme().equals("apppicdata") || request.getUrl().getScheme().equals("appimg"))) {
                    String url = "";
                    if(request.getUrl().getScheme().equals("apppicdata")){
                        url = request.getUrl().toString().replace("apppicdata:", "");
                    }
                    else if(request.getUrl().getScheme().equals("appimg")){
                        String fileId = request.getUrl().toString().replace("appimg:", "");
                        url = "FileDownloadHandler.ashx?fileid=" + fileId + "&moduletype=attachment&fileext=.jpeg&token=" + AppUtils.getUserToken(mContext);
                    }
                    return createXWalkWebResourceResponse("image/jpeg", "UTF-8", getImageFromCache(url));
                }
                return super.shouldInterceptLoadRequest(view, request);
            }

            // Runs on every finished load, but initDeviceData acts only the first time.
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                initDeviceData();
            }
        });
        return mWebView;
    }

    /**
     * Registers the bridge objects under the names the page uses to call them. XrmImageData is
     * registered twice, as XrmImageData and XrmScanData, but both instances read and write the
     * fragment's mResult, so either name sees the same result.
     */
    private void initDeviceFunc(){
        // 页面状态
        mWebView.addJavascriptInterface(
                new WebViewFragment.PageState(), "PageState");
        // 设备函数注入
        mWebView.addJavascriptInterface(
                XrmDeviceData.getInstance(mContext), "XrmDeviceData");
        mWebView.addJavascriptInterface(
                XrmGeoLocation.getInstance(mContext), "XrmDeviceGeo");
        mWebView.addJavascriptInterface(
                new XrmDeviceLocation(), "XrmDeviceLocation");
        mWebView.addJavascriptInterface(
                new XrmImageData(), "XrmImageData");
        mWebView.addJavascriptInterface(
                new XrmImageData(), "XrmScanData");
        mWebView.addJavascriptInterface(
                new SetStateColorAndroid(), "SetStateColorAndroid");
        mWebView.addJavascriptInterface(
                new WebLoadFinished(), "WebLoadFinished");
        mWebView.addJavascriptInterface(
                new ShareData(), "ShareData");
        // 存储图片
        mWebView.addJavascriptInterface(
                SetPicDataToLocal.getInstance(mContext), "SetPicDataToLocal");
        mWebView.addJavascriptInterface(
                XrmSetting.getInstance(mContext), "XrmSetting");
    }

    /**
     * On the first finished load, writes the signed-in user's token, tenant code, id and name into
     * the page's localStorage. When the new-web config flag is on, storage is cleared first and
     * the flag is switched off, so the clearing happens once.
     */
    private void initDeviceData(){
        if(isFirstLoad){
            // 存储用户信息，填充数据
            if (AppUtils.getConfigNewWeb(mContext)) {
                // 覆盖安装，清除localstorage
                AppUtils.setConfigNewWeb(mContext, false);
                mWebView.evaluateJavascript("window.localStorage.clear()", null);
            }
            mWebView.evaluateJavascript("window.localStorage.setItem('XrmAuthToken','" + AppUtils.getUserToken(mContext) + "')", null);
            mWebView.evaluateJavascript("window.localStorage.setItem('XrmTenantCode','" + AppUtils.getTenantCode(mContext) + "')", null);
            mWebView.evaluateJavascript("window.localStorage.setItem('UserId','" + AppUtils.getUserID(mContext) + "')", null);
            // fastjson serializes the user name with single quotes, so it arrives as a quoted
            // JavaScript string literal. The other three values are pasted between quotes as they
            // are.
            mWebView.evaluateJavascript("window.localStorage.setItem('UserName'," + JSON.toJSONString(AppUtils.getUserName(mContext), SerializerFeature.UseSingleQuotes) + ")", null);
            isFirstLoad = false;
        }
    }

    /**
     * Starts the first load once the view exists. Any Throwable raised while building or loading
     * the URL is reported to CrashHandler instead of crashing the fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = EXTRA_URL;
        if (StringUtils.isNullOrEmpty(url)) {
            url = "/index.html#/app/maintable";
        }
        try {
            mWebView.loadUrl(prepareUrl(mContext, url));
        } catch (Throwable ex) {
            CrashHandler.reportException(ex);
        }
    }

    /**
     * Replays a take-photo URL that was waiting for the camera permission, so the camera opens
     * once the user grants access; grants for other request codes do nothing here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        if (requestCode == RC_CAMERA_PERM && mPendingPhotoUrl != null) {
            dispatchUrl(mPendingPhotoUrl);
        }
    }

    /**
     * Forwards the system result to EasyPermissions together with this fragment, which reports
     * back through the PermissionCallbacks implemented here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * For each denied permission the system will no longer ask about, builds and shows a dialog
     * that leads to the app's settings. It uses the location code for fine location and the camera
     * code for any other permission.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        for (String perm : perms) {
            if (getActivity() != null && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), perm)) {
                new AppSettingsDialog
                        .Builder(this, getString(R.string.rationale_location_camera))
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
     * Handles the result of every activity this fragment starts. The share SDK sees each result
     * first so that share callbacks can complete. RESULT_OK results are then handled by request
     * code; other results either set mResult to ImageCanceled or call the page's
     * onAppImageCanceled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String cropImagePath;
        String photoID;
        try {
            UMShareAPI.get(mContext).onActivityResult(requestCode, resultCode, data);
        }
        catch(Exception ex){
            CrashHandler.reportException(ex);
        }
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    // Consent granted: keep the result for later screenshots, build the projection
                    // and virtual display, and read a frame from the ImageReader after 200 ms.
                    case REQUEST_MEDIA_PROJECTION:
                        mScreenShotResultData = data;
                        mScreenShotResultCode = resultCode;
                        setUpMediaProjection();
                        setUpVirtualDisplay();
                        Handler postHandler = new Handler();
                        postHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCapture();
                            }
                        }, 200);
                        break;
                    case REQUEST_SCAN:
                        // Scanner text goes into mResult for the page to fetch.
                        mResult = data.getStringExtra("extra.result");
                        break;
                    case REQUEST_TAKE_PHOTO: // 拍照
                        // The captured file is encoded as base64 within the current px and kb
                        // limits and is also stored locally under imageFileId.
                        mResult = BitmapUtils.toBase64(cameraManager.getmCameraFile().getAbsolutePath(), mImagePx, mImagePx, mImageKb);
                        AttachmentManager attachmentManager = AttachmentManager.getInstance(mContext);
                        attachmentManager.saveTakedPicToLocal(cameraManager.getmCameraFile().getAbsolutePath(), imageFileId);
                        break;
                    // A gallery pick stores the chosen file under imageFileId and returns it as
                    // base64. A null Uri or a path that cannot be resolved leaves mResult
                    // unchanged.
                    case CameraManager.SELECT_PIC_KITKAT: // 图库
                        final Uri originalUri = data.getData();
                        if (originalUri != null) {
                            cropImagePath = ImageUtils2.getImagePath(mContext, data.getData());
                            if (!StringUtils.isNullOrEmpty(cropImagePath)) {
                                // 从相册中选择照片时将此图片预存，在此ImageFileId下
                                attachmentManager = AttachmentManager.getInstance(mContext);
                                attachmentManager.saveTakedPicToLocal(cropImagePath, imageFileId);
                                mResult = BitmapUtils.toBase64(cropImagePath, mImagePx, mImagePx, mImageKb);
                            }
                        }
                        break;
                    case CameraManager.REQUEST_CHOOSE_PHOTO:// 选择图片之后，返回base64
                        final Uri chosenPhotoUri = data.getData();
                        if (chosenPhotoUri != null) {
                            cropImagePath = ImageUtils2.getImagePath(mContext, chosenPhotoUri);
                            if (!StringUtils.isNullOrEmpty(cropImagePath)) {
                                // 从相册中选择照片时将此图片预存，在此ImageFileId下
                                attachmentManager = AttachmentManager.getInstance(mContext);
                                attachmentManager.saveTakedPicToLocal(cropImagePath, imageFileId);
                                mResult = BitmapUtils.toBase64(cropImagePath, mImagePx, mImagePx, mImageKb);
                            }
                        }
                        break;
                    // Camera started by takeVuePhoto: the camera screen returns the photo id, the
                    // captured file is stored under it, and the page receives it as an appimg: URL
                    // that shouldInterceptLoadRequest can serve.
                    case REQUEST_RT_TAKEPHOTO: // 相机拍照，vue页面返图片id
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            photoID = data.getStringExtra("extra.result");
                        } else {
                            photoID = data.getStringExtra("extra.result");
                        }
                        attachmentManager = AttachmentManager.getInstance(mContext);
                        attachmentManager.saveTakedPicToLocal(cameraManager.getmCameraFile().getAbsolutePath(), photoID);
                        mWebView.evaluateJavascript("window.onAppImageTaked('appimg:" + photoID + "')", null);
                        break;
                    // Same path as the case above, but the id is a random UUID made here, and it
                    // is also kept in imageFileId.
                    case REQUEST_RT_TAKENORMALPHOTO: // 相机拍照，VUE页面返回图片id
                        imageFileId = UUID.randomUUID().toString();
                        attachmentManager = AttachmentManager.getInstance(mContext);
                        attachmentManager.saveTakedPicToLocal(cameraManager.getmCameraFile().getAbsolutePath(), imageFileId);
                        mWebView.evaluateJavascript("window.onAppImageTaked('appimg:" + imageFileId + "')", null);
                        break;
                    // Gallery pick started by chooseVuePhoto: the chosen file is stored under a
                    // new random id, which the page receives as appimg: plus the id.
                    case CameraManager.REQUEST_RT_CHOOSEPHOTO: // vue选择照片（返回图片ID）
                        final Uri vuePhotoUri = data.getData();
                        if (vuePhotoUri != null) {
                            cropImagePath = ImageUtils2.getImagePath(mContext, vuePhotoUri);
                            if (!StringUtils.isNullOrEmpty(cropImagePath)) {
                                // 从相册中选择照片时将此图片预存
                                photoID = UUID.randomUUID().toString();
                                attachmentManager = AttachmentManager.getInstance(mContext);
                                attachmentManager.saveTakedPicToLocal(cropImagePath, photoID);
                                mWebView.evaluateJavascript("window.onAppImageTaked('appimg:" + photoID + "')", null);
                            }
                        }
                        break;
                }
            } catch (NullPointerException ex) {
                // A null Intent or a missing extra ends up here; the message is logged and the
                // page gets no answer.
                Log.d("error:", ex.getMessage());
            }
        } else {
            // Any result other than RESULT_OK. Scan, take-photo and choose-photo leave
            // ImageCanceled for the page to poll, and the two RT requests notify the page
            // directly. Every other code, including the RT normal photo and SELECT_PIC_KITKAT, is
            // ignored.
            switch (requestCode) {
                case REQUEST_SCAN:
                    mResult = "ImageCanceled";
                    break;
                case REQUEST_TAKE_PHOTO:
                    mResult = "ImageCanceled";
                    break;
                case CameraManager.REQUEST_CHOOSE_PHOTO:
                    mResult = "ImageCanceled";
                    break;
                case CameraManager.REQUEST_RT_CHOOSEPHOTO:
                    mWebView.evaluateJavascript("window.onAppImageCanceled()", null);
                    break;
                case REQUEST_RT_TAKEPHOTO:
                    mWebView.evaluateJavascript("window.onAppImageCanceled()", null);
                    break;
                default: break;
            }
        }
    }

    /**
     * 从视图缓存中读取图片
     **/
    public InputStream getImageFromCache(String originUrl) {
        // Returns null when originUrl has no fileid parameter or when parsing it throws. Otherwise
        // the full originUrl is passed to getImageResponse, and any failure there is reported and
        // also yields null.
        String fileId = null;
        try {
            fileId = URLUtils.getParamValue(originUrl, "fileid");
        } catch (Exception e) {
        }
        if (StringUtils.isNullOrEmpty(fileId)) {
            return null;
        } else {
            try {
                AttachmentManager attachmentManager = AttachmentManager.getInstance(mContext);
                return attachmentManager.getImageResponse(originUrl);
            } catch (Exception e) {
                CrashHandler.reportException(e);
                return null;
            }
        }
    }

    private String prepareUrl(Context context, String url) {
        if (!StringUtils.isNullOrEmpty(url)) {
            url = url.replace("http//", "http://").replace("https//", "https://");
        } else {
            return "";
        }
        String lowerCaseUrl = url.toLowerCase(Locale.getDefault());
        // A URL asking for orientation=landscape, in any letter case, locks the activity to
        // landscape first, so the lock also applies to http URLs that return on the next line.
        if(lowerCaseUrl.contains("orientation=landscape") && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (lowerCaseUrl.startsWith("http")) {
            return url;
        }
        if (lowerCaseUrl.contains(KEYWORD_OPEN_NEW)) {
            return url.substring(url.indexOf(KEYWORD_OPEN_NEW) + KEYWORD_OPEN_NEW.length());
        }
        if (lowerCaseUrl.contains(KEYWORD_OPEN_HEADER)) {
            return url.substring(url.indexOf(KEYWORD_OPEN_HEADER) + KEYWORD_OPEN_HEADER.length());
        }
        if(lowerCaseUrl.contains("orientation=landscape") && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (url.startsWith("/") == false) {
            url = "/" + url;
        }
        // HTML debug mode serves pages from the server's /debug path instead of the HTML5 folder
        // managed by VersionManager.
        boolean debuggable = AppUtils.isHtmlDebuggable(context);
        if (debuggable) {
            url = APPServerUriUtil.GetServerUrl(context) + "/debug" + url;
        } else {
            url = "file:////" + VersionManager.getInstance(context).getHtml5Dir() + url;
        }
        return url;
    }

    /**
     * Sets the static page depth read by handleBack; 0 means the tab page is showing.
     */
    public void setVuePageState(int viewpagestate) {
        pagestate = viewpagestate;
    }

    /**
     * Routes the back press. At depth 0 the host activity's double-press exit logic runs;
     * otherwise the page's fireAndroidBackClick handles it. It always returns true, so the caller
     * treats the press as consumed. The cast expects the host to be a HomeViewActivity.
     */
    public boolean handleBack() {
        if (pagestate == 0) {
            HomeViewActivity homeViewActivity = (HomeViewActivity) getActivity();
            if (homeViewActivity != null) {
                homeViewActivity.onBackDoublePressed();
            }
        } else {
            if (mWebView != null)
                mWebView.evaluateJavascript("window.fireAndroidBackClick();", null);
        }
        return true;
    }

    /**
     * Maps a navigation URL to a native action and returns true when that action consumed it.
     * Keywords are tested as substrings of the lowercased URL in a fixed order and the first match
     * wins, so a URL carrying two keywords runs only the earlier branch. Returning false lets the
     * view load the URL, and exceptions from the branches propagate to shouldOverrideUrlLoading.
     */
    private boolean dispatchUrl(String originUrl) {
        if (StringUtils.isNullOrEmpty(originUrl)) return false;

        String lowerCase = originUrl.toLowerCase(Locale.getDefault());
        String type;
        String path;
        // type and path come from URLUtils, but path is then replaced by the raw text after the
        // first path=, which keeps any later parameters or fragment; the parsed value is passed as
        // reloadPath. For ?type=t&path=index.html#/app/x&y=1 the raw path is
        // index.html#/app/x&y=1.
        if (lowerCase.contains(OPEN_WEB_PAGE)) {
            type = URLUtils.getParamValue(originUrl, "type");
            path = URLUtils.getParamValue(originUrl, "path");
            String reloadPath = path;
            String[] strings = originUrl.split("path=");
            if (strings.length > 1) {
                path = strings[1];
            }
            HomeViewActivity homeViewActivity = (HomeViewActivity) getActivity();
            if (homeViewActivity != null) {
                homeViewActivity.ReloadHomePage(type, path, reloadPath);
            }
            return true;
        } else if (lowerCase.contains(KEYWORD_OPEN_NEW)) {
            openNewWebViewActivity(originUrl.substring(originUrl.indexOf(KEYWORD_OPEN_NEW) + KEYWORD_OPEN_NEW.length()));
            return true;
        } else if (lowerCase.contains(OPEN_NEW_VIEW)) {
            // openNewViewPage
            openNewWebViewActivity(URLUtils.getParamValue(originUrl, "openNewView"));
            return true;
        } else if (lowerCase.contains(NOW_SHOW_PAGE)) {
            // getNowShowPage
            String nowShowPage = URLUtils.getParamValue(originUrl, "showpage");
            // Only the exact value tabpage marks the root level; any other value, or a missing
            // one, counts as a deeper page.
            if ("tabpage".equals(nowShowPage)) {
                pagestate = 0;
            } else {
                pagestate = 1;
            }
            return true;
        } else if (lowerCase.contains(KEYWORD_OPEN_HEADER)) {
            openNewWebViewActivity(originUrl.substring(originUrl.indexOf(KEYWORD_OPEN_HEADER) + KEYWORD_OPEN_HEADER.length()));
            return true;
        } else if (lowerCase.contains(KEYWORD_CHOOSE_PHOTO)) { // 打开相册
            // The storage id is remembered before the gallery opens; the result arrives as
            // REQUEST_CHOOSE_PHOTO.
            String px = URLUtils.getParamValue(originUrl, "px");
            String kb = URLUtils.getParamValue(originUrl, "kb");
            try {
                imageFileId = URLUtils.getParamValue(originUrl, "imageFileId");
            } catch (Exception e) {
                imageFileId = null;
            }
            choosePhoto(px, kb);
            return true;
        } else if (lowerCase.contains(KEYWORD_TAKE_PHOTO)) {// 打开相机
            String px = URLUtils.getParamValue(originUrl, "px");
            String kb = URLUtils.getParamValue(originUrl, "kb");
            String cameraType = URLUtils.getParamValue(originUrl, "cameraType");
            String cameraDirection = URLUtils.getParamValue(originUrl, "cameraDirection");
            try {
                imageFileId = URLUtils.getParamValue(originUrl, "imageFileId");
            } catch (Exception e) {
                imageFileId = null;
            }
            // Runtime permission checks apply from API 23 on. Without the camera permission, the
            // URL is parked and the permission requested, and onPermissionsGranted replays the
            // whole dispatch, so the URL parameters are read again.
            if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    mPendingPhotoUrl = originUrl;
                    EasyPermissions.requestPermissions(this, RC_CAMERA_PERM, Manifest.permission.CAMERA);
                } else {
                    takePhoto(px, kb, cameraType, cameraDirection);
                }
            } else {
                takePhoto(px, kb, cameraType, cameraDirection);
            }
            return true;
        } else if (lowerCase.contains(OPEN_MINE_ACTIVITY)) {
            startActivity(new Intent(mContext, MineActivity.class));
            return true;
        } else if (lowerCase.contains(OPEN_SYSTEM_SETTING)) {
            startActivity(new Intent(mContext, SystemSettingActivity.class));
            return true;
        } else if (lowerCase.matches(".*\\b" + KEYWORD_SCAN + "([?#].*)?")) {
            scan();
            return true;
        } else if (lowerCase.contains(KEYWORD_OPEN_FILE)) {
            // Only the exact value true marks a shared file; a missing value or a parse error
            // means false.
            boolean isShre = false;
            try {
                String isshrefile = URLUtils.getParamValue(originUrl, "issharefile");
                if(isshrefile != null && isshrefile.equals("true")){
                    isShre = true;
                }
                else{
                    isShre = false;
                }
            }catch (Exception e){
                isShre = false;
            }
            String fileId;
            String fileExt;
            // Without a readable fileid the URL is not consumed, so the view loads it itself.
            try {
                fileId = URLUtils.getParamValue(originUrl, "fileid");
                fileExt = URLUtils.getParamValue(originUrl, "fileext");

            } catch (Exception e) {
                return false;
            }

            if (StringUtils.isNullOrEmpty(fileId)) {
                return false;
            }
            String fileName = null;
            try {
                // A missing or undecodable filename leaves fileName null, and AttachmentManager is
                // still called.
                fileName = URLDecoder.decode(URLUtils.getParamValue(originUrl, "filename"), "UTF-8");
            } catch (Exception e) {
            }

            AttachmentManager attachment = AttachmentManager.getInstance(mContext);
            attachment.getAttachment(originUrl, fileId, fileName, fileExt, isShre);
            return true;
        } else if (lowerCase.contains("open-email")) {
            try {
                // Opens a chooser over apps that declare the email category. When no app can
                // handle it a toast is shown, and the URL still counts as handled.
                Intent mail = new Intent("android.intent.action.MAIN");
                mail.addCategory("android.intent.category.APP_EMAIL");
                startActivity(Intent.createChooser(mail, "打开邮件"));
            } catch (ActivityNotFoundException excp) {
                ToastUtils.longToast(mContext, "您的手机未安装任何邮件客户端！");
            }
            return true;
        } else if (lowerCase.contains(MOBILE_H5_ERROR)) {
            // 移动端H5发生未捕获错误
            String errorpostUrl = APPServerUriUtil.GetServerUrl(mContext) + "api/AppH5ErrorLogging/PostAppH5ErrorInfo";
            // The report is built and posted on an io thread. The returned string and any error
            // are ignored, and the URL counts as handled even if the setup throws.
            try {
                if (mRestClient == null){
                    mRestClient = getRestClient();
                }
                Single.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The log file name is the last signed-in user's code with whitespace,
                        // backslash, slash, colon, asterisk, question mark, double quote, angle
                        // brackets and pipe removed; ab c/01 becomes abc01.
                        String fileName = SystemUserModel.getLastLoginSystemUser().getSystemUserCode();
                        String rex = "[\\s\\\\/:\\*\\?\\\"<>\\|]";
                        Pattern p = Pattern.compile(rex);
                        fileName = p.matcher(fileName).replaceAll("");
                        H5ErrorModel h5ErrorModel = new H5ErrorModel();
                        h5ErrorModel.setfileName(fileName);
                        // The error text is the URL with its mobilehtml5error: prefix removed, in
                        // any letter case.
                        h5ErrorModel.seterrorInfo(originUrl.replaceAll("(?i)mobilehtml5error:",""));
                        return mRestClient.postSync(errorpostUrl, h5ErrorModel);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new SingleObserver<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(String s) {
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the scanner; its text comes back as REQUEST_SCAN and is stored in mResult.
     */
    private void scan() {
        Intent intent = new Intent(mContext, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_SCAN);
    }

    /**
     * Non-empty px and kb replace the stored limits; a non-numeric value throws
     * NumberFormatException before the gallery opens. The result comes back as
     * REQUEST_CHOOSE_PHOTO and reaches the page as base64 in mResult.
     */
    private void choosePhoto(String px, String kb) {
        if (!StringUtils.isNullOrEmpty(px)) {
            mImagePx = Integer.valueOf(px);
        }
        if (!StringUtils.isNullOrEmpty(kb)) {
            mImageKb = Integer.valueOf(kb);
        }
        cameraManager.openGallery(CameraManager.REQUEST_CHOOSE_PHOTO);
    }

    /**
     * Opens the watermark camera with willReturnPHOTOID false, so the result comes back as
     * REQUEST_TAKE_PHOTO and becomes base64 in mResult. cameraDirection 1 becomes true, and any
     * other number or an empty value becomes false. API 26 and later use WaterCamera2Activity.
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    private void takePhoto(String px, String kb, String cameraType, String cameraDirection) {
        if (!StringUtils.isNullOrEmpty(px)) {
            mImagePx = Integer.valueOf(px);
        }
        if (!StringUtils.isNullOrEmpty(kb)) {
            mImageKb = Integer.valueOf(kb);
        }
        int cameraDirectionNum = 0;
        if (!StringUtils.isNullOrEmpty(cameraDirection)) {
            cameraDirectionNum = Integer.valueOf(cameraDirection);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(new Intent(mContext, WaterCamera2Activity.class));
            intent.putExtra("willReturnPHOTOID", false);
            intent.putExtra("cameraType", cameraType);
            intent.putExtra("cameraDirection", cameraDirectionNum == 1);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
        else{
            Intent intent = new Intent(new Intent(mContext, WaterCameraActivity.class));
            intent.putExtra("willReturnPHOTOID", false);
            intent.putExtra("cameraType", cameraType);
            intent.putExtra("cameraDirection", cameraDirectionNum == 1);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * Creates the client once and refreshes its token from AppUtils on every call, so a token
     * changed after login is picked up. An empty token leaves the previous one in place.
     */
    public RestClient getRestClient() {
        if (mRestClient == null) {
            mRestClient = new RestClient(mContext);
        }
        if (!StringUtils.isNullOrEmpty(AppUtils.getUserToken(mContext))) {
            mRestClient.setToken(AppUtils.getUserToken(mContext));
        }
        return mRestClient;
    }

    /**
     * Registered under the name WebLoadFinished; its method has an empty body, so a page call to
     * it returns without any effect.
     */
    class WebLoadFinished {
        @JavascriptInterface
        public void WebLoadFinished() {

        }
    }

    /**
     * Lets the page recolour the status bar. Both methods store the values into the static
     * channels and then apply them on the UI thread. The RGB form keeps the stored Alpha, but
     * ColorByRgb does not read it and draws a fully opaque colour.
     */
    class SetStateColorAndroid {
        @JavascriptInterface
        public void SetStateColorByArgb(int H5Alpha, int H5Red, int H5Green, int H5Blue) {
            WebViewFragment.Alpha = H5Alpha;
            WebViewFragment.Red = H5Red;
            WebViewFragment.Green = H5Green;
            WebViewFragment.Blue = H5Blue;
            ColorByArgb();
        }

        @JavascriptInterface
        public void SetStateColorByRgb(int H5Red, int H5Green, int H5Blue) {
            WebViewFragment.Red = H5Red;
            WebViewFragment.Green = H5Green;
            WebViewFragment.Blue = H5Blue;
            ColorByRgb();
        }
    }

    /**
     * Share actions for the page, sent through the share SDK with umShareListener as the callback.
     */
    class ShareData {
        /**
         * Shares a link. An empty url, title or description falls back to a default, and the title
         * and description defaults are built from the app name; a given title and description are
         * Uri-decoded. The three must not be null, since equals is called on them. A non-null
         * ImageDataId loads the cached JPEG for that attachment as the thumbnail, and null uses
         * the default header drawable. ShareTo wx, in any case, shares straight to WEIXIN; any
         * other value opens the share board.
         */
        @JavascriptInterface
        public void ShareUrlData(String url, String Title, String Description, String ImageDataId, String ShareTo) {
            UMWeb web = new UMWeb(url.equals("") ? "http://www.vendor-portal.example/" : url);
            web.setTitle(Title.equals("") ? (AppUtils.getAppName(mContext) + "的分享") : Uri.decode(Title));//标题
            web.setDescription(Description.equals("") ? AppUtils.getAppName(mContext) + "的链接分享" : Uri.decode(Description));

            try {
                Bitmap bitmap = null;
                if (ImageDataId != null) {
                    String ImageUrl = "/FileDownloadHandler.ashx?moduleType=attachment&fileid=" + ImageDataId + "&fileext=.jpeg&token=" + AppUtils.getUserToken(mContext);
                    ImageUrl = AppUtils.addTenantCode(mContext, ImageUrl);
                    AttachmentManager attachment = AttachmentManager.getInstance(mContext);
                    byte[] BitmapArray = attachment.getImageDataFromLocal(ImageUrl);
                    if (BitmapArray != null) {
                        bitmap = BitmapFactory.decodeByteArray(BitmapArray, 0, BitmapArray.length);
                    }
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
                }
                if (bitmap != null) {
                    UMImage thumb = new UMImage(mContext, bitmap);
                    web.setThumb(thumb);  //缩略图
                }
            } catch (Exception e) {
                Log.d("shareError:", e.getMessage());
            }
            if (!StringUtils.isNullOrEmpty(ShareTo) && (ShareTo.toLowerCase().equals("wx"))) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN)
                        .withMedia(web)
                        .setCallback(umShareListener).share();
            } else {
                new ShareAction(getActivity()).withMedia(web)
                        .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.MORE)
                        .setCallback(umShareListener).open();
            }
        }

        /**
         * Shares a cached attachment image by id, or the default header drawable when the id is
         * null. If no bitmap results, nothing opens and no error is reported. Any held screenshot
         * bitmap is recycled on the way out.
         */
        @JavascriptInterface
        public void SharePicDataId(String ImageId) {
            UMImage umimage = null;
            try {
                Bitmap bitmap = null;
                if (ImageId != null) {
                    String url = "/FileDownloadHandler.ashx?moduleType=attachment&fileid=" + ImageId + "&fileext=.jpeg&token=" + AppUtils.getUserToken(mContext);
                    url = AppUtils.addTenantCode(mContext, url);
                    AttachmentManager attachmentManager = AttachmentManager.getInstance(mContext);
                    byte[] BitmapArray = attachmentManager.getImageDataFromLocal(url);
                    if (BitmapArray != null) {
                        bitmap = BitmapFactory.decodeByteArray(BitmapArray, 0, BitmapArray.length);
                    }
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
                }
                if(bitmap != null)
                    umimage = new UMImage(mContext, bitmap);
            } catch (Exception e) {
                e.getMessage();
            } finally {
                if (mScreenShotBitmap != null) {
                    mScreenShotBitmap.recycle();
                    mScreenShotBitmap = null;
                }
            }
            if(umimage != null) {
                umimage.compressStyle = UMImage.CompressStyle.SCALE;
                umimage.compressFormat = Bitmap.CompressFormat.PNG;
                new ShareAction(getActivity()).withText("决策易").withMedia(umimage)
                        .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.MORE)
                        .setCallback(umShareListener)
                        .open();
            }
        }

        /**
         * Shares an image given as base64 text, or the default header drawable when the text is
         * null. A decoding failure goes to umShareListener.onError, which shows the failure toast,
         * and no share board opens.
         */
        @JavascriptInterface
        public void SharePicData(String ImageData) {
            UMImage umimage = null;
            try {

                Bitmap bitmap = null;
                if (ImageData != null) {
                    byte[] BitmapArray = Base64.decodeBase64(ImageData);
                    bitmap = BitmapFactory.decodeByteArray(BitmapArray, 0, BitmapArray.length);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
                }
                umimage = new UMImage(mContext, bitmap);
            } catch (Exception e) {
                umShareListener.onError(SHARE_MEDIA.MORE, e);
            } finally {
                if (mScreenShotBitmap != null) {
                    mScreenShotBitmap.recycle();
                    mScreenShotBitmap = null;
                }
            }
            if(umimage != null) {
                umimage.compressStyle = UMImage.CompressStyle.SCALE;
                umimage.compressFormat = Bitmap.CompressFormat.PNG;
                new ShareAction(getActivity()).withText("决策易").withMedia(umimage)
                        .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.MORE)
                        .setCallback(umShareListener)
                        .open();
            }
        }

        /**
         * From API 21 on, starts a screen capture and does not use its arguments. On older devices
         * it shares a link instead, filling empty fields with default recommendation text; ShareTo
         * ALL is not wx, so the full share board opens.
         */
        @JavascriptInterface
        public void ScreenShot(String url, String Tittle, String Description, String ImageData) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                startScreenShot();
            } else {
                url = url.equals("") ? "http://www.vendor-portal.example/SiteServer/WeiXin/crmdown.html" : url;
                Tittle = Tittle.equals("") ? "向你推荐一款好用的“医药行业CRM”APP，叫" + AppUtils.getAppName(mContext) + "..." : Tittle;
                Description = Description.equals("") ? "移动营销，掌上决策。管理你的日常客户拜访，考勤等行为" : Description;
                ShareUrlData(url, Tittle, Description, ImageData, "ALL");
            }
        }
    }

    /**
     * Lets the page read and write the static pagestate.
     */
    class PageState {
        @JavascriptInterface
        public int getPageState() {
            return pagestate;
        }

        @JavascriptInterface
        public void setPageState(int viewpagestate) {
            pagestate = viewpagestate;
        }
    }

    class XrmDeviceLocation {
        /**
         * With fine location granted, asks LocationService for a position and returns it through
         * window.onGetDeviceLocation as JSON, carrying either the location with an empty error or
         * a null location with the error text. The call is moved to the UI thread and skipped if
         * the view has been destroyed. Without the permission, it requests it and shows a failure
         * toast, and the page receives no callback.
         */
        @JavascriptInterface
        public void getDeviceLocation() {
            if (EasyPermissions.hasPermissions(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // have permision.
                LocationService locationService = LocationService.getInstance(mContext);
                locationService.getBDLocation(new LocationService.BDCallback<Location>() {
                    @Override
                    public void onSuccess(final Location location) {
                        final DeviceLocationResponseModel deviceLocationResponseModel = new DeviceLocationResponseModel();
                        deviceLocationResponseModel.devicelocation = location;
                        deviceLocationResponseModel.error = "";
                        org.chromium.base.ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mWebView != null)
                                    mWebView.evaluateJavascript("window.onGetDeviceLocation(" + JsonUtils.toJSONString(deviceLocationResponseModel) + ")", null);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        final DeviceLocationResponseModel deviceLocationResponseModel = new DeviceLocationResponseModel();
                        deviceLocationResponseModel.devicelocation = null;
                        deviceLocationResponseModel.error = error;
                        org.chromium.base.ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mWebView != null)
                                    mWebView.evaluateJavascript("window.onGetDeviceLocation(" + JsonUtils.toJSONString(deviceLocationResponseModel) + ")", null);
                            }
                        });
                    }
                });
            } else {
                // ask for permission
                EasyPermissions.requestPermissions(mContext, RC_LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);
                ToastUtils.shortToast(mContext, "定位失败：没有开启定位权限");
            }
        }
    }

    /**
     * Photo and scan bridge. Results either sit in mResult for the page to poll or are pushed back
     * as appimg: ids through window callbacks.
     */
    class XrmImageData {
        @JavascriptInterface
        public String getXrmImageData() {
            return mResult;
        }

        @JavascriptInterface
        public void clearImageData() {
            mResult = "";
        }

        /**
         * Camera variant whose result comes back as REQUEST_RT_TAKEPHOTO and reaches the page
         * through onAppImageTaked. When the camera permission is missing on API 23 and later it
         * only requests the permission, so the page must call again after a grant.
         */
        @JavascriptInterface
        public void takeVuePhoto(String cameraType, int cameraDirection) {
            if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                EasyPermissions.requestPermissions(mContext, RC_CAMERA_PERM, Manifest.permission.CAMERA);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Intent intent = new Intent(new Intent(mContext, WaterCamera2Activity.class));
                    intent.putExtra("willReturnPHOTOID", true);
                    intent.putExtra("cameraType", cameraType);
                    intent.putExtra("cameraDirection", cameraDirection == 1);
                    startActivityForResult(intent, REQUEST_RT_TAKEPHOTO);
                }
                else{
                    Intent intent = new Intent(new Intent(mContext, WaterCameraActivity.class));
                    intent.putExtra("willReturnPHOTOID", true);
                    intent.putExtra("cameraType", cameraType);
                    intent.putExtra("cameraDirection", cameraDirection == 1);
                    startActivityForResult(intent, REQUEST_RT_TAKEPHOTO);
                }
            }
        }

        // 用户相机拍照，返回存在客户端的图片ID
        @JavascriptInterface
        public void takeVuePhoto() {
            // Uses no camera type and cameraDirection 0, which is passed on as false.
            takeVuePhoto("", 0);
        }

        // 用户打开相册，返回存在客户端的图片ID
        @JavascriptInterface
        public void chooseVuePhoto() {
            // The result comes back as REQUEST_RT_CHOOSEPHOTO and gets a new random id.
            cameraManager.openGallery(CameraManager.REQUEST_RT_CHOOSEPHOTO);
        }

        /**
         * Deletes the locally stored photo with that id and returns the id. A null or empty id
         * does nothing and returns an empty string.
         */
        @JavascriptInterface
        public String rtDelPhotoById(String Id) {
            if (!StringUtils.isNullOrEmpty(Id)) {
                AttachmentManager attachmentManager = AttachmentManager.getInstance(mContext);
                attachmentManager.DelTakedPicFromLocal(Id);
                return Id;
            }
            return "";
        }

        /**
         * Uses 50 kb and 800 px; in the full overload the order is kb, then px.
         */
        @JavascriptInterface
        public void uploadVuePhoto(String moduleType, String objectId, String localId) {
            uploadVuePhoto(moduleType, objectId, localId, 50, 800);
        }

        /**
         * Uploads a locally stored photo. The appimg: prefix is removed to get the stored id, and
         * the file name is that id plus .jpeg. The page gets window.onAppImageUploaded with the
         * server's reply, or with Error: and the message when the upload fails. Nothing is sent
         * for a null or empty localId.
         */
        @JavascriptInterface
        public void uploadVuePhoto(String moduleType, String objectId, String localId, int kb, int px) {
            if (!StringUtils.isNullOrEmpty(localId)) {
                final FileUploadModel fileModel = new FileUploadModel();
                fileModel.setId(localId.replace("appimg:", ""));
                fileModel.setModuleType(moduleType);
                fileModel.setObjectId(objectId);
                fileModel.setFileName(localId.replace("appimg:", "") + ".jpeg");
                if (fileModel.getId() != null) {
                    AttachmentManager attachmentManager = AttachmentManager.getInstance(mContext);
                    attachmentManager.UpLoadFileToServer(fileModel, kb, px, new RestClient.Callback<String>(String.class) {
                        @Override
                        public void onSuccess(String data) {
                            if (mWebView != null)
                                mWebView.evaluateJavascript("window.onAppImageUploaded('" + data + "')", null);
                        }

                        @Override
                        public void onError(String data) {
                            if (mWebView != null)
                                mWebView.evaluateJavascript("window.onAppImageUploaded('Error:" + data + "')", null);
                            super.onError(data);
                        }
                    });
                }
            }
        }
    }

    /**
     * Share progress feedback: the dialog shows when a share starts and hides on result, error or
     * cancel; error and cancel also show a toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            mProgressDialog.show();
            // Hides the dialog after 3000 ms even if no other callback arrives.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.hide();
                }
            }, 3000);
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            mProgressDialog.hide();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            mProgressDialog.hide();
            ToastUtils.shortToast(mContext, " 分享失败");
            if (throwable != null) {
                com.umeng.socialize.utils.Log.d("throw", "throw:" + throwable.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            mProgressDialog.hide();
            ToastUtils.shortToast(mContext, " 已取消分享");
        }
    };

    /**
     * Capture entry point. When the projection is ready, a frame is read 200 ms later; when
     * consent must first be asked, the same wait starts in onActivityResult instead.
     */
    private void startScreenShot() {
        if (startScreenCapture()) {
            Handler postHandler = new Handler();
            postHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCapture();
                }
            }, 200);
        }
    }

    /**
     * Returns true when capture can start at once: an existing projection gets a fresh virtual
     * display, or the saved consent result rebuilds the projection. Otherwise it shows the system
     * consent screen and returns false. The saved code must be nonzero, and RESULT_OK is -1, so a
     * granted result passes the check.
     */
    private boolean startScreenCapture() {
        if (mMediaProjection != null) {
            setUpVirtualDisplay();
            return true;
        } else if (mScreenShotResultCode != 0 && mScreenShotResultData != null) {
            setUpMediaProjection();
            setUpVirtualDisplay();
            return true;
        } else {
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            return false;
        }
    }

    /**
     * Reads the newest frame, turns it into a bitmap and stops the projection, so mirroring does
     * not continue. When no frame is ready, capture is stopped and nothing is shared.
     */
    private void startCapture() {
        Bitmap bitmap = null;
        Image image = mImageReader.acquireLatestImage();
        if (image == null) {
            stopScreenCapture();
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows can be padded beyond width times pixelStride bytes, so the bitmap is first made
        // wide enough to hold whole rows and then cropped. Width 1080, pixelStride 4 and rowStride
        // 4352 give a rowPadding of 32 and a temporary width of 1088, which is then cropped back
        // to 1080.
        int rowPadding = rowStride - pixelStride * width;
        // create bitmap
        bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_4444);
        bitmap.copyPixelsFromBuffer(buffer);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        image.close();
        stopScreenCapture();
        // The cropped image is kept in mScreenShotBitmap, and the share is handed to handler,
        // whose message adds the watermark.
        mScreenShotBitmap = ImageUtils2.ImageCropWithRect(mContext, bitmap);
        handler.sendEmptyMessage(0);
    }

    /**
     * Opens the share board for a finished screenshot, with the app name as text. If wrapping the
     * bitmap throws, the default header drawable is shared instead.
     */
    public void ShareScreenShotPicData(Bitmap mShareBitmap) {
        UMImage umimage;
        try {
            umimage = new UMImage(mContext, mShareBitmap);
        } catch (Exception e) {
            umimage = new UMImage(mContext, R.drawable.default_header);
        }
        umimage.compressStyle = UMImage.CompressStyle.SCALE;
        umimage.compressFormat = Bitmap.CompressFormat.PNG;
        new ShareAction(getActivity()).withText(AppUtils.getAppName(mContext)).withMedia(umimage)
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.MORE)
                .setCallback(this.umShareListener)
                .open();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Each message puts the share
     * logo as a watermark on mScreenShotBitmap and shares the result; the last argument is the
     * width to height ratio, so 1080 by 1920 gives 0.5625.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_sharelogo);
            ShareScreenShotPicData(ImageUtils.createWaterMaskRightBottom(mScreenShotBitmap, bitmapDrawable.getBitmap(), 64, 64, 270, 60, (double) mScreenShotBitmap.getWidth() / (double) mScreenShotBitmap.getHeight()));
        }
    };

    /**
     * Releases the virtual display and stops the projection, nulling both so a second call does
     * nothing. The consent result is kept, so the next screenshot rebuilds the projection without
     * asking.
     */
    private void stopScreenCapture() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /**
     * Uses the saved consent code and Intent; both callers reach this only after the consent
     * result has been stored or checked.
     */
    private void setUpMediaProjection() {
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mScreenShotResultCode, mScreenShotResultData);
    }

    /**
     * Mirrors the default display at the measured size and density into the ImageReader surface,
     * where startCapture reads frames. It needs a projection and the reader, and the reader exists
     * only after createEnvironment on API 21 and later.
     */
    private void setUpVirtualDisplay() {
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
                mWindowWidth, mWindowHeight, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
    }

    /**
     * Opens a separate WebViewActivity with the URL in the extra.url extra.
     */
    private void openNewWebViewActivity(String url) {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("extra.url", url);
        startActivity(intent);
    }

    /**
     * Measures the default display, creates the ImageReader with room for two RGBA frames, and
     * gets the projection service. If the window service is unavailable, all of these stay unset.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createEnvironment() {
        WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // 获取屏幕信息
        if (mWindowManager != null) {
            Display defaultDisplay = mWindowManager.getDefaultDisplay();
            mWindowWidth = defaultDisplay.getWidth();
            mWindowHeight = defaultDisplay.getHeight();
            DisplayMetrics metrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(metrics);
            mScreenDensity = metrics.densityDpi;
            mImageReader = ImageReader.newInstance(mWindowWidth, mWindowHeight, PixelFormat.RGBA_8888, 2);
            mMediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    /**
     * Applies the stored RGB channels to the status bar on the UI thread, replacing a translucent
     * bar with one drawn in that colour; alpha is always full. It does nothing below API 21 or
     * when the fragment is detached, and shows any exception as a toast.
     */
    public void ColorByRgb() {
        org.chromium.base.ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        if (getActivity() != null) {
                            Window window = getActivity().getWindow();
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            //状态栏颜色
                            window.setStatusBarColor(Color.rgb(Red, Green, Blue));
                        }
                    } catch (Exception ex) {
                        ToastUtils.longToast(mContext, ex.toString());
                    }
                }
            }
        });
    }

    /**
     * Same as ColorByRgb, but it includes the stored Alpha, so an alpha of 0 makes the bar colour
     * fully transparent.
     */
    public void ColorByArgb() {
        org.chromium.base.ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        if (getActivity() != null) {
                            Window window = getActivity().getWindow();
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            //状态栏颜色
                            window.setStatusBarColor(Color.argb(Alpha, Red, Green, Blue));
                        }
                    } catch (Exception ex) {
                        ToastUtils.longToast(mContext, ex.toString());
                    }
                }
            }
        });
    }
}
