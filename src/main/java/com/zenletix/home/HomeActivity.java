/*
 * Drives the main screen of a network authentication client. onCreate reads the auth config, wires
 * the form, and calls InitAuth to create the shared components and watch network changes. It then
 * restores a session the server still holds, or auto-logs in. DoLogin loads server and device
 * parameters into authModule and sends Login with this activity as handler; OnAuthSuccess and
 * OnAuthFailure save settings, start or stop keepalive through authStatus, and flip between the
 * login and logout panels. Timer, updater and network threads reach the views only through
 * HomeMsgHandler or runOnUiThread, and authConfig must exist before InitAuth runs.
 */
package com.zenletix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.zenletix.auth.ISRunAuthConfig;
import com.zenletix.auth.IServerDetected;
import com.zenletix.auth.SRunAuth;
import com.zenletix.auth.SRunAuthConfgiFactory;
import com.zenletix.auth.SRunAuthIntf;
import com.zenletix.auth.SRunAuthResHandler;
import com.zenletix.auth.SRunConst;
import com.zenletix.auth.SRunKeeplive;
import com.zenletix.auth.SRunOnlineStatus;
import com.zenletix.srun3k.R;
import com.zenletix.utils.AppStatusService;
import com.zenletix.utils.DeviceInfo;
import com.zenletix.utils.DownloadTask;
import com.zenletix.utils.FileUtils;
import com.zenletix.utils.LinkTextView;
import com.zenletix.utils.MobileNetMgr;
import com.zenletix.utils.NotificationExtend;
import com.zenletix.utils.SRunConfig;
import com.zenletix.utils.SRunUpdater;
import com.zenletix.utils.WiFiMgr;
import com.ta.util.netstate.TANetChangeObserver;
import com.ta.util.netstate.TANetWorkUtil;
import com.ta.util.netstate.TANetworkStateReceiver;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends Activity implements  SRunKeeplive.SRunKeepliveCallback,SRunAuthResHandler{				
	static final boolean debugFlag = true;	
	/**
	 * Message codes handled by HomeMsgHandler: 100 refreshes the online-time cell, 101 opens the
	 * update prompt.
	 */
	static final int MSG_UPDATE_ONLINE_TIME = 100;
	static final int MSG_FOUND_NEW_VERSION_CLIENT = 101;
	/**
	 * Each update is downloaded to srunUpdateDir plus this name, so a new download replaces the
	 * previous package.
	 */
	static final String strNewVersionApkFile = "srun3k.apk";
	/**
	 * Evaluated once when the class loads: a hidden directory under the root of external storage.
	 */
	static final String srunUpdateDir = Environment.getExternalStorageDirectory() + "/.srun3k/";
	private final static Logger logger = LoggerFactory.getLogger();
	
	//功能组件
	WiFiMgr wifi = null;
	DeviceInfo deviceInfo = null;
	SRunOnlineStatus authStatus = null;
	SRunAuth authModule = null;
	ISRunAuthConfig authConfig = null;
	SRunConfig appConfig = null;
	/**
	 * Set when the user accepts an update, and read again in DownloadOver to find the file to
	 * install.
	 */
	String m_strNewVersionFileFullPath= "";
	/**
	 * Written from the updater callback in CheckClientUpdate, then read by OnFoundNewVersionClient
	 * on the UI thread after the handler message.
	 */
	String m_strDownloadUrl = "";
	private NotificationExtend notification = null;

	
	//Timer
	private Timer m_updateOnlineTimer = null;	//定时更新在线时间
	private TANetChangeObserver netChangeObserver = null;	//网络变化监听，onDestroy时注销
	
	//控件
	loginText login;
	logoutText out;
	/**
	 * Four label/value cells on the logout panel. What each shows depends on which values
	 * authStatus has (see OnUIOnline).
	 */
	logoutTextView itemLeftTop,itemRightTop,itemLeftBottom,itemRightBottom;
	LinkTextView link_textView;
	LinkTextView link_textView2;
	
	/**
	 * Kept so onKeyDown and onDestroy stop the same service that InitBackgroundServer started.
	 */
	public Intent intentBkService = null;
	
	boolean isShowButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.fragment_home);	
		logger.info("客户端启动......");
	
		//读取配置
		authConfig = SRunAuthConfgiFactory.GetAuthConfig(logger,this,isf);
		// The stored log level is used as an index into Level.values(), so a value outside that
		// range throws here.
		logger.setLevel(Level.values()[authConfig.LogLevel()]);
		UpdateLogoImage();
		 
		login = (loginText) findViewById(R.id.login_view);
		itemLeftTop = (logoutTextView) findViewById(R.id.logout_tv1);
		itemRightTop = (logoutTextView) findViewById(R.id.logout_tv2);
		itemLeftBottom = (logoutTextView) findViewById(R.id.logout_tv3);
		itemRightBottom = (logoutTextView) findViewById(R.id.logout_tv4);
		out = (logoutText) findViewById(R.id.logout_view);
		// 友情链接
		link_textView = (LinkTextView)findViewById(R.id.link_textView);
		link_textView.setUrl(this, "友情链接", "http://www.baidu.com");
		link_textView.setTextSize(2f);
		// Both links stay hidden until OnUIOnline finds a configured URL template and name for
		// them.
		link_textView.setVisibility(View.INVISIBLE);
		
		// 友情链接2
		link_textView2 = (LinkTextView)findViewById(R.id.link_textView2);
		link_textView2.setUrl(this, "友情链接", "http://www.baidu.com");
		link_textView2.setTextSize(2f);
		link_textView2.setVisibility(View.INVISIBLE);

		login.getLoginbtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					DoLogin(false);
				} catch (final Exception e) {
					logger.error("DoLogin Error:", e.fillInStackTrace());
				}
			}
		});
		// Auto-login needs a saved password, so ticking it also ticks save. The listener below
		// does the reverse: clearing save clears auto-login.
		login.getCb_auto_login().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){    
	           @Override  
	           public void onCheckedChanged(final CompoundButton buttonView,final boolean isCheck) {  
	               if(isCheck)  {
	            	   login.getCb_save().setChecked(true);
	               }
	           }    
	         });  
		 login.getCb_save().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){    
	           @Override  
	           public void onCheckedChanged(final CompoundButton buttonView,final boolean isCheck) {  
	               if(!isCheck)  {
	            	   login.getCb_auto_login().setChecked(false);
	               }
	           }    
	         });
		out.getLogoutbtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					DoLogout();
				} catch (final Exception e) {
					logger.error("DoLogout Error:", e.fillInStackTrace());
				}
			}
		});
		
		// Order matters. InitAuth creates appConfig, wifi, deviceInfo, authModule and authStatus,
		// which the later calls use. A session restored by CheckIsOnlineThenAutoLogin makes
		// CheckIsAutoStartLogin skip its own login.
		InitAuth();
		
		InitBackgroundServer();
		
		// Runs again because InitAuth reloads authConfig from preferences, which may change the
		// logo path.
		UpdateLogoImage();
		
		InitControls();
		
		CheckIsOnlineThenAutoLogin();
		
		CheckIsAutoStartLogin();
	}

	//获取服务器地址后回调
	private final IServerDetected isf = new IServerDetected(){
		@Override
		public void OnServerFound(final String serverip) {
			final EditText server = login.getEt_server();
			server.setText(serverip);
			authConfig.SaveToPreferences(HomeActivity.this);
		}
		@Override
		public void OnDetectedOver() {
			
		}
	};	
	
	//界面消息处理：更新在线时间、提示新版本
	private final Handler HomeMsgHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            
            switch(msg.what) {
            case MSG_UPDATE_ONLINE_TIME:{
            	// authStatus formats the elapsed online time. This message is posted about once a
            	// second by updateOnlineTimeTask.
            	itemLeftBottom.getTv2().setText(authStatus.getOnlineTimeString());
            }
            break;
            case MSG_FOUND_NEW_VERSION_CLIENT:
            	OnFoundNewVersionClient();
            	break;
            }
        }
	}; 
	
	/**
	 * Asks before updating. On consent it deletes any old package at the fixed path, downloads the
	 * new one with a DownloadTask, and installs it when DownloadOver reports. Cancel only closes
	 * the dialog.
	 */
	private void OnFoundNewVersionClient() {
		logger.debug("FoundNewVersion:" + m_strNewVersionFileFullPath + " | " + m_strDownloadUrl);
		final AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setMessage(getString(R.string.found_new_version_ask_update));
		builder.setTitle(getString(R.string.tiping));
		builder.setPositiveButton(getString(R.string.btn_update), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				//update
        		m_strNewVersionFileFullPath = srunUpdateDir + strNewVersionApkFile;
        		// Clears the previous package at the fixed path before the new download starts.
        		FileUtils.Delete(m_strNewVersionFileFullPath);
        		final DownloadTask task = new DownloadTask(m_strDownloadUrl,1,m_strNewVersionFileFullPath, 0,new DownloadTask.DownloadTaskCallback(){
					@Override
					public void UpdateProfress(final String fileName, final long downloadedSize, final long fileSize) {
						logger.debug("downloading " + fileName + " ,downloaded:"+String.valueOf(downloadedSize));
					}
					@Override
					public void DownloadOver(final String fileName, final long downloadedSize, final long fileSize) {
						logger.info("download over " + fileName + " ,downloaded:"+String.valueOf(downloadedSize));
						// Installation is attempted only from this callback; InstallNewVersion
						// does nothing if the file is missing or empty.
						InstallNewVersion(m_strNewVersionFileFullPath);
					}
        		});
        		task.start();
			}
		});
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Wraps a code in a Message so threads other than the UI thread can hand work to
	 * HomeMsgHandler.
	 */
	private void SendHandlerMessage(final int mesg) {
		final Message message = new Message();
		message.what = mesg;
		HomeMsgHandler.sendMessage(message);
	}
	private void CheckClientUpdate(final String strUpdateServer) {
		// The updater object is not kept; a new-version report arrives only through
		// FoundNewVersion, which stores the URL and posts to the UI thread.
		new SRunUpdater(strUpdateServer,this,logger,new SRunUpdater.UpdaterCallback(){
			@Override
			public void FoundNewVersion(final String strDownloadUrl) {
				m_strDownloadUrl = strDownloadUrl;
				SendHandlerMessage(MSG_FOUND_NEW_VERSION_CLIENT);
			}
		});
	}
	//安装apk
	private void InstallNewVersion(final String strNewVersionFileFullPath) {
		final File apkfile = new File(strNewVersionFileFullPath);
		logger.debug("download over " + strNewVersionFileFullPath + " ,fisk file size:"+String.valueOf(apkfile.length()));
		if (!apkfile.exists() || apkfile.length() <= 0) {
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(intent);
		// Finishing runs onDestroy, which stops the background service and unregisters the network
		// observer.
		HomeActivity.this.finish();
	}

	/**
	 * Returns true only when the configured path decodes to a drawable that is then shown. An
	 * empty path returns false. A path whose file exists but does not decode has that file deleted
	 * and also returns false. Exceptions are logged and return false.
	 */
	private Boolean UpdateLogoImage() {
		try {
			final String logoLocalFile = authConfig.LogoImageFile();
			if (logoLocalFile.length() > 0) {
				final Drawable bgImage = Drawable.createFromPath(logoLocalFile);
				if (bgImage != null) {
					final ImageView authViewLogo = (ImageView) findViewById(R.id.auth_view_logo);
					authViewLogo.setImageDrawable(bgImage);
					authViewLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
					authViewLogo.setAdjustViewBounds(true);
					return true;
				} else {
					final File file = new File(logoLocalFile);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		} catch (final Exception e) {
			logger.error("UpdateLogoImage Error:", e.fillInStackTrace());
		}
		return false;
	}
	//刷新在线状态
	private void OnUIOnline() {
		// Fills the logout panel from the login form and authStatus, starts the per-second time
		// refresh, and builds up to two personalised links.
		final EditText account = login.getEt_account();
		final String accountString = account.getText().toString().trim();
		final EditText password = login.getEt_passworld();
		final String passwordString = password.getText().toString();
		
		String strRemainFlux = authStatus.getRemainBytesString();
		String strRemainTime = authStatus.getRemainSecondsString();

		// The top cells fall back to account and client IP, with their labels rewritten, only when
		// the server reported neither remaining traffic nor remaining time. Otherwise only the
		// values change, and the cells keep whatever labels they already carry.
		if (strRemainFlux.length() == 0 && strRemainTime.length() == 0) {
			itemLeftTop.setRightString(accountString);
			itemRightTop.setRightString(authModule.GetClientIP());
			itemLeftTop.setLeftString("在线帐号:");
			itemRightTop.setLeftString("在线地址:");
		} else {
			itemLeftTop.setRightString(strRemainFlux);
			itemRightTop.setRightString(strRemainTime);
		}

		final String strNextBalanceDay = authStatus.getNextBalanceDay();
		// Same fallback for the bottom-right cell: with no next balance day it shows the current
		// SSID.
		if (strNextBalanceDay.length() == 0) {
			itemRightBottom.setRightString(wifi.getCurrentSSID());
			itemRightBottom.setLeftString("当前WIFI:");
		} else {
			itemRightBottom.setRightString(strNextBalanceDay);
		}
		//启动更新在线时间定时器
		updateOnlineTimeTask();
		final String OAuthUrl = authConfig.GetOAuthURL();
		final String OAuthUrlName = authConfig.GetOAuthURLName();
		// A link is shown only when both template and name are set. Example: template
		// a={ACCOUNT}&p={MD5-PASSWORD} with account bob becomes a=bob&p= followed by the MD5 of
		// the password. {PASSWORD} cannot match inside the two longer placeholders, because there
		// its opening brace is not directly before it.
		if (OAuthUrl.length() > 0 && OAuthUrlName.length() > 0) {
			try{
				String strOAuthURL = OAuthUrl
						.replace(
								"{ACCOUNT}",
								accountString)
						.replace(
								"{PASSWORD}",
								passwordString);
				strOAuthURL = strOAuthURL
						.replace("{MD5-PASSWORD}",
						FileUtils.StringMD5(passwordString));
				strOAuthURL = strOAuthURL
						.replace(
										"{SRUN-SERVICE-PASSWORD}",
						SRunAuthIntf.SRunEncodeFixedStringKey(passwordString, "3_$*76"));
				link_textView.setVisibility(View.VISIBLE);
				link_textView.setUrl(HomeActivity.this,OAuthUrlName, strOAuthURL);
				link_textView.setTextSize(2f);
			} catch (final Exception e) {
				// If either encoder throws, setVisibility is never reached and this link keeps its
				// previous visibility.
				logger.error("oauth replace error:", e.fillInStackTrace());
			}
		} else {
			link_textView.setVisibility(View.INVISIBLE);
		}
		final String OAuthUrl2 = authConfig.GetOAuthURL2();
		final String OAuthUrlName2 = authConfig.GetOAuthURLName2();
		// The second link follows exactly the same rules, using its own template and name.
		if (OAuthUrl2.length() > 0 && OAuthUrlName2.length() > 0) {
			try {
				String strOAuthURL2 = OAuthUrl2
						.replace(
								"{ACCOUNT}",
								accountString)
						.replace(
								"{PASSWORD}",
								passwordString);
				strOAuthURL2 = strOAuthURL2
										.replace(
										"{MD5-PASSWORD}",
										FileUtils.StringMD5(passwordString));

				strOAuthURL2 = strOAuthURL2
										.replace(
										"{SRUN-SERVICE-PASSWORD}",
						SRunAuthIntf.SRunEncodeFixedStringKey(passwordString, "3_$*76"));
				link_textView2.setVisibility(View.VISIBLE);
				link_textView2.setUrl(HomeActivity.this, OAuthUrlName2, strOAuthURL2);
				link_textView2.setTextSize(2f);
			} catch (final Exception e) {
				logger.error("oauth2 replace error:", e.fillInStackTrace());
			}
		} else {
			link_textView2.setVisibility(View.INVISIBLE);
		}
	}
	//设置离线状态
	private void OnUIOffline() {
		// A cancelled Timer cannot be scheduled again, so the field is nulled and
		// updateOnlineTimeTask makes a fresh one. Cancelling also drops every refresh task added
		// so far.
		if (m_updateOnlineTimer != null) {
			m_updateOnlineTimer.cancel();
			m_updateOnlineTimer = null;
		}
		link_textView.setVisibility(View.INVISIBLE);
		link_textView2.setVisibility(View.INVISIBLE);
	}
	
	//页面切换
	private void flipit(final View currentView) {
		// The argument is the panel currently shown. Passing login rotates to the logout panel and
		// runs OnUIOnline; any other view rotates back to the form and runs OnUIOffline. Both
		// panels animate for 1000 ms, and the clickable button and focusable fields follow the
		// visible panel.
		if (currentView == login) {

			final int mCenterX = login.getWidth() / 2;
			final int mCenterY = login.getHeight() / 2;
			final Rotate3dAnimation leftAnimation = new Rotate3dAnimation(0,-90, mCenterX, mCenterY);
			final Rotate3dAnimation rightAnimation = new Rotate3dAnimation(90, 0,mCenterX, mCenterY);
			leftAnimation.setFillAfter(true);
			leftAnimation.setDuration(1000);
			rightAnimation.setFillAfter(true);
			rightAnimation.setDuration(1000);
			out.startAnimation(rightAnimation);
			login.startAnimation(leftAnimation);
			login.setVisibility(View.GONE);
			out.setVisibility(View.VISIBLE);
			login.getLoginbtn().setClickable(false);
			out.getLogoutbtn().setClickable(true);
			login.getEt_account().setFocusable(false);
			login.getEt_passworld().setFocusable(false);
			OnUIOnline();
			
		} else {
			final int mCenterX = out.getWidth() / 2;
			final int mCenterY = out.getHeight() / 2;
			final Rotate3dAnimation leftAnimation = new Rotate3dAnimation(0,-90, mCenterX, mCenterY);
			final Rotate3dAnimation rightAnimation = new Rotate3dAnimation(90, 0,mCenterX, mCenterY);
			leftAnimation.setFillAfter(true);
			leftAnimation.setDuration(1000);
			rightAnimation.setFillAfter(true);
			rightAnimation.setDuration(1000);
			login.startAnimation(rightAnimation);
			out.startAnimation(leftAnimation);
			out.setVisibility(View.GONE);
			login.setVisibility(View.VISIBLE);
			login.getLoginbtn().setClickable(true);
			out.getLogoutbtn().setClickable(false);
			login.getEt_account().setFocusable(true);
			login.getEt_account().setFocusableInTouchMode(true);
			login.getEt_passworld().setFocusable(true);
			login.getEt_passworld().setFocusableInTouchMode(true);
			OnUIOffline();
		}
	}
	
	//Handling Key Pressing
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back while online posts the status notification and moves the task to the background,
		// keeping the session. Back while offline cancels the notification, stops the service and
		// finishes. Menu returns false; Home while online acts like Back online; other keys get
		// default handling.
		boolean flag=false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.authStatus != null && this.authStatus.Online()) {
				// Kept in the field so onResume and the offline Back path can cancel the same
				// notification ID.
				notification=new NotificationExtend(this); 
				notification.showNotification(SRunConst.SRunNotifitionID, getString(R.string.app_title), R.drawable.ic_launcher, 
						getString(R.string.view_online_status), getString(R.string.client_background_running),
						"com.zenletix.home.HomeActivity");
		    	this.moveTaskToBack(true);
		    	flag=true;
			} else {
				if (notification != null)
					notification.cancelNotification(SRunConst.SRunNotifitionID);
				logger.info("客户端退出...");
				// intentBkService was set in onCreate by InitBackgroundServer, so the same service
				// is stopped here.
				stopService(intentBkService);
				HomeActivity.this.finish();
				flag=true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			flag=false;
		} else if (keyCode == KeyEvent.KEYCODE_HOME && this.authStatus != null && this.authStatus.Online()) {
			notification=new NotificationExtend(this); 
			notification.showNotification(SRunConst.SRunNotifitionID, getString(R.string.app_title), R.drawable.ic_launcher, 
					getString(R.string.view_online_status), getString(R.string.client_background_running),
					"com.zenletix.home.HomeActivity");
	    	this.moveTaskToBack(true);
			flag=true;
		} else {
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}	
	
	//onDestroy 
	@Override
	protected void onDestroy() {
		logger.info("客户端退出");
		// Stops the refresh timer and hides the links, then unregisters the observer from
		// WatchNetStatus so it no longer calls into this finished activity.
		OnUIOffline();
		TANetworkStateReceiver.removeRegisterObserver(netChangeObserver);
		stopService(intentBkService);
		super.onDestroy();
	}
	
	//重新进入 
	@Override
	protected void onResume() {
		super.onResume();
		if (notification != null)
			notification.cancelNotification(SRunConst.SRunNotifitionID);
		//如果报心跳出错，则恢复离线状态
		if (authStatus != null && authStatus.Online() && !authModule.IsOnline()) {
			flipit(out);
		}
	}
	
	//退出模式选对话框
	protected void ExitDialog(){
		// Confirmation is asked only while online, and confirming finishes without logging out.
		// Offline, it finishes at once.
		if(authStatus.Online()){
			final AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setMessage(getString(R.string.online_ask_exit));
			builder.setTitle(getString(R.string.warnning));
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					HomeActivity.this.finish();
				}
			});
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else{
			HomeActivity.this.finish();
		}
	}
	
	//监听网络变化
	protected void WatchNetStatus() {
		// Registers one observer, kept in netChangeObserver for onDestroy. On a Wi-Fi connect for
		// the configured SSID it reloads device info. An AP change while online starts a delayed
		// recheck. An IP change triggers a re-login when Wi-Fi dropped during the session and the
		// user enabled recovery re-login.
		try {
			TANetworkStateReceiver.registerObserver(netChangeObserver = new TANetChangeObserver() {
				@Override
				public void onConnect(final TANetWorkUtil.netType type) {
					if (TANetWorkUtil.netType.wifi == type) {
						
						super.onConnect(type);
						logger.debug("WiFi连接成功通知！");
						// Continues only when the two-argument Enable reports true for the
						// configured SSID.
						if(wifi.Enable(HomeActivity.this, authConfig.SSID())) {
							
							// Reloaded so the IP comparison below sees the address of the new
							// connection.
							deviceInfo.Load(HomeActivity.this);
							//AP Changed
							if(wifi.IsApChanged()){
								//非掉线
								if(authStatus.Online()) {
									// Records that Wi-Fi dropped during the session;
									// IsOnlineingWiFiDisconnect later gates the re-login.
									authStatus.WiFiDisconnect();
								}
								logger.debug("AP Changed:"  + wifi.toString() + "IsOnlineingWiFiDisconnect" +  String.valueOf(authStatus.IsOnlineingWiFiDisconnect()));
								if(authStatus.Online()) {
									//the rechecks wait off the UI thread
									new Thread() { @Override public void run() {
									//wait 10 seconds to keeplive recheck
									try{
										// Checks at about 10 s and, if still down, again at about
										// 40 s. Only two failed checks mark the session offline
										// and stop keepalive; an interrupt just ends a wait early.
										Thread.sleep(10*1000);
									}catch(Exception e){}
									
									if(authModule.IsOnline() == false){
										//wait 30 seconds to keeplive recheck
										try{
											Thread.sleep(30*1000);
										}catch(Exception e){}
										//AP Changed but online but keeplive is down
										if(authModule.IsOnline() == false){
											authStatus.Offline();
											authStatus.StopKeeplive("WatchNetStatus onConnect");
										}
									}	
									}}.start();
								}
							}
							
							//没有掉线但IP发生变化
							if(!authModule.GetClientIP().equalsIgnoreCase(deviceInfo.getIP())) {
								logger.debug("IP Changed:"  + deviceInfo.toString()+ "IsOnlineingWiFiDisconnect" +  String.valueOf(authStatus.IsOnlineingWiFiDisconnect()));
								//在线期间WiFi断开过且开启了WiFi恢复自动重连，则重新登录
								if(authStatus.IsOnlineingWiFiDisconnect() && appConfig.WifiRecoverAutoReLogin()) {
									// true tells the auth module that this login is a Wi-Fi
									// recovery re-login.
									DoLogin(true);
								}
							}
						}
					}
				}
				
				@Override
				public void onDisConnect() {
					// Any disconnect type is recorded while online, which the next Wi-Fi connect
					// may act on.
					logger.debug("WiFi连接断开通知！");
					super.onDisConnect();
					if(authStatus != null && authStatus.Online()) {
						authStatus.WiFiDisconnect();
					}
				}
			});
		} catch (final Exception e) {
			logger.error("NetStatus ", e.fillInStackTrace());
		}
	}
	
	protected void ShowLongTimeToastMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	protected void ShowShortTimeToastMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	//Backgrounded Service
	private void InitBackgroundServer() {
		// Starts AppStatusService and keeps the intent so the same service can be stopped on exit.
		intentBkService = new Intent(this, AppStatusService.class); 
        startService(intentBkService); 
	}
	
	//controls init
	private void InitControls() {
		// Fills the form from saved settings. The server box takes the last used server, then the
		// configured one, and only while the box is still empty. The password is filled only when
		// saving is on.
		final EditText account = login.getEt_account();
		final EditText server = login.getEt_server();
		final CheckBox chkSave = login.getCb_save();
		final CheckBox chkAutoLogin = login.getCb_auto_login();
		final CheckBox chkWifiRecoverAutoLogin = login.getCb_wifi_recover_auto_login();
		final EditText password = login.getEt_passworld();
		
		// chkSave is set before chkAutoLogin, so the onCreate listeners keep auto-login only with
		// save on. Example: saved save=false and auto=true ends with both ticked, because ticking
		// auto re-ticks save.
		chkSave.setChecked(appConfig.SavePassword());
		if(appConfig.SavePassword()) {
			password.setText(appConfig.Password());
		}
		
		account.setText(appConfig.Account());
		//前次输入
		if(server.getText().length() == 0) {
			server.setText(appConfig.Server());
		}
		//服务器配置
		if(server.getText().length() == 0) {
			server.setText(authConfig.Server());
		}
		//是否启动时自动登陆
		chkAutoLogin.setChecked(appConfig.StartAutoLogin());
		//是否WiFi恢复后自动重连
		chkWifiRecoverAutoLogin.setChecked(appConfig.WifiRecoverAutoReLogin());
	}
	
	//init
	private void InitAuth(){
		// Each component is created only if null, so a repeat call reuses the existing instances.
		// authConfig itself must already exist from onCreate.
		if(appConfig == null) {
			appConfig = SRunConfig.getInstance();
			appConfig.Load(this);
		}
		
		authConfig.LoadFromPreferences(this);
		// Applied again because the preference load may change the level.
		logger.setLevel(Level.values()[authConfig.LogLevel()]);
		
		//init netstatus component
		if (wifi == null)  wifi = new WiFiMgr();
		
		if (authModule == null) authModule = SRunAuth.getInstance(logger);
		
		if (deviceInfo == null) {
			deviceInfo = new DeviceInfo();
			deviceInfo.Load(this);
		}
		
		//检查wifi是否开启
		if(!wifi.Enable(this, authConfig.SSID())) {  
			logger.debug("openning wifi " + authConfig.SSID());
			wifi.Enable(this,true,authConfig.SSID(), 3);
			deviceInfo.Load(this);
		}
		
		if (authStatus == null)  authStatus = SRunOnlineStatus.getInstance();
		
		if(!wifi.Enable(this, authConfig.SSID())) {
			ShowLongTimeToastMessage(getString(R.string.can_not_connect_to_ssid) + authConfig.SSID());  
		} 
		
		WatchNetStatus();
		
		logger.info("Init over");
		logger.info(wifi.toString());
		logger.info(deviceInfo.toString());
		
	}
	
	//按上次保存的服务器参数虚拟登录，若仍在线则恢复在线状态与心跳，并切换到在线界面
	private boolean CheckIsOnlineThenAutoLogin() {
		try {
			//上次服务地址不为空，虚拟模式登录
			if(authConfig.Server().length() > 0 && authConfig.AuthType() != SRunConst.SRunAuthTypeNotSet) {
				authModule.SetAuthServer(authConfig.Server());
				authModule.SetAuthServerPort(authConfig.ServerPort());
				authModule.SetAcid(authConfig.ACID());
				authModule.SetAuthType(authConfig.AuthType());
				authModule.SetEncryptType(authConfig.EncryptType());
				authModule.SetClientType(authConfig.ClientType());
				authModule.SetClientIP(deviceInfo.getIP());
				authModule.SetClientLongIP(String.valueOf(deviceInfo.getLongIP()));
				authModule.SetExtraParams(authConfig.ExtraParams());
				authModule.SetClientMac(deviceInfo.getMac());
				authModule.VirtualLogin(appConfig.Account());
				//进入模拟登陆
				if(authModule.IsOnline()) {
					authStatus.Online(appConfig.Account(), appConfig.OnlineUID(),appConfig.LoginTime);
					authStatus.setClientOnlineIP(appConfig.ClientOnlineIP);
					authStatus.setNextBalanceDay(appConfig.NextBalanceDay);
					authStatus.setRemainSeconds(appConfig.RemainSeconds);
					authStatus.setBalance(appConfig.Balance);
					authStatus.setRemainBytes(appConfig.RemainBytes);
					authStatus.StartKeeplive(authConfig.Server(),deviceInfo.getMac(),authConfig.AuthType(),logger,this);
					// login is passed because it is the panel being left.
					flipit(login);
					return true;
				}
			}
		} catch (final Exception e) {
			logger.error("online to online ui",e.fillInStackTrace());
		}
		return false;
	}
	
	//是否开机启动时自动登陆
	private void CheckIsAutoStartLogin() {
		//非在线状态才能登陆
		if(!authStatus.Online()) {
			if(appConfig.StartAutoLogin() && appConfig.Account().length() > 0 && appConfig.Password().length() > 0) {
				DoLogin(false);
			}
		}
	}
	
	/**
	 * Returns false, with a toast naming the required operator, when a mobile network type is set
	 * and the current network is not it; 0 means no restriction. Any value other than the two
	 * compared codes shows the third operator name. Exceptions are logged and the check passes.
	 */
	private boolean CheckEvn() {
		try{
			//移动网络限制
			final int nNetType = authConfig.MobileNetType();
			if(nNetType != 0) {
				if(!MobileNetMgr.CheckMobileNetIsSpec(this,nNetType)) {
					String strNetName;
					String strMessage;
					if(MobileNetMgr.MobileOperatorsCMCC == nNetType) {
						strNetName = getString(R.string.mobile_cmcc);
					} else if(MobileNetMgr.MobileOperatorsCUCC == nNetType) {
						strNetName = getString(R.string.mobile_cucc);
					} else {
						strNetName = getString(R.string.mobile_ctcc);
					}
					strMessage = getString(R.string.mobile_net_tip1) + strNetName + getString(R.string.mobile_net_tip2);
					ShowShortTimeToastMessage(strMessage);
					return false;
				}
			}
		} catch (final Exception e) {
			logger.error("check evn Error:",e.fillInStackTrace());
		}
		return true;
	}
	
	//打开wifi设置页面
	private void SettingWifi() {
		// Opens the system Wi-Fi settings screen through its action string.
		startActivity(new Intent( "android.settings.WIFI_SETTINGS"));
	}
	
	/**
	 * Resolves the server, brings up Wi-Fi, checks the fields, saves the form choices, and makes
	 * sure authConfig has a server. It then reuses a live session or sends Login, whose result
	 * returns through OnAuthSuccess or OnAuthFailure.
	 */
	private void DoLogin(final boolean isWifiRecoverAutoReLogin) {
		logger.info("logining ......");
		
		//服务器地址
		final EditText server = login.getEt_server();
		final String savedOrInputServerString = server.getText().toString().trim();
		String serverString = savedOrInputServerString;
		// A typed address wins. With an empty box and saved server S, S is used.
		if(serverString.length() == 0) {
			serverString = appConfig.Server();
		}
		logger.info("saved server ip:"+appConfig.Server());
		logger.info("input server ip:"+server.getText().toString().trim());
		logger.info("used server ip:"+serverString);
		
		//检查wifi环境
		try{
			if (!wifi.Enable(this, authConfig.SSID())) {
				logger.debug("wifi no open" + wifi.toString());
				logger.debug("openning wifi " + authConfig.SSID());
				wifi.Enable(this, true, authConfig.SSID(), 3);
				deviceInfo.Load(this);
				// After Wi-Fi is turned on, config is reloaded from serverString unless it is
				// already a portal setup with a non-zero ACID and a server.
				if(SRunConst.SRunAuthTypePortal != authConfig.AuthType() || authConfig.ACID() == 0 || authConfig.Server().length() == 0) {
					authConfig.Load(serverString, logger,this, isf);
				}
			}
			logger.info(wifi.toString());
			logger.info(deviceInfo.toString());
		} catch (final Exception e) {
			logger.error("dologin init netstatus Error:",e.fillInStackTrace());
		}
		
		final EditText account = login.getEt_account();
		final String accountString = account.getText().toString().trim();
		
		final EditText password = login.getEt_passworld();
		final String passwordString = password.getText().toString();
		
		// Nothing is saved or sent if either field is empty. The account is trimmed; the password
		// is taken exactly as typed.
		if(accountString.length() == 0 || passwordString.length() == 0) {
			ShowLongTimeToastMessage(getString(R.string.please_input_password));
			return;
		}
		
		//保存配置
		appConfig.Account(accountString);
		appConfig.SavePassword(login.getCb_save().isChecked());
		appConfig.StartAutoLogin(login.getCb_auto_login().isChecked());
		appConfig.WifiRecoverAutoReLogin(login.getCb_wifi_recover_auto_login().isChecked());
		appConfig.Save(this);
		
		//读取参数
		if (authConfig.Server().length() == 0) {
			authConfig.Load("", logger,this, isf);
			if (authConfig.Server().length() == 0) {
				if(serverString.length() == 0) {
					ShowLongTimeToastMessage(getString(R.string.not_found_server_ip));
					logger.warn(getString(R.string.not_found_server_ip));
					return;
				}
				logger.info("saved server ip:"+serverString);
				authConfig.Load(serverString, logger, this, isf);
				logger.info("server ip:"+authConfig.Server());
				if (authConfig.Server().length() == 0) {
					//提示重试，用户需要在服务器后面输入服务器地址重试
					ShowLongTimeToastMessage(getString(R.string.not_found_server_ip));
					logger.warn(getString(R.string.not_found_server_ip));
					return;
				}
			}
			UpdateLogoImage();
		} else {
			//认证类型未知时重新读取参数
			if(authConfig.AuthType() == SRunConst.SRunAuthTypeNotSet) {
				authConfig.Load(authConfig.Server(), logger, this, isf);
			} else {
				if(serverString.length() > 0  && authConfig.Server() != serverString) {
					authConfig.SetAuthServer(serverString);
					authConfig.Load(serverString, logger, this, isf);
				}
			}
		}
		
		try{
			logger.info("server ip:"+authConfig.Server());
			logger.info("auth type:"+String.valueOf(authConfig.AuthType()));
			//检查UI存在的在线状态
			if(CheckIsOnlineThenAutoLogin()) {
				return;
			}
			
			//初始化通讯需要的参数
			deviceInfo.Load(this);
			authModule.SetAuthServer(authConfig.Server());
			authModule.SetAuthServerPort(authConfig.ServerPort());
			authModule.SetAcid(authConfig.ACID());
			authModule.SetAuthType(authConfig.AuthType());
			// An auth type still unset here defaults to gateway for this attempt only; authConfig
			// keeps the unset value.
			if (authConfig.AuthType() == SRunConst.SRunAuthTypeNotSet) {
				authModule.SetAuthType(SRunConst.SRunAuthTypeGateway);
			}
			authModule.SetEncryptType(authConfig.EncryptType());
			authModule.SetClientType(authConfig.ClientType());
			authModule.SetClientIP(deviceInfo.getIP());
			authModule.SetClientLongIP(String.valueOf(deviceInfo.getLongIP()));
			authModule.SetExtraParams(authConfig.ExtraParams());
			authModule.SetClientMac(deviceInfo.getMac());
			authModule.OfflineOther(authConfig.OfflineOther());
			authModule.SetWifiRecoverAutoReLogin(isWifiRecoverAutoReLogin);
		} catch (final Exception e) {
			logger.error("config authModule params Error:",e.fillInStackTrace());
		}
		
		try{
			// this is the result handler. Exceptions while setting the parameters above are only
			// logged, so the login is still sent.
			authModule.Login(accountString, passwordString, this);
		}catch(final Exception e){
			logger.error("Login Error:",e.fillInStackTrace());
		}
	}
	
	//Define the instance as the callback
	//actionType: 1 登录, 2 注销
	@Override
	public void OnAuthSuccess(final int actionType,final String uid) {
		// Login success saves the password (if saving is on), choices, server and UID, starts
		// keepalive, shows the online panel and checks for an update. Logout success marks
		// offline, stops keepalive, records the disconnect and returns to the form.
		try{
			if (SRunConst.SRunAuthActionTypeLogin == actionType) {
				final EditText password = login.getEt_passworld();
				final String passwordString = password.getText().toString();
				logger.info("login success");
				if(appConfig.SavePassword())
					appConfig.Password(passwordString);
				appConfig.WifiRecoverAutoReLogin(login.getCb_wifi_recover_auto_login().isChecked());
				appConfig.StartAutoLogin(login.getCb_auto_login().isChecked());		
				appConfig.Server(authConfig.Server());
				appConfig.OnlineUID(uid);
				appConfig.Save(this);
				// Persisted so the next start can try CheckIsOnlineThenAutoLogin against the same
				// server and auth type.
				authConfig.SaveToPreferences(this);
				logger.info("Start Keeplive......");
				authStatus.StartKeeplive(authConfig.Server(),deviceInfo.getMac(),authConfig.AuthType(),logger,this);
				flipit(login);
				CheckClientUpdate(authConfig.Server());
			} else if (SRunConst.SRunAuthActionTypeLogout == actionType) {
				authStatus.Offline();
				authStatus.StopKeeplive("OnAuthSuccess SRunAuthActionTypeLogout");
				authStatus.WiFiDisconnect();
				flipit(out);
			}
		}catch(final Exception e){
			logger.error("OnAuthSuccess:",e.fillInStackTrace());
		}
	}

	@Override
	public void OnAuthFailure(final int actionType,final String strError) {
		// A failed login only shows and logs the error. A failed logout still forces this client
		// offline and returns to the form. Both paths end with WiFiDisconnect.
		if (SRunConst.SRunAuthActionTypeLogin == actionType) {
			ShowLongTimeToastMessage(getString(R.string.login_error) + strError);
			logger.error("认证失败：" + strError);
		} else if (SRunConst.SRunAuthActionTypeLogout == actionType) {
			authStatus.Offline();
			authStatus.StopKeeplive("OnAuthFailure SRunAuthActionTypeLogout ");
			logger.error("注销失败：" + strError);
			authModule.ForceOfflineSelf();
			flipit(out);
		}
		authStatus.WiFiDisconnect();
	}
	
	private void DoLogoutForce() {
		authModule.Logout(null);
	}
	
	//退出
	private void DoLogout() {
		// Wi-Fi is brought up first. The result comes back through OnAuthSuccess or OnAuthFailure
		// with the logout action type.
		if (!wifi.Enable(this, authConfig.SSID())) {
			wifi.Enable(this, true, authConfig.SSID(), 2);
			deviceInfo.Load(this);
		}
		authModule.Logout(this);
	}
	

	private void updateOnlineTimeTask(){
		// Posts MSG_UPDATE_ONLINE_TIME at once and then every 1000 ms. The existing timer is
		// reused, so each call adds another periodic task until OnUIOffline cancels them all.
		if (m_updateOnlineTimer == null) {
			m_updateOnlineTimer = new Timer();
		}
		m_updateOnlineTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				SendHandlerMessage(MSG_UPDATE_ONLINE_TIME);
			}
		}, 0, 1000);
	}
	
	@Override
	public void OnKeepliveSend() {
		
	}
	@Override
	public void OnKeepliveStop() {
		// When authStatus still says online but authModule does not, the flip back to the form
		// runs through runOnUiThread because flipit touches views.
		if(authStatus.Online()){
			if(!authModule.IsOnline()) {
				//离线
				runOnUiThread(new Runnable() { public void run() {
				flipit(out);
				}});
			}
		}
	}
	
	
}
