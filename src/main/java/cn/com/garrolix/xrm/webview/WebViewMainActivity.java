/*
 * Hosts the app's main HTML5 UI in a Crosswalk XWalkView and acts as the native side of a
 * URL-and-JavaScript bridge. Page navigations pass through the resource client to dispatchUrl,
 * which turns keywords into native actions: new web activities, camera, gallery, QR scan,
 * attachment download, share and error reporting. The custom appimg and apppicdata schemes are
 * answered from the local attachment cache. Results go back to the page either as evaluated window
 * callbacks or through the shared mResult field, which scripts poll via the XrmImageData bridge.
 * The back key depends on the static pagestate that pages set, and screenshots run as a
 * MediaProjection pipeline that ends in the share panel.
 */
package cn.com.garrolix.xrm.webview;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import cn.com.garrolix.corelib.CorelibApplication;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.diagnosis.H5ErrorModel;
import cn.com.garrolix.corelib.image.BitmapUtils;
import cn.com.garrolix.corelib.image.ImageUtils;
import cn.com.garrolix.corelib.image.ImageUtils2;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.utils.URLUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.attachment.AttachmentManager;
import cn.com.garrolix.xrm.attachment.FileUploadModel;
import cn.com.garrolix.xrm.authentication.SystemUserModel;
import cn.com.garrolix.xrm.camera.CameraManager;
import cn.com.garrolix.xrm.camera.WaterCameraActivity;
import cn.com.garrolix.xrm.jsbridge.SetPicDataToLocal;
import cn.com.garrolix.xrm.jsbridge.XrmDeviceData;
import cn.com.garrolix.xrm.jsbridge.XrmGeoLocation;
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
import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * 主Activity
 */
