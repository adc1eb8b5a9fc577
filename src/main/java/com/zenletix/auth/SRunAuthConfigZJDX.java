/*
 * Supplies a fixed set of authentication settings through ISRunAuthConfig: every getter returns a
 * constant or literal, and Load, SetAuthServer and the preference methods change nothing, so
 * results never depend on call order or on any Context passed in.
 */
package com.zenletix.auth;

import android.content.Context;

import com.google.code.microlog4android.Logger;

public class SRunAuthConfigZJDX implements ISRunAuthConfig {
	public static final String DefaultServer = "10.50.200.245";
	public static final String DefaultSSID = "ZJUWLAN";
	public static final int DefaultACID = 3;
	
	public static final int DefaultLogLeve = 4;

	
	/**
	 * Begins with '&', the separator between URL query parameters.
	 */
	public static final String DefaultExtraParams = "&is_ldap=1";
	@Override
	public void Load(String serverip, Logger log, Context ctx, IServerDetected sd) {
	
	}
	@Override
	public String Server() {
		return DefaultServer;
	}

	/**
	 * The server is the constant above, so the address passed in is ignored.
	 */
	@Override
	public void SetAuthServer(String serverip) {

	}

	/**
	 * Portal auth, on the portal's port.
	 */
	@Override
	public int ServerPort() {
		return 69;
	}

	@Override
	public String SSID() {
		return DefaultSSID;
	}

	@Override
	public int ACID() {
		return DefaultACID;
	}
	@Override
	public int MobileNetType() {
		// Returned as a bare literal, not as an SRunConst value like the neighbouring getters.
		return 0; 
	}
	@Override
	public int AuthType() {
		// Portal auth type, plaintext encryption and web client type all come from SRunConst.
		return SRunConst.SRunAuthTypePortal;
	}
	@Override
	public int OfflineOther() {
		return SRunConst.SRunAuthOfflineOther;
	}
	@Override
	public int EncryptType() {
		return SRunConst.SRunAuthEncryptPlaintext;
	}

	@Override
	public int ClientType() {
		return SRunConst.ClientTypeWeb;
	}


	@Override
	public int LogLevel() {
		return DefaultLogLeve;
	}


	@Override
	public String ExtraParams() {
		return DefaultExtraParams;
	}
	@Override
	public void SaveToPreferences(Context ctx ) {

	}

	@Override
	public void LoadFromPreferences(Context ctx ) {
	
	}


	@Override
	public String LogoImageFile() {
		// Both image-file getters return the empty string rather than null.
		return "";
	}
	@Override
	public String SplashBgImageFile() {
		return "";
	}
	@Override
	public String GetOAuthURL() {
		// Each URL getter is paired with the name getter that follows it.
		return "http://zupo.zju.edu.cn";
	}
	@Override
	public String GetOAuthURLName() {
		return "行政办公网";
	}
	@Override
	public String GetOAuthURL2() {
		return "http://mail.zju.edu.cn";
	}
	@Override
	public String GetOAuthURLName2() {
		return "浙大邮箱";
	}
}
