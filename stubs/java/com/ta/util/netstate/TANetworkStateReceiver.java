/*
 * Stand-in for ThinkAndroid's network state watcher (not served by any registry): a receiver of
 * connectivity broadcasts, registered in the manifest, that reads the connectivity state on each
 * broadcast and tells the registered observers.
 */
package com.ta.util.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

public class TANetworkStateReceiver extends BroadcastReceiver {

	private static final List<TANetChangeObserver> observers = new ArrayList<TANetChangeObserver>();

	public static void registerObserver(TANetChangeObserver observer) {
		synchronized (observers) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	public static void removeRegisterObserver(TANetChangeObserver observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TANetWorkUtil.netType type = TANetWorkUtil.typeOf(cm.getActiveNetworkInfo());
		List<TANetChangeObserver> current;
		synchronized (observers) {
			current = new ArrayList<TANetChangeObserver>(observers);
		}
		for (TANetChangeObserver observer : current) {
			if (type == TANetWorkUtil.netType.noneNet) {
				observer.onDisConnect();
			} else {
				observer.onConnect(type);
			}
		}
	}
}
