/*
 * Hands out a single shared auth config kept in a static field. The first call builds a
 * SRunAuthConfigOnServer, restores it from preferences, then starts a thread running its Load with
 * an empty server address, and returns without waiting for that thread.
 */
package com.zenletix.auth;

import android.content.Context;

import com.google.code.microlog4android.Logger;

public class SRunAuthConfgiFactory {
    
    private static ISRunAuthConfig m_configInstance = null;
    
    public static ISRunAuthConfig GetAuthConfig(final Logger log, final Context ctx, final IServerDetected sd) {
		if (null == m_configInstance) {
			try {
				m_configInstance = new SRunAuthConfigOnServer();
				if (null != log) log.debug(m_configInstance);
			} catch (Exception e) {
				if (null != log) log.error("GetAuthConfig error", e.fillInStackTrace());
			}
			try {
				m_configInstance.LoadFromPreferences(ctx);
			} catch (Exception e) {
				if (null != log) log.error("GetAuthConfig error", e.fillInStackTrace());
			}
			// detect the auth server in the background
			new Thread() {
	    		@Override
	    		public void run() {
	    			try {
	    				m_configInstance.Load("", log, ctx, sd);
	    			} catch (Exception e) {
	    				if (null != log) log.error("GetAuthConfig error", e.fillInStackTrace());
	    			}
	    		}
	    	}.start();
		} 
		else {
			// Later calls skip detection and notify sd at once on the caller's thread, since
			// detection was already started by the first call.
			if (null != sd) {
				if (null != log) {
					log.info("Load Detected Auth Server Address Over!!!");
				}
				sd.OnDetectedOver();
			}
        }
		
		return m_configInstance;
    }
}
