/*
 * Application start-up that configures web view preferences, the push service and the share
 * platforms before any activity runs. Remote web debugging and the push debug mode both follow
 * whether the package is debuggable. WeChat and QQ share keys come from one of two string sets
 * chosen by package name, and Weibo keys from a single set. UMShareAPI.get is called last, after
 * all platform keys are set.
 */
package cn.com.garrolix.xrm.app;

import cn.com.garrolix.corelib.CorelibApplication;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.notification.JpushInterface;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import org.xwalk.core.XWalkPreferences;

public class XrmApplication extends CorelibApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		// JavaScript, windows opened by scripts and universal access from file URLs are turned on
		// and multiple windows off, as global preferences for web views created later.
		XWalkPreferences.setValue("enable-javascript", true);
		XWalkPreferences.setValue("javascript-can-open-window", true);
		XWalkPreferences.setValue("allow-universal-access-from-file", true);
		XWalkPreferences.setValue("support-multiple-windows", false);
		boolean debuggable = AppUtils.isAppDebuggable(this, getApplicationContext().getPackageName());
		XWalkPreferences.setValue("remote-debugging", debuggable);

		JpushInterface jpushInterface = JpushInterface.getInstance(this);
		jpushInterface.setDebugMode(debuggable);
		// The push service is initialised, resumed and given the default notification builder, in
		// that order.
		jpushInterface.init();
		jpushInterface.resumePush();
		jpushInterface.setDefaultPushNotificationBuilder();

		// The "ls" package uses its own WeChat and QQ share keys
		if (AppUtils.getPackageName(this).equals("cn.com.garrolix.xmobile.ls")) {
			PlatformConfig.setWeixin(getString(R.string.wx_ls_appID), getString(R.string.wx_ls_appKey));
			PlatformConfig.setQQZone(getString(R.string.qq_ls_appID), getString(R.string.qq_ls_appKey));
		} else {
			PlatformConfig.setWeixin(getString(R.string.wx_appID), getString(R.string.wx_appKey));
			PlatformConfig.setQQZone(getString(R.string.qq_appID), getString(R.string.qq_appKey));
		}
		PlatformConfig.setSinaWeibo(getString(R.string.weibo_appID), getString(R.string.weibo_appKey),
				getString(R.string.weibo_appLink));
		UMShareAPI.get(this);
	}
}
