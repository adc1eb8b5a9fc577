/*
 * Static bridge to the native srun_auth library, which is loaded once when the class initializes;
 * every method except NDKLog is native and has no Java body. SRunKeeplive calls
 * getStdKeeplivePacket and getKeeplivePacket to build the UDP payloads it sends.
 */
package com.zenletix.auth;

import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class SRunAuthIntf {
	
    private static final Logger logger = LoggerFactory.getLogger();
    
    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
        // and no method here can be called.
        System.loadLibrary("srun_auth");
    }
    
    // called from the native library to log
    public static void NDKLog(String logString) {
    	// Each message goes both to the Android log under tag SRunAuthIntf and to the microlog
    	// logger.
    	Log.d("SRunAuthIntf", logString);
    	logger.debug(logString);
    }
    
    public static native String HttpGet(String url);
    
    public static native String  SRunLogin(String url, String username, String password, String ip, String mac, String extraParams, int clientType, int protoVersion);
    
	/**
	 * SRunKeeplive sends only the first SRunAuthGatewayKeepliveDataLen bytes of this array to the
	 * gateway keeplive port.
	 */
	public static native byte[]  getStdKeeplivePacket(String uid);
	
	public static native String  SRunLoginV2(String url, String username, String password, String ip, String mac, String extraParams, int clientType, int protoVersion);
	
	public static native String  SRunLogout(String url, String uid, String mac, int clientType, int protoVersion);
	
	public static native String  SRunEncodeFixedStringKey(String str, String strKey);
	
	/**
	 * SRunKeeplive sends the first SRunAuthPortalKeepliveDataLen bytes to the portal keeplive
	 * port, passing CHECK_VERSION as the username until a send succeeds.
	 */
	public static native byte[]  getKeeplivePacket(String username, String mac);
	
	public static native long    getOnlineIP(String ip);

	public static native String  SRunIPoELoginV2(String url, String username, String password, String ip, String mac, String extraParams, int acid, int offlineOthers, int clientType, int protoVersion);

	public static native String  SRunIPoELoginMD5Chap(String url, String server, String username, String password, String ip, String mac, String extraParams, int acid, int offlineOthers, int clientType, int protoVersion);

	public static native String  SRunIPoELogout(String url, String username, String mac, String ip, int acid, int clientType, int protoVersion);

	public static native String  SRunIPoEForceLogout(String username, String password, String ip, String mac, int acid, int offlineOthers);

	public static native String  SRunForceLogout(String url, String username, String password, int protoVersion);
	
	public static native byte[]  getAuthChallenge(String username);
	
	public static native long    getAuthFlag(String username);
	
	public static native String  DetectServer(String url);
	
	public static native String  SRunIPoELogin(String url, String username, String password, String ip, String mac, String extraParams, int acid, int offlineOthers, int clientType, int protoVersion);
}