@SuppressWarnings("deprecation")
public class WebViewMainActivity extends XWalkActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Serves both as the intent extra key holding the start URL and as the fallback route when
     * that extra is missing; through prepareUrl the fallback becomes "/app/maintable" under the
     * debug server or the local HTML5 directory.
     */
    public static final String EXTRA_URL = "app/maintable";

    /**
     * Permission request codes passed to EasyPermissions; onPermissionsDenied chooses between them
     * for the settings dialog, and only RC_CAMERA_PERM replays a pending photo request.
     */
    private static final int RC_LOCATION_PERM = 123; // 请求定位权限Code
    private static final int RC_CAMERA_PERM = 124; // 请求相机权限Code

    /**
     * Window, in milliseconds, within which a second back press on a tab page exits the app.
     */
    private static final int BACK_PRESSED_INTERVAL = 1000 * 2; // 退出间隔

    /**
     * Matched against the lowercased URL in dispatchUrl; the text after "mobilehtml5error:" is
     * posted to the server as the page's error report.
     */
    private static final String MOBILE_H5_ERROR = "mobilehtml5error"; //H5报错信息前缀

    /**
     * Keywords that dispatchUrl and prepareUrl look for with contains() on the lowercased URL, so
     * they may appear anywhere in the address; with the "@" markers, everything after the marker
     * is used as the target address.
     */
    private static final String OPEN_NEW_VIEW = "openview"; // 开启新页面
    private static final String KEYWORD_SCAN = "scan";
    private static final String KEYWORD_OPEN_NEW = "opennew@";
    private static final String KEYWORD_OPEN_HEADER = "openheader@";
    /**
     * Compared with the lowercased URL, so any casing of the handler name matches.
     */
    private static final String KEYWORD_OPEN_FILE = "filedownloadhandler.ashx";
    private static final String KEYWORD_TAKE_PHOTO = "take-photo";
    private static final String KEYWORD_CHOOSE_PHOTO = "choose-photo";

    /**
     * Typed as CharSequence because they are only passed to String.contains.
     */
    private static final CharSequence OPEN_CONTACT_ACTIVITY = "open-contact";
    private static final CharSequence OPEN_MINE_ACTIVITY = "open-myprofile";
    private static final CharSequence OPEN_SYSTEM_SETTING = "open-systemsetting";
    /**
     * Static, so every instance of this activity shares it; 0 means a tab page, where back uses
     * the double-press exit, and any other value forwards back presses to the page script. Set by
     * the "getpagestate" route and by the PageState bridge.
     */
    private static int pagestate = 0;//当前页面状态，返回键回退时使用
    private static final String NOW_SHOW_PAGE = "getpagestate";

    /**
     * Time of the last back press that showed the exit hint; 0 means no hint has been shown yet.
     */
    private long currentBackPressedTime = 0;
    /**
     * Target size in pixels and kilobytes for Base64 images handed back to the page; each photo
     * request may overwrite them from its px and kb query parameters, and the new values stay in
     * force for later requests that omit them.
     */
    private int mImagePx = 800;
    private int mImageKb = 100;
    /**
     * Mailbox between native results and page script: scan text, Base64 photo data or
     * "ImageCanceled" are written here and read or cleared through XrmImageData, so a new result
     * overwrites one the page has not yet read.
     */
    private String mResult = "";
    private Context mContext = null;
    protected CorelibApplication mApplication;
    public static final int REQUEST_SCAN = 96; //扫描二维码requestcode
    public static final int REQUEST_TAKE_PHOTO = 99; //拍照requestcode
    public static final int REQUEST_RT_TAKEPHOTO = 101; //认拓拍照requestcode
    public static final int REQUEST_RT_TAKENORMALPHOTO = 199; //认拓普通拍照requestcode
    private RestClient mRestClient;
    protected XWalkView mWebView;
    /**
     * True only until the first page finishes loading, so initDeviceData seeds local storage once
     * per created web view.
     */
    private boolean _isFirstLogin = false;
    /**
     * Attachment id under which the next photo or picked image is saved locally; dispatchUrl sets
     * it from the imageFileId parameter and onActivityResult reads it, or replaces it with a
     * random UUID for normal photos.
     */
    private String imageFileId;
    private CameraManager cameraManager;
    /**
     * URL of a take-photo request that had to wait for camera permission; onPermissionsGranted
     * replays it through dispatchUrl.
     */
    private String mPendingPhotoUrl;

    //手机截屏
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * The projection and virtual display exist only during a capture and are torn down by
     * stopScreenCapture, while the reader and the saved consent result outlive them, so later
     * captures can skip the consent dialog.
     */
    private MediaProjection mMediaProjection;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;
    private int mWindowWidth;
    private int mWindowHeight;
    private int mScreenDensity;
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    private Bitmap mScreenShotBitmap;
    /**
     * Consent result for screen capture, kept across recreation by onSaveInstanceState and
     * restored in onCreate; a non-zero code plus non-null data lets startScreenCapture rebuild the
     * projection directly.
     */
    private Intent mScreenShotResultData;
    private int mScreenShotResultCode;
    private ProgressDialog mProgressDialog;

    /**
     * Runs once the Crosswalk runtime is ready, the earliest point at which the view can load; any
     * failure is reported and the activity closes instead of showing an empty view.
     */
    @Override
    protected void onXWalkReady() {
        // The extra is optional; when it is missing or empty, the "app/maintable" route is loaded.
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (StringUtils.isNullOrEmpty(url)) {
            url = EXTRA_URL;
        }
        try {
            mWebView.loadUrl(prepareUrl(this, url));
        } catch (Throwable t) {
            CrashHandler.reportException(t);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (CorelibApplication) getApplication();
        mApplication.addActivity(this);
        mContext = WebViewMainActivity.this;
        // The view is built only once per instance; images stay off until the first page load
        // stops, when onPageLoadStopped turns them back on.
        if (mWebView == null) {
            mWebView = new XWalkView(this);
            mWebView.setAcceptLanguages("zh-CN");
            mWebView.setBackgroundColor(getResources().getColor(R.color.background));
            mWebView.setZOrderOnTop(true);
            mWebView.getSettings().setLoadsImagesAutomatically(false);

            //android 5.0缓存设置
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            //缓存localstorage设置
            mWebView.getSettings().setDomStorageEnabled(true);

            // Remote debugging of the web content is on only when the installed app is debuggable.
            XWalkPreferences.setValue("remote-debugging", AppUtils.isAppDebuggable(this, getApplicationContext().getPackageName()));
            _isFirstLogin = true;
            initViews();
            setContentView(mWebView);
        }
        // Created on every onCreate because the photo flows read the camera file path from it in
        // onActivityResult.
        cameraManager = new CameraManager(this);

        // Restores the screen-capture consent saved in onSaveInstanceState, so a recreated
        // activity can capture without asking again.
        if (savedInstanceState != null) {
            mScreenShotResultCode = savedInstanceState.getInt("result_code");
            mScreenShotResultData = savedInstanceState.getParcelable("result_data");
        }
        // MediaProjection exists only from Lollipop, so the capture environment is prepared only
        // there; on older systems ScreenShot falls back to a link share.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createEnvironment();
        }
        mProgressDialog = new ProgressDialog(WebViewMainActivity.this);
        mProgressDialog.setMessage("请稍后...");

        //初始Android 5.0状态栏时候使用
        Red = 128;
        // Sets the shared static color to rgb(128, 186, 255) and applies it, so the status bar
        // keeps this color until a page calls SetStateColorAndroid.
        Green = 186;
        Blue = 255;
        ColorByRgb();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing timers and hiding the view stop page scripts while the activity is not visible;
        // onResume reverses both.
        if (mWebView != null) {
            mWebView.pauseTimers();
            mWebView.onHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Gives the page a hook on every return to the foreground, including after the camera,
            // gallery and share activities close.
            mWebView.evaluateJavascript("window.initH5View();", null);

            mWebView.resumeTimers();
            mWebView.onShow();
        }

    }

    @Override
    public void onDestroy() {
        // Tears down in this order: destroys the web view and clears the field so late upload
        // callbacks see null, releases any capture in progress, closes the image reader and
        // dismisses the progress dialog.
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate.
        outState.putInt("result_code", mScreenShotResultCode);
        outState.putParcelable("result_data", mScreenShotResultData);
    }

    /**
     * Wires the Crosswalk clients and registers every JavaScript bridge object; it must run before
     * setContentView and the first load so pages can reach the bridges from the start.
     */
    protected void initViews() {
        mWebView.setUIClient(new XWalkUIClient(mWebView) {
            //针对界面跳转页面
            @Override
            public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                // Images were disabled in onCreate; enabling them after a load stops lets the
                // first page lay out its markup before fetching pictures.
                mWebView.getSettings().setLoadsImagesAutomatically(true);
                // A navigation whose URL contains "app/close" is handed to the page's
                // BackViewClick and skips both the first-load seeding and the default handling.
                if (url.contains("app/close")) {
                    mWebView.evaluateJavascript("window.BackViewClick();", null);
                    return;
                }
                if (_isFirstLogin) {
                    initDeviceData();
                    _isFirstLogin = false;
                }
                super.onPageLoadStopped(view, url, status);
            }
        });

        mWebView.setResourceClient(new XWalkResourceClient(mWebView) {
            //  加载图片判断
            @Override
            public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view,
                                                                       XWalkWebResourceRequest request) {
                // Requests for the custom schemes never reach the network: apppicdata keeps the
                // rest of the URL as the lookup key, while appimg turns an attachment id into a
                // download-handler URL. Example: "appimg:abc" becomes
                // "FileDownloadHandler.ashx?fileid=abc&moduletype=attachment&fileext=.jpeg&token="
                // plus the user token, and the cached JPEG is streamed back.
                if (request.getUrl() != null && !StringUtils.isNullOrEmpty(request.getUrl().getScheme())) {
                    if (request.getUrl().getScheme().equals("apppicdata")
                            || request.getUrl().getScheme().equals("appimg")) {
                        String imageUrl = "";
                        if (request.getUrl().getScheme().equals("apppicdata")) {
                            imageUrl = request.getUrl().toString().replace("apppicdata:", "");
                        } else if (request.getUrl().getScheme().equals("appimg")) {
                            imageUrl = request.getUrl().toString().replace("appimg:", "");
                            imageUrl = "FileDownloadHandler.ashx?fileid=" + imageUrl + "&moduletype=attachment&fileext=.jpeg&token=" + AppUtils.getUserToken(WebViewMainActivity.this);
                        }
                        // getImageFromCache returns null when the URL has no fileid or the lookup
                        // throws, so such requests get a response with no body.
                        return createXWalkWebResourceResponse("image/jpeg", "UTF-8", getImageFromCache(imageUrl));
                    }
                }
                // Any other scheme loads normally.
                return super.shouldInterceptLoadRequest(view, request);
            }

            //针对界面跳转页面
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Returning true cancels the navigation because a native action took it over. A
                // missing handler app shows a toast. Any other exception, including
                // NumberFormatException from a non-numeric px or kb, silently lets the navigation
                // proceed.
                try {
                    if (dispatchUrl(url) || super.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                } catch (ActivityNotFoundException e) {
                    ToastUtils.longToast(WebViewMainActivity.this, "手机上未安装软件，无法打开此文件！");
                } catch (Exception ex) {
                }
                return false;
            }
        });

        // Each object becomes a global with the given name in page script. XrmImageData is
        // registered twice, and both instances read and write the activity's mResult, so scan and
        // photo results share one mailbox.
        mWebView.addJavascriptInterface(new PageState(), "PageState");
        mWebView.addJavascriptInterface(XrmDeviceData.getInstance(WebViewMainActivity.this), "XrmDeviceData");
        mWebView.addJavascriptInterface(XrmGeoLocation.getInstance(WebViewMainActivity.this), "XrmDeviceGeo");
        mWebView.addJavascriptInterface(new XrmImageData(), "XrmImageData");
        mWebView.addJavascriptInterface(new XrmImageData(), "XrmScanData");
        mWebView.addJavascriptInterface(new SetStateColorAndroid(), "SetStateColorAndroid");
        mWebView.addJavascriptInterface(new WebLoadFinished(), "WebLoadFinished");
        mWebView.addJavascriptInterface(new ShareData(), "ShareData");
        mWebView.addJavascriptInterface(SetPicDataToLocal.getInstance(this), "SetPicDataToLocal");
    }

    //初始化设备数据到localstorage
    private void initDeviceData() {
        //判断是否为更新之后第一次登陆http状态
        if (AppUtils.getConfigNewWeb(this)) {
            // Clears local storage once after the app flags a new web bundle, then resets the flag
            // so later launches keep stored data.
            AppUtils.setConfigNewWeb(this, false);
            mWebView.evaluateJavascript("window.localStorage.clear()", null);
        }
        // Seeds the token, tenant code, user id and user name into local storage for page scripts;
        // the name is serialized by fastjson with single quotes, so quotes inside it are escaped
        // within the script literal.
        mWebView.evaluateJavascript("window.localStorage.setItem('XrmAuthToken','" + AppUtils.getUserToken(this) + "')", null);
        mWebView.evaluateJavascript("window.localStorage.setItem('XrmTenantCode','" + AppUtils.getTenantCode(this) + "')", null);
        mWebView.evaluateJavascript("window.localStorage.setItem('UserId','" + AppUtils.getUserID(this) + "')", null);
        mWebView.evaluateJavascript("window.localStorage.setItem('UserName'," + JSON.toJSONString(AppUtils.getUserName(this), SerializerFeature.UseSingleQuotes) + ")", null);
    }

    // region 图片请求处理
    public InputStream getImageFromCache(String Url) {
        // Looks up an image in the attachment cache by its full URL, but only when the URL carries
        // a fileid parameter; without one, or on any lookup error (which is reported), it returns
        // null.
        String fileID = null;
        try {
            fileID = URLUtils.getParamValue(Url, "fileid");
        } catch (Exception e) {
        }
        if (StringUtils.isNullOrEmpty(fileID)) {
            return null;
        }
        try {
            AttachmentManager mAttachmentManager = AttachmentManager.getInstance(mContext);
            return mAttachmentManager.getImageResponse(Url);
        } catch (Exception e) {
            CrashHandler.reportException(e);
            return null;
        }
    }

    //endregion

    //region 监听返回按钮
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key release is handled. On a tab page (pagestate 0) it runs the double-press
        // exit; otherwise it calls the page's fireAndroidBackClick, so the page decides what back
        // means. Returning true keeps the release from reaching super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (pagestate == 0) {
                onBackDoublePressed();
            } else {
                mWebView.evaluateJavascript("window.fireAndroidBackClick();", null);
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The first press starts a 2000 ms window and shows a hint; a second press inside it exits the
     * application and the process. Example: presses at 10 000 and 11 500 ms differ by 1 500, so
     * the app exits; at 12 500 ms the gap is 2 500, so the hint shows again with a new start time.
     */
    protected void onBackDoublePressed() {
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.shortToast(this, "再按一次返回键退出程序");
        } else {
            if (mApplication != null) {
                // Clearing mApplication makes a repeated call skip exit and go straight to
                // System.exit.
                mApplication.exit();
                mApplication = null;
            }
            System.exit(0);
        }
    }
    //endregion

    //region 基础Url信息处理部分

    /***
     * 根据Url地址，获取不同的加载地址
     */
    private String prepareUrl(Context context, String url) {
        // Turns a route or address into the URL to load; null or empty input gives "". Keyword
        // checks use a lowercased copy while substrings are cut from the original, so the target
        // keeps its case.
        String ret_val = "";
        if (!StringUtils.isNullOrEmpty(url)) {
            url = url.replace("http//", "http://").replace("https//", "https://");
            String url_temp = url.toLowerCase(Locale.getDefault());
            // A route carrying orientation=landscape locks this activity to landscape before
            // loading.
            if(url_temp.contains("orientation=landscape")) {
                // 锁定为横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // Checks run in this order: absolute http(s) addresses pass through unchanged, then
            // the opennew@ and openheader@ markers yield whatever follows them, and only the
            // remaining routes are mapped into the single-page app.
            if (url_temp.startsWith("http")) {
                ret_val = url;
            } else if (url_temp.contains(KEYWORD_OPEN_NEW)) {
                ret_val = url.substring(url.indexOf(KEYWORD_OPEN_NEW) + KEYWORD_OPEN_NEW.length());
            } else if (url_temp.contains(KEYWORD_OPEN_HEADER)) {
                ret_val = url.substring(url.indexOf(KEYWORD_OPEN_HEADER) + KEYWORD_OPEN_HEADER.length());
            } else {
                if (url_temp.contains("orientation=landscape")) {
                    // 锁定为横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                if (!url.startsWith("/")) {
                    url = "/" + url;
                }
                boolean debugAble = AppUtils.isHtmlDebuggable(context);
                if (debugAble) {
                    ret_val = APPServerUriUtil.GetServerUrl(context) + "/debug/index.html#" + url;
                } else {
                    ret_val = "file:////" + VersionManager.getInstance(context).getHtml5Dir() + "/index.html#" + url;
                }
            }
        }
        return ret_val;
    }

    /**
     * Maps a navigation URL to a native action and returns true when the URL was consumed.
     * Branches are tested in order with contains() on the lowercased URL, so the first keyword
     * found anywhere wins; for example, a URL holding both "opennew@" and "scan" opens a new view.
     * Also called by onPermissionsGranted to replay a deferred photo request.
     */
    private boolean dispatchUrl(String url) {
        boolean ret_val = false;
        if (StringUtils.isNullOrEmpty(url)) {
            return ret_val;
        }
        String url_temp = url.toLowerCase(Locale.getDefault());
        if (url_temp.contains(KEYWORD_OPEN_NEW)) {
            openNewWebViewActivity(url.substring(url.indexOf(KEYWORD_OPEN_NEW) + KEYWORD_OPEN_NEW.length()));
            ret_val = true;
        } else if (url_temp.contains(OPEN_NEW_VIEW)) {//打开新View
            openNewWebViewActivity(URLUtils.getParamValue(url, "openNewView"));
            ret_val = true;
        } else if (url_temp.contains(NOW_SHOW_PAGE)) {
            // Pages report which screen they show: showpage=tabpage sets pagestate to 0, and any
            // other value or none sets it to 1.
            if ("tabpage".equals(URLUtils.getParamValue(url, "showpage"))) {
                pagestate = 0;
            } else {
                pagestate = 1;
            }
            ret_val = true;
        } else if (url_temp.contains(KEYWORD_OPEN_HEADER)) {
            openNewWebViewActivity(url.substring(url.indexOf(KEYWORD_OPEN_HEADER) + KEYWORD_OPEN_HEADER.length()));
            ret_val = true;
        } else if (url_temp.contains(KEYWORD_CHOOSE_PHOTO)) {
            // The px and kb values are parsed later in choosePhoto; imageFileId becomes null when
            // its parameter lookup throws.
            String px = URLUtils.getParamValue(url, "px");
            String kb = URLUtils.getParamValue(url, "kb");
            try {
                imageFileId = URLUtils.getParamValue(url, "imageFileId");
            } catch (Exception ex) {
                imageFileId = null;
            }
            choosePhoto(px, kb);
            ret_val = true;
        } else if (url_temp.contains(KEYWORD_TAKE_PHOTO)) {
            String px = URLUtils.getParamValue(url, "px");
            String kb = URLUtils.getParamValue(url, "kb");
            // cameraType is passed unchanged to the camera activity; cameraDirection becomes a
            // boolean extra that is true only for "1".
            String cameraType = URLUtils.getParamValue(url, "cameraType"); // 拍照按钮类型
            String cameraDirection = URLUtils.getParamValue(url, "cameraDirection"); // 拍照镜头方向
            try {
                imageFileId = URLUtils.getParamValue(url, "imageFileId");
            } catch (Exception ex) {
                imageFileId = null;
            }

            // 在Android 6.0系统中，打开摄像头时需要申请权限，当申请到权限时才能拍照
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // From Android 6.0 the camera needs a runtime grant. Without it, the URL is parked
                // in mPendingPhotoUrl and replayed once permission arrives, which re-parses all
                // parameters.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    mPendingPhotoUrl = url;
                    EasyPermissions.requestPermissions(WebViewMainActivity.this, RC_CAMERA_PERM, Manifest.permission.CAMERA);
                } else {
                    // Have permission, do the thing!
                    takePhoto(px, kb, cameraType, cameraDirection);
                }
            } else {
                // Permission Granted Directly.
                takePhoto(px, kb, cameraType, cameraDirection);
            }

            // The URL counts as handled even while the permission request is pending.
            ret_val = true;
        } else if (url_temp.contains(OPEN_CONTACT_ACTIVITY)) {
            // Contact requests are consumed without any action, so the web view does not navigate.
            return true;
        } else if (url_temp.contains(OPEN_MINE_ACTIVITY)) {
            startActivity(new Intent(this, MineActivity.class));
            ret_val = true;
        } else if (url_temp.contains(OPEN_SYSTEM_SETTING)) {
            startActivity(new Intent(this, SystemSettingActivity.class));
            ret_val = true;
        } else if (url_temp.matches(".*\\b" + KEYWORD_SCAN + "([?#].*)?")) {
            scan();
            ret_val = true;
        } else if (url_temp.contains(KEYWORD_OPEN_FILE)) {
            String fileID;
            String fileExt;
            // issharefile counts only when it is exactly "true"; lookup errors leave it false.
            boolean isSharefile = false;
            try {
                String value = URLUtils.getParamValue(url, "issharefile");
                isSharefile = value != null && value.equals("true");
            } catch (Exception ex) {
            }
            // Without a readable fileid the URL is not consumed and the web view navigates to it.
            // The filename is optional and URL-decoded; if decoding fails it stays null.
            try {
                fileID = URLUtils.getParamValue(url, "fileid");
                fileExt = URLUtils.getParamValue(url, "fileext");
            } catch (Exception ex) {
                return false;
            }
            if (StringUtils.isNullOrEmpty(fileID)) {
                return false;
            }
            String fileName = null;
            try {
                fileName = URLDecoder.decode(URLUtils.getParamValue(url, "filename"), "UTF-8");
            } catch (Exception e) {
            }
            AttachmentManager mAttachmentManager = AttachmentManager.getInstance(mContext);
            mAttachmentManager.getAttachment(url, fileID, fileName, fileExt, isSharefile);
            ret_val = true;
        } else if (url_temp.contains("open-email")) {
            try {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_APP_EMAIL);
                startActivity(Intent.createChooser(i, "打开邮件"));
            } catch (ActivityNotFoundException ex) {
                ToastUtils.longToast(this, "您的手机未安装任何邮件客户端！");
            }
            ret_val = true;
        } else if (url_temp.contains(MOBILE_H5_ERROR)) {
            // Error reports are posted on the io scheduler, so the UI thread never waits. The
            // response and any error are ignored, and the URL is consumed whether or not posting
            // could start.
            final String errorpostUrl = APPServerUriUtil.GetServerUrl(mContext) + "api/AppH5ErrorLogging/PostAppH5ErrorInfo";
            try {
                if (mRestClient == null) {
                    mRestClient = getRestClient();
                }
                Single.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The file name is the last login user's code with whitespace and the
                        // characters \ / : * ? " < > | removed; the error text is the URL with the
                        // "mobilehtml5error:" prefix stripped case-insensitively.
                        String fileName = SystemUserModel.getLastLoginSystemUser().getSystemUserCode();
                        Pattern p = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]");
                        fileName = p.matcher(fileName).replaceAll("");

                        H5ErrorModel h5ErrorModel = new H5ErrorModel();
                        h5ErrorModel.setfileName(fileName);
                        h5ErrorModel.seterrorInfo(url.replaceAll("(?i)mobilehtml5error:", ""));
                        return mRestClient.postSync(errorpostUrl, h5ErrorModel);
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<String>() {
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
                ret_val = true;
            } catch (Exception ex) {
                ret_val = true;
            }
        }
        return ret_val;
    }

    /**
     * Each new page opens in WebViewActivity, with the target passed in the "extra.url" extra.
     */
    private void openNewWebViewActivity(String url) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("extra.url", url));
    }

    /**
     * Opens the gallery with request code REQUEST_TAKE_PHOTO + 1 (100); onActivityResult then
     * saves the image and leaves its Base64 in mResult. A non-numeric px or kb throws
     * NumberFormatException before the gallery opens.
     */
    private void choosePhoto(String px, String kb) {
        if (!StringUtils.isNullOrEmpty(px)) {
            mImagePx = Integer.valueOf(px);
        }
        if (!StringUtils.isNullOrEmpty(kb)) {
            mImageKb = Integer.valueOf(kb);
        }
        cameraManager.openGallery(REQUEST_TAKE_PHOTO + 1);
    }

    /**
     * Starts the watermark camera with willReturnPHOTOID false under REQUEST_TAKE_PHOTO (99);
     * onActivityResult then converts the camera file to Base64 with the current px and kb values
     * for the page to poll.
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

        // Example: cameraDirection "1" sends true; "0" or a missing value sends false.
        Intent intent = new Intent(new Intent(WebViewMainActivity.this, WaterCameraActivity.class));
        intent.putExtra("willReturnPHOTOID", false);
        intent.putExtra("cameraType", cameraType);
        intent.putExtra("cameraDirection", cameraDirectionNum == 1);

        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    //扫描二维码
    private void scan() {
        // The decoded text comes back under REQUEST_SCAN in the "extra.result" extra and is stored
        // in mResult for the page to read.
        Intent intent = new Intent(WebViewMainActivity.this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_SCAN);
    }

    //endregion

    //region promise 接收
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share SDK sees every result first because its share flows also return through this
        // activity.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            UMShareAPI.get(mContext).onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            CrashHandler.reportException(ex);
        }
        // Request codes handled here: 1 screen-capture consent, 96 scan, 98 and 100 gallery for
        // polling pages, 99 camera for polling pages, 101 camera for callback pages, 103 gallery
        // for callback pages, 199 normal photo. Polling flows write mResult; callback flows call
        // window.onAppImageTaked with an "appimg:" id that the resource client can later serve.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    // Keeps the consent result so later captures skip the dialog, builds the
                    // projection and mirror display, and waits 200 ms so the reader has a frame
                    // before capturing.
                    case REQUEST_MEDIA_PROJECTION:
                        mScreenShotResultData = data;
                        mScreenShotResultCode = resultCode;
                        setUpMediaProjection();
                        setUpVirtualDisplay();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //正式开始截屏
                                startCapture();
                            }
                        }, 200);
                        break;
                    case REQUEST_SCAN:
                        mResult = data.getStringExtra("extra.result");
                        break;
                    // The camera returns the photo id it chose; the file is stored locally under
                    // that id, and the page receives "appimg:" plus the id.
                    case REQUEST_RT_TAKEPHOTO://拍照完成
                        String photoID = data.getStringExtra("extra.result");
                        AttachmentManager mAttachmentManager = AttachmentManager.getInstance(mContext);
                        mAttachmentManager.saveTakedPicToLocal(cameraManager.getmCameraFile().getAbsolutePath(), photoID);
                        //获得回调返回值后，执行prompt
                        mWebView.evaluateJavascript("window.onAppImageTaked('" + "appimg:" + photoID + "')", null);
                        break;
                    case REQUEST_RT_TAKENORMALPHOTO://普通拍照完成
                        // A fresh UUID becomes the local id here, replacing any id set by an
                        // earlier URL request.
                        imageFileId = UUID.randomUUID().toString();
                        AttachmentManager mNormalPhotoControl = AttachmentManager.getInstance(mContext);
                        mNormalPhotoControl.saveTakedPicToLocal(cameraManager.getmCameraFile().getAbsolutePath(), imageFileId);
                        //获得回调返回值后，执行prompt
                        mWebView.evaluateJavascript("window.onAppImageTaked('" + "appimg:" + imageFileId + "')", null);
                        break;
                    case REQUEST_TAKE_PHOTO + 1://选择照片完成
                        // Gallery results arrive as a content Uri that is resolved to a file path;
                        // if no path can be resolved, nothing is saved and mResult is left
                        // unchanged.
                        Uri originalUri = data.getData();
                        if (originalUri != null) {
                            String imagePath = ImageUtils2.getImagePath(mContext, originalUri); // 获得用户选择的图片的完整路径
                            if (!StringUtils.isNullOrEmpty(imagePath)) {
                                AttachmentManager mTakePhotoControl = AttachmentManager.getInstance(mContext);
                                mTakePhotoControl.saveTakedPicToLocal(imagePath, imageFileId);
                                mResult = BitmapUtils.toBase64(
                                        imagePath,
                                        mImagePx,
                                        mImagePx,
                                        mImageKb);
                            }
                        }
                        break;
                    // Callback variant of the gallery flow: each picked image gets a new UUID, and
                    // the page is told through onAppImageTaked.
                    case REQUEST_RT_TAKEPHOTO + 2://Vue选择照片完成
                        originalUri = data.getData();
                        if (originalUri != null) {
                            String imagePath = ImageUtils2.getImagePath(mContext, originalUri); // 获得用户选择的图片的完整路径
                            if (!StringUtils.isNullOrEmpty(imagePath)) {
                                String Photoid = UUID.randomUUID().toString();
                                AttachmentManager mPhotoControl = AttachmentManager.getInstance(mContext);
                                mPhotoControl.saveTakedPicToLocal(imagePath, Photoid);
                                //获得回调返回值后，执行prompt
                                mWebView.evaluateJavascript("window.onAppImageTaked('" + "appimg:" + Photoid + "')", null);
                            }
                        }
                        break;
                    // Camera result for polling pages: BitmapUtils.toBase64 encodes the photo
                    // file, given mImagePx for both dimensions and mImageKb, and the file is then
                    // saved under the imageFileId from the request URL.
                    case REQUEST_TAKE_PHOTO:
                        //代理H5 Callback
                        mResult = BitmapUtils.toBase64(cameraManager.getmCameraFile().getAbsolutePath(), mImagePx, mImagePx, mImageKb);
                        AttachmentManager mAttachmentManager1 = AttachmentManager.getInstance(mContext);
                        mAttachmentManager1.saveTakedPicToLocal(cameraManager.getmCameraFile().getAbsolutePath(), imageFileId);
                        break;
                    case REQUEST_TAKE_PHOTO - 1:
                        originalUri = data.getData();
                        if (originalUri != null) {
                            String imagePath = ImageUtils2.getImagePath(this, data.getData()); // 获得用户选择的图片的完整路径
                            if (!StringUtils.isNullOrEmpty(imagePath)) {
                                AttachmentManager mAllTakePhotoControl = AttachmentManager.getInstance(mContext);
                                mAllTakePhotoControl.saveTakedPicToLocal(imagePath, imageFileId);
                                mResult = BitmapUtils.toBase64(
                                        imagePath,
                                        mImagePx,
                                        mImagePx,
                                        mImageKb);
                            }
                        }
                        break;
                }
            } catch (NullPointerException exception) {
                // A missing result Intent or camera file surfaces as a NullPointerException that
                // is logged and dropped.
                Log.d("error:", exception.getMessage());
            }
        } else {

            // On cancellation, polling flows, scan included, see the "ImageCanceled" marker in
            // mResult, and callback flows get window.onAppImageCanceled; other request codes, such
            // as the normal photo, are ignored.
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    mResult = "ImageCanceled";
                    break;
                case REQUEST_TAKE_PHOTO + 1:
                    mResult = "ImageCanceled";
                    break;
                case REQUEST_SCAN:
                    mResult = "ImageCanceled";
                    break;
                case REQUEST_RT_TAKEPHOTO:
                    mWebView.evaluateJavascript("window.onAppImageCanceled()", null);
                    break;
                case REQUEST_RT_TAKEPHOTO + 2:
                    mWebView.evaluateJavascript("window.onAppImageCanceled()", null);
                    break;
            }

        }
    }

    //endregion

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * A view that uses this activity as its click listener closes the activity.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the grant result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only a parked take-photo URL is replayed; a takeVuePhoto request leaves mPendingPhotoUrl
        // null, so the page has to ask again.
        if (requestCode == RC_CAMERA_PERM && mPendingPhotoUrl != null) {
            dispatchUrl(mPendingPhotoUrl);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // For each permission denied with no rationale left to show, a dialog points the user to
        // the app settings; its request code is RC_LOCATION_PERM for fine location and
        // RC_CAMERA_PERM for anything else.
        for (String perm : perms) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
            if (!showRationale) {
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
    //region 改变状态栏颜色


    /**
     * 状态栏ARGB值
     */
    private static int Alpha = 0;
    /**
     * Static channel values shared by the bridge and the color methods; only ColorByArgb reads
     * Alpha, so ColorByRgb always paints an opaque color.
     */
    private static int Red = 0;
    private static int Green = 0;
    private static int Blue = 0;

    /**
     * Bridge object registered as SetStateColorAndroid; each call stores the channels in the
     * static fields and then repaints the status bar.
     */
    class SetStateColorAndroid {
        /**
         * 通过Alpha，Red，Green，Blue设置状态栏颜色（android>5.0）
         *
         * @param H5Alpha
         * @param H5Red
         * @param H5Green
         * @param H5Blue
         */
        @JavascriptInterface
        public void SetStateColorByArgb(int H5Alpha, int H5Red, int H5Green, int H5Blue) {
            // Example: SetStateColorByArgb(128, 255, 0, 0) paints a half-transparent red.
            Alpha = H5Alpha;
            Red = H5Red;
            Green = H5Green;
            Blue = H5Blue;
            ColorByArgb();
        }

        /**
         * 通过Red，Green，Blue设置状态栏颜色（android>5.0）
         *
         * @param H5Red
         * @param H5Green
         * @param H5Blue
         */
        @JavascriptInterface
        public void SetStateColorByRgb(int H5Red, int H5Green, int H5Blue) {
            Red = H5Red;
            Green = H5Green;
            Blue = H5Blue;
            ColorByRgb();
        }
    }

    /**
     * Posts the change to the UI thread because the bridge may call from another thread. Below
     * Lollipop it does nothing, and any window error is shown as a toast. The flags are swapped so
     * the window draws the status bar background itself instead of a translucent bar.
     */
    public void ColorByRgb() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Window window = getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.rgb(Red, Green, Blue));
                    } catch (Exception ex) {
                        ToastUtils.longToast(WebViewMainActivity.this, ex.toString());
                    }
                }
            }
        });
    }

    /**
     * Works like ColorByRgb but passes the stored Alpha through Color.argb.
     */
    public void ColorByArgb() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Window window = getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.argb(Alpha, Red, Green, Blue));
                    } catch (Exception ex) {
                        ToastUtils.longToast(WebViewMainActivity.this, ex.toString());
                    }
                }
            }
        });
    }
    //endregion

    //enumerate the scan result
    class XrmImageData {
        /**
         * Returns the current mailbox value without clearing it; pages call clearImageData after
         * reading so the next poll does not return the same result again.
         */
        @JavascriptInterface
        public String getXrmImageData() {
            return mResult;
        }

        @JavascriptInterface
        public void clearImageData() {
            mResult = "";
        }

        //使用Vue拍照方法 返回在本地存儲的imageFileId 需要开发人员自己根据返回id保存
        @JavascriptInterface
        public void takeVuePhoto(String cameraType, int cameraDirection) {
            // Callback-style camera. If permission is missing, it only requests it and clears
            // mPendingPhotoUrl, so no photo is taken. Otherwise it opens the watermark camera with
            // willReturnPHOTOID true under REQUEST_RT_TAKEPHOTO, whose result reaches
            // onAppImageTaked.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(WebViewMainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mPendingPhotoUrl = null;
                EasyPermissions.requestPermissions(WebViewMainActivity.this, RC_CAMERA_PERM, Manifest.permission.CAMERA);
            } else {
                Intent intent = new Intent(new Intent(WebViewMainActivity.this, WaterCameraActivity.class));
                intent.putExtra("willReturnPHOTOID", true);
                intent.putExtra("cameraType", cameraType);
                intent.putExtra("cameraDirection", cameraDirection == 1);
                startActivityForResult(intent, REQUEST_RT_TAKEPHOTO);
            }
        }

        @JavascriptInterface
        public void takeVuePhoto() {
            // Uses an empty camera type and direction 0, which becomes false.
            takeVuePhoto("", 0);
        }

        //Vue选取照片
        @JavascriptInterface
        public void chooseVuePhoto() {
            // Opens the gallery under REQUEST_RT_TAKEPHOTO + 2 (103); the chosen image is stored
            // under a new UUID and reported through onAppImageTaked.
            cameraManager.openGallery(REQUEST_RT_TAKEPHOTO + 2);
        }

        //使用ID删除本地相片
        @JavascriptInterface
        public String rtDelPhotoById(String Id) {
            // Returns the id when a deletion was requested and "" for a null or empty id, so the
            // page can tell the two cases apart.
            if (!StringUtils.isNullOrEmpty(Id)) {
                AttachmentManager mAttachmentManager = AttachmentManager.getInstance(mContext);
                mAttachmentManager.DelTakedPicFromLocal(Id);
                return Id;
            } else {
                return "";
            }
        }

        //根據id 自動進行上傳圖片
        @JavascriptInterface
        public void uploadVuePhoto(final String moduleType, final String objectId, String localId) {
            // Uploads with the default limits of 50 KB and 800 px, passed in the order kb, then
            // px.
            this.uploadVuePhoto(moduleType, objectId, localId, 50, 800);
        }

        //根據id 自動進行上傳圖片 自定義壓縮參數
        @JavascriptInterface
        public void uploadVuePhoto(final String moduleType, final String objectId, String localId, int kb, int px) {
            // Strips the "appimg:" prefix so both forms of the id work: "appimg:abc" and "abc"
            // both upload id "abc" as "abc.jpeg". The page receives onAppImageUploaded with the
            // server reply, or with "Error:" plus the message on failure.
            if (StringUtils.isNullOrEmpty(localId)) {
                return;
            }
            FileUploadModel fileUploadModel = new FileUploadModel();
            fileUploadModel.setId(localId.replace("appimg:", ""));
            fileUploadModel.setModuleType(moduleType);
            fileUploadModel.setObjectId(objectId);
            fileUploadModel.setFileName(localId.replace("appimg:", "") + ".jpeg");
            if (fileUploadModel.getId() == null) {
                return;
            }
            AttachmentManager mAttachmentManager = AttachmentManager.getInstance(mContext);
            mAttachmentManager.UpLoadFileToServer(fileUploadModel, kb, px, new RestClient.Callback<String>(String.class) {
                @Override
                public void onSuccess(String data) {
                    // The view may already be destroyed when the upload finishes, since onDestroy
                    // clears mWebView.
                    if (mWebView != null)
                        mWebView.evaluateJavascript("window.onAppImageUploaded('" + data + "')", null);
                }

                @Override
                public void onError(String data) {
                    if (mWebView != null)
                        mWebView.evaluateJavascript("window.onAppImageUploaded('" + "Error:" + data + "')", null);
                    super.onError(data);
                }
            });
        }
    }

    /**
     * Registered as WebLoadFinished; its method has an empty body, so page calls to it have no
     * native effect.
     */
    class WebLoadFinished {
        @JavascriptInterface
        public void WebLoadFinished() {
        }
    }

    //region 分享页面

    class PageState {
        /**
         * Lets pages read and set the back-key mode held in the static pagestate; a new value
         * takes effect on the next back release.
         */
        @JavascriptInterface
        public int getPageState() {
            return pagestate;
        }

        @JavascriptInterface
        public void setPageState(int viewpagestate) {
            pagestate = viewpagestate;
        }
    }

    /**
     * Share bridge: builds share media from the page's arguments and opens either the share panel
     * or a single platform, with umShareListener driving the progress dialog.
     */
    class ShareData {
        @JavascriptInterface
        public void ShareUrlData(String url, String Tittle, String Description, String ImageDataId, String ShareTo) {
            // An empty url, title or description falls back to a default address or to texts built
            // from the app name; a non-empty title or description is URI-decoded. A null argument
            // throws from equals before anything is shared.
            if (url.equals("")) {
                url = "http://www.vendor.example/";
            }
            UMWeb web = new UMWeb(url);
            if (Tittle.equals("")) {
                web.setTitle(AppUtils.getAppName(WebViewMainActivity.this) + "的分享");//标题
            } else {
                web.setTitle(Uri.decode(Tittle));//标题
            }
            if (Description.equals("")) {
                web.setDescription(AppUtils.getAppName(WebViewMainActivity.this) + "的链接分享");//描述
            } else {
                web.setDescription(Uri.decode(Description));//描述
            }
            try {
                Bitmap mBitmap = null;
                // For the thumbnail, a given image id is looked up in the local attachment cache
                // under its tenant-coded download URL, and a null id uses the default header
                // drawable. When the bytes are missing or decoding fails, the link is shared
                // without a thumbnail.
                if (ImageDataId != null) {
                    String ImageUrl = "/FileDownloadHandler.ashx?moduleType=attachment&fileid=" + ImageDataId + "&fileext=.jpeg&token=" + AppUtils.getUserToken(WebViewMainActivity.this);
                    ImageUrl = AppUtils.addTenantCode(mContext, ImageUrl);
                    AttachmentManager mAttachmentManager = AttachmentManager.getInstance(mContext);
                    byte[] byteArray = mAttachmentManager.getImageDataFromLocal(ImageUrl);
                    if (byteArray != null) {
                        mBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    }
                } else {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
                }
                if (mBitmap != null) {
                    web.setThumb(new UMImage(WebViewMainActivity.this, mBitmap));
                }
            } catch (Exception ex) {
                Log.d("shareError:", ex.getMessage());
            }

            // "wx" in any case shares straight to WEIXIN; anything else, including null or empty,
            // opens the panel with seven targets.
            if (!StringUtils.isNullOrEmpty(ShareTo) && ShareTo.toLowerCase().equals("wx")) {
                new ShareAction(WebViewMainActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web).setCallback(umShareListener).share();
            } else {
                new ShareAction(WebViewMainActivity.this).withMedia(web).setDisplayList(SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS,
                        SHARE_MEDIA.MORE)
                        .setCallback(umShareListener)
                        .open();
            }
        }

        /**
         * 按附件ID分享本地缓存的图片
         *
         * @param ImageId
         */
        @JavascriptInterface
        public void SharePicDataId(String ImageId) {
            // Shares a locally cached attachment image by id; the finally block also recycles any
            // leftover screenshot bitmap. If no image could be built, nothing is shared and the
            // page gets no signal.
            UMImage image = null;
            try {
                Bitmap mBitmap = null;
                if (ImageId != null) {
                    String url = "/FileDownloadHandler.ashx?moduleType=attachment&fileid=" + ImageId + "&fileext=.jpeg&token=" + AppUtils.getUserToken(WebViewMainActivity.this);
                    url = AppUtils.addTenantCode(mContext, url);
                    AttachmentManager mAttachmentManager = AttachmentManager.getInstance(mContext);
                    byte[] byteArray = mAttachmentManager.getImageDataFromLocal(url);
                    if (byteArray != null) {
                        mBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    }
                } else {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
                }
                if (mBitmap != null) {
                    image = new UMImage(WebViewMainActivity.this, mBitmap);
                }
            } catch (Exception ex) {
                ex.getMessage();
            } finally {
                if (mScreenShotBitmap != null) {
                    mScreenShotBitmap.recycle();
                    mScreenShotBitmap = null;
                }
            }
            if (image != null) {
                // Scale compression with PNG output is set before the panel opens.
                image.compressStyle = UMImage.CompressStyle.SCALE;
                image.compressFormat = Bitmap.CompressFormat.PNG;
                new ShareAction(WebViewMainActivity.this).withText("决策易").withMedia(image).setDisplayList(SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS,
                        SHARE_MEDIA.MORE)
                        .setCallback(umShareListener)
                        .open();
            }

        }

        /**
         * 分享base64编码的图片
         *
         * @param ImageData
         */
        @JavascriptInterface
        public void SharePicData(String ImageData) {//ImageData为base64图片转码的数据
            // Shares an image sent as Base64 text; decode errors go to umShareListener.onError,
            // which hides the dialog and shows a failure toast. A null argument shares the default
            // header drawable instead.
            UMImage image = null;
            try {
                Bitmap mBitmap;
                if (ImageData != null) {
                    byte[] byteArray = Base64.decodeBase64(ImageData);
                    mBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                } else {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
                }
                image = new UMImage(WebViewMainActivity.this, mBitmap);
            } catch (Exception ex) {
                umShareListener.onError(SHARE_MEDIA.MORE, ex);
            } finally {
                if (mScreenShotBitmap != null) {
                    mScreenShotBitmap.recycle();
                    mScreenShotBitmap = null;
                }
            }
            if (image != null) {
                image.compressStyle = UMImage.CompressStyle.SCALE;
                image.compressFormat = Bitmap.CompressFormat.PNG;
                new ShareAction(WebViewMainActivity.this).withText("决策易").withMedia(image).setDisplayList(SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS,
                        SHARE_MEDIA.MORE)
                        .setCallback(umShareListener)
                        .open();
            }
        }

        /**
         * On Lollipop and later, all arguments are ignored and a real screenshot is taken and
         * shared. On older systems it shares a link instead, filling empty arguments with defaults
         * and passing "ALL" so the full panel opens.
         */
        @JavascriptInterface
        public void ScreenShot(String url, String Tittle, String Description, String ImageData) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startScreenShot();
            } else {
                if (url.equals("")) {
                    url = "http://www.vendor.example/SiteServer/WeiXin/crmdown.html";
                }
                if (Tittle.equals("")) {
                    Tittle = "向你推荐一款好用的“医药行业CRM”APP，叫" + AppUtils.getAppName(WebViewMainActivity.this) + "...";
                }
                if (Description.equals("")) {
                    Description = "移动营销，掌上决策。管理你的日常客户拜访，考勤等行为";
                }

                ShareUrlData(url, Tittle, Description, ImageData, "ALL");
            }
        }

    }

    //endregion

    //region 截屏部分

    Handler handler = new Handler() {
        // Created as a field of the activity on the main thread, this handler receives the message
        // from startCapture, stamps the share logo at the bottom right of the screenshot and opens
        // the share panel. The last argument is the width-to-height ratio; for example, 1080 by
        // 1920 gives 0.5625.
        @Override
        public void handleMessage(Message msg) {
            BitmapDrawable shareLogo = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_sharelogo);
            ShareScreenShotPicData(ImageUtils.createWaterMaskRightBottom(mScreenShotBitmap, shareLogo.getBitmap(), 64, 64, 270, 60, ((double) mScreenShotBitmap.getWidth()) / mScreenShotBitmap.getHeight()));
        }
    };

    /**
     * The progress dialog shown when a share starts is hidden on result, error or cancel, or after
     * 3000 ms at the latest.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            mProgressDialog.show();
            new Handler().postDelayed(new Runnable(){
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
            ToastUtils.shortToast(WebViewMainActivity.this, " 分享失败");
            if (throwable != null) {
                Log.d("throw", "throw:" + throwable.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            mProgressDialog.hide();
            ToastUtils.shortToast(WebViewMainActivity.this, " 已取消分享");
        }
    };

    /**
     * Records the default display's size and density and creates an RGBA_8888 ImageReader holding
     * at most two frames, which every later capture mirrors into. If the window service is
     * missing, the reader and the projection manager stay null.
     */
    private void createEnvironment() {
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager != null) {
            Display DefaultDisplay = mWindowManager.getDefaultDisplay();
            mWindowWidth = DefaultDisplay.getWidth();
            mWindowHeight = DefaultDisplay.getHeight();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
            mScreenDensity = displayMetrics.densityDpi;

            mImageReader = ImageReader.newInstance(mWindowWidth, mWindowHeight, PixelFormat.RGBA_8888, 2);
            mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    /**
     * When a projection can start right away, capture follows after 200 ms; otherwise the consent
     * screen opens, and onActivityResult schedules the capture once the user agrees.
     */
    private void startScreenShot() {
        boolean startResult = startScreenCapture();
        if (startResult) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //正式开始截屏
                    startCapture();
                }
            }, 200);
        }
    }

    /**
     * Three cases: an active projection only needs a new virtual display; a saved consent result
     * rebuilds the projection first; with neither, the system consent screen is launched, and
     * false tells the caller to wait.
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
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
            return false;
        }
    }

    /**
     * Reads the newest frame from the reader; if none has arrived yet, it tears the projection
     * down and gives up without any message.
     */
    private void startCapture() {
        Image image = mImageReader.acquireLatestImage();

        //有时候获取不到或者获取到的stream为空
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
        // Rows may carry padding beyond the pixels. Example: width 1080, pixel stride 4 and row
        // stride 4352 give 32 padding bytes, so the bitmap is created 1088 pixels wide and then
        // cropped back to 1080.
        int rowPadding = rowStride - pixelStride * width;
        //建议配置RGB_565，使用RGB_8888虽然清晰但是容易OOM（此处Bitmap.Config.ARGB_4444已经过期）
        mScreenShotBitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_4444);
        mScreenShotBitmap.copyPixelsFromBuffer(buffer);
        mScreenShotBitmap = Bitmap.createBitmap(mScreenShotBitmap, 0, 0, width, height);

        // The frame is closed and the projection stopped right after copying, so no projection
        // stays active after a screenshot; the next one is rebuilt from the saved consent result.
        image.close();
        //关闭
        stopScreenCapture();
        mScreenShotBitmap = ImageUtils2.ImageCropWithRect(WebViewMainActivity.this, mScreenShotBitmap);
        handler.sendEmptyMessage(0);
    }

    /**
     * The null checks let this run more than once, e.g. after a capture and again in onDestroy.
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
     * Needs the consent code and data saved from REQUEST_MEDIA_PROJECTION.
     */
    private void setUpMediaProjection() {
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mScreenShotResultCode, mScreenShotResultData);
    }

    /**
     * Needs both mMediaProjection and mImageReader; the virtual display mirrors the screen, at the
     * recorded size and density, into the reader's surface.
     */
    private void setUpVirtualDisplay() {
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture", mWindowWidth, mWindowHeight, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
    }

    /**
     * Falls back to the default header drawable when the bitmap cannot be wrapped, so the share
     * panel opens even without a screenshot.
     */
    public void ShareScreenShotPicData(Bitmap mShareBitmap) {
        //拉起分享面板
        UMImage image;
        try {
            image = new UMImage(WebViewMainActivity.this, mShareBitmap);
        } catch (Exception ex) {
            image = new UMImage(WebViewMainActivity.this, R.drawable.default_header);
        }
        image.compressStyle = UMImage.CompressStyle.SCALE;
        image.compressFormat = Bitmap.CompressFormat.PNG;
        new ShareAction(WebViewMainActivity.this).withText(AppUtils.getAppName(WebViewMainActivity.this))
                .withMedia(image)
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS,
                        SHARE_MEDIA.MORE).setCallback(umShareListener).open();
    }
    //endregion

    public RestClient getRestClient() {
        // Creates the client once and refreshes its token on every call, so a token changed after
        // the first call is picked up; with no stored token, setToken is skipped and the client
        // keeps the token it already had.
        if (mRestClient == null) {
            mRestClient = new RestClient(mContext);
        }
        if (!StringUtils.isNullOrEmpty(AppUtils.getUserToken(mContext))) {
            mRestClient.setToken(AppUtils.getUserToken(mContext));
        }
        return mRestClient;
    }
}
