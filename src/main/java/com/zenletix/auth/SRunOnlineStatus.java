/*
 * Single process-wide record of the login session: account, UID, login time in epoch seconds,
 * online IP, quota figures and the current SRunKeeplive. Online(...) fills the session,
 * StartKeeplive builds a keeplive from it, and Offline clears it; the getters format the raw
 * numbers for display.
 */
package com.zenletix.auth;

import com.google.code.microlog4android.Logger;
import com.zenletix.utils.IPUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SRunOnlineStatus {
    
    private static SRunOnlineStatus __Instance = null;
    
    private String  Account = "";
    private String  UIDString = "";
    private boolean OnlineingWiFiDisconnect = false;
    private long    LoginTime;
    private long    ClientOnlineIP;
    private long    RemainBytes;
    private long    RemainSeconds;
    private long    Balance;
    private long    NextBalanceDay;
    private SRunKeeplive keeplive = null;

    private SRunOnlineStatus(){
    	
    }
    
    public static SRunOnlineStatus getInstance() {
        if (null == __Instance) {
            __Instance = new SRunOnlineStatus();
        }
        return __Instance;
    }
    
    /**
     * Unpadded h:m:s since LoginTime; 3725 seconds gives 1:2:5.
     */
    public String getOnlineTimeString() {
    	
    	Date nowDate = new Date();
		long now = nowDate.getTime() / 1000;
    	long onlineTime = now - LoginTime;
    	return (String.valueOf(onlineTime / 3600) + ":" + String.valueOf((onlineTime % 3600) / 60)+ ":" + String.valueOf(onlineTime % 60));
    }
    
    public String getClientOnlineIP() {
    	return IPUtil.int2Ip(ClientOnlineIP);
    }
    
    public void setClientOnlineIP(long clientOnlineIP) {
    	this.ClientOnlineIP = clientOnlineIP;
    }
    
    // Balance is kept in cents
    public String getBalance() {
    	// For example, 12345 gives 123.45 and 5 gives 0.05.
    	return (String.valueOf(Balance/100) + "." + String.format("%02d", Balance % 100));
    }
    
    public void setBalance(long balance) {
    	this.Balance = balance;
    }
    
    public String getNextBalanceDay() {
    	// Zero yields an empty string; other values are epoch seconds.
    	return (NextBalanceDay == 0 ? "" : TimeStamp2Date(NextBalanceDay, "yyyy-MM-dd"));
    }
    
    public void setNextBalanceDay(long nextBalanceDay) {
    	this.NextBalanceDay = nextBalanceDay;
    }
    
    public long getRemainSeconds() {
    	return RemainSeconds;
    }
    
    public String getRemainSecondsString() {
    	
    	// Zero yields an empty string; 3725 gives 1:2:5.
    	return (RemainSeconds == 0 ? "" : (String.valueOf(RemainSeconds / 3600) + ":" + String.valueOf((RemainSeconds % 3600) / 60)+ ":" +String.valueOf((RemainSeconds % 60))));
    }
    
    public void setRemainSeconds(long remainSeconds) {
    	this.RemainSeconds = remainSeconds;
    }
    
    public long getRemainBytes() {
    	return RemainBytes;
    }
    
    public String getRemainBytesString() {
    	
    	// Divides by SRunFluxUnit twice, so 2500000 gives 2.500MB and zero gives an empty string.
    	return (RemainBytes == 0 ? "" : String.format("%.3fMB", RemainBytes / SRunConst.SRunFluxUnit / SRunConst.SRunFluxUnit));
    }
    
    public void setRemainBytes(long remainBytes) {
    	this.RemainBytes = remainBytes;
    }
    
    public void Online(String account, String UID, long nLoginTime) {
        Account = account;
        UIDString = UID;
        
        Date date = new Date();
        long now = date.getTime() / 1000;
        LoginTime = now;
        // A zero or negative nLoginTime keeps the current time; positive values must be epoch
        // seconds.
        if (nLoginTime > 0) {
        	LoginTime = nLoginTime;
        }
    }
    
    public void StartKeeplive(String keepliveServer, String macAddr, int authType, 
    		                  Logger logger, SRunKeeplive.SRunKeepliveCallback callback) {
    	// The old thread is only flagged, not awaited, so both may run briefly. Call this after
    	// Online(...), since the new thread copies Account and UIDString at creation.
    	if (keeplive != null){
    		keeplive.stopKeeplive("start new keeplive");
    		keeplive = null;
    	}
    	keeplive = new SRunKeeplive(keepliveServer, this.Account, this.UIDString, macAddr, authType, logger, callback);
    	keeplive.start();
    }
    
    public void StopKeeplive(String stopRes) {
    	// With no keeplive the null dereference is caught, so the call then does nothing.
    	try {
    		keeplive.stopKeeplive("StopKeeplive:" + stopRes);
			keeplive = null;
        }
        catch (Exception e) {
        	
        }
	}
    
    /**
     * Leaves the keeplive thread running; LoginTime is reset to now.
     */
    public void Offline() {
        Account     = "";
        UIDString   = "-1";
        Date date = new Date();
        long now = date.getTime() / 1000;
        LoginTime = now;
        
        RemainBytes = RemainSeconds = Balance = NextBalanceDay = 0;
        OnlineingWiFiDisconnect = false;
    }
    
    public Boolean Online() {
        return null != Account && Account.length() > 0;
    }
    
    /**
     * Records whether a session was active when Wi-Fi dropped; Offline clears the flag.
     */
    public void WiFiDisconnect() {
    	OnlineingWiFiDisconnect = Online();
    }
    
    public boolean IsOnlineingWiFiDisconnect() {
    	return OnlineingWiFiDisconnect;
    }
    
    public String TimeStamp2Date(long timestamp, String formats) {
    	// The timestamp is in seconds and is scaled to milliseconds; it is formatted in the
    	// default time zone.
    	return new SimpleDateFormat(formats).format(new Date(timestamp * 1000));
    }
}
