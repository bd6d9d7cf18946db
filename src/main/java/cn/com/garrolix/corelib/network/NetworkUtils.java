/*
 * Reports connectivity from the system ConnectivityManager's active network. A missing service or
 * no active network counts as no connection.
 */
package cn.com.garrolix.corelib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetworkUtils {
	/**
	 * 没有可用网络
	 */
	public static final int NETWORK_NONE = -1;

	/**
	 * 判断是否有可用的网络连接
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo info = getActiveNetworkInfo(context);
		// An active network that is not connected, for example one still connecting, counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 获取当前网络类型：ConnectivityManager.TYPE_WIFI、TYPE_MOBILE等，没有连接时为NETWORK_NONE
	 */
	public static int getNetworkType(Context context)
	{
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected())
		{
			return NETWORK_NONE;
		}
		// Returns the platform type constant as it is, so any type other than Wi-Fi or mobile also
		// passes through.
		return info.getType();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context)
	{
		// The service can be absent, in which case the method returns null instead of throwing.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
		{
			return null;
		}
		return manager.getActiveNetworkInfo();
	}
}
