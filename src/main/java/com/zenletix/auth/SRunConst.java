/*
 * Shared numeric codes and settings for the auth module: the config classes return these codes,
 * SRunKeeplive takes its ports and payload sizes from them, and SRunOnlineStatus scales byte
 * counts with SRunFluxUnit.
 */
package com.zenletix.auth;

public class SRunConst {
    
    public final static int ClientVersion = 100;
    public final static int ClientAuthProtoVersion = 117;
    public final static int ClientAuthProtoVersionXXTEA = 120;
    
    public final static int SRunAuthTypeNotSet  = 0;     // Not set
    public final static int SRunAuthTypeGateway = 1;     // gateway
    public final static int SRunAuthTypePortal  = 2;     // portal
    
    public final static int SRunAuthTypeRadius	= 3;	//radius
    
    /**
     * Decimal unit: remaining bytes are divided by it twice, so MB here means 1,000,000 bytes.
     */
    public final static double SRunFluxUnit = 1000.0;
    public final static int SRunAuthGatewayKeeplivePort = 3335;
    public final static int SRunAuthPortalKeeplivePort  = 3338;
    
    /**
     * Bytes actually sent per keeplive packet, paired with the port above by auth type.
     */
    public final static int SRunAuthGatewayKeepliveDataLen  = 8;
    public final static int SRunAuthPortalKeepliveDataLen   = 56;
    
    /**
     * Action types reported to SRunAuthResHandler.
     */
    public final static int SRunAuthActionTypeLogin = 1;
    public final static int SRunAuthActionTypeLogout = 2;
    
    public final static int SRunAuthEncryptPlaintext = 0;
    public final static int SRunAuthEncryptSRun = 1;
    public final static int SRunAuthEncryptXXTEA = 2;
    public final static int SRunAuthEncryptMD5Chap = 9001;
    
    public final static int SRunAuthOfflineOther = 1;
    public final static int SRunAuthNotOfflineOther = 0;
    
    public final static int SRunNotifitionID = 3333;

    public final static int ClientTypeWeb = 1;
    public final static int ClientTypeWin32 = 2;
    public final static int ClientTypeAndroid = 11;
}
