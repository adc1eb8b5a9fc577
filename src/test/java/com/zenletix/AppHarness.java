/*
 * Base class shared by the Robolectric tests. Before each test it resets the server over HTTP,
 * clears the app's singletons and gives the shadow WifiManager a connection at 127.0.0.1. After
 * each test it stops keeplive and tears Home down. startApp runs the real launcher activity until
 * that activity asks for HomeActivity, then builds Home from that intent. The view helpers and
 * waitFor let tests click through Home while pumping the main looper.
 */
package com.zenletix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.zenletix.auth.SRunAuth;
import com.zenletix.auth.SRunAuthConfgiFactory;
import com.zenletix.auth.SRunOnlineStatus;
import com.zenletix.home.HomeActivity;
import com.zenletix.home.loginText;
import com.zenletix.home.logoutText;
import com.zenletix.srun3k.R;
import com.zenletix.utils.SRunConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests: the device's Wi-Fi, the stand-in server's switches, starting the
 * app from its launcher, and waiting for what the app's own threads do.
 */
public abstract class AppHarness {
    /**
     * Read from -Dserver. Tests also compare this value against the server the app detects.
     */
    public static final String SERVER = System.getProperty("server", "127.0.0.1");
    protected ActivityController<HomeActivity> homeController;
    protected HomeActivity home;

    @Before
    public void resetWorld() throws Exception {
        // The server is reset first, so the cleared app state and the device address meet a server
        // in its default state.
        server(80, "/admin/reset");
        newProcess();
        setDeviceIp("127.0.0.1");
    }

    @After
    public void stopApp() throws Exception {
        // Stops the keeplive thread before Home is destroyed, so it does not keep running into the
        // next test.
        SRunOnlineStatus.getInstance().StopKeeplive("test over");
        if (homeController != null) {
            homeController.pause().stop().destroy();
        }
    }

    /** Forgets the app's in-memory singletons, as a new process would; preferences stay. */
    protected static void newProcess() throws Exception {
        // The old instance's keeplive is stopped before its singleton is dropped; once the field
        // is null its thread could no longer be reached.
        SRunOnlineStatus.getInstance().StopKeeplive("new process");
        setStatic(SRunAuthConfgiFactory.class, "m_configInstance");
        setStatic(SRunAuth.class, "__Instance");
        setStatic(SRunOnlineStatus.class, "__Instance");
        setStatic(SRunConfig.class, "__Instance");
    }

    /**
     * Sets the named static field to null through reflection; a wrong name throws
     * NoSuchFieldException and fails the test.
     */
    private static void setStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected static void setDeviceIp(String ip) throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        shadowOf(info).setSSID("campus");
        shadowOf(wm).setConnectionInfo(info);
        // Sets an empty list of networks, so code that scans finds none.
        shadowOf(wm).setScanResults(new java.util.ArrayList<android.net.wifi.ScanResult>());
    }

    /** One request to the stand-in server; the body. */
    public static String server(int port, String pathAndQuery) throws Exception {
        // try-with-resources closes the stream, and an error status from the server makes
        // openStream throw, failing the caller.
        try (InputStream in = new URL("http://" + SERVER + ":" + port + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static boolean serverSaysOnline(String ip) throws Exception {
        // A user counts as online only when the user-info reply on port 69 contains a comma; any
        // other body counts as offline.
        return server(69, "/cgi-bin/rad_user_info?ip=" + ip).contains(",");
    }

    /** Starts the launcher activity and lets its own flow run until it opens Home. */
    protected HomeActivity startApp() throws Exception {
        // Drains intents recorded by earlier starts, so the wait below sees only the one this
        // splash sends.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // activities an earlier start asked for
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent, so the test follows
        // whichever activity the app declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        final Intent[] next = new Intent[1];
        // Each check advances the main looper by 100 ms, so the splash's delayed posts can fire.
        waitFor("the splash to open Home", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next[0] = shadowOf(splash).getNextStartedActivity();
            return next[0] != null;
        });
        // Home is built from the exact intent the splash sent, keeping its extras.
        homeController = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
        home = homeController.get();
        return home;
    }

    protected loginText login() {
        return (loginText) home.findViewById(R.id.login_view);
    }

    protected logoutText logout() {
        return (logoutText) home.findViewById(R.id.logout_view);
    }

    protected boolean onlineViewShown() {
        // Pending main-thread work runs first, so the answer reflects view changes that were
        // posted.
        ShadowLooper.idleMainLooper();
        // Online means logout is visible and login is gone; any other combination counts as
        // offline.
        return logout().getVisibility() == View.VISIBLE && login().getVisibility() == View.GONE;
    }

    protected void typeAndLogin(String server, String account, String password) {
        login().getEt_server().setText(server);
        login().getEt_account().setText(account);
        login().getEt_passworld().setText(password);
        login().getLoginbtn().performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Gives up after 45 seconds with an AssertionError naming the awaited event. Each round
        // pumps the main looper and then sleeps 100 ms so background threads can progress.
        long end = System.currentTimeMillis() + 45000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    /**
     * Returns the value, so a lookup can be asserted and used in one expression.
     */
    protected static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }
}
