/*
 * Tests the plugin's connection jobs end to end: from JavaScript calls through Cordova to the
 * shadowed native core and the stub panels. Start-up already runs before each test, as the first
 * test shows by checking its effects without a single step. The tests use connect("lan") and
 * scripted steps, then read four things: callback results by action name through got, native
 * settings through ShadowAdhocNativeApi.core(), commands each panel received through Panels, and
 * notifications through the shadow NotificationManager.
 */
package com.nd.cordova.activcast.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.nd.adhoc.core.api.core.ShadowAdhocNativeApi;
import com.nd.adhoc.core.api.screencast.AdhocScreencastApi;
import com.nd.adhoc.core.types.AdhocRegion;
import com.nd.adhoc.stub.Panels;
import com.nd.cordova.activcast.plugin.broadcast.BroadcastPlayerController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The plugin's connection jobs over the adhoc transport, from JavaScript through Cordova. */
public class ActivCastConnectionTest extends AdhocSession {
    private static final String SUCCESS = "{\"status\":\"success\"}", CLOSED = "{\"status\":\"closed\"}";

    @Test
    public void startUpStartsTheServantAndItsServices() {
        ShadowAdhocNativeApi.Core core = ShadowAdhocNativeApi.core();
        assertTrue(core.servantStarted);
        // Start-up fixes the LAN broadcast port at 15080 and the region at PROME, and registers
        // the screencast module at index 1.
        assertEquals(15080, core.lanBroadcastPort);
        assertEquals(AdhocRegion.ADHOC_REGION_PROME.getIntValue(), core.region);
        assertSame(AdhocScreencastApi.getInstance(), core.modules.get(1));
        assertNotNull(notifications().getNotificationChannel("activCast_wait_state"));
        assertNotNull(notifications().getNotificationChannel("activCast_cast_state"));
        assertTrue(printed("android: service started RotationService"));
        // RECORD_AUDIO is the only permission asked for.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(s.activity()).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void panelNameReachesJavaScriptThenOnlyWhenItChanges() {
        connect("lan");
        // The first name arrives at setWanId, and the rename to Room 102 arrives at
        // setInfoChangeCallback.
        steps("js setInfoChangeCallback", "panel add P1 Room 101 lan", "panel add P1 Room 102 lan");
        assertEquals(Arrays.asList("\"Room 101\""), got("setWanId"));
        assertEquals(Arrays.asList("\"Room 102\""), got("setInfoChangeCallback"));
    }

    @Test
    public void connectSucceedsOnceLogsInAndShowsTheWaitingNotification() throws Exception {
        connect("lan");
        // The extra wait shows that connect reports success once, with no repeat.
        s.step("wait 500");
        assertEquals(Arrays.asList(SUCCESS), got("connect"));
        // Login is the first command the panel receives after connecting.
        JSONObject login = new JSONObject(Panels.get("P1").commands.get(0));
        assertEquals("login", login.getString("cmd"));
        assertEquals("Ann", login.getJSONObject("data").getString("clientName"));
        assertFalse(login.getJSONObject("data").getString("clientGuid").isEmpty());
        assertEquals(System.currentTimeMillis() / 1000, login.getLong("timestamp"), 5);
        Notification waiting = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Connected to Room 101, waiting to share", waiting.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        assertEquals("Cancel", waiting.actions[0].title.toString());
    }

    @Test
    public void configEnvPicksTheRegionAndTheWanConfig() {
        // The overlay has to be on, or connect fails as in the next test; the qa environment
        // chooses the preproduct region and its WAN config.
        steps("android overlay on", "panel add P1 Room 101 lan", connectStep("P1", "qa"));
        ShadowAdhocNativeApi.Core core = ShadowAdhocNativeApi.core();
        assertEquals(AdhocRegion.ADHOC_REGION_PROME_PREPRODUCT.getIntValue(), core.region);
        assertEquals("{\"wan_config\":{\"promepreproduct_nat_stun_server_addr\":\"stun.example.invalid\","
                + "\"promepreproduct_turn_balance_ip\":\"turn.example.invalid\"}}", last(core.configs));
    }

    @Test
    public void connectFailsWithoutOverlayPermissionAndForAnotherPanel() {
        steps("panel add P1 Room 101 lan", connectStep("P1", "prod"));
        // With no overlay permission, connect fails with errorCode 3 before anything is sent.
        assertEquals(Arrays.asList("{\"status\":\"failed\",\"errorCode\":3}"), got("connect"));
        connect("lan");
        steps("panel add P2 Room 202 lan", connectStep("P2", "prod"), "wait 300");
        // Takes the last printed "  (callback <id>)" line; its 12-character prefix and the closing
        // bracket are cut off to leave the id.
        String shown = s.lines.stream().filter(l -> l.startsWith("  (callback ")).reduce((a, b) -> b).get();
        String connectId = shown.substring(12, shown.length() - 1);
        // Connecting to P2 while P1 is connected gives that call errorCode 1, and afterwards no
        // panel is left connected.
        assertTrue(s.results.stream().anyMatch(r -> r.callbackId.equals(connectId) && r.message.equals("{\"status\":\"failed\",\"errorCode\":1}")));
        assertNull(Panels.connected());
    }

