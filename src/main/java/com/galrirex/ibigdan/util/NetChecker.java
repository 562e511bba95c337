/*
 * Receives broadcasts and logs whether the active network is connected; a separate static helper
 * reports whether the Wi-Fi network is connected. onReceive asks ConnectivityManager for the
 * active network, and checkState judges it.
 */
package com.galrirex.ibigdan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetChecker extends BroadcastReceiver {

	private static final String TAG = "NetChecker";

	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which checkState treats as not connected.
		NetworkInfo networkInfo = connection.getActiveNetworkInfo();

		if (checkState(networkInfo))
			Utils.log("internet connected");
		else
			Utils.log("no internet");
	}

	/**
	 * A network counts only if it is non-null, connected and available.
	 */
	private boolean checkState(NetworkInfo networkInfo) {
		boolean connected = false;
		if (networkInfo != null && networkInfo.isConnected()
				&& networkInfo.isAvailable())
			connected = true;
		return connected;
	}

	/**
	 * Looks only at the Wi-Fi entry, whichever network is active; a null entry, as on a device
	 * without Wi-Fi, gives false.
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connection.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED)
			return true;
		else
			return false;
	}

}
