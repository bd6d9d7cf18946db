/*
 * Wraps the JPush SDK calls the app uses, passing each one the shared Context. The Context sits in
 * a public static field that every constructor call overwrites, while getInstance caches the first
 * object, so a direct constructor call also changes the Context the cached instance uses. Tags are
 * also kept locally through AppUtils: setStringTags adds to the saved set, cleanUserTags clears it
 * along with the server tags, and setUserTags sends a given set after a delay.
 */
package cn.com.garrolix.xrm.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.xrm.R;
import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JpushInterface  {

    private static  JpushInterface INSTANCE;

    public static   Context context;

    /**
     * The same int is passed to setTags, setAlias and cleanTags.
     */
    public static  int Push_Value_Data = 9725;

    public JpushInterface(Context mcontext){
        context = mcontext;
    }

    public static JpushInterface getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new JpushInterface(context);
        }
        return INSTANCE;
    }

    //当调用页面pause()事件调用
    public void onPause(){
        JPushInterface.onPause(context);
    }

    //当调用页面onResume()事件调用
    public   void onResume(){
        JPushInterface.onResume(context);
    }


    //调试模式
    public  void setDebugMode(boolean debug){
        JPushInterface.setDebugMode(debug);

    }

    //初始化
    public void init() {

        JPushInterface.init(context);

    }
    //恢复推送
    public  void resumePush(){
        JPushInterface.resumePush(context);

    }

    //停止推送
    public void stopPush(){
        JPushInterface.stopPush(context);
    }


    //获取推送状态
    public boolean isPushStopped(){

        return JPushInterface.isPushStopped(context);
    }


    //获取RegistrationID
    public  String getRegistrationID(){

      return   JPushInterface.getRegistrationID(context);
    }

    //清除全部通知
    public void clearAllNotification(){

        JPushInterface.clearAllNotifications(context);
    }

    public void  setUserTags(final Set<String> Tags){
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        Handler handler =new Handler();
        // The tags are sent 30000 ms (30 s) later, and the Set is captured by reference, so
        // changes made to it before then are what gets sent.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
               JPushInterface.setTags(context,Push_Value_Data,Tags);
            }
        }, 30000l);
    }

    public void setUserAlias(String alias){

        JPushInterface.setAlias(context,Push_Value_Data,alias);

    }

    public void cleanUserTags(){
        JPushInterface.cleanTags(context, Push_Value_Data);
        // Stores null locally; setStringTags treats a null stored set as an empty one.
        AppUtils.setStringSet(context,null);
    }


    //设置通知样式
    public void setDefaultPushNotificationBuilder(){
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
        builder.statusBarDrawable = R.drawable.default_header;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为自动消失
        builder.notificationDefaults = Notification.DEFAULT_SOUND;  //设置为铃声（ Notification.DEFAULT_SOUND）或者振动（ Notification.DEFAULT_VIBRATE）
        JPushInterface.setDefaultPushNotificationBuilder(builder);
        // The same builder is registered both as the default and under builder id 2.
        JPushInterface.setPushNotificationBuilder(2, builder);

    }



    public String getShortTag(String Tag){
        if(!StringUtils.isNullOrEmpty(Tag)) {
            // Each character in this class, spaces among them, is replaced by an underscore; for
            // example "a b" becomes "a_b". Null or empty input comes back unchanged.
            String regEx = "[ \\\\\\\\ \\\\[ \\\\] \\\\^ \\\\-_*×――(^)|'$%~!@#$…&%￥—+=<>《》!！??？:：•`·、。，；,.;\\\"‘’“”-]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(Tag);
            // 替换中的特殊字符，替换为_
            Tag = m.replaceAll("_");
        }
       return Tag;
    }



    /**
     * Adds a non-empty tag to the locally saved set and saves it back only when it was new;
     * nothing is sent to JPush here.
     */
    public void setStringTags(String Tag) {
        Set<String> Tags = AppUtils.getStringSet(context);
        if (Tags == null) {
            Tags = new HashSet<>();
        }
        //验证不能为空字符串，不能重复
        if (!StringUtils.isNullOrEmpty(Tag)) {
            if(!Tags.contains(Tag)) {
                Tags.add(Tag);
                AppUtils.setStringSet(context, Tags);
            }
        }
    }



    public static boolean isValidTagAndAlias(String s) {
        // Matches one or more characters from 一 to 龥, ASCII letters and digits, and _!@#$&*+=.|,
        // so an empty string is rejected.
        Pattern p = Pattern.compile("^[一-龥0-9a-zA-Z_!@#$&*+=.|]+$");
        Matcher m = p.matcher(s);
        return m.matches();
    }

}
