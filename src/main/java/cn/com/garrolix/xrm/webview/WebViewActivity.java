/*
 * Hosts a Crosswalk web view that shows hybrid HTML5 pages and turns specially marked navigation
 * URLs into native actions. The start URL comes from the EXTRA_URL intent extra, is normalised by
 * prepareUrl and loaded in onXWalkReady. Later navigations pass through shouldOverrideUrlLoading
 * into dispatchUrl, which opens new instances of this activity, starts the gallery, camera,
 * scanner, file viewer or mail chooser, or lets the view navigate. Photo and scan results come
 * back in onActivityResult and are stored in mResult, which the page reads and clears through the
 * XrmImageData and XrmScanData script objects. A camera request made without permission parks its
 * URL in mPendingPhotoUrl and replays it once EasyPermissions reports the grant.
 */
package cn.com.garrolix.xrm.webview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.image.BitmapUtils;
import cn.com.garrolix.corelib.image.ImageUtils2;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.utils.URLUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.attachment.FileDownloadTask;
import cn.com.garrolix.xrm.camera.CameraManager;
import cn.com.garrolix.xrm.jsbridge.XrmDeviceData;
import cn.com.garrolix.xrm.jsbridge.XrmGeoLocation;
import cn.com.garrolix.xrm.version.VersionManager;

