/*
 * Stand-in for JPush's JPushInterface (a push service), written for this project from the app's
 * calls (JpushInterface). No push server is reached: the push state of the app (stopped or not, a
 * registration id made once at init, tags and alias) is kept in the SharedPreferences file
 * "jpush_stand_in"; clearing notifications goes to Android's NotificationManager.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class JPushInterface {
    static final String PREFERENCES = "jpush_stand_in";
    static final String KEY_STOPPED = "stopped";
    static final String KEY_REGISTRATION_ID = "registration_id";
    static final String KEY_TAGS = "tags";
    static final String KEY_ALIAS = "alias";

    static boolean sDebugMode;
    static BasicPushNotificationBuilder sDefaultBuilder;
    static final Map<Integer, BasicPushNotificationBuilder> sBuilders = new HashMap<>();

    private JPushInterface() {
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    /** Makes the registration id on the first call. */
    public static void init(Context context) {
        SharedPreferences state = state(context);
        if (state.getString(KEY_REGISTRATION_ID, null) == null) {
            state.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    /** The registration id, "" before init. */
    public static String getRegistrationID(Context context) {
        return state(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void stopPush(Context context) {
        state(context).edit().putBoolean(KEY_STOPPED, true).apply();
    }

    public static void resumePush(Context context) {
        state(context).edit().putBoolean(KEY_STOPPED, false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return state(context).getBoolean(KEY_STOPPED, false);
    }

    /** Page statistics of the push service; nothing is counted here. */
    public static void onResume(Context context) {
    }

    /** Page statistics of the push service; nothing is counted here. */
    public static void onPause(Context context) {
    }

    public static void clearAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        state(context).edit().putStringSet(KEY_TAGS, tags == null ? null : new HashSet<>(tags)).apply();
    }

    public static void cleanTags(Context context, int sequence) {
        state(context).edit().remove(KEY_TAGS).apply();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        state(context).edit().putString(KEY_ALIAS, alias).apply();
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        sDefaultBuilder = builder;
    }

    public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
        sBuilders.put(id, builder);
    }
}
