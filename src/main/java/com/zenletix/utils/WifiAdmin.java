/*
 * Wraps the application context's WifiManager to query Wi-Fi state, switch the radio on or off,
 * and read the current connection. It can also build a WifiConfiguration and add it, or enable an
 * already saved network found by SSID. Each connection getter reads WifiInfo afresh and returns
 * null, 0 or an empty string when none comes back.
 */
package com.zenletix.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Thin wrapper over WifiManager for WiFiMgr: state, the current connection, and joining a network.
 */
public class WifiAdmin {

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * WifiManager.WIFI_STATE_*: 3 is enabled.
	 */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public boolean openWifi() {
		if (mWifiManager.isWifiEnabled()) {
			return true;
		}
		// Returns true at once when Wi-Fi is already on; otherwise returns whether the enable
		// request was accepted.
		return mWifiManager.setWifiEnabled(true);
	}

	public void closeWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	public List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? null : info.getSSID();
	}

	public String getBSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? null : info.getBSSID();
	}

	public String getMacAddress() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	public int getIPAddress() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? 0 : info.getIpAddress();
	}

	public String getWifiInfo() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? "" : info.toString();
	}

	/**
	 * type 1: open network; otherwise WPA with the given password.
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID and the pre-shared key in double quotes, so campus is
		// stored as "campus".
		config.SSID = "\"" + ssid + "\"";
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	public int addNetwork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		if (netId >= 0) {
			// A negative id means the add failed, so nothing is enabled; passing true also asks
			// the system to connect to this network.
			mWifiManager.enableNetwork(netId, true);
		}
		return netId;
	}

	public boolean connectWifi(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Saved SSIDs are compared in both quoted and bare form, and only the first match
				// is enabled.
				if (("\"" + ssid + "\"").equals(config.SSID) || ssid.equals(config.SSID)) {
					return mWifiManager.enableNetwork(config.networkId, true);
				}
			}
		}
		return false;
	}
}
