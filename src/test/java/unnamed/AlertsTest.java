/*
 * Drives the alerts methods of the main activity through the test Channel and checks their replies
 * and the status map they report. Each test starts from a fresh activity built in setUp. The
 * helpers wrap alertsStatus so tests can read configured, enabled, office_name and the pending
 * list. Notification permission is granted or denied through the Robolectric application shadow,
 * and posted notifications are read from the notification manager shadow. The poll test runs a
 * local GatewayServer, points the alerts endpoint at it and calls AlertMonitor.poll directly, so
 * fetching and notifying happen without any scheduler.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;

import com.resqph.resq_gateway.MainActivity;
import com.resqph.resq_gateway.Start;

import gatewayserver.GatewayServer;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Channel.start installs the device key store provider before it builds the activity.
        activity = Channel.start();
    }

    /**
     * Uses send rather than call, so it does not wait. A method whose reply is deferred, such as
     * one held by a permission prompt, comes back with zero replies.
     */
    private Channel call(String method, Object... args) {
        return Channel.send(activity, method, args);
    }

    private Map<?, ?> status() {
        return (Map<?, ?>) call("alertsStatus").value;
    }

    private int pending() throws Exception {
        // The status map carries pending as a JSON array string, so its length is the number of
        // unacknowledged advisories.
        return new JSONArray((String) status().get("pending")).length();
    }

    private void allowNotifications() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void configureSetsOfficeAndNeedsOfficeId() {
        assertEquals(false, status().get("configured"));
        // A null error code means the call succeeded. Leaving out office next fails with ALERTS,
        // and so does acknowledging with only an id.
        assertNull(call("alertsConfigure", "code", "SR41", "office", 41, "name", "San Roque").code);
        assertEquals(true, status().get("configured"));
        assertEquals("San Roque", status().get("office_name"));
        assertEquals("ALERTS", call("alertsConfigure", "code", "SR41", "name", "San Roque").code);
        assertEquals("ALERTS", call("alertsAcknowledge", "id", 1).code);
    }

    @Test
    public void enableAtOnceWhenAllowedAndDisable() {
        allowNotifications();
        assertEquals(true, call("alertsEnable").value);
        assertEquals(true, status().get("enabled"));
        assertNull(call("alertsDisable").code);
        assertEquals(false, status().get("enabled"));
    }

    @Test
    public void enablePromptsOnceAndAnswersWithTheChoice() {
        Channel first = call("alertsEnable");
        // No reply yet: the first enable is held by the permission prompt, whose request code is
        // checked next.
        assertEquals(0, first.replies);
        assertEquals(701, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second enable while the prompt is still open is refused with BUSY rather than queued.
        assertEquals("BUSY", call("alertsEnable").code);
        allowNotifications();
        // Answering the prompt and then draining the main looper delivers the deferred reply into
        // first.
        Start.answerPrompt(activity, true);
        Channel.idle();
        assertEquals(true, first.value);
        assertEquals(true, status().get("enabled"));

        // With the permission denied again, the next enable prompts anew, and refusing the prompt
        // answers false.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Channel denied = call("alertsEnable");
        Start.answerPrompt(activity, false);
        Channel.idle();
        assertEquals(false, denied.value);
    }

    @Test
    public void testEndpointOnlyLoopbackInIntegrationBuilds() {
        // Only a loopback endpoint is accepted. A public https endpoint fails with ALERTS, and so
        // does a call with no endpoint.
        assertEquals("ALERTS", call("alertsTestEndpoint", "endpoint", "https://alerts.example/a.php").code);
        assertEquals("ALERTS", call("alertsTestEndpoint").code);
        assertNull(call("alertsTestEndpoint", "endpoint", "http://127.0.0.1:8/a.php").code);
        // Clearing FLAG_DEBUGGABLE turns the same loopback endpoint into an error, so the test
        // endpoint is honoured only in debuggable builds.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("ALERTS", call("alertsTestEndpoint", "endpoint", "http://127.0.0.1:8/a.php").code);
    }

    @Test
    public void pollNotifiesNewlyPendingAdvisoryUntilAcknowledged() throws Exception {
        GatewayServer server = new GatewayServer("0123456789abcdef0123456789abcdef0123456789abcdef");
        try {
            call("alertsConfigure", "code", server.alertCode, "office", server.officeId, "name", server.officeName);
            call("alertsTestEndpoint", "endpoint", server.endpoint());
            long id = server.publishAdvisory("Flood warning", "Evacuate low areas.", "urgent", Duration.ofHours(2));
            // A negative lifetime makes this advisory already expired, so only the flood warning
            // should ever become pending.
            server.publishAdvisory("Old", "Expired.", "info", Duration.ofHours(-1));

            // Disabled: nothing is fetched.
            AlertMonitor.poll(activity.getApplicationContext());
            assertEquals(0, pending());

            allowNotifications();
            call("alertsEnable");
            // Once enabled, a single poll fetches the unexpired advisory, marks it pending and
            // posts one notification titled with it.
            AlertMonitor.poll(activity.getApplicationContext());
            assertEquals(1, pending());
            assertEquals(1, notifications().size());
            assertEquals("Flood warning", notifications().getAllNotifications().get(0)
                    .extras.getString("android.title"));
            // Dismissed but still pending: the next poll posts nothing new.
            activity.getSystemService(NotificationManager.class).cancelAll();
            AlertMonitor.poll(activity.getApplicationContext());
            assertEquals(0, notifications().size());
            // Acknowledging with the id returned by publishAdvisory and revision 1 removes the
            // advisory from the pending list.
            assertNull(call("alertsAcknowledge", "id", id, "revision", 1).code);
            assertEquals(0, pending());
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion.
            server.stop();
        }
    }

    @Test
    public void fixtureCheckOnlyInIntegrationBuilds() {
        // In a debuggable build the fixture check answers true and leaves alerts disabled. Without
        // the flag it is refused with ALERTS.
        assertEquals(true, call("alertsFixtureCheck").value);
        assertEquals(false, status().get("enabled"));
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("ALERTS", call("alertsFixtureCheck").code);
    }
}
