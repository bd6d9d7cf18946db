/*
 * Builds login requests and sends them through the REST client of the BaseActivity that owns the
 * manager. loginSync blocks for the result, and login delivers it to a Callback. Both fill a
 * LoginLogModel with a random id, the OS release, the app and HTML5 versions and the device id.
 * They serialise that model into the request's plugin content under the key LoginLog, next to the
 * user code and the password from CryptographyUtils.encryptDES. getInstance caches one manager per
 * Context, and that Context has to be a BaseActivity because both login methods cast it to reach
 * getRestClient.
 */
package cn.com.garrolix.xrm.authentication;

import android.content.Context;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.diagnosis.LoginLogModel;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.CryptographyUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.WeakHashMap;

public class AuthenticationManager {
    /**
     * Keys are held weakly by the map and values by WeakReference, so an entry can vanish once
     * either the Context or the manager has no other strong reference.
     */
    private static final WeakHashMap<Context, WeakReference<AuthenticationManager>> sAuthenticationManagers = new WeakHashMap<>();
    private static final String LoginLogPluginKey = "LoginLog";
    private Context mContext;
    private AuthenticationManager(Context context){
        mContext = context;
    }
    /**
     * Synchronized so that two threads asking for the same Context can't both create and store a
     * manager. Returns null for a null Context.
     */
    public static synchronized AuthenticationManager getInstance(Context context){
        if (context == null){
            return null;
        }
        // Held weakly, so a finished activity and its manager can be collected
        AuthenticationManager manager = sAuthenticationManagers.get(context) == null ? null : sAuthenticationManagers.get(context).get();
        // A missing entry and a cleared reference are treated the same: a new manager is created
        // and replaces the entry, so two calls may return different instances.
        if (manager == null) {
            manager = new AuthenticationManager(context);
            sAuthenticationManagers.put(context, new WeakReference<>(manager));
        }
        return manager;
    }

    /**
     * Blocking variant that returns whatever postSync parses as AuthenticatedUserModel and lets
     * its IOException propagate to the caller.
     */
    public AuthenticatedUserModel loginSync(String userCode, String pwdCode) throws IOException {
        LoginLogModel loginLogModel = new LoginLogModel();
        loginLogModel.setLoginLogId(UUID.randomUUID().toString());
        loginLogModel.setOsVersion(android.os.Build.VERSION.RELEASE);
        loginLogModel.setAppVersion(AppUtils.getVersionName(mContext));
        loginLogModel.setHtml5Version(AppUtils.getHtmlVersionCode(mContext));
        loginLogModel.setDeviceId(AppUtils.getDeviceId(mContext));
        AuthenticationModel authenticationModel = new AuthenticationModel();
        authenticationModel.setUid(userCode);
        try {
            authenticationModel.setPwd(CryptographyUtils.encryptDES(pwdCode));
        } catch (Exception e) {
        }
        authenticationModel.setPluginKey(LoginLogPluginKey);
        authenticationModel.setPluginContent(JsonUtils.toJSONString(loginLogModel));
        String url = "";
        try {
            url = APPServerUriUtil.GetServerUrl(mContext)+"api/Authentication2/login?tenantCode="+ AppUtils.getTenantCode(mContext);
        }catch (Exception ex){
            CrashHandler.reportException(ex);
        }
        return ((BaseActivity)mContext).getRestClient().postSync(url, authenticationModel, AuthenticatedUserModel.class);
    }

    /**
     * 登录认证
     * @param userCode 用户名
     * @param pwdCode 密码
     */
    public void login(String userCode, String pwdCode, final Callback callback) {
        LoginLogModel loginLogModel = new LoginLogModel();
        loginLogModel.setLoginLogId(UUID.randomUUID().toString());
        loginLogModel.setOsVersion(android.os.Build.VERSION.RELEASE);
        loginLogModel.setAppVersion(AppUtils.getVersionName(mContext));
        loginLogModel.setHtml5Version(AppUtils.getHtmlVersionCode(mContext));
        loginLogModel.setDeviceId(AppUtils.getDeviceId(mContext));
        AuthenticationModel anth = new AuthenticationModel();
        anth.setUid(userCode);
        try {
            anth.setPwd(CryptographyUtils.encryptDES(pwdCode));
        } catch (Exception e) {
        }
        anth.setPluginKey(LoginLogPluginKey);
        anth.setPluginContent(JsonUtils.toJSONString(loginLogModel));
        // The asynchronous path posts to api/Authentication/login with no tenant parameter, but
        // the request body is the same as in loginSync.
        String url = APPServerUriUtil.GetServerUrl(mContext) + "api/Authentication/login";
        RestClient restClient = ((BaseActivity) mContext).getRestClient();
        // The anonymous RestClient.Callback only relays: the parsed model goes to
        // callback.onSuccess and the error text to callback.onError, with no handling of its own.
        restClient.post(url, anth, new RestClient.Callback<AuthenticatedUserModel>(AuthenticatedUserModel.class) {
            @Override
            public void onSuccess(AuthenticatedUserModel userModel) {
                callback.onSuccess(userModel);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * 登录结果回调方法
     */
    public interface Callback {
        /**
         * 登录成功
         * @param user 登录用户
         */
        void onSuccess(AuthenticatedUserModel user);

        /**
         * 登录失败
         * @param errorMsg 错误信息
         */
        void onError(String errorMsg);
    }
}
