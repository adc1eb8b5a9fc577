/*
 * Stand-in for ThinkAndroid's network state watcher (not served by any registry): only the members
 * this app calls.
 */
package com.ta.util.netstate;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TANetWorkUtil {

	public enum netType {
		wifi, mobile, noneNet
	}

	static netType typeOf(NetworkInfo info) {
		if (info == null || !info.isConnected()) {
			return netType.noneNet;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? netType.wifi : netType.mobile;
	}
}
