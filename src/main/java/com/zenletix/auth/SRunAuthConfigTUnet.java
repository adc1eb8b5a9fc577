/*
 * Fixed config for portal auth with MD5 chap encryption: every getter returns a constant, either a
 * public Default field, an SRunConst code, port 69 or an empty string. The preference methods,
 * SetAuthServer and Load change nothing, so these values never vary at run time.
 */
package com.zenletix.auth;

import android.content.Context;

import com.google.code.microlog4android.Logger;

public class SRunAuthConfigTUnet implements ISRunAuthConfig {

    @Override
    public void LoadFromPreferences(Context ctx) {
        
    }

    @Override
    public void SaveToPreferences(Context ctx) {
        
    }

    /**
     * Performs no detection; sd may be null, and otherwise it is told at once that detection is
     * over.
     */
    @Override
    public void Load(String serverip, Logger log, Context ctx, final IServerDetected sd) {
    	if (null != sd) {
			sd.OnDetectedOver();
		}
    }
    
    /**
     * The address is discarded, so Server() still returns DefaultServer.
     */
    @Override
    public void SetAuthServer(String serverip) {
    	
    }

    
    public static final String DefaultServer = "166.111.204.120";

	public static final String DefaultSSID = "";

	public static final int DefaultLogLeve = 4;

	@Override
	public String Server() {
        return DefaultServer;
    }

    @Override
    public int ServerPort() {
        return 69;
    }

    @Override
    public String SSID() {
        return DefaultSSID;
    }

    public static final int DefaultACID = 1;
    
    @Override
    public int ACID() {
        return DefaultACID;
    }

    @Override
    public int AuthType() {
        return SRunConst.SRunAuthTypePortal;
    }

    @Override
    public int OfflineOther() {
        return SRunConst.SRunAuthOfflineOther;
    }
    
    @Override
    public int EncryptType() {
        return SRunConst.SRunAuthEncryptMD5Chap;
    }

    
    @Override
    public int ClientType() { 
    	return SRunConst.ClientTypeAndroid; 
    }

    @Override
    public int LogLevel() {
        return DefaultLogLeve;
    }

    public static final String DefaultExtraParams = "";

    @Override
    public String ExtraParams() {
        return DefaultExtraParams;
    }

    /**
     * Returns an empty string, as do the splash image getter and both OAuth URL and name getters.
     */
    @Override
    public String LogoImageFile() {
        return "";
    }
    
    @Override
    public String SplashBgImageFile() {
        return "";
    }

	@Override
	public String GetOAuthURL() {
		return "";
	}

	@Override
	public String GetOAuthURLName() {
		return "";
	}

	@Override
	public String GetOAuthURL2() {
		return "";
	}

	@Override
	public String GetOAuthURLName2() {
		return "";
	}

	/**
	 * Returns the same 0 that the gateway config reports.
	 */
	@Override
	public int MobileNetType() {
		return 0;
	}
}
