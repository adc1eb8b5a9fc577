/*
 * Contract for the auth settings the client reads: auth, encryption and client types, ACID, server
 * and port, SSID, extra params, OAuth links, images and log level, plus loading and preference
 * storage.
 */
package com.zenletix.auth;

import android.content.Context;

import com.google.code.microlog4android.Logger;

public interface ISRunAuthConfig {
    
    int AuthType();
    
    int EncryptType();
    
    /**
     * Web: 1, Win32: 2, Android: 11
     */
    int ClientType();
    
    int ACID();
    
    String Server();
    
    void SetAuthServer(String serverip);
    
    int ServerPort();
    
    String SSID();
    
    String ExtraParams();
    
    int OfflineOther();
    
    String GetOAuthURL();
    
    String GetOAuthURLName();
    
    String GetOAuthURL2();
    
    String GetOAuthURLName2();
    
    int MobileNetType();
    
    int LogLevel();
    
    String LogoImageFile();
    
    String SplashBgImageFile();
    
    /**
     * The factory calls this on a background thread, and implementations report through sd.
     */
    void Load(String serverip, Logger log, Context ctx, IServerDetected sd);
    
    void LoadFromPreferences(Context ctx);
    
    void SaveToPreferences(Context ctx);
}
