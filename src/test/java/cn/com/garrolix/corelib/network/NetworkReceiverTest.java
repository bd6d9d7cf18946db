/*
 * Checks that the shared network receiver, once registered for connectivity broadcasts, passes the
 * active network type to each added listener and stops calling a listener after it is removed.
 * Each switch fakes the active network in Robolectric's connectivity shadow and broadcasts the
 * change, so the listeners see the same sequence a device would.
 */
package cn.com.garrolix.corelib.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.garrolix.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NetworkReceiverTest extends AppTestCase {

	/**
	 * Sets the shadowed active network first, because the receiver reads it while handling the
	 * broadcast that follows.
	 */
	private void switchTo(int type, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is handled on the main looper, so idling it makes sure the listeners have
		// run before the next switch or assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listenersGetTheNetworkTypeOnEachBroadcast() throws Exception {
		NetworkReceiver receiver = NetworkReceiver.getInstance(app);
		app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		List<Integer> first = new ArrayList<>();
		List<Integer> second = new ArrayList<>();
		NetworkChangedListener leaving = second::add;
		receiver.addNetworkChangedListener(first::add);
		receiver.addNetworkChangedListener(leaving);

		switchTo(ConnectivityManager.TYPE_WIFI, true);
		switchTo(ConnectivityManager.TYPE_MOBILE, true);
		// This listener is removed after two switches, so the second list ends with WIFI and
		// MOBILE while the first list also gets the disconnected case.
		receiver.removeNetworkChangedListener(leaving);
		switchTo(ConnectivityManager.TYPE_MOBILE, false);

		// A disconnected network is reported as NetworkUtils.NETWORK_NONE rather than as its type,
		// here in place of TYPE_MOBILE.
		assertEquals(Arrays.asList(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, NetworkUtils.NETWORK_NONE), first);
		assertEquals(Arrays.asList(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE), second);
	}
}
