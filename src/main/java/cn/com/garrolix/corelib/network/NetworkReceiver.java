/*
 * A broadcast receiver that, on each broadcast it gets, looks up the current network type and
 * passes it to every registered listener. getInstance lazily creates one shared receiver bound to
 * the first context given; later calls return it and ignore their context.
 */
package cn.com.garrolix.corelib.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver{
	private static NetworkReceiver networkReceiver =null;
	private Context mContext;
	private List<NetworkChangedListener> mListeners =new ArrayList<NetworkChangedListener>();
	private NetworkReceiver(Context context)
	{
		this.mContext =context;
	}
	private NetworkReceiver()
	{
		
	}
	public synchronized static NetworkReceiver getInstance(Context context)
	{
		if(networkReceiver ==null)
		{
			networkReceiver = new NetworkReceiver(context);
		}
		return networkReceiver;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		for(NetworkChangedListener listener : mListeners)
		{
			// Uses the stored context, not the one passed to onReceive.
			listener.onChanged(NetworkUtils.getNetworkType(mContext));
		}
	}
	public void addNetworkChangedListener(NetworkChangedListener listener)
	{
		this.mListeners.add(listener);
	}
	public void removeNetworkChangedListener(NetworkChangedListener listener)
	{
		this.mListeners.remove(listener);
	}

}
