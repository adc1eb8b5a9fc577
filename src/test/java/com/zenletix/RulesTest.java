/*
 * Tests the rules behind login and the background workers. They cover error keys turned into
 * toasts, each password encoding, which ac_id is sent, how server detection ends, and how saved
 * preferences and the server's settings combine. They also check the keeplive thread's timing and
 * socket use and the ranged download. Server behavior is switched per case through /admin/set on
 * port 80.
 */
package com.zenletix;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.code.microlog4android.LoggerFactory;
import com.zenletix.auth.ISRunAuthConfig;
import com.zenletix.auth.IServerDetected;
import com.zenletix.auth.SRunAuthConfgiFactory;
import com.zenletix.auth.SRunAuthConfigOnServer;
import com.zenletix.auth.SRunKeeplive;
import com.zenletix.utils.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppHarness {

    @Test
    public void errorKeysMapToMessages() throws Exception {
        // Set before startApp, so the app starts against this auth type.
        server(80, "/admin/set?auth_type=1");
        startApp();
        typeAndLogin(SERVER, "nobody", "x");
        // An unknown user and a wrong password must each produce their own error toast.
        assertEquals("登录失败：用户名错误", ShadowToast.getTextOfLatestToast());
        typeAndLogin(SERVER, "student01", "wrong");
        assertEquals("登录失败：密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyPasswordEncodingTheServerAsksForLogsIn() throws Exception {
        startApp();
        // Encodings 0, 2 and the unlisted 9001 must all log in. Each round resets the server and
        // logs out, so the next round starts offline.
        for (String encrypt : new String[] {"0", "2", "9001"}) {
            server(80, "/admin/reset");
            server(80, "/admin/set?encrypt_password=" + encrypt);
            typeAndLogin(SERVER, "student01", "pass123");
            assertTrue("encrypt type " + encrypt, onlineViewShown());
            logout().getLogoutbtn().performClick();
            assertFalse(onlineViewShown());
        }
    }

    /** starts with ac_id 1 detected, then the server's default becomes 2: the detected one is sent */
    private void loginAfterTheServersAcidChanged() throws Exception {
        startApp();
        server(80, "/admin/set?ac_id=2");
        typeAndLogin(SERVER, "student01", "pass123");
        // Only this ACID error toast proves the detected ac_id 1 was sent, since the server now
        // expects 2.
        assertEquals("登录失败：ACID参数错误！请管理员检查默认ACID配置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detectedAcidOverridesTheServersDefault() throws Exception {
        loginAfterTheServersAcidChanged();
    }

    @Test
    public void aRedirectPageWithASingleQuotedLinkGivesTheAcid() throws Exception {
        server(80, "/admin/set?redirect_page=1");
        loginAfterTheServersAcidChanged();
    }

    @Test
    public void detectionWithoutALoggerReportsItsEnd() throws Exception {
        final CountDownLatch over = new CountDownLatch(1);
        // A null logger is passed in; detection must still call OnDetectedOver within 20 seconds
        // and settle on SERVER.
        ISRunAuthConfig config = SRunAuthConfgiFactory.GetAuthConfig(null, RuntimeEnvironment.getApplication(),
                new IServerDetected() {
                    public void OnServerFound(String serverip) {}
                    public void OnDetectedOver() { over.countDown(); }
                });
        assertTrue(over.await(20, TimeUnit.SECONDS));
        assertEquals(SERVER, config.Server());
    }

    @Test
    public void serverConfigOverridesSavedPreferencesWhichApplyWithoutIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("srunServerConfig", 0).edit().putInt("AuthType", 1)
                .putString("AuthServerIP", "127.0.0.9").putInt("ACID", 1).putInt("DefaultACID", 1).commit();
        SRunAuthConfigOnServer unreachable = new SRunAuthConfigOnServer();
        // Loading against an address that does not answer keeps the saved auth type and server.
        unreachable.Load("127.0.0.9", LoggerFactory.getLogger(), ctx, null);
        assertEquals(1, unreachable.AuthType());
        assertEquals("127.0.0.9", unreachable.Server());

        // without a saved ac_id the redirect is detected, though the server is known
        ctx.getSharedPreferences("srunServerConfig", 0).edit().remove("ACID").commit();
        SRunAuthConfigOnServer detected = new SRunAuthConfigOnServer();
        detected.Load("127.0.0.9", LoggerFactory.getLogger(), ctx, null);
        assertEquals(2, detected.AuthType());
        assertEquals(SERVER, detected.Server());

        SRunAuthConfigOnServer reached = new SRunAuthConfigOnServer();
        // When SERVER answers, its own values win: auth type 2, port 69 and OfflineOther 1.
        reached.Load(SERVER, LoggerFactory.getLogger(), ctx, null);
        assertEquals(2, reached.AuthType());
        assertEquals(69, reached.ServerPort());
        assertEquals(1, reached.OfflineOther());
    }

    @Test
    public void gatewayKeepliveSendsAtTickThreeAndReportsItsStop() throws Exception {
        final AtomicInteger sent = new AtomicInteger();
        final CountDownLatch stopped = new CountDownLatch(1);
        SRunKeeplive keeplive = new SRunKeeplive(SERVER, "student01", "1000", "02:00:00:00:00:00", 1,
                LoggerFactory.getLogger(), new SRunKeeplive.SRunKeepliveCallback() {
                    public void OnKeepliveSend() { sent.incrementAndGet(); }
                    public void OnKeepliveStop() { stopped.countDown(); }
                });
        keeplive.start();
        Thread.sleep(2000);
        // No send in the first 2 seconds and exactly one by 5 seconds matches a first send at the
        // third tick.
        assertEquals(0, sent.get());
        Thread.sleep(3000);
        assertEquals(1, sent.get());
        keeplive.stopKeeplive("test");
        // stopKeeplive must lead to OnKeepliveStop within 5 seconds.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));

        // a server name that does not resolve: every failed send closes its socket
        int open = new File("/proc/self/fd").list().length;
        keeplive = new SRunKeeplive("keeplive.invalid", "student01", "1000", "02:00:00:00:00:00", 1,
                LoggerFactory.getLogger(), null);
        keeplive.start();
        Thread.sleep(4000);
        keeplive.stopKeeplive("test");
        keeplive.join(5000);
        // Four seconds of failing sends may add fewer than 50 descriptors; sockets left open after
        // each failure would push the count past that.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void downloadSplitsIntoRangesAndSkipsAnUnchangedFile() throws Exception {
        File source = new File("stubs/server/SRun3k.apk");
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/srun3k.apk");
        final AtomicLong over = new AtomicLong(-1);
        DownloadTask.DownloadTaskCallback callback = new DownloadTask.DownloadTaskCallback() {
            public void UpdateProfress(String f, long done, long total) {}
            public void DownloadOver(String f, long done, long total) { over.set(done); }
        };
        String url = "http://" + SERVER + ":8001/update/newverfile/SRun3k.apk";
        // Three parts with 0 as the fourth argument fetch the whole file. DownloadOver must report
        // the full length, and the bytes must match the source.
        DownloadTask task = new DownloadTask(url, 3, target.getPath(), 0, callback);
        task.start();
        task.join(20000);
        assertEquals(source.length(), over.get());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));

        over.set(-1);
        // Long.MAX_VALUE as the fourth argument makes the existing file count as unchanged, so
        // DownloadOver reports 0 bytes.
        task = new DownloadTask(url, 2, target.getPath(), Long.MAX_VALUE, callback);
        task.start();
        task.join(20000);
        assertEquals(0, over.get());

        over.set(-1);
        // A missing file must end the thread within 10 seconds without calling DownloadOver, so
        // over stays -1.
        task = new DownloadTask(url + ".missing", 1, target.getPath() + ".missing", 0, callback);
        task.start();
        task.join(10000);
        assertFalse(task.isAlive());
        assertEquals(-1, over.get());
    }
}
