/*
 * Reads the device's current Wi-Fi IP and MAC address through WifiManager and keeps them for the
 * getters and toString. Load must run first; until then the getters return null and 0.
 */
package com.zenletix.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class DeviceInfo {
	String ipAddresString;
	String macAddresString;
	long longIPAddress;

	public void Load(Context ctx) {
		this.getIpAddress(ctx);
		this.getMacAddress(ctx);
	}

	public String getIP() {
		return ipAddresString;
	}

	public long getLongIP() {
		return longIPAddress;
	}

	public String getMac() {
		return macAddresString;
	}

	private boolean getIpAddress(Context ctx) {
		try {
			// IP地址
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			// The int from WifiInfo becomes the dotted string through IPUtil.int2Ip. The long is
			// then recomputed from that string, so both fields come from the same conversion.
			longIPAddress = wifiInfo.getIpAddress();
			ipAddresString = IPUtil.int2Ip(longIPAddress);
			longIPAddress = IPUtil.Ip2Int(ipAddresString);

		} catch (Exception err) {
			System.out.println(err.toString());
			return false;
		}
		return true;
	}

	private boolean getMacAddress(Context ctx) {
		try {
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddresString = wifiInfo.getMacAddress();
			// A null MAC is replaced by a fixed placeholder, so getMac returns non-null after Load
			// unless the lookup threw.
			if (null == macAddresString) {
				macAddresString = "01:01:01:01:01:01";
			}
			return true;
		} catch (Exception err) {
			System.out.println(err.toString());
			return false;
		}
	}

	@Override
	public String toString() {
		return "Device Info," + "IP:" + ipAddresString + "[" + longIPAddress + "]," + "MAC:" + macAddresString;
	}

}
