/*
 * Checks an update server for a newer build of this app on a background thread. It reports the
 * download URL through UpdaterCallback. The installed version name is hashed with MD5 together
 * with a fixed seed, and the 32-character hex result is sent in the query path. The server answers
 * with any non-empty body when a newer file is available.
 */
package com.zenletix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.code.microlog4android.Logger;
import com.zenletix.auth.SRunAuthIntf;

import java.security.MessageDigest;

public class SRunUpdater {
	/**
	 * Fed to the digest between two copies of the version bytes, so the hash depends on both.
	 */
	final static String Md5VersionSeed = "{C8D3E0BD-41A0-4262-B6C6-C7F539D8C575}";
	private Context m_context = null;
	private String m_strUpdateServer = "";
	private String m_strCurVersion = "";
	/**
	 * Static, so each new instance replaces the logger used by all instances.
	 */
	private static Logger m_logger = null;
	
	public interface UpdaterCallback{
		public void FoundNewVersion(String apkUrl);
	}
	
	private UpdaterCallback m_uCallback = null;
	
	/**
	 * getCurVersion must run before CheckUpdate, which skips the check unless m_strCurVersion
	 * already holds a 32-character hash. The logger must be non-null, because CheckUpdate logs at
	 * once.
	 */
	public SRunUpdater(String strUpdaterServer,Context context,Logger logger,UpdaterCallback uCallback){
		m_context = context;
		m_strUpdateServer = strUpdaterServer;
		m_logger = logger;
		m_uCallback = uCallback;
		getCurVersion();
		CheckUpdate();
	}
	
	public void CheckUpdate(){
		m_logger.debug("CheckUpdate......");
		// A complete MD5 in hex is 32 characters. MakeMD5Version returns "" on failure, which
		// skips the check.
		if (m_strCurVersion.length() == 32) {
			// The HTTP request runs off the calling thread. Any exception in it is swallowed, so a
			// failed check just reports nothing.
			Thread checkUpdateThread = new Thread() {
				@Override
				public void run() {
					try {
						String strCheckNewApkUrl = "http://"
								+ m_strUpdateServer + ":8001/update/version/SRun3k.apk/"
								+ m_strCurVersion;
						m_logger.debug("check update:" + strCheckNewApkUrl);
						String strNewVersion = SRunAuthIntf.HttpGet(strCheckNewApkUrl);
						m_logger.debug("strNewVersion="+strNewVersion);
						if (strNewVersion.length() > 0)
						{
							String strNewApkUrl = "http://"
									+ m_strUpdateServer + ":8001/update/newverfile/SRun3k.apk";
							m_logger.debug("new version download url:"+strNewApkUrl);
							// The callback runs on this worker thread, not on the caller's thread.
							m_uCallback.FoundNewVersion(strNewApkUrl);
						}
					} catch (Exception e) {
					}
				}
			};
			checkUpdateThread.start();
		}
	}

	/**
	 * Digests data, then the seed, then data again. Each of the 16 digest bytes becomes two hex
	 * digits, giving 32 characters.
	 */
	private String MakeMD5Version(byte[] data,int nDataLen){
		String strMD5Version="";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data, 0, nDataLen);
			byte[] SeedData = Md5VersionSeed.getBytes();
			md5.update(SeedData, 0, SeedData.length);
			md5.update(data, 0, nDataLen);
			byte[] md5Bytes = md5.digest();
			String strMd5Res = "";
			for (byte b : md5Bytes) {
				strMd5Res += String.format("%02x", b);
			}
			strMD5Version = strMd5Res.toLowerCase();
		} catch (Exception e) {
		}
		return strMD5Version;
	}
	
	private void getCurVersion(){
        // This fallback version name is hashed if the package lookup fails.
        String strCurVersion ="111000";  
		try {  
			PackageInfo pInfo =m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);  
			strCurVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {  
		}  
		// For an ASCII name the character count equals the byte count. For example, "111000"
		// hashes 6 bytes.
		m_strCurVersion = MakeMD5Version(strCurVersion.getBytes(), strCurVersion.length());
	}	
}