import com.zxing.activity.CaptureActivity;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewActivity extends XWalkActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Markers matched against the lowercased URL in dispatchUrl; for the two "@" markers, the text
     * after the marker is the target URL, and prepareUrl cuts it out the same way.
     */
    private static final String KEYWORD_OPEN_NEW = "opennew@";
    private static final   String KEYWORD_OPEN_HEADER = "openheader@";
    private static final String KEYWORD_TAKE_PHOTO = "take-photo";
    private static final String KEYWORD_CHOOSE_PHOTO = "choose-photo";
    private static final String KEYWORD_SCAN = "scan";
    private static final String KEYWORD_OPEN_FILE = "filedownloadhandler.ashx";
    private static final String KEYWORD_LANDSCAPE = "app:hp@";
    /**
     * Request code for CaptureActivity; onActivityResult matches it to store the scanned text.
     */
    public static final  int REQUEST_SCAN = 96;
    private static final int RC_LOCATION_PERM = 123;
    private static final int RC_CAMERA_PERM = 124;

    public static final  String EXTRA_URL = "extra.url";

    protected XWalkView mWebView;
    String s;
    /**
     * Holds the last scan text or Base64 image for the page. Only clearImageData empties it, so a
     * value stays readable until the page clears it or a newer result replaces it.
     */
    private String mResult = "";
    /**
     * Defaults for image size and weight: each photo request may override them with its px and kb
     * parameters, and an override stays in force for later requests that omit them.
     */
    private int mImagePx = 800;
    private int mImageKb = 100;
    CompositeDisposable disposables;
    private String mTempFileAbsolutePath;
    private CameraManager cameraManager;
    /**
     * URL of a take-photo request that waits for the camera permission; onPermissionsGranted
     * passes it to dispatchUrl again.
     */
    private String mPendingPhotoUrl;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings and clients are set up in initViews before the view is attached; nothing loads
        // here, because loading waits for onXWalkReady.
        if(mWebView == null){
            mWebView = new XWalkView(this, this);
            mWebView.setAcceptLanguages("zh-CN");
        }
        initViews();
        setContentView(mWebView);

        cameraManager = new CameraManager(this);

        Red =128;
        Green =186;
        Blue =255;
        ColorByRgb();
    }

    /**
     * Static, so every instance shares these values; onCreate sets them before each ColorByRgb
     * call.
     */
    private static int Red=0,Green=0,Blue=0;
    public  void  ColorByRgb() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setStatusBarColor exists from API 21. Clearing the translucent flag and asking
                // to draw the bar background are both needed for the colour to show, and older
                // devices keep their default bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Window window = WebViewActivity.this.getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                        window.setStatusBarColor(Color.rgb(Red, Green, Blue));
                    } catch (Exception ex) {
                        ToastUtils.longToast(WebViewActivity.this, ex.toString());
                    }
                }
            }
        });
    }
    @Override
    protected void onXWalkReady() {
        try {
            // The extra may be an absolute URL, the target cut out of an opennew@ or openheader@
            // link, or a relative page path; prepareUrl turns a null or empty extra into "".
            String url = getIntent().getStringExtra(EXTRA_URL);
            mWebView.load(prepareUrl(this, url), null);

        } catch (Throwable throwable) {
            // Any failure while preparing or loading reports the throwable and closes the screen
            // instead of leaving a blank view.
            CrashHandler.reportException(throwable);
            finish();
        }

    }

    //点击edittext外的其他部位隐藏键盘
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the initial press is handled, and the event still goes on to the superclass.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(getCurrentFocus()!=null
                    && getCurrentFocus().getWindowToken()!=null)
            {
                InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposables != null)
            disposables.dispose();
    }

    protected int getLayoutResId() {
        return R.layout.activity_webview;
    }

    protected void initViews() {
        // Image loading stays off until onPageLoadStopped switches it on, and it stays on for
        // every later page in this view.
        mWebView.getSettings().setLoadsImagesAutomatically(false);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setUIClient(new XWalkUIClient(mWebView) {
            @Override
            public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
                //region 如果页面包含app/close字符串，则关闭页面。
                if (url.contains("app/close")) {
                    // The activity finishes and the view is also detached from its parent, so the
                    // closing page stops being shown before the usual completion handling, which
                    // is skipped.
                    finish();
                    if (mWebView.getParent() != null) {
                        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                    }
                    return;
                }
                super.onPageLoadStopped(view, url, status);
            }
        });

        mWebView.setResourceClient(new XWalkResourceClient(mWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                try {
                    // True means dispatchUrl handled the URL natively and the view must not
                    // navigate to it.
                    if (dispatchUrl(url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                } catch (android.content.ActivityNotFoundException ex) {
                    // ActivityNotFoundException can come from downloadFile when no app handles the
                    // URL. Any other exception, such as a non-numeric px or kb, is swallowed, and
                    // the method falls through to return false, which leaves the navigation to the
                    // view.
                    ToastUtils.longToast(WebViewActivity.this, "手机上未安装软件，无法打开此文件！");
                }
                catch(Exception ex){

                }
                return false;
            }
        });



        mWebView.addJavascriptInterface(XrmDeviceData.getInstance(this), "XrmDeviceData");
        mWebView.addJavascriptInterface(XrmGeoLocation.getInstance(this), "XrmDeviceGeo");
        // Two separate instances are registered under two names, but both read and clear the same
        // mResult field of this activity.
        mWebView.addJavascriptInterface(new XrmImageData(), "XrmImageData");
        mWebView.addJavascriptInterface(new XrmImageData(), "XrmScanData");


    }

    class XrmImageData {
        @JavascriptInterface
        public String getXrmImageData() {
            return mResult;
        }

        @JavascriptInterface
        public void clearImageData() {
            mResult = "";
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //region 判断是否按下返回键。
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            //region 模拟触发android的返回按钮
            mWebView.evaluateJavascript("fireAndroidBackClick();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // The script's return value arrives as text; only "0" keeps the activity open,
                    // and every other value closes it. The key-up is consumed either way.
                    if (!s.equals("0")) {
                        finish();
                    }
                }
            });
            //endregion
            return true;
        }
        //endregion 判断是否按下返回键。
        return super.dispatchKeyEvent(event);
    }

    private String prepareUrl(Context context, String url) {
        if (!StringUtils.isNullOrEmpty(url)) {
            url = url.replace("http//", "http://").replace("https//", "https://");
            String lowerCaseUrl = url.toLowerCase(Locale.getDefault());

            if (lowerCaseUrl.contains("orientation=landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            //region 处理返回URL
            if (lowerCaseUrl.startsWith("http")) {
                // Absolute http and https URLs are loaded unchanged, after the orientation check
                // above.
                return url;
            } else if (lowerCaseUrl.contains(KEYWORD_OPEN_NEW)){
                // E.g. "x/opennew@/crm/detail" yields "/crm/detail" as is, without the hybrid
                // index.html prefix added below.
                return url.substring(url.indexOf(KEYWORD_OPEN_NEW) + KEYWORD_OPEN_NEW.length());

            } else if (lowerCaseUrl.contains(KEYWORD_OPEN_HEADER)) {
                return url.substring(url.indexOf(KEYWORD_OPEN_HEADER) + KEYWORD_OPEN_HEADER.length());
            }
            //endregion

            if (lowerCaseUrl.contains("orientation=landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            //region 处理非法URL
            if (!url.startsWith("/")) {
                // The hash route must start with "/", so "a/b" becomes "/a/b".
                url = "/" + url;
            }

            //region 处理 HTML5 Hybird 前端页面路径
            boolean debuggable = AppUtils.isHtmlDebuggable(context);
            if (debuggable) {
                // Debug builds load the pages from the app server; otherwise they come from the
                // local HTML5 directory that VersionManager provides.
                url = APPServerUriUtil.GetServerUrl(context) + "/debug/index.html#" + url;
            } else {
                url = "file:///" + VersionManager.getInstance(context).getHtml5Dir() + "/index.html#" + url;
            }
            //endregion
            return url;
        }

        return "";
    }

    /**
     * The first matching marker wins, so a URL containing both "opennew@" and "take-photo" only
     * opens a new activity. Returns false for empty input or when no marker matches.
     */
    private boolean dispatchUrl(String url) {
        if (StringUtils.isNullOrEmpty(url)) {
            return false;
        }

        String lowerCaseUrl = url.toLowerCase(Locale.getDefault());
        if (lowerCaseUrl.contains(KEYWORD_OPEN_NEW)) {
            // The cut position comes from the original string, so the target keeps its case; the
            // new activity passes it through prepareUrl again.
            openNewWebViewActivity(url.substring(url.indexOf(KEYWORD_OPEN_NEW) + KEYWORD_OPEN_NEW.length()));
            return true;
        } else if (lowerCaseUrl.contains(KEYWORD_OPEN_HEADER)) {
            openNewWebViewActivity(url.substring(url.indexOf(KEYWORD_OPEN_HEADER) + KEYWORD_OPEN_HEADER.length()));
            return true;
        } else if (lowerCaseUrl.contains(KEYWORD_CHOOSE_PHOTO)) {
            // px and kb are read from the query string; a missing one leaves the stored value
            // unchanged.
            String px = URLUtils.getParamValue(url, "px");
            String kb = URLUtils.getParamValue(url, "kb");
            choosePhoto(px, kb);
            return true;
        } else if (lowerCaseUrl.contains(KEYWORD_TAKE_PHOTO)) {
            String px = URLUtils.getParamValue(url, "px");
            String kb = URLUtils.getParamValue(url, "kb");
            // Runtime permission checks apply only from API 23; older versions get the camera
            // right away.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The whole URL is kept so that, once permission is granted, dispatchUrl runs
                    // again, now finds the permission and calls takePhoto.
                    mPendingPhotoUrl = url;
                    EasyPermissions.requestPermissions(this, RC_CAMERA_PERM, Manifest.permission.CAMERA);
                } else {
                    takePhoto(px, kb);
                }
            } else {
                takePhoto(px, kb);
            }
            return true;
        } else if (lowerCaseUrl.matches(".*\\b" + KEYWORD_SCAN + "([?#].*)?")) {
            scan();
            return true;
        } else if (lowerCaseUrl.contains(KEYWORD_OPEN_FILE)) {
            String download = URLUtils.getParamValue(url, "download");
            // download=1 hands the URL to an outside app through ACTION_VIEW; any other value, or
            // none, downloads a copy into the temp directory.
            if (!StringUtils.isNullOrEmpty(download) && download.equals("1")) {
                downloadFile(url);
            } else {
                viewFile(url);
            }
            return true;
        } else if (lowerCaseUrl.contains("open-email")) {
            try {
                // Opens a chooser of mail apps; when none is installed the user gets a toast and
                // the URL still counts as handled.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                startActivity(Intent.createChooser(intent, "打开邮件"));
            }catch(android.content.ActivityNotFoundException ex){
                ToastUtils.longToast(this,"您的手机未安装任何邮件客户端！");
            }
            return true;
        }
        return false;
    }

    private void openNewWebViewActivity(String url) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra(EXTRA_URL, url));
    }


    private void choosePhoto(String px, String kb) {

        // Integer.valueOf throws NumberFormatException on a non-numeric value; it reaches the
        // catch in shouldOverrideUrlLoading, and the gallery is not opened.
        if (!StringUtils.isNullOrEmpty(px)) {
            mImagePx = Integer.valueOf(px);
        }

        if (!StringUtils.isNullOrEmpty(kb)) {
            mImageKb = Integer.valueOf(kb);
        }

        cameraManager.openGallery(CameraManager.REQUEST_CHOOSE_PHOTO);
    }

    private void takePhoto(String px, String kb) {
        if (!StringUtils.isNullOrEmpty(px)) {
            mImagePx = Integer.valueOf(px);
        }

        if (!StringUtils.isNullOrEmpty(kb)) {
            mImageKb = Integer.valueOf(kb);
        }

        // The captured file is later read in onActivityResult through
        // cameraManager.getmCameraFile().
        cameraManager.takephoto(2, 1);
    }

    private void scan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_SCAN);
    }

    private void viewFile(String url) {
        File tempdir = Environment.getTempDirectory(this);
        String fileId = URLUtils.getParamValue(url, "fileid");
        String fileExt = URLUtils.getParamValue(url, "fileext");
        // The local name is "<fileid>.<fileext>", so a missing parameter shows up as part of the
        // name.
        String fileName = fileId + "." + fileExt;
        // Rejects names that resolve outside the temp directory, e.g. a fileid of "../x"; in that
        // case nothing is downloaded.
        if (!isInsideDirectory(tempdir, new File(tempdir, fileName))) {
            return;
        }
        // The path is remembered so that onResume deletes this copy when the user returns from
        // viewing it.
        mTempFileAbsolutePath = tempdir.getAbsolutePath() + "/" + fileName;

        // Removes any older file already at this path before the new download writes there.
        deleteTempFileIfExists();
        FileDownloadTask downloadTask = new FileDownloadTask(this, tempdir.getAbsolutePath(), fileName, null, false);
        downloadTask.execute(url);
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/tmp/ab" from counting as inside
            // "/tmp/a".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    private void downloadFile(String url) {
        Intent intent = new Intent();
        //设置intent的动作为可视化动作view（根据Uri中的数据自动判断）
        intent.setAction(Intent.ACTION_VIEW);
        // The system picks the handling app from the URI; when none exists, startActivity throws
        // ActivityNotFoundException, which shouldOverrideUrlLoading turns into a toast.
        Uri content_url = Uri.parse(url);
        //设置intent的Data属性。
        intent.setData(content_url);
        //跳转
        startActivity(intent);

    }

    private void deleteTempFileIfExists() {
        // Nothing to delete before the first viewFile call.
        if (StringUtils.isNullOrEmpty(mTempFileAbsolutePath)) {
            return;
        }

        File temp = new File(mTempFileAbsolutePath);
        if (temp.exists()) {
            temp.delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave mResult as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        String path;
        switch (requestCode) {
            case REQUEST_SCAN:
                // The scanner returns its text under "extra.result"; it replaces any stored image.
                mResult = data.getStringExtra("extra.result");
                break;
            case CameraManager.REQUEST_CHOOSE_PHOTO:
                Uri originalUri = data.getData(); // 获得图片的uri
                if (originalUri != null) {
                    // Resolves the content URI to a file path through the DATA column; if the
                    // query yields no cursor, mResult stays unchanged.
                    String[] proj = {MediaStore.Images.Media.DATA}; // 将图片URI转换成储存路径
                    Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        path = cursor.getString(column_index);
                        cursor.close();
                        // The image is scaled to fit mImagePx in both width and height and to
                        // about mImageKb, then encoded as Base64.
                        mResult = BitmapUtils.toBase64(path, mImagePx, mImagePx, mImageKb);
                    }
                }
                break;
            case CameraManager.SELECT_PIC_KITKAT:
                // This request code returns a URI that ImageUtils2 turns into a file path instead
                // of the cursor query above.
                originalUri = data.getData();
                if (originalUri != null) {
                    path = ImageUtils2.getImagePath(this, data.getData());
                    mResult = BitmapUtils.toBase64(path, mImagePx, mImagePx, mImageKb);
                }
                break;
            case CameraManager.REQUEST_RT_TAKENORMALPHOTO:
                path = cameraManager.getmCameraFile().getAbsolutePath();
                mResult = BitmapUtils.toBase64(path, mImagePx, mImagePx, mImageKb);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity comes back, e.g. after an outside viewer, so the copy made
        // by viewFile does not stay in the temp directory.
        deleteTempFileIfExists();
    }

    @Override
    public void onClick(View view) {
        // Any view that uses this activity as its click listener closes the screen.
        finish();
    }



    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only a camera grant with a parked URL replays the photo request; other grants do nothing
        // here.
        if (requestCode == RC_CAMERA_PERM && mPendingPhotoUrl != null) {
            dispatchUrl(mPendingPhotoUrl);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        for (String perm : perms) {
            // Once a permission has been denied, a false answer here means the system will no
            // longer show its own prompt, so the user is sent to the app settings dialog instead.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {

                // The dialog's request code is RC_LOCATION_PERM for fine location and
                // RC_CAMERA_PERM for every other permission.
                new AppSettingsDialog.Builder(this, getString(R.string.rationale_location_camera))
                        .setTitle(getString(R.string.need_permisions))
                        .setPositiveButton(getString(R.string.setting))
                        .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                        .setRequestCode(Manifest.permission.ACCESS_FINE_LOCATION.equals(perm) ? RC_LOCATION_PERM : RC_CAMERA_PERM)
                        .build()
                        .show();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the results and calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
