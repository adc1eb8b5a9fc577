/*
 * Tests how Home reacts to connectivity broadcasts, the back key while online and offline, a newer
 * client to download, and the OAuth link. Connectivity changes are simulated by setting the shadow
 * ConnectivityManager's active network and sending CONNECTIVITY_ACTION. The main looper is then
 * pumped so receivers run.
 */
package com.zenletix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;

import com.zenletix.auth.SRunAuthIntf;
import com.zenletix.home.HomeActivity;
import com.zenletix.srun3k.R;
import com.zenletix.utils.AppStatusService;
import com.zenletix.utils.LinkTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppHarness {

    private void broadcastConnectivity(NetworkInfo active) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        // Receivers run on the main looper, so it is idled right after the broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A Wi-Fi network of subtype 0, reported as available and connected.
     */
    private static NetworkInfo wifiConnected() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void wifiBackWithAnotherIpLogsInAgain() throws Exception {
        startApp();
        // a Home closed before must not act on the broadcasts
        homeController.pause().stop().destroy();
        // Only this second Home may respond to the connectivity broadcasts below.
        startApp();
        // Auto login on Wi-Fi recovery must be on for the app to log in again after the address
        // change.
        login().getCb_wifi_recover_auto_login().setChecked(true);
        typeAndLogin(SERVER, "teacher02", "secret99");
        assertTrue(onlineViewShown());
        // The toast count is kept so the end can check that the new login showed no toast.
        int toasts = ShadowToast.shownToastCount();
        // A null active network stands for Wi-Fi loss. The server then drops the session and the
        // device gets a new address before Wi-Fi returns.
        broadcastConnectivity(null);
        server(80, "/cgi-bin/force_logout");
        setDeviceIp("127.0.0.5");
        broadcastConnectivity(wifiConnected());
        assertTrue(serverSaysOnline("127.0.0.5"));
        assertTrue(onlineViewShown());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void wifiBackOnAnotherAccessPointKeepsTheUiResponsive() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        broadcastConnectivity(null);
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm.getConnectionInfo()).setBSSID("02:66:77:88:99:aa");
        long start = System.currentTimeMillis();
        broadcastConnectivity(wifiConnected());
        // With a new BSSID, the broadcast must be handled within 5 seconds, so the receiver cannot
        // hold the main thread on network work.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(onlineViewShown());
    }

    @Test
    public void backWhileOnlineNotifiesAndTheNotificationReopensHome() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        // Back while online is consumed and leaves Home running; notification 3333's content
        // intent must point at HomeActivity.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(home.isFinishing());
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notNull(shadowOf(nm).getNotification(3333));
        Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void backWhileOfflineExitsAndStopsTheService() throws Exception {
        startApp();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        // Back while offline finishes Home and stops AppStatusService.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(AppStatusService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void newerClientIsDownloadedAndHandedToTheInstaller() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        // The login leads to an update dialog; the test waits for it and presses the positive
        // button.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] install = new Intent[1];
        // Started activities are taken one by one until one carries the APK MIME type.
        waitFor("the install intent", () -> (install[0] = shadowOf(home).getNextStartedActivity()) != null
                && "application/vnd.android.package-archive".equals(install[0].getType()));
        java.io.File apk = new java.io.File(install[0].getData().getPath());
        // The downloaded file must have the same size as the APK the server serves.
        assertEquals(new java.io.File("stubs/server/SRun3k.apk").length(), apk.length());
    }

    @Test
    public void oauthLinkOpensTheFilledUrl() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        LinkTextView link = (LinkTextView) home.findViewById(R.id.link_textView);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected URL carries the account and the password encoded by
        // SRunEncodeFixedStringKey with the key shown, under host 127.0.0.1.
        assertEquals("http://127.0.0.1/self/login?user=student01&key="
                + SRunAuthIntf.SRunEncodeFixedStringKey("pass123", "3_$*76"), browser.getDataString());
    }
}
