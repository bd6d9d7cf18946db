/*
 * Sets up process-wide services when the application starts: a LocationClient and the application
 * context in static fields, the CrashHandler, the LoggingService, and Bugly crash reporting. It
 * also keeps the list of live activities that BaseActivity adds and removes, so
 * finishAllActivity() can finish them and then end the process.
 */
package cn.com.garrolix.corelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.diagnosis.LoggingService;

import com.activeandroid.app.Application;
import com.baidu.location.LocationClient;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class CorelibApplication extends Application {
	/**
	 * Holds activities in creation order; remove() drops one matching entry and duplicates are not
	 * prevented.
	 */
	private List<Activity> mRunningActivities = new ArrayList<Activity>();
	
	private static LocationClient locationClient;
	/**
	 * Set in onCreate, so getContext() returns null before the application has started.
	 */
	private static Context context;

	@Override
	public void onCreate() {

		super.onCreate();

		/* 创建定位服务对象 */
		locationClient = new LocationClient(getApplicationContext());

		/* 保存应用程序的环境 */
		context = this;

		// CrashHandler 统一管理未捕获的异常,程序崩溃时的回调;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		startService(new Intent(this, LoggingService.class));


		//bugly 崩溃统计
		/* 第三个参数为SDK调试模式开关，调试模式的行为特性如下：
		   输出详细的Bugly SDK的Log；
			每一条Crash都会被立即上报；
			自定义日志将会在Logcat中输出。
		 建议在测试阶段建议设置成true，发布时设置为false*/
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

	}

	public void addActivity(Activity mActivity) {
		mRunningActivities.add(mActivity);
	}

	public void removeActivity(Activity mActivity) {
		mRunningActivities.remove(mActivity);
	}

	public void finishAllActivity() {
		for (Activity activity : mRunningActivities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Ends the whole process after the finish() calls, so callers such as logout() and exit()
		// do not return to normal flow.
		System.exit(0 );
	}

	public void exit() {
		finishAllActivity();
	}
	
	/**
	 * 获取定位服务对象
	 */
	public static LocationClient getLocationClient()
	{
		return locationClient;
	}
	
	/**
	 * 获取应用程序的上下文
	 */
	public static Context getContext()
	{
		return context;
	}
}
