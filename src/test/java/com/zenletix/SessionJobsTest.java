/*
 * Tests a session's life across login, logout, keeplive, restarts and resume, checking over HTTP
 * whether each address is really online on the server. A restart means destroying Home, calling
 * newProcess and starting again, so only saved preferences and the server's state carry over.
 */
package com.zenletix;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenletix.auth.SRunOnlineStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends AppHarness {

    /** a web-client login made from elsewhere, straight to the portal */
    private static String webLogin(String account, String password, String ip) throws Exception {
        // Logs in on port 69 for any account and address, so the app meets a session it did not
        // create.
        return server(69, "/cgi-bin/srun_portal?action=login&type=1&ac_id=1&username=" + account + "&password="
                + password + "&ip=" + ip);
    }

    @Test
    public void logoutReturnsToTheLoginViewAndEndsTheSession() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        assertTrue(onlineViewShown());
        logout().getLogoutbtn().performClick();
        assertFalse(onlineViewShown());
        assertFalse(serverSaysOnline("127.0.0.1"));
        // The app's status singleton must agree with the server that the session has ended.
        assertFalse(SRunOnlineStatus.getInstance().Online());
    }

    @Test
    public void gatewayLogoutFailureForcesSelfOffline() throws Exception {
        server(80, "/admin/set?auth_type=1");
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        assertTrue(onlineViewShown());
        // The server is reset while the app still shows online, so the gateway logout that follows
        // fails; the app must still return to the login view.
        server(80, "/admin/reset");
        server(80, "/admin/set?auth_type=1");
        logout().getLogoutbtn().performClick();
        assertFalse(onlineViewShown());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "");
        assertEquals("请输入帐号和密码", ShadowToast.getTextOfLatestToast());
        // The server never recorded a login, so the refusal happened inside the app.
        assertFalse(serverSaysOnline("127.0.0.1"));
    }

    @Test
    public void routerFoundForcesTheCallersSessionOffline() throws Exception {
        setDeviceIp("192.168.1.5");
        startApp();
        webLogin("teacher02", "secret99", "127.0.0.1");
        typeAndLogin(SERVER, "student01", "pass123");
        assertEquals("登录失败：发现你在使用小路由器,请移除小路由器后重试登录。", ShadowToast.getTextOfLatestToast());
        assertFalse(serverSaysOnline("127.0.0.1"));
    }

    @Test
    public void accountOnlineElsewhereIsForcedOfflineThenLoggedInAgain() throws Exception {
        assertTrue(webLogin("student01", "pass123", "127.0.0.3").startsWith("login_ok"));
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        assertTrue(onlineViewShown());
        assertFalse(serverSaysOnline("127.0.0.3"));
        assertTrue(serverSaysOnline("127.0.0.1"));
    }

    @Test
    public void keepliveKeepsTheSessionAndItsStopShowsTheLoginView() throws Exception {
        server(80, "/admin/set?auth_type=1&session_timeout=5");
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        // Waits past the 5-second session timeout; the keeplive endpoint still returning a comma
        // shows the session was kept alive.
        Thread.sleep(7000);
        assertTrue(server(80, "/cgi-bin/keeplive").contains(","));
        server(80, "/cgi-bin/force_logout");
        // Stopping keeplive must bring back the login view; the check is awaited because the
        // change comes from another thread.
        SRunOnlineStatus.getInstance().StopKeeplive("test");
        waitFor("the login view", () -> !onlineViewShown());
    }

    @Test
    public void restartWhileOnlineRestoresTheOnlineView() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        String before = server(69, "/cgi-bin/rad_user_info");
        homeController.pause().stop().destroy();
        newProcess();
        startApp();
        assertTrue(onlineViewShown());
        // The second field of the user-info reply must match before and after, so the restart
        // restores the same session.
        assertEquals(before.split(",")[1], server(69, "/cgi-bin/rad_user_info").split(",")[1]);
    }

    @Test
    public void gatewayRestartKeepsTheUidForKeepliveAndAnUnsavedPasswordIsNotStored() throws Exception {
        server(80, "/admin/set?auth_type=1&session_timeout=5");
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("srunConfig", Context.MODE_PRIVATE);
        saved.edit().putBoolean("SavePassword", true).putString("Password", "pass123").commit();
        startApp();
        // Save-password is unchecked before login, so the saved password must become an empty
        // string.
        login().getCb_save().setChecked(false);
        typeAndLogin(SERVER, "student01", "pass123");
        assertTrue(onlineViewShown());
        assertEquals("", saved.getString("Password", null));
        homeController.pause().stop().destroy();
        newProcess();
        startApp();
        assertTrue(onlineViewShown());
        // After the restart, keeplive must still hold the session past the 5-second timeout.
        Thread.sleep(6500);
        assertTrue(server(80, "/cgi-bin/keeplive").contains(","));
    }

    @Test
    public void resumeAfterTheServerDroppedTheSessionShowsTheLoginView() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        // The session is dropped on the server before resume, so resume must show the login view.
        server(69, "/cgi-bin/srun_portal");
        homeController.pause().resume();
        assertFalse(onlineViewShown());
    }

    @Test
    public void savedAutoLoginLogsInAtStart() throws Exception {
        SharedPreferences.Editor saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("srunConfig", Context.MODE_PRIVATE).edit();
        // A saved account, password and auto-login flag must log in at start without any typing.
        saved.putBoolean("SavePassword", true).putBoolean("StartAutoLogin", true)
                .putString("Account", "teacher02").putString("Password", "secret99").commit();
        startApp();
        assertEquals("teacher02", login().getEt_account().getText().toString());
        assertTrue(login().getCb_save().isChecked());
        assertTrue(onlineViewShown());
        assertTrue(serverSaysOnline("127.0.0.1"));
    }
}
