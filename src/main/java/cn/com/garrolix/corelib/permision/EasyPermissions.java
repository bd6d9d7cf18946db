/*
 * Checks, requests and dispatches runtime permissions. requestPermissions sends the request from a
 * support Fragment or from the Activity behind a Context. The host then passes its result arrays
 * to onRequestPermissionsResult, which splits them into granted and denied lists and calls each
 * receiver's callbacks. When every permission was granted, it also runs the receiver's no-argument
 * methods annotated with @AfterPermissionGranted for that request code, searching through the
 * class hierarchy by reflection.
 */
package cn.com.garrolix.corelib.permision;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限的检查、申请和结果分发
 */
public class EasyPermissions {
    private static final String TAG = "EasyPermissions";

    /**
     * 权限申请结果的回调
     */
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * 判断是否已有全部权限
     */
    public static boolean hasPermissions(Context context, String... perms) {
        // Before Android 6.0, permissions are granted at install time, so the answer is always
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 申请权限，结果回到host（Activity或support Fragment）的onRequestPermissionsResult。
     * host为Context时，申请由其所属的Activity发出。
     *
     * @param host        Activity、android.support.v4.app.Fragment 或 Context
     * @param requestCode 请求码
     * @param perms       权限
     */
    public static void requestPermissions(Object host, int requestCode, String... perms) {
        // A support Fragment makes the request itself, so the result comes back to its own
        // onRequestPermissionsResult.
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(perms, requestCode);
            return;
        }
        // Any other host that is not a Context, or a Context with no Activity behind it, is only
        // logged, and no request is made.
        Activity activity = host instanceof Context ? findActivity((Context) host) : null;
        if (activity == null) {
            Log.w(TAG, "requestPermissions: no activity for " + host);
            return;
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /**
     * 分发权限申请结果：对每个PermissionCallbacks回调onPermissionsGranted/onPermissionsDenied；
     * 全部授权时执行receiver中带@AfterPermissionGranted(requestCode)注解的方法。
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        // Only indices present in both arrays are read, so arrays of unequal length do not throw.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        for (Object receiver : receivers) {
            // A receiver gets a callback only for a list that is not empty; a mixed result calls
            // both callbacks.
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            // An empty result (the request was cancelled) runs nothing.
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    /**
     * 执行带@AfterPermissionGranted(requestCode)注解的无参方法（包括私有方法和父类中的方法）
     */
    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // The search starts at the receiver's runtime class, so a subclass's methods are found
        // before those of its parents.
        Class<?> clazz = receiver.getClass();
        while (clazz != null && clazz != Object.class) {
            // getDeclaredMethods also includes private methods but leaves out inherited ones,
            // which is why the loop climbs to each superclass.
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted ann = method.getAnnotation(AfterPermissionGranted.class);
                if (ann == null || ann.value() != requestCode) {
                    continue;
                }
                // A method with parameters cannot be run again without its arguments: it is left out.
                if (method.getParameterTypes().length > 0) {
                    Log.w(TAG, "runAnnotatedMethods: " + method.getName() + " takes parameters");
                    continue;
                }
                try {
                    // setAccessible is needed to call private annotated methods; an exception
                    // thrown by the method itself is logged and does not stop the rest.
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "runAnnotatedMethods:IllegalAccessException", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "runAnnotatedMethods:InvocationTargetException", e);
                }
            }
            // The search stops before Object; a method that matches in several classes of the
            // chain is run once per class where it is declared.
            clazz = clazz.getSuperclass();
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; an application context never
        // reaches one and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