    @Test
    public void panelCommandsTakeEffect() {
        connect("lan");
        steps("js setBroadcastSupportCallback",
                "panel cmd {\"cmd\":\"broadcast_support\",\"data\":{\"supported\":true}}",
                "panel cmd {\"cmd\":\"player_mute\",\"data\":{\"mute\":false}}",
                "panel cmd {\"cmd\":\"stop_casting_use_new_behavior\"}",
                "js getBroadcastSupport", "js getUseNewBehavior");
        // The callback gets the current value false at once, then true after the panel's
        // broadcast_support command.
        assertEquals(Arrays.asList("{\"broadcastSupport\":false}", "{\"broadcastSupport\":true}"),
                got("setBroadcastSupportCallback"));
        assertEquals(Arrays.asList("{\"broadcastSupport\":true}"), got("getBroadcastSupport"));
        assertEquals(Arrays.asList("{\"useNewBehavior\":true}"), got("getUseNewBehavior"));
        // The player_mute command with mute false turns the player's audio on.
        assertTrue(BroadcastPlayerController.getInstance().isAudioEnabled());
    }

    @Test
    public void disconnectClosesAndAnswersTheDisconnectCallback() {
        connect("lan");
        assertFalse(shadowOf(notifications()).getAllNotifications().isEmpty());
        steps("js disconnect");
        // The first connect result is success and the last is closed, while disconnect is answered
        // exactly once.
        assertEquals(SUCCESS, got("connect").get(0));
        assertEquals(CLOSED, last(got("connect")));
        assertEquals(1, got("disconnect").size());
        assertNull(Panels.connected());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aLaterConnectReportsOnlyToItsOwnCallback() {
        connect("lan");
        steps("js disconnect", connectStep("P1", "prod"), "wait 300");
        // The last result belongs to the second connect call.
        String second = s.results.get(s.results.size() - 1).callbackId;
        assertEquals(SUCCESS, last(got("connect")));
        // Exactly one success went to another callback, the first connect, so the first connect's
        // callback got nothing from the second connection.
        assertEquals(1, s.results.stream().filter(r -> r.message.equals(SUCCESS) && !r.callbackId.equals(second)).count());
    }

    @Test
    public void exitWaitingRoomReachesThePanelInTheCommandEnvelope() throws Exception {
        connect("lan");
        steps("js exitWaitingRoom");
        List<String> commands = Panels.get("P1").commands;
        JSONObject exit = new JSONObject(last(commands));
        assertEquals("exit_to_waiting_room", exit.getString("cmd"));
        // exit_to_waiting_room carries an empty data object.
        assertEquals(0, exit.getJSONObject("data").length());
        // Each command gets a new session id, larger than the login's.
        assertTrue(exit.getLong("sessionid") > new JSONObject(commands.get(0)).getLong("sessionid"));
        assertEquals(System.currentTimeMillis() / 1000, exit.getLong("timestamp"), 5);
    }

    @Test
    public void notificationCancelDisconnects() {
        connect("lan");
        steps("android notification cancel");
        assertEquals(CLOSED, last(got("connect")));
        assertNull(Panels.connected());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void userLoggedInStatusTakesOnlyABoolean() {
        steps("js setUserLoggedInStatus [\"yes\"]", "js setUserLoggedInStatus [true]");
        // A string argument is answered with ERROR, and a boolean with OK.
        assertEquals("ERROR", s.results.get(0).status);
        assertTrue(s.results.get(0).message.contains("Error setting user logged in status"));
        assertEquals("OK", s.results.get(1).status);
    }

    @Test
    public void overlayPermissionAndMinimiseStartTheirActivities() {
        steps("js startActivityForSystemAlertPermission", "js minimiseApp");
        assertTrue(printed("android: activity started android.settings.action.MANAGE_OVERLAY_PERMISSION"
                + " package:com.prometheanworld.mobile.teacher_app"));
        assertTrue(printed("android: activity started android.intent.action.MAIN {android.intent.category.HOME}"));
    }

    @Test
    public void destroyingTheActivityDisconnectsAndStopsTheRotationService() {
        connect("lan");
        // Closing the session destroys the activity, which disconnects, stops RotationService and
        // clears the notifications.
        s.close();
        assertNull(Panels.connected());
        assertTrue(printed("android: service stopped RotationService"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
