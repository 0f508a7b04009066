/*
 * Robolectric tests of the app's in-app update flow, driven through Channel calls on MainActivity:
 * pointing it at a test endpoint, checking, downloading with resume, deferring, and installing.
 * setUp gives the installed package a one-byte signer of key 1 and publishes, to a loopback
 * UpdateServer, a real APK one build ahead and signed by that same key. Each test first aims the
 * app at server.endpoint() with updateTestEndpoint, and until polls updateStatus while background
 * work runs. The fields apk and server are shared between publish and the tests, and tearDown
 * stops the server that setUp always creates.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.resqph.resq_gateway.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Each publish builds its APK in a new folder here, so republishing within one test never
     * overwrites an earlier file.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private MainActivity activity;
    private UpdateManager updates;
    private UpdateServer server;
    private String pkg;
    /**
     * The installed version code: a published build is offered only when it is greater than this,
     * so installed + 1 is the smallest newer build.
     */
    private long installed;
    private File apk;

    @Before
    public void setUp() throws Exception {
        activity = Channel.start();
        pkg = activity.getPackageName();
        // The host's part: the installed app's signer.
        PackageInfo me = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg);
        // The installed signer is key 1: releases published with key 1 match it, and the key 2
        // release in the check test does not.
        me.signingInfo = signer(1);
        installed = me.getLongVersionCode();
        updates = activity.updateManager.getValue();
        // Publishing here always creates the server, so tearDown can stop it without a null check.
        publish(pkg, installed + 1, 1);
    }

    @After
    public void tearDown() {
        // The resume test sets slowAfter to 100, and -1 is the value under which its download runs
        // to the end; it is set back before stopping.
        server.slowAfter = -1;
        server.stop();
    }

    /**
     * Wraps a single one-byte signature equal to key, so signer(1) and signer(2) compare as
     * different signers.
     */
    private static SigningInfo signer(int key) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(new byte[]{(byte) key})});
        return info;
    }

    // Publishes a real APK; Robolectric reads its package and version but not its signer, which
    // the host registers for the file the app downloads.
    private void publish(String packageName, long build, int key) throws Exception {
        apk = UpdateServer.buildApk(dir.newFolder(), packageName, build, "9." + build);
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        info.signingInfo = signer(key);
        // Registered under the app's download path rather than the published file's path, because
        // the app reads the package info of its own downloaded copy.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(updates.apkFile.getPath(), info);
        // Later publishes reuse the running server, so the endpoint set at the start of a test
        // stays valid after each republish.
        if (server == null) server = new UpdateServer(apk, info);
        else server.publish(apk, info);
    }

    private Channel call(String method, Object... arguments) {
        return Channel.call(activity, method, arguments);
    }

    private Map<?, ?> status(String method, Object... arguments) {
        return (Map<?, ?>) call(method, arguments).value;
    }

    /**
     * Polls every 10 ms for up to 20 s; on timeout the assertion fails with the last status map as
     * its message, otherwise it returns that status.
     */
    private Map<?, ?> until(Predicate<Map<?, ?>> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        Map<?, ?> status = status("updateStatus");
        while (!done.test(status) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            status = status("updateStatus");
        }
        assertTrue(status.toString(), done.test(status));
        return status;
    }

    /**
     * Brings the app to a finished download: set the endpoint, expect a newer release, start the
     * download and wait for "ready".
     */
    private void download() throws Exception {
        status("updateTestEndpoint", "endpoint", server.endpoint());
        assertEquals("available", status("updateCheck").get("state"));
        call("updateDownload");
        until(s -> "ready".equals(s.get("state")));
    }

    @Test
    public void testEndpointTakesOnlyLoopbackAndResetsState() throws Exception {
        // A non-loopback host, loopback on port 80, and https on loopback are each refused with
        // the code "TEST".
        for (String bad : new String[]{"http://10.0.0.2:8080/u", "http://127.0.0.1:80/u", "https://127.0.0.1:8443/u"}) {
            assertEquals("TEST", call("updateTestEndpoint", "endpoint", bad).code);
        }
        // Leaves a partial file, a last-check time and a state behind, so the reset below can be
        // seen to clear all three.
        Files.write(updates.partFile.toPath(), new byte[3]);
        updates.prefs.edit().putLong("last_checked", 5).commit();
        updates.state = "checking";
        // While a check is running, changing the endpoint is refused with "BUSY".
        assertEquals("BUSY", call("updateTestEndpoint", "endpoint", server.endpoint()).code);
        updates.state = "error";
        // From the error state a valid endpoint succeeds and resets the state to idle, lastChecked
        // to 0, and deletes the partial file.
        Map<?, ?> status = status("updateTestEndpoint", "endpoint", server.endpoint());
        assertEquals("idle", status.get("state"));
        assertEquals(0L, status.get("lastChecked"));
        assertFalse(updates.partFile.exists());
    }

    @Test
    public void leavingTheAppPausesChecksUntilItIsOpenedAgain() {
        // This activity goes through its full lifecycle, so it can be paused, stopped and
        // restarted below.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        updates = activity.updateManager.getValue();
        status("updateTestEndpoint", "endpoint", server.endpoint());
        app.pause().stop();
        // An outage would show if the server were asked.
        server.outage = 503;
        // The paused message appears instead of "Update server unavailable (503)", which shows the
        // stopped app did not contact the server.
        Map<?, ?> status = status("updateCheck");
        assertEquals("error", status.get("state"));
        assertEquals("Update paused. Reopen the app to continue.", status.get("message"));
        server.outage = 0;
        // With the outage cleared and the app resumed, the next check reaches the server again and
        // finds the release.
        app.restart().resume();
        assertEquals("available", status("updateCheck").get("state"));
    }

    @Test
    public void productionBuildRefusesTestEndpointAndNeedsEnrollment() {
        // Clearing the debuggable flag before starting again makes the app act as a production
        // build.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        activity = Channel.start();
        assertTrue(call("updateTestEndpoint", "endpoint", server.endpoint()).notImplemented);
        assertEquals("Connect Gateway to your Barangay before checking for updates.", status("updateCheck").get("message"));
    }

    @Test
    public void checkKeepsOnlyNewerTrustedReleasesAndReportsServerRefusals() throws Exception {
        status("updateTestEndpoint", "endpoint", server.endpoint());
        // Same build, another package, and a different signer each leave the state "current"; only
        // the next build of this package signed with key 1 is "available".
        publish(pkg, installed, 1);
        assertEquals("current", status("updateCheck").get("state"));
        publish("com.example.other", installed + 1, 1);
        assertEquals("current", status("updateCheck").get("state"));
        publish(pkg, installed + 1, 2);
        assertEquals("current", status("updateCheck").get("state"));
        publish(pkg, installed + 1, 1);
        Map<?, ?> status = status("updateCheck");
        assertEquals("available", status.get("state"));
        assertEquals(installed + 1, status.get("build"));
        // The accepted release is saved in preferences, including its sha256.
        assertTrue(updates.prefs.getString("release", "").contains(updates.release.getString("sha256")));
        server.outage = 503;
        // An automatic check during the outage keeps "available", while each manual check below
        // turns to "error".
        assertEquals("available", status("updateCheck", "automatic", true).get("state"));
        String[] messages = {"Gateway access is unavailable", "A newer package was published", "Update server unavailable (503)"};
        int[] codes = {401, 409, 503};
        // Each refusal maps to its own message: 401 to gateway access, 409 to a newer package, and
        // 503 to the server being unavailable.
        for (int i = 0; i < 3; i++) {
            server.outage = codes[i];
            status = status("updateCheck");
            assertEquals("error", status.get("state"));
            assertTrue(status.toString(), ((String) status.get("message")).startsWith(messages[i]));
        }
    }

    @Test
    public void cancelledDownloadResumesWithRangeAndRemindLaterDefers() throws Exception {
        status("updateTestEndpoint", "endpoint", server.endpoint());
        status("updateCheck");
        // The server slows after 100 bytes, so the cancel lands once at least 100 bytes are saved
        // and before the whole file has arrived.
        server.slowAfter = 100;
        assertEquals("downloading", status("updateDownload").get("state"));
        until(s -> (Long) s.get("downloaded") >= 100);
        call("updateCancel");
        until(s -> "paused".equals(s.get("state")));
        long part = updates.partFile.length();
        // The partial file holds at least 100 bytes but not the whole APK, so the second request
        // really has to resume.
        assertTrue(part >= 100 && part < apk.length());
        server.slowAfter = -1;
        call("updateDownload");
        until(s -> "ready".equals(s.get("state")));
        long build = installed + 1;
        // The first request sends no Range header (null) and gets 200; the second asks from the
        // saved length and gets 206. For example, 4096 saved bytes give "bytes=4096-".
        assertEquals(List.of(build + " null 200", build + " bytes=" + part + "- 206"), server.log);
        // The resumed download equals the published APK byte for byte.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(updates.apkFile.toPath()));
        // Remind later records the ready build as deferred and sets a reminder time in the future.
        Map<?, ?> status = status("updateRemindLater");
        assertEquals(build, status.get("deferredBuild"));
        assertTrue((Long) status.get("remindAfter") > System.currentTimeMillis());
    }

    @Test
    public void installVerifiesTheFileAndHandsItToPackageInstaller() throws Exception {
        download();
        assertEquals("ready", status("updateInstall").get("state"));
        Channel.idle();
        // Robolectric's session commits at once and sends the session's status broadcast, after
        // which the status receiver is gone.
        Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        // The install status broadcast uses the INSTALL_STATUS action prefix and is addressed to
        // this package only.
        assertTrue(sent.getAction().startsWith(TripleRunnable.INSTALL_STATUS));
        assertEquals(pkg, sent.getPackage());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof TripleRunnable.StatusReceiver));
        // Flipping the lowest bit of the last byte changes the file's contents, so the next
        // install fails verification and asks for a fresh download.
        byte[] bytes = Files.readAllBytes(updates.apkFile.toPath());
        bytes[bytes.length - 1] ^= 1;
        Files.write(updates.apkFile.toPath(), bytes);
        Map<?, ?> status = status("updateInstall");
        assertEquals("error", status.get("state"));
        assertEquals("Package verification failed. Download the update again.", status.get("message"));
    }
}
