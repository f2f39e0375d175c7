/*
 * Reports whether the device has an active network that is connected; having no active network
 * counts as unavailable.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();

		return network != null && network.isConnected();
	}
}
