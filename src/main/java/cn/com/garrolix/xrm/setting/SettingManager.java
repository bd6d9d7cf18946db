/*
 * Wraps the app server's settings endpoints (profile, avatar, password, telephone, suggestions and
 * a connectivity probe) behind one object per Context. Each request builds its address from
 * APPServerUriUtil.GetServerUrl plus a fixed path. Asynchronous calls hand their result to a
 * SettingManager.Callback, and the *Sync calls return or throw in line. The only state is the
 * Context given to getInstance, which supplies both the server base and, through BaseActivity, the
 * shared RestClient.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Context;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Keeps one instance per Context in a static map keyed by that Context, both held weakly so that
 * a finished activity can be collected. Every request except
 * tryConnect casts mContext to BaseActivity, so those requests need an instance obtained with an
 * activity that extends BaseActivity.
 */
public class SettingManager {
    /**
     * Held strongly, while the map holds the manager only weakly, so the map never keeps a Context
     * alive through its own value.
     */
    private Context mContext;
    private static final WeakHashMap<Context, WeakReference<SettingManager>> sSettingManagers = new WeakHashMap<>();

    private SettingManager(Context context) {
        mContext = context;
    }

    /**
     * The method is synchronized so that two threads asking for the same Context share one
     * manager. A null Context returns null rather than throwing.
     */
    public synchronized static SettingManager getInstance(Context context) {
        if (context == null) {
            return  null;
        }

        // A map entry can outlive its manager, since nothing but callers keep the manager
        // reachable. A cleared reference then counts as absent, and a fresh manager replaces it.
        // That is harmless because a manager carries nothing beyond its Context.
        SettingManager manager = sSettingManagers.get(context) == null ? null : sSettingManagers.get(context).get();
        if (manager == null) {
            manager = new SettingManager(context);
            sSettingManagers.put(context, new WeakReference<>(manager));
        }
        return manager;
    }

    /**
     * The base is concatenated as is, so it must end with a slash for the path to join correctly.
     * This method builds its own RestClient from mContext with a 30000 ms connect timeout, so
     * unlike the other methods it does not need a BaseActivity.
     */
    public boolean tryConnect(String url) {
        String req = url + "api/app/connect";
        try {
            RestClient restClient = new RestClient(mContext);
            restClient.setConnectTimeout(30000);
            restClient.getSync(req);
        }
        catch (Exception ex) {
            // Any failure, including a timeout or a bad address, collapses to false. The response
            // body is never read, so getSync returning normally is the whole test.
            return false;
        }

        return true;
    }

    /**
     * The reply is parsed into a ProfileModel and passed to the ProfileModel overload of
     * onSuccess. Callers must override that overload, or the result is lost in the no-op default.
     */
    public void getProfile(Callback callback){
        String req = APPServerUriUtil.GetServerUrl(mContext) + "api/SystemUser/GetCurrentUserInfo";
        RestClient restClient = ((BaseActivity)mContext).getRestClient();
        restClient.get(req, new RestClient.Callback<ProfileModel>(ProfileModel.class) {
            @Override
            public void onSuccess(ProfileModel data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(String data) {
                callback.onError(data);
            }
        });
    }

    public void getAvatar(Callback callback){
        // The object id is the current user's id from AppUtils, so this always fetches the
        // signed-in user's avatar. The content arrives as a String through onSuccess(String).
        String req = APPServerUriUtil.GetServerUrl(mContext) + "api/AvatarFile/GetBase64FileContentByObjectId?moduleType=SystemUser&objectid="+AppUtils.getUserID(mContext);
        RestClient restClient = ((BaseActivity)mContext).getRestClient();
        restClient.get(req, new RestClient.Callback<String>(String.class) {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(String data) {
                callback.onError(data);
            }
        });
    }

    /**
     * Returns whatever postSync returns for the posted model. An IOException is passed on to the
     * caller rather than turned into a callback.
     */
    public String changePasswordSync(ChangePasswordModel password) throws IOException {
        String req = APPServerUriUtil.GetServerUrl(mContext) + "api/Authentication/ChangePassword";
        return ((BaseActivity)mContext).getRestClient().postSync(req,password);
    }

    public String changeTelephoneSync(ChangeTelephoneModel telephone) throws IOException {
        String req = APPServerUriUtil.GetServerUrl(mContext) + "api/SystemUser/SetUserInfo";
        return ((BaseActivity)mContext).getRestClient().postSync(req,telephone);
    }

    /**
     * Posts to the same endpoint as uploadAvatar but discards the reply, so success means only
     * that no IOException was thrown.
     */
    public void uploadAvatarSync(AvatarModel avatarModel) throws IOException {
        String req = APPServerUriUtil.GetServerUrl(mContext) + "api/AvatarFile/UploadBase64FileContent";
        ((BaseActivity)mContext).getRestClient().postSync(req,avatarModel);
    }
    public void uploadAvatar(AvatarModel avatarModel,Callback callback) {
        String req = APPServerUriUtil.GetServerUrl(mContext) + "api/AvatarFile/UploadBase64FileContent";
        RestClient restClient = ((BaseActivity)mContext).getRestClient();
        restClient.post(req,avatarModel,new RestClient.Callback<String>(String.class) {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(String data) {
                callback.onError(data);
            }
        });
    }

    /**
     * The suggestion model is posted as the request body, and the server's reply string is
     * forwarded to onSuccess(String).
     */
    public void saveSuggestion(SuggestionModel suggestionModel, Callback callback) {
        String req = APPServerUriUtil.GetServerUrl(mContext) + "api/Setting/save";
        RestClient restClient = ((BaseActivity)mContext).getRestClient();
        restClient.post(req, suggestionModel, new RestClient.Callback<String>(String.class) {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(String data) {
                callback.onError(data);
            }
        });
    }

    /**
     * This is a non-static inner class, so it is created as settingManager.new Callback(). Every
     * method is a no-op by default. Override the overload the request delivers:
     * onSuccess(ProfileModel) for getProfile and onSuccess(String) for the rest. The type
     * parameter only names that overload; callers may write it or leave it out.
     */
    public class Callback<T> {

        public void onSuccess(ProfileModel data) {
        }

        public void onSuccess(String data) {
        }

        public void onError(String data) {
        }

    }
}
