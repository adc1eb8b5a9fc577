/*
 * Holds login settings and last-session figures in one process-wide instance and persists them to
 * the private preferences file "srunConfig". Callers change the fields through same-named
 * getter/setter pairs, then call Save to write them; Load reads them back. Load is expected before
 * Save, since Save unboxes the Boolean flags.
 */
package com.zenletix.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SRunConfig {
	
	private static SRunConfig __Instance=null;
		
	private SRunConfig(){}
	
	/**
	 * Created on first call and reused afterwards. Every caller shares the same fields.
	 */
	public static SRunConfig getInstance(){
		if(__Instance==null){
			__Instance=new SRunConfig();
		}
		return __Instance;
	}
	
	String stringSavedPassword = "";
	String stringSavedAccount = "";
	String stringSavedServer = "";
	/**
	 * These three Boolean flags stay null until Load or a setter assigns them, and Save unboxes
	 * them.
	 */
	Boolean savePassword;
	Boolean startAutoLogin;
	Boolean wifiRecoverAutoReLogin;
	String stringOnlineUID = "";
    public long LoginTime;
	public long RemainBytes;
	public long RemainSeconds;
	public long ClientOnlineIP;
	public long Balance;
	public long NextBalanceDay;
	
	public void Load(Context context){
		// 读取保存的数据
		SharedPreferences shareConfigRead = context.getSharedPreferences("srunConfig",
				Context.MODE_PRIVATE);
		savePassword = shareConfigRead.getBoolean("SavePassword", false);
		stringSavedAccount = shareConfigRead.getString("Account", "");
		// When saving is off, the stored password is not read, and the in-memory one keeps
		// whatever value it had.
		if (savePassword){
			stringSavedPassword = shareConfigRead.getString("Password", "");
		}
		
		stringSavedServer = shareConfigRead.getString("Server", "");
		stringOnlineUID = shareConfigRead.getString("OnlineUID", "");
		startAutoLogin = shareConfigRead.getBoolean("StartAutoLogin", false);
		wifiRecoverAutoReLogin = shareConfigRead.getBoolean("WifiRecoverAutoReLogin", false);
		// getLong throws if a key was stored under another type. Fields read before the failure
		// keep their new values and the rest keep their old ones.
		try
		{
			LoginTime = shareConfigRead.getLong("LoginTime", 0);
			RemainBytes = shareConfigRead.getLong("RemainBytes", 0);
			RemainSeconds = shareConfigRead.getLong("RemainSeconds", 0);
			NextBalanceDay = shareConfigRead.getLong("NextBalanceDay",0);
			Balance = shareConfigRead.getLong("Balance", 0);
			ClientOnlineIP = shareConfigRead.getLong("ClientOnlineIP", 0);
		}
		catch (Exception e)
		{
			try
			{
				// Removing all six numeric keys makes the next Load fall back to the 0 defaults
				// instead of failing again.
				SharedPreferences.Editor editSRunConfig = shareConfigRead.edit();
				editSRunConfig.remove("LoginTime");
				editSRunConfig.remove("RemainBytes");
				editSRunConfig.remove("RemainSeconds");
				editSRunConfig.remove("NextBalanceDay");
				editSRunConfig.remove("ClientOnlineIP");
				editSRunConfig.remove("Balance");
				// commit writes synchronously, so the cleanup is on disk before Load returns.
				editSRunConfig.commit();
			}
			catch (Exception ex)
			{
			}
			
		}
	}

	public void Save(Context context){
		// 保存文件
		SharedPreferences shareConfigWrite = context.getSharedPreferences("srunConfig",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editSRunConfig = shareConfigWrite.edit();
		editSRunConfig.putBoolean("SavePassword", savePassword);
		editSRunConfig.putString("Account", stringSavedAccount);
		// With saving off, an empty string overwrites any password stored earlier.
		editSRunConfig.putString("Password", savePassword ? stringSavedPassword : "");
		editSRunConfig.putString("Server", stringSavedServer);
		editSRunConfig.putString("OnlineUID", stringOnlineUID);
		editSRunConfig.putLong("LoginTime", LoginTime);
		editSRunConfig.putLong("RemainBytes", RemainBytes);
		editSRunConfig.putLong("RemainSeconds", RemainSeconds);
		editSRunConfig.putLong("NextBalanceDay", NextBalanceDay);
		editSRunConfig.putLong("Balance", Balance);
		editSRunConfig.putLong("ClientOnlineIP", ClientOnlineIP);
		editSRunConfig.putBoolean("StartAutoLogin", startAutoLogin);
		editSRunConfig.putBoolean("WifiRecoverAutoReLogin", wifiRecoverAutoReLogin);
		// commit blocks until the file is written, and its boolean result is not checked.
		editSRunConfig.commit();
	}
	
	public Boolean SavePassword(){
		return savePassword;
	}

	public Boolean StartAutoLogin(){
		return startAutoLogin;
	}

	public Boolean WifiRecoverAutoReLogin(){
		return wifiRecoverAutoReLogin;
	}

	public String Account(){
		return stringSavedAccount;
	}

	public String Server(){
		return stringSavedServer;
	}

	public String Password(){
		return stringSavedPassword;
	}
	public String OnlineUID(){
		return stringOnlineUID;
	}
	
	public void SavePassword(Boolean b){
		savePassword = b;
	}
	
	/**
	 * Turning auto-login on also forces savePassword to true, so Save keeps the password. Turning
	 * it off leaves savePassword unchanged.
	 */
	public void StartAutoLogin(Boolean b){
		startAutoLogin = b;
		if (b){
			savePassword = true;
		}
	}
	public void WifiRecoverAutoReLogin(Boolean b){
		wifiRecoverAutoReLogin = b;
	}
	
	public void Account(String s){
		stringSavedAccount = s;
	}
	
	public void Server(String s){
		stringSavedServer = s;
	}
	
	public void Password(String s){
		stringSavedPassword = s;
	}
	
	public void OnlineUID(String s){
		stringOnlineUID = s;
	}
}
