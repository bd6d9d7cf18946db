/*
 * Static helpers for package information, APK installation, device identity and a set of persisted
 * settings. Each setting is stored through a new ConfigurationManager under one of the key
 * constants, and each get/set pair shares one key, so a value written by a setter is what the
 * matching getter reads. The server URL, OMS URL, tenant code and the two manual-server flags are
 * the state that APPServerUriUtil reads and writes. A device ID is generated once, kept in a
 * hidden file under Environment.getRootDirectory, and reused on later calls.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import cn.com.garrolix.corelib.ConfigurationManager;
import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.R;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Set;
import java.util.UUID;

public final class AppUtils {

    /**
     * Keys under which ConfigurationManager holds each setting; changing a value here makes
     * previously stored data under the old key unreachable.
     */
    private static final String CONFIG_SERVER_URL = "config.server.url";
    private static final String CONFIG_OMS_URL="config.oms.url";
    private static final String CONFIG_DIYSERVER_STATE = "config.diyserver.state";
    private static final String CONFIG_DIYOMSSERVER_STATE="config.diyomsserver.state";
    private static final String CONFIG_SHOW_DIYSERVER="config.show.diyserver";
    private static final String TENANT_CODE = "config.tenant.code";
    private static final String USER_NAME = "config.user.name";
    private static final String USER_CODE = "config.user.code";
    private static final String FRIENDLY_NAME = "config.user.friendly";
    private static final String USER_ID = "config.user.id";
    private static final String USER_TOKEN = "config.user.token";
    private static final String CONFIG_HTML_DEBUGGABLE = "config.html.debuggable";
    private static final String CONFIG_LOGIN_AUTO = "config.login.auto";
    private static final String CONFIG_NEW_WEB="config.new.web";

    /**
     * These two keys end with a dot but are used as complete keys by the version-code methods
     * below, with nothing appended.
     */
    private static final String CONFIG_HTML_VERSION = "config.html.version.";
    private static final String CONFIG_SERVER_VERSION = "config.server.version.";
    private static final String CONFIG_USER_TAGS="config.user.tags";


    /**
     * 获取应用显示名称
     *
     * @param context Context
     * @return 版本号
     */
    public static String getVersionName(Context context) {
        // Returns null when the package info cannot be obtained, so callers must handle a null
        // version name.
        PackageInfo packageInfo = getPackageInfo(context);
        String name = null;
        if (packageInfo != null) {
            name = packageInfo.versionName;
        }
        return name;
    }

    /**
     * 获取当前应用的包名
     * @param context
     * @return
     */
    public static String getPackageName(Context context){
        return context.getPackageName();
    }

    /**
     * 获取 PackageInfo
     *
     * @param context Context
     * @return PackageInfo
     */
    private static PackageInfo getPackageInfo(Context context) {
        // Uses flags 0, so only basic package fields are filled; a NameNotFoundException is
        // printed and null is returned.
        String packageName = context.getPackageName();
        if (StringUtils.isNullOrEmpty(packageName)) {
            return null;
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * 安装程序
     * @param parent
     * @param apkPath
     * @param apkName
     */
    public static void installApk(Context parent, String apkPath, String apkName) {
        // 安装程序
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数1 上下文, 参数2 在AndroidManifest中的authorities, 参数3  共享的文件
            Uri apkUri = FileProvider.getUriForFile(parent, parent.getApplicationContext().getPackageName() + ".fileprovider", new File(apkPath, apkName));
            // NEW_TASK is needed because parent may be a non-activity context, which cannot start
            // an activity without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(apkPath, apkName)), "application/vnd.android.package-archive");
        }
        parent.startActivity(intent);
        // The process is killed right after the installer is launched, so no code after a call to
        // installApk runs.
        android.os.Process.killProcess(android.os.Process.myPid());  /* 强制关闭 */
    }

    public static String getAppName(Context context){
        return context.getString(R.string.app_name);
    }


    /**
     * 判断当前App是否是Debuggable
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isAppDebuggable(Context context, String packageName) {
        // Reads the FLAG_DEBUGGABLE bit from the named package's ApplicationInfo; an unknown
        // package name gives false.
        boolean debuggable = false;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_GIDS);
            if (packageInfo != null) {
                ApplicationInfo appinfo = packageInfo.applicationInfo;
                debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }
        }catch (PackageManager.NameNotFoundException ignored){
            //debuggable variable will remain false
        }

        return debuggable;
    }

    /**
     * 设置TenantCode
     */
    public static void setTenantCode(Context context, String tenantCode) {

        // Null or empty input is ignored, so the previously stored tenant code stays in place.
        if (StringUtils.isNullOrEmpty(tenantCode)) return;

        if (tenantCode.contains("http")) { //防止输入http类型
            tenantCode = tenantCode.replace("http://", "")
                    .replace("https://", "")
                    .replace("/", "")
                    .replace(".", "");
        }

        // A fresh ConfigurationManager is built on each call; AppUtils itself caches nothing.
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(TENANT_CODE, tenantCode);
    }

    /**
     * 获取TenantCode
     */
    public static String getTenantCode(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(TENANT_CODE);
    }

    /**
     * 设置用户名
     */
    public static void setUserName(Context context, String userName) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(USER_NAME, userName);
    }

    /**
     * 获取用户名
     */
    public static String getUserName(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(USER_NAME);
    }

    /**
     * 设置用户code
     */
    public static void setUserCode(Context context, String userCode) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(USER_CODE, userCode);
    }

    /**
     * 获取用户code
     */
    public static String getUserCode(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(USER_CODE);
    }


    /**
     * 设置用户别名
     */
    public static void setFriendlyName(Context context, String friendlyName) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(FRIENDLY_NAME, friendlyName);
    }

    /**
     * 获取用户别名
     */
    public static String getFriendlyName(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(FRIENDLY_NAME);
    }


    //设置用户id
    public static void setUserID(Context context, String userId) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(USER_ID, userId);
    }
    //获取用户id
    public static String getUserID(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(USER_ID);
    }


    //设置用户Token
    public static void setUserToken(Context context, String token) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(USER_TOKEN, token);
    }
    //获取用户Token
    public static String getUserToken(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(USER_TOKEN);
    }



    /**
     * 设置Html是否支持Debug
     */
    public static void setHtmlDebuggable(Context context, boolean debuggable) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putBoolean(CONFIG_HTML_DEBUGGABLE, debuggable);
    }

    public static boolean isHtmlDebuggable(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getBoolean(CONFIG_HTML_DEBUGGABLE);
    }

    /**
     * 设置BaseServerUrl
     */
    public static void setBaseServerUrl(Context context, String serverUrl) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(CONFIG_SERVER_URL, serverUrl);
    }

    /**
     * Returns whatever setBaseServerUrl last stored, including the trailing slash that
     * APPServerUriUtil adds after an OMS lookup.
     */
    public static String getBaseServerUrl(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(CONFIG_SERVER_URL);
    }


    /**
     * 设置OMSServerUrl
     */
    public static void setOMSServerUrl(Context context, String serverUrl) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(CONFIG_OMS_URL, serverUrl);
    }

    public static String getOMSServerUrl(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(CONFIG_OMS_URL);
    }

    /**
     * 设置是否手动输入服务器地址
     * @param context
     * @param state
     */
    public static void setDiyServerState(Context context, boolean state) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putBoolean(CONFIG_DIYSERVER_STATE, state);
    }

    /**
     * When true, APPServerUriUtil.GetServerUrl uses the stored URL and skips the OMS lookup even
     * if a refetch is asked for.
     */
    public static boolean getConfigDiyServerState(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getBoolean(CONFIG_DIYSERVER_STATE);
    }

    /**
     * 设置是否手动输入OMS服务器地址
     * @param context
     */
    public static void setDiyOmsServerState(Context context, boolean state) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putBoolean(CONFIG_DIYOMSSERVER_STATE, state);
    }

    /**
     * Checked together with getOMSServerUrl in APPServerUriUtil.GetOmsUrl; both must be set for
     * the custom OMS address to be used.
     */
    public static boolean getDiyOmsServerState(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getBoolean(CONFIG_DIYOMSSERVER_STATE);
    }




    /**
     * 设置是否显示手动输入服务器地址
     * @param context
     */
    public static void setConfigShowDiyServer(Context context, Boolean isshow) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putBoolean(CONFIG_SHOW_DIYSERVER, isshow);
    }

    public static boolean getConfigShowDiyserver(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getBoolean(CONFIG_SHOW_DIYSERVER);
    }


    /**
     * 获取是否使用新web
     * @param context
     */

    public static boolean getConfigNewWeb(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getBoolean(CONFIG_NEW_WEB);
    }

    public static void setConfigNewWeb(Context context,boolean state) {
        ConfigurationManager manager = new ConfigurationManager(context);
         manager.putBoolean(CONFIG_NEW_WEB, state);
    }



    /**
     * 在URL中增加TenantCode
     * @return
     */
    public static String addTenantCode(Context context, String url) {
        // The parameter is appended with "&", which assumes the URL already has a query string,
        // e.g. "p?x=1" becomes "p?x=1&tenantCode=t1".
        try {

            // Any URL that already contains "tenantCode" anywhere is returned unchanged, so
            // repeated calls do not add the parameter twice.
            if (!url.contains("tenantCode")) {
                url = url + "&" + "tenantCode=" + getTenantCode(context);
            }
        }  catch (Exception ex) {
            Log.e("VersionCompareError:", ex.getMessage());
            CrashHandler.reportException(ex);
        }
        return url;
    }

    /**
     * 设置自动登录标志
     * @param context 
     * @param loginAuto
     */
    public static void setLoginAuto(Context context, String loginAuto) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(CONFIG_LOGIN_AUTO,loginAuto);      
    }

    /**
     * 获取自动登录标志
     */
    public static String getLoginAuto(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getString(CONFIG_LOGIN_AUTO);
    }


    public static void setStringSet(Context context, Set<String> Tags) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putStringSet(CONFIG_USER_TAGS,Tags);      
    }

    public static Set<String> getStringSet(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        return manager.getStringSet(CONFIG_USER_TAGS);
    }

    public static void setServerVersionCode(Context context, String versionCode) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(CONFIG_SERVER_VERSION,versionCode);      
    }

    public static String getServerVersionCode(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        String versionCode = manager.getString(CONFIG_SERVER_VERSION);
        if (StringUtils.isNullOrEmpty(versionCode)) {
            // When nothing is stored, a fixed all-zero version string is returned instead of null
            // or empty.
            versionCode = "0.0.0.00000";
        }
        return versionCode;
    }


    public static void setHtmlVersionCode(Context context, String versionCode) {
        ConfigurationManager manager = new ConfigurationManager(context);
        manager.putString(CONFIG_HTML_VERSION,versionCode);      
    }

    public static String getHtmlVersionCode(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        String versionCode = manager.getString(CONFIG_HTML_VERSION);
        if (StringUtils.isNullOrEmpty(versionCode)) {
            // Same fallback as the server version, so both version getters return a non-empty
            // string.
            versionCode = "0.0.0.00000";
        }
        return versionCode;
    }
    
    /**
     * 获取DeviceId
     * @param context
     * @return
     */
    public static String getDeviceId(Context context){
        // Reads the stored ID first; if it is empty, a random UUID is made and written, so later
        // calls return the same value. If writing fails, the next call finds nothing stored and
        // makes a new UUID.
        String deviceId;
        try {
            deviceId = getStoredDeviceId(context);

            if (StringUtils.isNullOrEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                StoreDeviceId(context, deviceId);

            }

            return deviceId;
        } catch (SecurityException securityex) {
            deviceId = UUID.randomUUID().toString();
            deviceId = StoreDeviceId(context, deviceId);
            return deviceId;
        }
    }

    /**
     * Creates only the one .deviceInfo folder level, overwrites the file with the ID's bytes in
     * the default charset, swallows any error, and returns the ID it was given in every case.
     */
    private static String StoreDeviceId(Context context, String deviceId) {
        try {
            File productFolder = new File(Environment.getRootDirectory(context), ".deviceInfo");
            if (!productFolder.exists()) {
                productFolder.mkdir();
            }
            FileOutputStream out = new FileOutputStream(new File(productFolder.getPath(), ".39ed0e8c-7e06-4133-b538-beb73106a953"));
            out.write(deviceId.getBytes());
            out.close();
        } catch (Exception e) {
            return deviceId;
        }
        return deviceId;
    }

        /**
         * Returns "" when the folder is missing or on any error, including a missing file;
         * otherwise it reads the whole file in 1024-byte chunks and decodes it with the default
         * charset.
         */
        private static String getStoredDeviceId(Context context) {
        try {
            String deviceId = "";
            File productFolder = new File(Environment.getRootDirectory(context), ".deviceInfo");
            if (productFolder.exists()) {
                FileInputStream in = new FileInputStream(new File(productFolder.getPath(), ".39ed0e8c-7e06-4133-b538-beb73106a953"));
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    outstream.write(buffer, 0, len);
                }
                outstream.close();
                in.close();
                deviceId = outstream.toString();
            }
            return deviceId;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * URLEncoder编码
     *
     * @param encodeString
     * @return
     */
    public static String encodeString(String encodeString) {
        // Starts from the input, so the original string is returned if encoding throws, including
        // null input; spaces become "+", e.g. "a b/c" gives "a+b%2Fc".
        String encodeedString = encodeString;

        try {
            encodeedString = URLEncoder.encode(encodeString, "UTF-8");

        } catch (Exception ignored) {
            // 编码失败时返回原字符串
        }
        return encodeedString;
    }
}
