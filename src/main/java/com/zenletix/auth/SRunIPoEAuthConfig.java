/*
 * Portal variant of the server-based config with constant values: SRun encryption, ACID 3, an
 * empty SSID and empty extra params, and a fixed server.
 */
package com.zenletix.auth;

import android.content.Context;

import com.google.code.microlog4android.Logger;

public class SRunIPoEAuthConfig extends SRunAuthConfigOnServer {
    
    public static final String DefaultServer = "192.168.1.200";

    public static final String DefaultSSID = "";
    
    public static final int DefaultACID = 3;
    
    public static final String DefaultExtraParams = "";
    
    @Override
	public int AuthType() {
		return SRunConst.SRunAuthTypePortal;
	}

    /**
     * serverip is dropped, so the parent's Load always receives DefaultServer, the same value
     * Server() returns.
     */
    @Override
    public void Load(String serverip, Logger log, Context ctx, IServerDetected sd) {
    	super.Load(DefaultServer, log, ctx, sd);
    }
    
    @Override
    public String ExtraParams() {
        return DefaultExtraParams;
    }

    @Override
	public String Server() {
		return DefaultServer;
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
	public int EncryptType() {
		return SRunConst.SRunAuthEncryptSRun;
	}
}
