/*
 * Caches one manager per Context and uses it to ask the server for version information and to keep
 * the HTML5 bundle in files/www current. Each check builds a server URL, appends the tenant code,
 * and fetches through the Context's REST client, so the Context must be a BaseActivity.
 * updateHtml5IfNecessary checks the HTML5 version, replaces the www directory with the downloaded
 * zip's contents, and records the new version code only after unpacking.
 */
package cn.com.garrolix.xrm.version;

import android.content.Context;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class VersionManager {

    private static final int CLIENT_TYPE_APK = 1;

    private static final int CLIENT_TYPE_HTML = 4;

    /**
     * The value is wrapped in a WeakReference because each manager holds its Context strongly; a
     * strong value would keep the weak key reachable, and the entry would never be cleared.
     */
    private static final WeakHashMap<Context, WeakReference<VersionManager>> sVersionManagers = new WeakHashMap<>();

    private Context mContext;

    private String mHtml5Dir;

    private VersionManager(Context context) {
        mContext = context;
        mHtml5Dir = context.getFilesDir().getAbsolutePath() + "/www";
    }

    /**
     * Synchronized so that concurrent callers with the same Context share one manager; a null
     * context yields null.
     */
    public static synchronized VersionManager getInstance(Context context) {
        if (context == null)
            return null;

        // Held weakly, so a finished activity and its manager can be collected
        VersionManager manager = sVersionManagers.get(context) == null ? null : sVersionManagers.get(context).get();
        if (manager == null) {
            manager = new VersionManager(context);
            sVersionManagers.put(context, new WeakReference<>(manager));
        }
        return manager;
    }

    public String getServerVersionSync() throws IOException {
        String url = APPServerUriUtil.GetServerUrl(mContext) + "api/v/get";
        // The cast throws ClassCastException unless mContext is a BaseActivity. The raw server
        // reply is both stored through AppUtils and returned.
        String ServerVersion = ((BaseActivity) mContext).getRestClient().getSync(url);
        AppUtils.setServerVersionCode(mContext, ServerVersion);
        return ServerVersion;
    }

    public VersionModel checkAppUpdateSync() throws IOException {
        String versionCode = AppUtils.getVersionName(mContext);
        // The APK check sends the app's version name as the versionCode parameter.
        return this.checkUpdateSync(CLIENT_TYPE_APK, versionCode);
    }

    public VersionModel checkHtml5UpdateSync() throws IOException {
        String versionCode = AppUtils.getHtmlVersionCode(mContext);
        return this.checkUpdateSync(CLIENT_TYPE_HTML, versionCode);
    }

    public void updateHtml5IfNecessary() throws IOException {
        VersionModel version;
        File file = new File(mHtml5Dir);
        // With no www directory, the stored HTML version is ignored and the fixed string
        // 0.0.0.00000 is sent instead.
        if (!file.exists()){
            version = this.checkUpdateSync(CLIENT_TYPE_HTML, "0.0.0.00000");
        } else {
            version = this.checkHtml5UpdateSync();
        }

        if (version != null && version.isUpdate()) {
            if (StringUtils.isNullOrEmpty(version.getFileId())) {
                // This is unchecked, so it escapes the IOException declared by this method.
                throw new RuntimeException("待更新的Html5文件不存在！");
            }

            if (file.exists()) {
                // Deletion happens before the download, so a failed download leaves no www
                // directory; the next call then takes the missing-directory branch.
                FileUtils.deleteFileFloder(file);
            }

            String filePath = mHtml5Dir;
            String fileName = "HtmlXmobile.zip";

            String url = APPServerUriUtil.GetServerUrl(mContext) + "FileDownloadHandler.ashx?moduletype=version&fileid=" + version.getFileId();
            url = AppUtils.addTenantCode(mContext, url);
            DownloadUtils downloader = new DownloadUtils();
            downloader.download2SD(url, filePath, fileName);
            File zipFile = new File(filePath, fileName);
            FileUtils.upzipFile(zipFile, filePath);
            zipFile.delete();

            boolean isExist = FileUtils.fileIsExists(mHtml5Dir + "/lib");
            //拷贝lib目录到SD卡中并解压
            if (!isExist) {
                String sdPath = Environment.getTempDirectory(mContext).getAbsolutePath() + "/lib.zip";
                FileUtils.copyBigDataToSD(mContext, sdPath);
                File zipLib = new File(sdPath);
                FileUtils.upzipFile(zipLib, mContext.getFilesDir().getAbsolutePath() + "/www");
                zipLib.delete();
            }
            // The new code is stored only after the download and unpacking succeed, so any
            // exception above leaves the previous code in place.
            AppUtils.setHtmlVersionCode(mContext, version.getVersionCode());
        }
    }

    public String getHtml5Dir() {
        return mHtml5Dir;
    }

    /**
     * The URL is built as, for example, base +
     * "api/update/GetUpdateInfo?clientType=4&versionCode=1.2.0", plus the tenant code; the reply
     * is parsed into a VersionModel.
     */
    public VersionModel checkUpdateSync(int clientType, String versionCode) throws IOException {
        String url = APPServerUriUtil.GetServerUrl(mContext) + "api/update/GetUpdateInfo?clientType=" + clientType
                + "&versionCode=" + versionCode;
        url = AppUtils.addTenantCode(mContext, url);
        return ((BaseActivity) mContext).getRestClient().getObjectSync(url, VersionModel.class);
    }

}
