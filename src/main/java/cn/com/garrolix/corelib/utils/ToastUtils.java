/*
 * Shows a short or long Android toast and swallows any exception, such as calling from a thread
 * without a Looper, so a failed toast never reaches the caller.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void shortToast(Context context, CharSequence message) {
        try {
            Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // 忽略显示失败
        }
    }

    public static void longToast(Context context,CharSequence message) {
        try {
            Toast.makeText(context,message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // 忽略显示失败
        }
    }
}
