package com.zenletix;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.zenletix.auth.SRunAuthConfigOnServer;
import com.zenletix.auth.SRunOnlineStatus;
import com.zenletix.utils.AppStatusService;

import java.io.File;
import java.lang.reflect.Field;
import com.zenletix.home.logoutTextView;
import com.zenletix.srun3k.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppHarness {

    /**
     * Reads the value half (tv2) of one logoutTextView row on the home screen; the tests use it
     * for the online figures.
     */
    private String item(int id) {
        return ((logoutTextView) home.findViewById(id)).getTv2().getText().toString();
    }

    @Test
    public void startDetectsThePortalAndOpensHomeWithTheFormBound() throws Exception {
        // srunDir is static, so it is read from the class with a null receiver; deleting the logo
        // forces start-up to download it again.
        Field dir = SRunAuthConfigOnServer.class.getDeclaredField("srunDir");
        dir.setAccessible(true);
        File logo = new File(dir.get(null) + "logo.png");
        logo.delete();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts disabled, so the later assertion shows that start-up turned it on.
        wifi.setWifiEnabled(false);
        startApp();
        assertTrue(wifi.isWifiEnabled());
        assertNotNull(login().getEt_account());
        assertNotNull(login().getCb_wifi_recover_auto_login());
        assertNotNull(logout().getLogoutbtn());
        assertNotNull(((logoutTextView) home.findViewById(R.id.logout_tv4)).getTv1());
        assertEquals("127.0.0.1", login().getEt_server().getText().toString());
        assertFalse(onlineViewShown());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppStatusService.class.getName(), service.getComponent().getClassName());
        waitFor("the logo download", () -> logo.length() == new File("stubs/server/logo.png").length());
    }

    @Test
    public void portalLoginShowsTheServersFigures() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        assertTrue(onlineViewShown());
        assertEquals("100:0:0", item(R.id.logout_tv2));
        waitFor("the online time to tick", () -> !item(R.id.logout_tv3).equals("0:0:0"));
        // Formats the expected date with the app's own converter, so the expectation follows
        // whatever time zone the test runs in.
        assertEquals(SRunOnlineStatus.getInstance().TimeStamp2Date(1767225600L, "yyyy-MM-dd"), item(R.id.logout_tv4));
        assertTrue(serverSaysOnline("127.0.0.1"));
    }

    @Test
    public void gatewayLoginKeepsTheUidAndShowsFlux() throws Exception {
        server(80, "/admin/set?auth_type=1");
        startApp();
        typeAndLogin(SERVER, "student01", "pass123");
        assertTrue(onlineViewShown());
        assertEquals("2500.000MB", item(R.id.logout_tv1));
        assertTrue(server(80, "/cgi-bin/keeplive").contains(","));
    }

    @Test
    public void wrongPasswordShowsTheMappedMessage() throws Exception {
        startApp();
        typeAndLogin(SERVER, "student01", "wrong");
        // The toast must carry the app's Chinese text for a wrong account or password, not the
        // server's raw error.
        assertEquals("登录失败：帐号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(onlineViewShown());
    }
}
