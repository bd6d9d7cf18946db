/*
 * A callback that receives the new network type whenever connectivity changes.
 */
package cn.com.garrolix.corelib.network;

/**
 * 网络变化监听，type为NetworkUtils.getNetworkType的返回值
 */
public interface NetworkChangedListener {
	void onChanged(int type);
}
