/*
 * Drives AdhocSession's scripted steps, where panel, android and js lines stand for events from
 * the panel, from the platform and from JavaScript. It checks three things: the lines the session
 * printed, the results that reached each JavaScript callback through got, and the status of the
 * audio and video capture singletons. The first half follows casting from the phone: the panel
 * asks, the user consents, the service runs, and the cast stops. The second half follows the
 * broadcast player that the panel's multicast opens, and how it follows the app between background
 * and foreground.
 */
package com.nd.cordova.activcast.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nd.adhoc.core.api.screencast.ShadowAdhocScreencastNativeApi;
import com.nd.adhoc.stub.Panels;
import com.torbemex.innercaller.AudioCapture;
import com.torbemex.innercaller.DataCapture;
import com.torbemex.innercaller.ScreenCaptureStreamService;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** Casting from the phone when the panel asks, and the broadcast player of the panel's multicast. */
public class ActivCastCastingTest extends AdhocSession {
    /**
     * Result bodies and printed lines the tests match exactly.
     */
    private static final String BEGIN = "{\"status\":\"begin\"}";
    private static final String CREATED = "android: BroadcastPlayerActivity created";
    private static final String FINISHED = "android: BroadcastPlayerActivity finished";

    @Test
    public void screeningCallbackGetsBeginOnConsentAndEndWhenThePanelStops() {
        connect("lan");
        steps("js setScreeningCallback", "panel cast start");
        assertTrue(printed("android: capture consent asked (ScreenCaptureStreamActivity)"));
        // The 200 wait lets the capture service reach the foreground before anything is checked.
        steps("android consent ok", "wait 200");
        assertTrue(printed("android: ScreenCaptureStreamService runs in the foreground"));
        steps("panel cast stop");
        assertEquals(Arrays.asList(BEGIN, "{\"status\":\"end\"}"), got("setScreeningCallback"));
        assertTrue(Panels.get("P1").audioBlocks > 0); // the service's AudioRecord blocks reached the panel
        assertEquals(0, AudioCapture.getInstance().getAudioStatus()); // stop_audio ended the capture loop
        assertEquals(0, DataCapture.getInstance().getStatus()); // stop_video ended the render loop
    }

    @Test
    public void destroyingTheCaptureServiceWhileStreamingEndsTheCapture() {
        connect("lan");
        steps("panel cast start", "android consent ok", "wait 200");
        // Reads the session's private service controllers, so the service can be destroyed
        // directly instead of through a panel stop.
        Map<String, ServiceController<?>> services = ReflectionHelpers.getField(s, "services");
        services.get(ScreenCaptureStreamService.class.getName()).destroy();
        // Destroying the service on its own brings both capture statuses back to 0.
        assertEquals(0, AudioCapture.getInstance().getAudioStatus());
        assertEquals(0, DataCapture.getInstance().getStatus());
    }

    @Test
    public void stopFromTheNotificationEndsWithErrorCode2() {
        connect("lan");
        steps("js setScreeningCallback", "panel cast start", "android consent ok", "wait 200", "android notification stop");
        // The notification's stop action ends the cast with errorCode 2 and also closes the
        // connection.
        assertEquals(Arrays.asList(BEGIN, "{\"status\":\"end\",\"errorCode\":2}"), got("setScreeningCallback"));
        assertEquals("{\"status\":\"closed\"}", last(got("connect")));
    }

    @Test
    public void deniedConsentCastsNothing() {
        connect("lan");
        steps("js setScreeningCallback", "panel cast start", "android consent deny");
        // With consent denied, no begin is sent, and the panel logs the refusal code instead.
        assertEquals(Collections.emptyList(), got("setScreeningCallback"));
        assertTrue(printed("panel P1: casting from the phone refused (-10003)"));
    }

    @Test
    public void multicastOverLanOpensThePlayerThatFollowsTheStream() {
        connect("lan");
        // player_mute is sent before multicast on, so the player starts unmuted, as the mute check
        // below shows.
        steps("panel cmd {\"cmd\":\"player_mute\",\"data\":{\"mute\":false}}", "panel multicast on");
        assertTrue(printed(CREATED));
        ShadowAdhocScreencastNativeApi.Instance receiver = ShadowAdhocScreencastNativeApi.instance();
        assertNotNull(receiver.surface);
        assertFalse(receiver.mute);
        steps("panel multicast start");
        assertTrue(printed("android: BroadcastPlayerActivity brought to front"));
        steps("panel multicast stop");
        // Stopping the multicast leaves the player and starts MainActivity.
        assertTrue(printed("android: activity started MainActivity"));
    }

    @Test
    public void multicastOverWanOpensNoPlayer() {
        connect("wan");
        steps("panel multicast on");
        // The same multicast over WAN never creates the player.
        assertFalse(printed(CREATED));
    }

    @Test
    public void playerLeavesWithTheAppReturnsWithItAndLoginDestroysIt() {
        connect("lan");
        // The 800 wait lets the player finish after the app goes to the background.
        steps("panel multicast on", "android background", "wait 800");
        assertTrue(printed(FINISHED));
        steps("android foreground");
        // Returning to the foreground creates the player a second time.
        assertEquals(2, count(CREATED));
        steps("js setUserLoggedInStatus [true]");
        // A login status of true finishes the second player as well.
        assertEquals(2, count(FINISHED));
    }

    @Test
    public void returningWhileCastingDefersThePlayerUntilCastingEnds() {
        connect("lan");
        steps("js init", "panel multicast on", "panel cast start", "android consent ok",
                "android background", "wait 800", "android foreground");
        // Casting is still active, so returning to the foreground creates no player yet.
        assertEquals(1, count(CREATED));
        steps("panel cast stop");
        // The player is created once the cast stops.
        assertEquals(2, count(CREATED));
    }

    private int count(String line) {
        // Counts exact matches of the line among everything the session printed.
        return Collections.frequency(s.lines, line);
    }
}
