/*
 * Supplies authentication settings (server address, auth type, ac_id, encryption mode, extra
 * parameters, images and OAuth links) by merging saved preferences, a JSON config fetched from a
 * server, a second protocol-parameter JSON, and redirects seen while probing public URLs. Load
 * drives the order: restore preferences, hash the local images, fetch the server config,
 * optionally fetch protocol parameters and probe redirects, then fall back to gateway type. Probe
 * results live in the detected* fields, which override saved and server values for portal type and
 * ac_id. Getters read m_configOnServer first and fall back to the cached m_ fields, often writing
 * server values back into them. The fetched JSON text is persisted, so LoadFromPreferences can
 * rebuild m_configOnServer without network access.
 */
package com.zenletix.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.google.code.microlog4android.Logger;
import com.zenletix.utils.DownloadTask;
import com.zenletix.utils.FileUtils;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SRunAuthConfigOnServer implements ISRunAuthConfig {

	/**
	 * Key strings shared by the server JSON, the protocol-parameter JSON and the preferences
	 * store; changing one breaks reading values saved or served under the old name.
	 */
	static final String KeyAuthType = "AuthType";
	static final String KeyACID = "ACID";
	static final String KeyDefaultACID = "DefaultACID";
	static final String KeyDefaultSSID = "DefaultSSID";
	static final String KeyAuthWithLDAP = "AuthWithLDAP";
	static final String KeyAuthExtraParams = "AuthExtraParams";
	static final String KeyMobileNetType = "MobileNetType";
	static final String KeyAuthNasIP = "AuthNasIP";

	static final String KeyIPoEAuthServer = "IPoEAuthServer";
	static final String KeyConfigServer = "ConfigServer";
	static final String KeyForceOfflineOther = "ForceOfflineOther";
	static final String KeyEncryptPassword = "EncryptPassword";
	static final String KeyLogLevel = "LogLevel";

	/**
	 * Image keys are read only from the server config; the strings are matched exactly as written,
	 * so their spelling must stay as is.
	 */
	static final String KeyAndroidBgImage = "AndriodBgImage";
	static final String KeyAndroidBgImageHash = "AndriodBgImageHash";
	static final String KeyAndroidLogoImage = "AndriodLogoImage";
	static final String KeyAndroidLogoImageHash = "AndriodLogoImageHash";
	static final String KeyOAuthURL = "OAuthURL";
	static final String KeyOAuthURLName = "OAuthURLName";
	static final String KeyOAuthURL2 = "OAuthURL2";
	static final String KeyOAuthURLName2 = "OAuthURLName2";

	static final String strLogoImageFile = "logo.png";
	static final String strSplashImageFile = "splash.png";
	/**
	 * Computed once when the class loads; both image files live in this hidden folder on external
	 * storage, and the download callbacks write into it.
	 */
	private static final String srunDir = Environment
			.getExternalStorageDirectory() + "/.srun3k/";
	/**
	 * Static, so it is shared by every instance; Load sets it only when given a non-null logger,
	 * and methods without a logger parameter (including the download callbacks) log through it.
	 */
	private static Logger g_logger = null;

	/**
	 * Filled only by IsIPoEPortalRedirect and IsGatewayRedirect during probing; a portal type with
	 * a non-zero ac_id here overrides saved values in LoadFromPreferences, ACID() and AuthType().
	 */
	String detectedServerIPString = "";
	String detectPortalAuthNasIP = "";
	int dectedAuthType = 0;
	int detectedAcid = 0;
	/**
	 * Set by DetectRediect as soon as any probe URL yields a non-empty redirect, whether or not it
	 * was classified; Load checks it to decide whether to probe.
	 */
	boolean detectedOK = false;

	/**
	 * Compared against SRunConst.SRunAuthTypeNotSet, Gateway, Portal and Radius throughout the
	 * class.
	 */
	int m_nAuthType = 0; // 0:unknown 1:ip-gateway 2:ipoe portal
	/**
	 * Stays 0 unless LoadAuthProtoParamsFromServer succeeds in parsing the protocol JSON, which
	 * sets it to 69.
	 */
	int m_nAuthServerPort = 0;
	int m_nEncryptType = SRunConst.SRunAuthEncryptSRun;
	int m_nACID = 0;
	int m_nDefaultACID = 0;
	int m_nIsLDAP = 0;
	int m_nMobileNetType = 0;
	int m_nOfflineOther = 0;
	String m_strAuthServerIP = "";

	/**
	 * Parsed server config; when non-null, most getters take their answer from it before the
	 * cached fields, and LoadAuthProtoParamsFromServer copies protocol values into it so those
	 * getters see them.
	 */
	JSONObject m_configOnServer = null;
	int m_nLogLevel = 4;

	/**
	 * MD5 of the local image files, set by LogoImageFile/SplashBgImageFile and by download
	 * callbacks; LoadConfigFromServer downloads an image only when the server hash differs from
	 * this.
	 */
	String m_strLocalLogoImageHash = "";
	String m_strLocalSplashBgImageHash = "";

	String m_strAuthExtraParams = "";
	/**
	 * Raw getconfig.php response text, persisted under "JsonConfig" so LoadFromPreferences can
	 * parse it back into m_configOnServer.
	 */
	String m_strJsonAuthProtoParams = "";

	// urls probed for a portal redirect
	String[] detectUrlList = new String[] {
			"http://www.baidu.com/favicon.ico",
			"http://www.google.cn/favicon.ico",
			"http://www.amazon.cn/favicon.ico",
			"http://www.jd.com/favicon.ico",
			"http://www.csdn.net/favicon.ico",
			"http://www.qq.com/favicon.ico",
			"http://www.tmall.com/favicon.ico",
			"http://www.360.cn/favicon.ico"

	};

	// shuffles the probe urls with a fixed seed
	private void InitDetectUrlList() {
		// With a fixed seed the sequence of swaps is identical on every call, and the first
		// nextInt only advances the generator.
		final Random rand = new Random(100);
		int rindex = rand.nextInt(1000);
		int listLen = detectUrlList.length;
		for (int index = 0; index < listLen; index++) {
			rindex = rand.nextInt(1000);
			// Maps 0..999 onto a valid index; for the 8 URLs a draw of 613 gives 613 % 8 = 5, so
			// entry index is swapped with entry 5.
			rindex = rindex % listLen;
			String tempurl = detectUrlList[index];
			detectUrlList[index] = detectUrlList[rindex];
			detectUrlList[rindex] = tempurl;
		}

	}

	@Override
	public void Load(String serverip, Logger logger, Context context,
			IServerDetected sd) {

		if (logger != null) {
			// Only replaces the shared logger, never clears it, so a null logger keeps the one
			// from an earlier call.
			g_logger = logger;
		}

		InitDetectUrlList();

		// Preferences are read before anything else so the saved server address can stand in for
		// an empty serverip below.
		LoadFromPreferences(context);

		// Called for their side effect: they record the local image hashes that
		// LoadConfigFromServer compares with the server's hashes before downloading.
		LogoImageFile();
		SplashBgImageFile();
		// DetectRediect tells sd itself that detection is over
		boolean bDetectRediect = false;

		if (serverip.length() == 0) {
			serverip = m_strAuthServerIP;
		}

		if (serverip.length() > 0) {
			LoadConfigFromServer(serverip, logger, context);

			// Protocol parameters are fetched for portal or unset types unless MD5-CHAP is already
			// chosen, or whenever no default ac_id is known yet; LoadAuthProtoParamsFromServer
			// itself still returns false unless the type is portal or unset.
			if (((SRunConst.SRunAuthTypePortal == m_nAuthType || m_nAuthType == SRunConst.SRunAuthTypeNotSet) && SRunConst.SRunAuthEncryptMD5Chap != m_nEncryptType) || m_nDefaultACID == 0) {
				LoadAuthProtoParamsFromServer(serverip, logger);
			}

			// Probing is needed when the type is still unknown, when no ac_id is known, or when
			// the default ac_id disagrees with the current one and no probe has succeeded in this
			// instance.
			if (m_nAuthType == SRunConst.SRunAuthTypeNotSet
					|| (m_nDefaultACID == 0 && detectedOK == false)
					|| m_nACID == 0
					|| (m_nDefaultACID != m_nACID && detectedOK == false)) {

				DetectRediect(logger, true, context, sd);
				bDetectRediect = true;

			}

			// If neither config nor probing produced an address, the given server is used and
			// treated as a gateway.
			if (m_strAuthServerIP.length() == 0) {
				m_strAuthServerIP = serverip;
				m_nAuthType = SRunConst.SRunAuthTypeGateway;
			}

			if (m_nAuthType == SRunConst.SRunAuthTypeNotSet) {
				m_nAuthType = SRunConst.SRunAuthTypeGateway;
			}
		} else {
			// No server address is known at all, so probing is the only source; it may set
			// m_strAuthServerIP and the type from the redirect host.
			DetectRediect(logger, true, context, sd);
			bDetectRediect = true;

			// serverip is empty in this branch, so if probing found nothing the address stays
			// empty and the type becomes gateway.
			if (m_strAuthServerIP.length() == 0) {
				m_strAuthServerIP = serverip;
				m_nAuthType = SRunConst.SRunAuthTypeGateway;
			}

			if (SRunConst.SRunAuthTypePortal == m_nAuthType || m_nAuthType == SRunConst.SRunAuthTypeNotSet) {
				LoadAuthProtoParamsFromServer(m_strAuthServerIP, logger);
			}

			if (m_nAuthType == SRunConst.SRunAuthTypeNotSet) {
				m_nAuthType = SRunConst.SRunAuthTypeGateway;
			}
		}
		// Only reached without probing; DetectRediect already reported the end of detection
		// otherwise.
		if (sd != null && !bDetectRediect) {
			if (logger != null) {
				logger.info("Load Detected Auth Server Address Over!!!");
			}
			sd.OnDetectedOver();
		}

	}

	@Override
	public void LoadFromPreferences(Context context) {
		try {

			if (g_logger != null) {
				g_logger.info("Loading config From Preferences......");
				g_logger.info("dectedAuthType:" + String.valueOf(dectedAuthType)
						+ " detectedAcid:" + String.valueOf(detectedAcid)
						+ " detectedServerIPString:" + detectedServerIPString);
			}

			// The same preference file name is used by SaveToPreferences; the two must stay in
			// step.
			SharedPreferences srunConfig = context.getSharedPreferences(
					"srunServerConfig", Context.MODE_PRIVATE);

			// A detected portal with a non-zero ac_id and a host wins over saved values; in that
			// case m_nDefaultACID keeps its current value instead of being read.
			if (SRunConst.SRunAuthTypePortal == dectedAuthType && detectedAcid != 0
					&& detectedServerIPString.length() > 0) {
				if (g_logger != null) {
					g_logger.info("detected auth server:"
							+ detectedServerIPString);
				}
				m_nAuthType = dectedAuthType;
				m_nACID = detectedAcid;
				m_strAuthServerIP = detectedServerIPString;

			} else {
				m_nAuthType = srunConfig.getInt(KeyAuthType, 0);
				m_strAuthServerIP = srunConfig.getString(
						KeyAuthServerIP, m_strAuthServerIP);

				m_nACID = srunConfig.getInt(KeyACID, 0);
				m_nDefaultACID = srunConfig.getInt(KeyDefaultACID, 0);
			}

			m_nIsLDAP = srunConfig.getInt(KeyAuthWithLDAP, 0);
			m_nLogLevel = srunConfig.getInt(KeyLogLevel, 4);
			m_nMobileNetType = srunConfig.getInt(KeyMobileNetType, 0);
			// Missing keys fall back to the same defaults the fields start with, so a first run
			// with an empty store leaves the defaults unchanged.
			m_nEncryptType = srunConfig.getInt(KeyEncryptPassword, SRunConst.SRunAuthEncryptSRun);

			m_strAuthExtraParams = srunConfig.getString(KeyAuthExtraParams,
					m_strAuthExtraParams);

			m_strJsonAuthProtoParams = srunConfig.getString("JsonConfig", "");

			if (g_logger != null) {
				g_logger.info("Loading AuthServerIP:" + m_strAuthServerIP);
			}
			if (g_logger != null) {
				g_logger.info("Loading AuthType:" + String.valueOf(m_nAuthType));
			}

			// Rebuilding m_configOnServer from the saved text lets the getters work offline; a
			// parse failure leaves the previous m_configOnServer untouched.
			if (m_strJsonAuthProtoParams.length() > 0) {
				try {
					JSONObject config = new JSONObject(
							m_strJsonAuthProtoParams);
					m_configOnServer = config;
				} catch (Exception e) {
					if (g_logger != null) {
						g_logger.error("LoadFromPreferences",
								e.fillInStackTrace());
					}
				}
			}
		} catch (Exception e) {
			if (g_logger != null) {
				g_logger.error("LoadFromPreferences", e.fillInStackTrace());
			}
		}
	}

	@Override
	public void SaveToPreferences(Context context) {
		SharedPreferences srunConfig = context.getSharedPreferences(
				"srunServerConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editSRunConfig = srunConfig.edit();
		editSRunConfig.putInt(KeyAuthType, m_nAuthType);
		editSRunConfig.putInt(KeyLogLevel, m_nLogLevel);
		editSRunConfig.putInt(KeyACID, m_nACID);
		editSRunConfig.putInt(KeyDefaultACID, m_nDefaultACID);
		editSRunConfig.putInt(KeyAuthWithLDAP, m_nIsLDAP);
		editSRunConfig.putInt(KeyMobileNetType, m_nMobileNetType);
		editSRunConfig.putInt(KeyEncryptPassword, m_nEncryptType);

		editSRunConfig.putString(KeyAuthServerIP, m_strAuthServerIP);
		editSRunConfig.putString(KeyAuthExtraParams, m_strAuthExtraParams);

		editSRunConfig.putString("JsonConfig", m_strJsonAuthProtoParams);

		// commit writes synchronously and blocks until the store is updated.
		editSRunConfig.commit();

	}

	@Override
	public void SetAuthServer(String serverip) {
		m_strAuthServerIP = serverip;
	}

	@Override
	public String Server() {
		String strServer;
		// AuthType() is consulted rather than the field, so a detected portal counts even when the
		// server config says otherwise.
		if (m_configOnServer != null && AuthType() == SRunConst.SRunAuthTypePortal) {

			try {
				// optString yields an empty string for a missing key, so the config server is
				// tried next; getString on the next line throws when ConfigServer is missing,
				// which falls through to the cached address.
				strServer = m_configOnServer.optString(KeyIPoEAuthServer);
				if (strServer.length() > 0) {
					// The chosen address is cached so later calls and SaveToPreferences see it.
					m_strAuthServerIP = strServer;
					return strServer;
				}
				strServer = m_configOnServer.getString(KeyConfigServer);
				if (strServer.length() > 0) {
					m_strAuthServerIP = strServer;
					return strServer;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return m_strAuthServerIP;

	}

	@Override
	public String SSID() {
		if (m_configOnServer != null) {
			try {
				// getString throws when the key is missing, which leads to the empty-string return
				// below.
				return m_configOnServer.getString(KeyDefaultSSID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return "";

	}

	@Override
	public int ACID() {
		int nACID = m_nACID;

		if (m_configOnServer != null) {
			try {
				// The server default ac_id replaces the cached one, but a detected portal ac_id
				// beats both; for example server 1, detected 7 gives 7 and caches 7.
				nACID = m_configOnServer.getInt(KeyDefaultACID);
				if (dectedAuthType == SRunConst.SRunAuthTypePortal && detectedAcid != 0) {
					m_nACID = detectedAcid;
					nACID = detectedAcid;
				}

				return nACID;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Reached without a server config or when its DefaultACID key is missing, so the detected
		// portal ac_id still takes priority over the cached one.
		if (dectedAuthType == SRunConst.SRunAuthTypePortal && detectedAcid != 0) {
			m_nACID = detectedAcid;
			nACID = detectedAcid;
		}

		return nACID;
	}

	private static final String KeyAuthServerIP = "AuthServerIP";

	@Override
	public int ServerPort() {

		return m_nAuthServerPort;
	}

	@Override
	public int AuthType() {
		int nAuthType = m_nAuthType; // 0:unknown 1:ip-gateway 2:ipoe portal

		if (m_configOnServer != null) {

			try {
				// The server value is returned without being cached, whereas the fallback path
				// below writes the detected type back into m_nAuthType.
				nAuthType = m_configOnServer.getInt(KeyAuthType);
				if (dectedAuthType == SRunConst.SRunAuthTypePortal && nAuthType != dectedAuthType) {
					nAuthType = dectedAuthType;
				}

				return nAuthType;

			} catch (JSONException e) {
				g_logger.debug("AuthType Error" + m_configOnServer.toString());
			}
		}

		if (dectedAuthType == SRunConst.SRunAuthTypePortal && m_nAuthType != dectedAuthType) {
			m_nAuthType = dectedAuthType;
			nAuthType = dectedAuthType;
		}

		return nAuthType;

	}

	@Override
	public int OfflineOther() {

		int nOfflineOther = m_nOfflineOther;
		if (m_configOnServer != null) {
			try {
				// Any value other than SRunAuthOfflineOther is normalised to
				// SRunAuthNotOfflineOther, and only the offline setting is remembered; a missing
				// key returns the cached value.
				nOfflineOther = m_configOnServer.getInt(KeyForceOfflineOther);
				if (nOfflineOther == SRunConst.SRunAuthOfflineOther) {
					m_nOfflineOther = nOfflineOther;
				} else {
					nOfflineOther = SRunConst.SRunAuthNotOfflineOther;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return nOfflineOther;

	}

	@Override
	public int EncryptType() {
		// MD5-CHAP, once set, is never replaced by the server config; any other cached mode yields
		// to the server's EncryptPassword when present.
		if (SRunConst.SRunAuthEncryptMD5Chap == m_nEncryptType) {
			return m_nEncryptType;
		}

		if (m_configOnServer != null) {
			try {
				return m_configOnServer.getInt(KeyEncryptPassword);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return m_nEncryptType;
	}

	@Override
	public int ClientType() {
		return SRunConst.ClientTypeAndroid;
	}

	@Override
	public int MobileNetType() {

		if (m_configOnServer != null) {
			try {
				// The server value overwrites the cache, so it is kept even after m_configOnServer
				// is dropped.
				m_nMobileNetType = m_configOnServer.getInt(KeyMobileNetType);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return m_nMobileNetType;
	}

	@Override
	public int LogLevel() {

		if (m_configOnServer != null) {
			try {
				m_nLogLevel = m_configOnServer.getInt(KeyLogLevel);
				return m_nLogLevel;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return m_nLogLevel;
	}

	@Override
	public String ExtraParams() {

		if (m_configOnServer != null) {

			try {
				// Both AuthExtraParams and AuthWithLDAP must be present; if either key is missing
				// the method returns an empty string, though the params may already have been
				// cached.
				String strExtraParams = m_configOnServer
						.getString(KeyAuthExtraParams);
				m_strAuthExtraParams = strExtraParams;
				m_nIsLDAP = m_configOnServer.getInt(KeyAuthWithLDAP);

				if (m_nIsLDAP != 0) {
					// For example params "type=1" with AuthWithLDAP 1 become "type=1&is_ldap=1".
					strExtraParams += "&is_ldap=1";
				}
				return strExtraParams;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";

	}

	@Override
	public String LogoImageFile() {
		try {
			String localLogoImageFile = srunDir + strLogoImageFile;

			// The return value is treated as the file size, and only a positive size counts as an
			// existing file.
			long fileSize = FileUtils.IsExists(localLogoImageFile);
			if (fileSize > 0) {

				// The hash is recorded as a side effect so LoadConfigFromServer can skip
				// re-downloading an unchanged logo.
				m_strLocalLogoImageHash = FileUtils.GetMD5(localLogoImageFile);
				if (g_logger != null) {
					g_logger.debug(localLogoImageFile + " md5:"
							+ m_strLocalLogoImageHash + " filesize:"
							+ fileSize);
				}
				return localLogoImageFile;

			}
		} catch (Exception e) {
			g_logger.error("LogoImageFile error ", e.fillInStackTrace());
		}
		return "";
	}

	@Override
	public String SplashBgImageFile() {
		try {
			String localSplashImageFile = srunDir + strSplashImageFile;
			// Same pattern as LogoImageFile: a positive size records the MD5 for the download
			// check and returns the path; otherwise an empty string.
			long fileSize = FileUtils.IsExists(localSplashImageFile);
			if (fileSize > 0) {

				m_strLocalSplashBgImageHash = FileUtils
						.GetMD5(localSplashImageFile);
				if (g_logger != null) {
					g_logger.debug(localSplashImageFile + " md5:"
							+ m_strLocalSplashBgImageHash + " filesize:"
							+ fileSize);
				}
				return localSplashImageFile;

			}
		} catch (Exception e) {
			g_logger.error("SplashBgImageFile error ", e.fillInStackTrace());
		}

		return "";
	}

	@Override
	public String GetOAuthURL() {
		if (m_configOnServer != null) {
			try {
				// getString throws on a missing key, so an absent URL yields an empty string.
				return m_configOnServer.getString(KeyOAuthURL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	@Override
	public String GetOAuthURLName() {
		if (m_configOnServer != null) {
			try {
				return m_configOnServer.getString(KeyOAuthURLName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	@Override
	public String GetOAuthURL2() {
		if (m_configOnServer != null) {
			try {
				// Unlike the first OAuth link, a missing key here is silently ignored.
				return m_configOnServer.getString(KeyOAuthURL2);
			} catch (JSONException e) {
			}
		}
		return "";
	}

	@Override
	public String GetOAuthURLName2() {
		if (m_configOnServer != null) {
			try {
				return m_configOnServer.getString(KeyOAuthURLName2);
			} catch (JSONException e) {
			}
		}
		return "";
	}

	/**
	 * @param destUrl
	 *            使用哪个URL检测重定向
	 * @param logger
	 *            log对象
	 * @return 重定向地址，或检测返回的 "0"/"404"/"403"；出错时为空串
	 */
	protected String DetectRedirectURl(String destUrl, Logger logger) {
		String redirectUrlString = "";

		try {
			String redirectPage = SRunAuthIntf.DetectServer(destUrl);
			// These three results are passed back unchanged so DetectRediect can stop probing on
			// them.
			if (!redirectPage.equalsIgnoreCase("0")
					&& !redirectPage.equalsIgnoreCase("404")
					&& !redirectPage.equalsIgnoreCase("403")) {
				if (redirectPage.indexOf("http://") == 0) {
					redirectUrlString = redirectPage;
				} else if (redirectPage.indexOf("https://") == 0) {
					redirectUrlString = redirectPage;
				} else {
					if (logger != null)
						logger.debug("redirect page:" + redirectPage);
					if (redirectPage.length() > 0) {

						String find = "http://.*\"";

						Pattern pattern = Pattern.compile(find);
						Matcher matcher = pattern.matcher(redirectPage);
						while (matcher.find()) {
							redirectUrlString = matcher.group();

							try {
								redirectUrlString = redirectUrlString.trim();
								redirectUrlString = redirectUrlString.replace(
										"\"", "");
							} catch (Exception e) {
							}

							// Each match is tried as a portal URL, and the loop stops at the first
							// that yields an ac_id; otherwise the last match is kept, and
							// IsIPoEPortalRedirect may already have updated detected state.
							int rdACID = IsIPoEPortalRedirect(
									redirectUrlString, logger);

							if (rdACID != 0) {
								break;
							}

						}

						// Single-quoted URLs are searched only when no double-quoted one was found
						// at all.
						if (redirectUrlString.length() == 0) {
							find = "http://.*'";
							pattern = Pattern.compile(find);
							matcher = pattern.matcher(redirectPage);
							while (matcher.find()) {
								redirectUrlString = matcher.group();
								try {
									redirectUrlString = redirectUrlString
											.trim();
									redirectUrlString = redirectUrlString.replace("'", "");
								} catch (Exception e) {
								}

								int rdACID = IsIPoEPortalRedirect(
										redirectUrlString, logger);

								if (rdACID != 0) {
									break;
								}
							}
						}
					}
				}
			} else {
				redirectUrlString = redirectPage;
			}
		} catch (Exception e) {
			if (logger != null)
				logger.error("DetectRedirectURl  error:", e.fillInStackTrace());
			// Any failure, including one from DetectServer, reports no redirect so the caller
			// moves to the next probe URL.
			redirectUrlString = "";
		}
		return redirectUrlString;
	}

	protected int IsIPoEPortalRedirect(String redirectUrlString,
			Logger logger) {
		int rdACID = 0;

		try {
			final String tagIndex = "index_";

			// the ac_id comes from the "ac_id" query parameter or from a
			// path part like "index_<ac_id>."

			int acidValue = 0;

			Uri redirectUri = Uri.parse(redirectUrlString);
			String acidString = redirectUri.getQueryParameter("ac_id");
			if (acidString == null)
				acidString = "";

			// Always overwritten, so a URL without switchip clears a NAS address found by an
			// earlier probe.
			detectPortalAuthNasIP = redirectUri.getQueryParameter("switchip");
			if (detectPortalAuthNasIP == null) {
				detectPortalAuthNasIP = "";
			}

			// The ac_id query parameter wins over the path form; for example "?ac_id=3" gives 3,
			// and a non-numeric value throws and returns 0 through the catch.
			if (acidString.length() > 0) {
				acidValue = Integer.parseInt(acidString);
				dectedAuthType = SRunConst.SRunAuthTypePortal;
				detectedServerIPString = redirectUri.getHost();
				m_strAuthServerIP = detectedServerIPString;
				m_nAuthType = dectedAuthType;

				detectedAcid = acidValue;
				m_nACID = acidValue;
				rdACID = acidValue;
				if (logger != null)
					logger.info("SRun IPOE auth:" + detectedServerIPString
						+ ",acid=" + acidString);

			} else if (redirectUrlString.indexOf(tagIndex) > 0) {
				int start = redirectUrlString.indexOf(tagIndex);
				if (start > 0) {
					start += tagIndex.length();
					int end = redirectUrlString.indexOf(".", start);
					if (end > start) {
						acidString = redirectUrlString.substring(start, end);
						acidValue = Integer.parseInt(acidString);
						dectedAuthType = SRunConst.SRunAuthTypePortal;
						detectedServerIPString = redirectUri.getHost();
						m_strAuthServerIP = detectedServerIPString;
						m_nAuthType = dectedAuthType;

						detectedAcid = acidValue;
						m_nACID = acidValue;
						rdACID = acidValue;
						if (logger != null)
							logger.info("SRun IPOE auth:"
								+ detectedServerIPString + ",acid="
								+ acidString);
					}
				}
			}
		} catch (Exception e) {
			if (logger != null)
				logger.error("IsIPoEPortalRedirect  error:", e.fillInStackTrace());
			rdACID = 0;
		}
		return rdACID;
	}

	protected Boolean IsGatewayRedirect(String redirectUrlString,
			Logger logger) {
		Boolean bYes = false;

		try {
			Uri redirectUri = Uri.parse(redirectUrlString);
			// Any URL containing either marker counts as a gateway redirect; the host becomes the
			// auth server and overrides earlier portal detection.
			if (redirectUrlString.indexOf("muxjp.php?") >= 0
					|| redirectUrlString.indexOf("gw.html?") >= 0) {
				dectedAuthType = SRunConst.SRunAuthTypeGateway;
				detectedServerIPString = redirectUri.getHost();
				m_strAuthServerIP = detectedServerIPString;
				m_nAuthType = dectedAuthType;

				if (logger != null)
					logger.info("SRun gateway auth:"
						+ detectedServerIPString);
				bYes = true;
			}
		} catch (Exception e) {
			if (logger != null)
				logger.error("IsGatewayRedirect  error:", e.fillInStackTrace());
			bYes = false;
		}
		return bYes;
	}

	protected boolean LoadAuthProtoParamsFromServer(String serverIPAddr,
			Logger logger) {

		if (serverIPAddr.length() > 0) {

			// Runs only for portal or unset types, so a gateway or radius type set by the server
			// config skips the fetch.
			if (SRunConst.SRunAuthTypePortal == m_nAuthType || m_nAuthType == SRunConst.SRunAuthTypeNotSet) {
				try {

					String strGetAuthProtoParamsUrl = "http://"
							+ serverIPAddr + ":69/cgi-bin/auth_config";
					String strJsonAuthProtoParams = SRunAuthIntf
							.HttpGet(strGetAuthProtoParamsUrl);
					if (logger != null)
						logger.info("AuthProtoParams on server:"
								+ strJsonAuthProtoParams);

					if (strJsonAuthProtoParams.length() <= 0)
						return false;

					JSONObject authProtoConfig = new JSONObject(
							strJsonAuthProtoParams);
					// These three fields change as soon as the JSON parses, even if a required key
					// read below throws and the method returns false.
					m_nAuthType = SRunConst.SRunAuthTypePortal;
					m_nAuthServerPort = 69;
					m_strAuthServerIP = serverIPAddr;

					try {
						// Values are mirrored into the server config because the getters read
						// m_configOnServer before the cached fields.
						if (m_configOnServer != null) {
							m_configOnServer.put(KeyIPoEAuthServer,
									serverIPAddr);
						}
					} catch (Exception e) {
					}

					// AuthExtraParams, EncryptPassword, LogLevel and DefaultACID are all required;
					// a missing one throws and skips the rest, returning false.
					String strValue = authProtoConfig
							.getString(KeyAuthExtraParams);
					if (strValue.length() > 0) {
						m_strAuthExtraParams = strValue;
					}

					try {
						if (m_configOnServer != null) {
							m_configOnServer.put(KeyAuthExtraParams,
									m_strAuthExtraParams);
						}
					} catch (Exception e) {
					}

					int nValue = authProtoConfig.getInt(KeyEncryptPassword);
					// Only positive numbers override, so a protocol config sending 0 keeps the
					// current encryption mode, log level or default ac_id.
					if (nValue > 0) {
						m_nEncryptType = nValue;
						try {
							if (m_configOnServer != null) {
								m_configOnServer.put(KeyEncryptPassword,
										m_nEncryptType);
							}
						} catch (Exception e) {
						}

					}
					nValue = authProtoConfig.getInt(KeyLogLevel);
					if (nValue > 0) {
						m_nLogLevel = nValue;
						try {
							if (m_configOnServer != null) {
								m_configOnServer.put(KeyLogLevel,
										m_nLogLevel);
							}
						} catch (Exception e) {
						}

					}
					nValue = authProtoConfig.getInt(KeyDefaultACID);
					if (nValue > 0) {
						m_nDefaultACID = nValue;
						try {
							if (m_configOnServer != null) {
								m_configOnServer.put(KeyDefaultACID,
										m_nDefaultACID);
							}
						} catch (Exception e) {
						}

					}
					return true;
				} catch (Exception e) {
					return false;
				}

			}
		}

		return false;
	}

	protected boolean LoadConfigFromServer(String serverIPAddr, Logger logger,
			Context context) {

		int nAuthType = 0;
		String localLogoImageFile = "";
		String localSplashImageFile = "";

		try {

			if (serverIPAddr.length() > 0) {
				String strGetConfigUrl = "http://" + serverIPAddr
						+ "/app/getconfig.php";
				if (logger != null)
					logger.info("Load on server:" + strGetConfigUrl);

				m_strJsonAuthProtoParams = SRunAuthIntf
						.HttpGet(strGetConfigUrl);

				if (logger != null)
					logger.info("config on server:"
							+ m_strJsonAuthProtoParams);

				if (m_strJsonAuthProtoParams.length() > 0) {

					try {
						JSONObject config = new JSONObject(
								m_strJsonAuthProtoParams);
						nAuthType = config.getInt(KeyAuthType);
						if (logger != null)
							logger.info("config on server AuthType:"
									+ nAuthType);

						// Only gateway, portal or radius configs are accepted; any other type
						// drops the server config and still returns true, without saving
						// preferences.
						if (SRunConst.SRunAuthTypeGateway == nAuthType || SRunConst.SRunAuthTypePortal == nAuthType
								|| SRunConst.SRunAuthTypeRadius == nAuthType) {
							m_configOnServer = config;
							// Recording which host served the config lets Server() fall back to it
							// when no IPoEAuthServer is given.
							m_configOnServer.put(KeyConfigServer,
									serverIPAddr);
							m_nAuthType = nAuthType;
						} else {
							m_configOnServer = null;
							return true;
						}

						// These three keys are required; a missing one throws JSONException, which
						// clears m_configOnServer and returns false, though m_nAuthType has
						// already been changed.
						m_strAuthExtraParams = m_configOnServer
								.getString(KeyAuthExtraParams);
						m_nIsLDAP = m_configOnServer
								.getInt(KeyAuthWithLDAP);
						m_nEncryptType = m_configOnServer
								.getInt(KeyEncryptPassword);

						try {
							String authServer = m_configOnServer
									.getString(KeyIPoEAuthServer);
							if (authServer.length() > 0) {
								m_strAuthServerIP = authServer;
								// An IPoEAuthServer in the config replaces the current address; a
								// missing key or failure is ignored.
								logger.debug("AuthServerIP on serve config:"
										+ m_strAuthServerIP);
							}

						} catch (Exception e) {
						}

						try {
							m_nMobileNetType = m_configOnServer
									.getInt(KeyMobileNetType);
						} catch (Exception e1) {
						}

						try {
							String strImgUrlString = config
									.getString(KeyAndroidBgImage);
							String strImgHashString = config.getString(
									KeyAndroidBgImageHash).toLowerCase();
							if (logger != null) {
								logger.debug("AndriodBgImage:"
										+ strImgUrlString + "  Hash:"
										+ strImgHashString);
							}

							// The server hash is lower-cased before comparing, so a local hash in
							// another case triggers a download; an unchanged image is not fetched
							// again.
							if (!strImgHashString
									.equals(m_strLocalSplashBgImageHash)) {

								// download splash background image
								localSplashImageFile = srunDir
										+ strSplashImageFile;

								if (logger != null)
									logger.info("downloading "
											+ localSplashImageFile
											+ ",server hash:"
											+ strImgHashString);
								// The download runs after start(); the local hash is refreshed
								// only in DownloadOver, so until then a repeated load may start
								// another download.
								new DownloadTask(strImgUrlString, 1,
										localSplashImageFile, 0,
										new DownloadTask.DownloadTaskCallback() {

											@Override
											public void UpdateProfress(
													String fileName,
													long downloadedSize,
													long fileSize) {
												if (g_logger != null)
													g_logger.debug("downloading "
														+ fileName
														+ " ,downloaded:"
														+ String.valueOf(downloadedSize));
											}

											@Override
											public void DownloadOver(
													String fileName,
													long downloadedSize,
													long fileSize) {
												m_strLocalSplashBgImageHash = FileUtils
														.GetMD5(fileName);
												if (g_logger != null)
													g_logger.info("download over "
														+ fileName
														+ " ,downloaded:"
														+ String.valueOf(downloadedSize)
														+ ", hash:"
														+ m_strLocalSplashBgImageHash);
											}
										}).start();

							}
						} catch (Exception e1) {
						}

						try {
							String strLogoImgUrlString = config
									.getString(KeyAndroidLogoImage);
							String strLogoImgHashString = config
									.getString(KeyAndroidLogoImageHash)
									.toLowerCase();
							if (logger != null) {
								logger.debug("AndriodLogoImage:"
										+ strLogoImgUrlString + "  Hash:"
										+ strLogoImgHashString);
							}
							// Same rule as for the splash image: download only when the
							// lower-cased server hash differs from the local one.
							if (!strLogoImgHashString
									.equals(m_strLocalLogoImageHash)) {
								// download logo image
								localLogoImageFile = srunDir
										+ strLogoImageFile;
								if (logger != null)
									logger.info("downloading "
										+ localLogoImageFile
										+ ",server hash:"
										+ strLogoImgHashString);
								new DownloadTask(strLogoImgUrlString, 1,
										localLogoImageFile, 0,
										new DownloadTask.DownloadTaskCallback() {

											@Override
											public void UpdateProfress(
													String fileName,
													long downloadedSize,
													long fileSize) {
												if (g_logger != null)
													g_logger.debug("downloading "
														+ fileName
														+ " ,downloaded:"
														+ String.valueOf(downloadedSize));
											}

											@Override
											public void DownloadOver(
													String fileName,
													long downloadedSize,
													long fileSize) {
												m_strLocalLogoImageHash = FileUtils
														.GetMD5(fileName);
												if (g_logger != null)
													g_logger.info("download over "
														+ fileName
														+ " ,downloaded:"
														+ String.valueOf(downloadedSize)
														+ ", hash:"
														+ m_strLocalLogoImageHash);
											}
										}).start();
							}
						} catch (Exception e1) {
						}

						// Persisting here lets the next LoadFromPreferences restore this config,
						// including the raw JSON, without contacting the server.
						SaveToPreferences(context);
						if (logger != null)
							logger.debug("parse config over,return true");
						return true;

					} catch (JSONException e) {
						// The shared logger is used here even though a logger parameter exists.
						g_logger.error("parse json config:",
								e.fillInStackTrace());
						m_configOnServer = null;
					}
				}
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.error("LoadConfigFromServer error", e.fillInStackTrace());
			}
		}
		return false;
	}

	protected void DetectRediect(Logger logger, boolean bLoadConfigFromServer,
			Context context, IServerDetected sd) {

		// The list order comes from InitDetectUrlList; the loop ends at the first URL giving a
		// usable redirect or at any of the "0", "404", "403" results.
		for (int index = 0; index < detectUrlList.length; index++) {
			String urldetecting = detectUrlList[index];

			String redirectUrlString = DetectRedirectURl(urldetecting, logger);

			if (logger != null)
				logger.info("redirectUrlString:" + redirectUrlString);

			if (redirectUrlString.equalsIgnoreCase("0")
					|| redirectUrlString.equalsIgnoreCase("404")
					|| redirectUrlString.equalsIgnoreCase("403")) {
				break;
			}

			// An empty result means this probe failed, so the next URL is tried.
			if (redirectUrlString.length() <= 0) {
				continue;
			}

			Uri redirectUri = Uri.parse(redirectUrlString);

			if (!IsGatewayRedirect(redirectUrlString, logger)) {
				// When neither pattern matches, one more hop is followed and classified; a
				// "0"/"404"/"403" reply on that hop ends probing without reporting a server.
				if (0 == IsIPoEPortalRedirect(redirectUrlString, logger)) {

					// follow the redirect one more step
					redirectUrlString = DetectRedirectURl(redirectUrlString,
							logger);
					if (redirectUrlString.equalsIgnoreCase("0")
							|| redirectUrlString.equalsIgnoreCase("404")
							|| redirectUrlString.equalsIgnoreCase("403")) {
						break;
					}
					if (redirectUrlString.length() > 0) {
						// redirectUri changes only when the second hop returned something, so an
						// empty second hop keeps the first redirect's host.
						redirectUri = Uri.parse(redirectUrlString);
						if (!IsGatewayRedirect(redirectUrlString, logger)) {
							IsIPoEPortalRedirect(redirectUrlString, logger);
						}
					}
				}
			}

			// Marked successful even when neither classification matched, and the host of the last
			// redirect is still used for the config load and the callback.
			detectedOK = true;

			String redirectHost = redirectUri.getHost();

			if (bLoadConfigFromServer) {
				LoadConfigFromServer(redirectHost, logger, context);
			}

			if (sd != null) {
				sd.OnServerFound(redirectHost);
			}

			break;

		}

		// Always reached after the loop, so OnDetectedOver fires whether or not a server was
		// found.
		if (sd != null) {
			if (logger != null) {
				logger.info("Detected Auth Server Address Over!!!");
			}
			sd.OnDetectedOver();
		}

	}
}
