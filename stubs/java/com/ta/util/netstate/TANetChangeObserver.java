/*
 * Stand-in for ThinkAndroid's network state watcher (not served by any registry): only the members
 * this app calls. Observers override the two callbacks.
 */
package com.ta.util.netstate;

public class TANetChangeObserver {

	public void onConnect(TANetWorkUtil.netType type) {
	}

	public void onDisConnect() {
	}
}
