/*
 * Tracks the current Wi-Fi network through WifiAdmin and can switch Wi-Fi on and steer it to a
 * configured SSID. The two-argument Enable checks the state without blocking and flags a change of
 * access point. The four-argument Enable blocks in one-second sleeps while waiting for the radio,
 * the scan, the connection and an IP address. Both update the shared SSID, BSSID and MAC fields
 * that toString and the getters report.
 */
package com.zenletix.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class WiFiMgr {

	String currentSSID;
	String currentBSSID;
	String macAddresString;
	String wifiInfoString;
	/**
	 * Set only by the two-argument Enable.
	 */
	boolean ApChanged = false;
	
	public boolean IsApChanged(){
		return ApChanged;
	}

	public String toString() {
		return "WiFi info,current ssid:" + currentSSID + ",MAC:"+macAddresString+",all info:"+wifiInfoString;
	}

	/**
	 * Returns false when Wi-Fi is not enabled, or when a non-empty defaultSSID does not match the
	 * current network. defaultSSID must be non-null.
	 */
	public Boolean Enable(Context context, String defaultSSID) {
		WifiAdmin wifiAdmin = new WifiAdmin(context);
		if (wifiAdmin.checkState()!=WifiManager.WIFI_STATE_ENABLED) {
			return false;
		} else {

			currentSSID = wifiAdmin.getSSID();
			
			// A change is reported only when a previous non-empty BSSID differs, ignoring case, so
			// the first call always reports false.
			if (currentBSSID != null && currentBSSID.length()>0 && !currentBSSID.equalsIgnoreCase(wifiAdmin.getBSSID())) {
				currentBSSID = wifiAdmin.getBSSID();
				ApChanged = true;
			} else {
				currentBSSID = wifiAdmin.getBSSID();
				ApChanged = false;
			}
			macAddresString = wifiAdmin.getMacAddress();
			wifiInfoString = wifiAdmin.getWifiInfo();
			// An empty defaultSSID accepts any network.
			if(defaultSSID.length()>0 && !CompareIsConfigSSID(defaultSSID, currentSSID)){
				return false;
			}
			return true;
		}
	}
	
	public String getCurrentSSID() {
		return currentSSID;
	}
	
	public String getCurrentBSSID() {
		return currentBSSID;
	}

	/**
	 * Matches ignoring case, either as given or wrapped in double quotes. For example, config
	 * campus matches "\"campus\"". A null systemGetSSID is false.
	 */
	private boolean CompareIsConfigSSID(String configSSID,String systemGetSSID)
	{
		if (systemGetSSID != null)
		{
			if (systemGetSSID.equalsIgnoreCase(configSSID))
			{
				return true;
			} 
			else
			{
				// 某些系统会兼容android系统，返回前后带""的SSID
				String androidAdaptSSID = "\"" + configSSID + "\"";
				if (systemGetSSID.equalsIgnoreCase(androidAdaptSSID))
				{
					return true;
				}
			} 
		}
		return false;
	}
	
	/**
	 * Blocks the calling thread for up to several times nMaxRetryTimes seconds, so it should not
	 * run on the UI thread.
	 */
	public void Enable(Context context, Boolean bEnable, String defaultSSID,int nMaxRetryTimes) {
		WifiAdmin wifiAdmin = new WifiAdmin(context);
		if (bEnable) {
			if (wifiAdmin.openWifi()) {
				// 等到真正使能WIFI
				int enableWaitTimes = 0;
				// The post-increment allows at most nMaxRetryTimes sleeps. With 3, the checks 0<3,
				// 1<3 and 2<3 sleep, then 3<3 stops the loop.
				while (WifiManager.WIFI_STATE_ENABLED != wifiAdmin.checkState() && enableWaitTimes++ < nMaxRetryTimes) {
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
				}
				
				// 等WIFI搜索完毕
				while (wifiAdmin.getWifiList() == null) {
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
				}
				
				currentSSID = wifiAdmin.getSSID();
				currentBSSID = wifiAdmin.getBSSID();
				macAddresString = wifiAdmin.getMacAddress();
				wifiInfoString = wifiAdmin.getWifiInfo();
				
				if(defaultSSID.length()>0){
					
					/////////////////////////添加默认SSID
					WifiConfiguration wifiConfig = wifiAdmin.CreateWifiInfo(defaultSSID,
							"", 1);
					
					// The default network is added before any connection attempt, so connectWifi
					// below has an entry to use.
					wifiAdmin.addNetwork(wifiConfig);
					
					////////////////////////////////////////////////////////
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
					////////////////////////////////////////////////////////重试连接默认配置的ssid
					int retryTimes = 0;
					// Up to nMaxRetryTimes attempts of one second each. The SSID is re-read after
					// each attempt so the test sees the result.
					while (!CompareIsConfigSSID(defaultSSID,
							currentSSID) && retryTimes < nMaxRetryTimes) {
						wifiAdmin.connectWifi(defaultSSID);
						
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
						
						currentSSID = wifiAdmin.getSSID();
						currentBSSID = wifiAdmin.getBSSID();
													
						retryTimes++;
					}
					////////////////////////////////////////////////////////
					// 等分配到IP
					retryTimes = 0;
					// A zero address is treated as not yet assigned. The loop waits at most
					// nMaxRetryTimes seconds and then returns even without one.
					while (wifiAdmin.getIPAddress() == 0 && retryTimes < nMaxRetryTimes) {
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
						retryTimes++;
					}
					
				}

			}
		} else {
			wifiAdmin.closeWifi();
		}
	}
}
