package com.zenletix.auth;

import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * Java side of the native srun_auth library. Every method below is implemented there.
 */
public class SRunAuthIntf {
	
    private static final Logger logger = LoggerFactory.getLogger();
    
    static {
        // Runs when the class is first used. A missing library throws UnsatisfiedLinkError before
        // any native call can be made.
        System.loadLibrary("srun_auth");
    }
    
    // called from the native library to log
    public static void NDKLog(String logString) {
    	// Native messages go to both logcat and the microlog logger.
    	Log.d("SRunAuthIntf", logString);
    	logger.debug(logString);
    }
    
    public static native String HttpGet(String url);
    
    public static native String  SRunLogin(String username, String passwd, String ip, String mac, String ssid, String extraParams, int authType, int encryType);
    
	/**
	 * SRunKeeplive sends the first 8 bytes (SRunAuthGatewayKeepliveDataLen). A shorter array makes
	 * the DatagramPacket constructor throw.
	 */
	public static native byte[]  getStdKeeplivePacket(String userName);
	
	public static native String  SRunLoginV2(String username, String passwd, String ip, String mac, String ssid, String extraParams, int nACID, int nAuthType);
	
	public static native String  SRunLogout(String username, String ip, String mac, int encryType, int nTryTimes);
	
	public static native String  SRunEncodeFixedStringKey(String str, String strKey);
	
	/**
	 * SRunKeeplive sends the first 56 bytes (SRunAuthPortalKeepliveDataLen) of this array on port
	 * 3338.
	 */
	public static native byte[]  getKeeplivePacket(String username, String mac);
	
	/**
	 * Returns a long, the same type that SRunOnlineStatus.setClientOnlineIP stores.
	 */
	public static native long    getOnlineIP(String server);

	public static native String  SRunIPoELoginV2(String username, String password, String ip, String mac, String account, String extraParams, int acid, int offlineOthers, int authType, int encryptType);

	public static native String  SRunIPoELoginMD5Chap(String username, String password, String ip, String mac, String chkStr1, String chkStr2, String chkStr3, int acid, int offlineOthers, int authType, int encryptType);

	public static native String  SRunIPoELogout(String username, String password, String ip, String mac, int acid, int offlineOthers, int authType);

	public static native String  SRunIPoEForceLogout(String username, String password, String ip, String mac, int acid, int offlineOthers);

	public static native String  SRunForceLogout(String url, String username, String password, int encryptType);
	
	public static native byte[]  getAuthChallenge(String username);
	
	public static native long    getAuthFlag(String username);
	
	public static native String  DetectServer(String serverIP);
	
	public static native String  SRunIPoELogin(String username, String password, String ip, String mac, String challenge, String loginInfo, int acid, int offlineOthers, int authType, int encryptType);
}
