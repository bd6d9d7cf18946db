/*
 * Stand-in for JPush's BasicPushNotificationBuilder, written for this project from the app's calls
 * (JpushInterface.setDefaultPushNotificationBuilder): the look of push notifications.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
