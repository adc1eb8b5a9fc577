/*
 * Gateway variant of the server-based config: it fixes the auth type, the server and MobileNetType
 * 0, and always runs the parent's Load on DefaultServer, ignoring serverip.
 */
package com.zenletix.auth;

import android.content.Context;

import com.google.code.microlog4android.Logger;

public class SRunGWAuthConfig extends SRunAuthConfigOnServer {
    
    public static final String DefaultServer = "192.168.1.200";
    
    @Override
	public int AuthType() {
		return SRunConst.SRunAuthTypeGateway;
	}

    @Override
    public void Load(String serverip, Logger log, Context ctx, IServerDetected sd) {
    	super.Load(DefaultServer, log, ctx, sd);
    }
    
    @Override
	public int MobileNetType() {
		return 0;
	}
    
    @Override
	public String Server() {
		return DefaultServer;
	}
}
