/*
 * Shows a splash screen while the authentication server configuration is fetched, then opens the
 * home screen. onCreate posts the config lookup to run one second later on the main thread. The
 * lookup gets the isf callback, whose OnDetectedOver applies the splash background and Wi-Fi step,
 * starts HomeActivity and closes the splash. serverConfig is shared by these steps and stays null
 * until GetAuthConfig returns.
 */
package com.zenletix.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.zenletix.auth.ISRunAuthConfig;
import com.zenletix.auth.IServerDetected;
import com.zenletix.auth.SRunAuthConfgiFactory;
import com.zenletix.home.HomeActivity;
import com.zenletix.srun3k.R;
import com.zenletix.utils.WiFiMgr;

import java.io.File;

public class SplashActivity extends Activity {
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	private final int SPLASH_DISPLAY_GET_CONFIG_LENGHT = 1000;
	public static final Logger logger = LoggerFactory.getLogger();
	ISRunAuthConfig serverConfig = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		PropertyConfigurator.getConfigurator(this).configure();
		logger.info("start splash");
		DelayGetConfig();
		// The delayed lookup has not run yet, so serverConfig is still null and UpdateSplash skips
		// both of its steps here.
		UpdateSplash();

	}

	public void DelayGetConfig() {
		try {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						logger.debug("GetAuthConfig ......");
						Toast.makeText(SplashActivity.this, "搜索认证服务器地址...",
						 Toast.LENGTH_LONG).show();
						 serverConfig = SRunAuthConfgiFactory.GetAuthConfig(logger,
						 SplashActivity.this, isf);
						 // LogLevel is used as an index into Level's values. An index outside that
						 // range throws, and the catch below only logs it.
						 logger.setLevel(Level
						 .values()[serverConfig.LogLevel()]);
					} catch (Exception ex) {
						logger.error("splash 0", ex.fillInStackTrace());
					}
				}
			}, SPLASH_DISPLAY_GET_CONFIG_LENGHT);

		} catch (Exception ex) {
			logger.error("splash4", ex.fillInStackTrace());
		}
	}

	/**
	 * isf is built during field initialisation, before onCreate, so it already exists when the
	 * delayed lookup passes it on.
	 */
	public IServerDetected isf = new IServerDetected() {
		public void OnServerFound(String serverip) {
			serverConfig.SaveToPreferences(SplashActivity.this);
		}

		public void OnDetectedOver() {
			// Starting an activity and touching views are done on the UI thread, so the work is
			// posted there; finish then removes the splash from the back stack.
			runOnUiThread(new Runnable() { public void run() {
			logger.info("start home......");
			UpdateSplash();
			Intent mainintent = new Intent(SplashActivity.this,
					HomeActivity.class);
			SplashActivity.this.startActivity(mainintent);
			SplashActivity.this.finish();
			logger.debug("splash finish");
			}});
		}
	};

	public void DelayStartHome() {
	}

	public void UpdateSplash() {
		try {
			if (serverConfig != null) {
				ImageView iv = (ImageView) findViewById(R.id.rl_splash_root);
				String bgImageFile = serverConfig.SplashBgImageFile();
				// An empty path skips the image. A path that cannot be decoded into a drawable has
				// its file deleted instead.
				if (bgImageFile.length() > 0) {

					Drawable bgImage = Drawable.createFromPath(bgImageFile);
					if (bgImage != null) {
						iv.setImageDrawable(bgImage);
					} else {
						File file = new File(bgImageFile);
						if (file != null && file.exists()) {
							file.delete();
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("splash2", ex.fillInStackTrace());
		}
		// This step has its own try, so an image failure does not skip it. When the two-argument
		// Enable returns false for the configured SSID, the four-argument form is called with the
		// same SSID.
		try {
			WiFiMgr wm = new WiFiMgr();
			if (serverConfig != null
					&& !wm.Enable(SplashActivity.this, serverConfig.SSID())) {
				wm.Enable(SplashActivity.this, true, serverConfig.SSID(), 1);
			}
		} catch (Exception ex) {
			logger.error("open wifi error", ex.fillInStackTrace());
		}

	}

	public static class PlaceholderFragment extends Fragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_home, container,
					false);
			return rootView;
		}
	}

}
