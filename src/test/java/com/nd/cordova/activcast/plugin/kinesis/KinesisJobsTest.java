/*
 * Drives each Kinesis job end to end through the session player. A Kinesis panel is set up,
 * JavaScript connects, and the receiver k records the offer and the data-channel commands the
 * client sends. Tests then play panel messages as kinesis steps and check what JavaScript got,
 * what the player printed and the client's media state. Failures are checked together with adhoc,
 * since the connect is failed only once both transports are out.
 */
package com.nd.cordova.activcast.plugin.kinesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.nd.cordova.activcast.plugin.AdhocSession;
import com.nd.cordova.activcast.plugin.kinesis.stub.Kinesis;
import com.nd.cordova.activcast.plugin.kinesis.stub.KinesisReceiver;
import com.nd.cordova.activcast.plugin.kinesis.target34.PromKinesisClient;
import com.nd.cordova.activcast.plugin.kinesis.target34.PromKinesisManager;
import com.nd.cordova.activcast.plugin.kinesis.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.MediaSource;
import org.webrtc.VideoSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Kinesis jobs, from JavaScript through Cordova, ActivCast and PromKinesisClient to the panel's receiver. */
public class KinesisJobsTest extends AdhocSession {
    /**
     * The connect callback's JSON reports, compared as exact strings.
     */
    private static final String SUCCESS = "{\"status\":\"success\"}", CLOSED = "{\"status\":\"closed\"}";
    private static final String FAILED = "{\"status\":\"failed\",\"errorCode\":1}";
    /** The start puts the Kinesis host stand-in's URL in place of $KINESIS_HOST. */
    private static final String CONNECT = ("js connect ['ID','Ann','{\\'env\\':\\'prod\\',\\'ADHOC_HOST\\':\\'turn.example.invalid\\',"
            + "\\'STUN_HOST\\':\\'stun.example.invalid\\',\\'P_KINESIS_HOST\\':\\'$KINESIS_HOST\\'}']").replace('\'', '"');
    /**
     * Set by connectTo once a receiver is connected; while it is null, commands returns an empty
     * list.
     */
    private KinesisReceiver k;

    /** Panel id on Kinesis (and on the adhoc network when adhoc), the phone connects as Ann until the request arrives. */
    private void connectTo(String id, boolean adhoc, boolean receiverOnline) {
        steps("android overlay on", "js setScreeningCallback", "kinesis panel " + id);
        if (adhoc) {
            steps("panel add " + id + " Room 101 lan");
        }
        // An offline receiver never gets the request, so the wait loop below is skipped.
        if (!receiverOnline) {
            Kinesis.panel(id).offline();
        }
        // Counts the requests already seen, so a second connect in the same test waits for a new
        // one.
        int requests = commands("request").size();
        steps(CONNECT.replace("ID", id));
        // Polls in 100 ms steps, at most 50 times (5 s), until a new request command shows up; k
        // is re-read from Kinesis.connected() on every round so that commands sees the current
        // receiver.
        for (int i = 0; i < 50 && receiverOnline && commands("request").size() == requests; i++) {
            s.step("wait 100");
            k = Kinesis.connected();
        }
    }

    private List<JSONObject> commands(String cmd) {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (String c : k == null ? Collections.<String>emptyList() : k.commands) {
                JSONObject json = new JSONObject(c);
                if (cmd.equals(json.getString("cmd"))) {
                    // A command's data field is itself a JSON string, so it is parsed a second
                    // time; commands without data, such as {"cmd":"stop"}, are returned whole.
                    out.add(json.has("data") ? new JSONObject(json.getString("data")) : json);
                }
            }
        } catch (JSONException e) {
            // A malformed command fails the test rather than being skipped.
            throw new AssertionError(e);
        }
        return out;
    }

    private static PromKinesisClient client() {
        return PromKinesisManager.getInstance().getClient();
    }

    // --- the jobs

    @Test
    public void connectOffersH264FirstTheRequestReachesThePanelAndWaitingSucceeds() throws Exception {
        connectTo("K1", false, true);
        assertTrue(printed("kinesis host: channel of K1 asked, 200"));
        // Takes the payload list after the video m-line; its first number is the preferred payload
        // type.
        String video = k.offer.split("m=video 9 UDP/TLS/RTP/SAVPF ")[1];
        // That first payload type must map to H264, for example 102 when the line reads SAVPF 102
        // 96 97 and so on.
        assertTrue(k.offer.contains("a=rtpmap:" + video.substring(0, video.indexOf(' ')) + " H264/"));
        JSONObject request = commands("request").get(0);
        // Name, panel id, OS type and width 720 are checked in one string, so a mismatch shows all
        // four.
        assertEquals("Ann K1 android 720", request.getString("name") + " " + request.getString("panelId") + " "
                + request.getString("osType") + " " + request.getInt("width"));
        assertTrue(request.has("clientGuid") && request.has("height") && request.has("versionName"));
        steps("kinesis waiting");
        // The waiting message from the panel is what turns the Kinesis connect into a success.
        assertEquals(Arrays.asList(SUCCESS), got("connect"));
    }

    @Test
    public void resumeCapturesAfterConsentAndPauseEndsIt() throws Exception {
        connectTo("K1", false, true);
        steps("kinesis waiting", "kinesis resume");
        // Resume asks for screen-capture consent first; capture starts only after the consent
        // step.
        assertTrue(printed("android: activity started MediaProjectionPermissionActivity"));
        steps("android consent ok");
        assertTrue(printed("android: CaptureFGServiceTarget34 runs in the foreground"));
        VideoSource video = client().getVideoSource();
        assertEquals(MediaSource.State.LIVE, video.state());
        steps("kinesis pause");
        assertEquals(MediaSource.State.ENDED, video.state());
        assertTrue(printed("android: service stopped CaptureFGServiceTarget34"));
        // The screening callback sees begin when capture starts and end on pause.
        assertEquals(Arrays.asList("{\"status\":\"begin\"}", "{\"status\":\"end\"}"), got("setScreeningCallback"));
        // the next session reports the video size of the screen measured at that consent
        steps("js disconnect");
        connectTo("K1", false, true);
        Point screen = SystemUtils.getRealSize(RuntimeEnvironment.getApplication());
        // The height is the screen's height scaled to width 720 and truncated; for example, a
        // 1080x2340 screen gives 2340 * 720 / 1080 = 1560.
        assertEquals((int) (screen.y * (720 / (double) screen.x)), commands("request").get(1).getInt("height"));
    }

    @Test
    public void stopFromThePanelAndDisconnectCloseOnlyOnceAdhocIsDownToo() throws Exception {
        connectTo("P1", true, true);
        steps("kinesis waiting");
        assertEquals(Arrays.asList(SUCCESS), got("connect")); // adhoc gave it already
        steps("kinesis stop");
        assertEquals(1, commands("stop").size()); // sent back while the channel is open
        assertTrue(printed("android: service stopped CaptureFGServiceTarget34"));
        assertEquals(Arrays.asList(SUCCESS), got("connect"));
        // Disconnect takes adhoc down as well, and the wait lets the closed report arrive.
        steps("js disconnect", "wait 300");
        assertEquals(CLOSED, last(got("connect")));
    }

    @Test
    public void rotationReachesThePanelAndTurnsTheCapture() throws Exception {
        connectTo("K1", false, true);
        // Capture must be running, after consent, before the rotations, so that the capture
        // service logs its turns.
        steps("kinesis waiting", "kinesis resume", "android consent ok", "android rotate 270", "android rotate 180");
        List<Integer> orientations = new ArrayList<>();
        for (JSONObject c : commands("screen_orientation_changed")) {
            orientations.add(c.getInt("orientation"));
        }
        assertEquals(Arrays.asList(2, 2, 1, 1), orientations); // the rotation watcher and the configuration broadcast
        List<String> turns = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CaptureFGServiceTarget34")) {
            if (item.msg.startsWith("orientation ")) {
                turns.add(item.msg);
            }
        }
        // The service logs one turn per report: 270 as landscape, and 180 as portrait with
        // rotation 0.
        assertEquals(Arrays.asList("orientation landscape, rotation 270", "orientation landscape, rotation 270",
                "orientation portrait, rotation 0", "orientation portrait, rotation 0"), turns);
    }

    @Test
    public void exitWaitingRoomReachesThePanelOnceKinesisIsConnected() {
        connectTo("K1", false, true);
        steps("js exitWaitingRoom");
        // Before the waiting message, the exit is not sent to the panel.
        assertTrue(commands("exit_to_waiting_room").isEmpty());
        steps("kinesis waiting", "js exitWaitingRoom");
        assertEquals(1, commands("exit_to_waiting_room").size());
    }

    @Test
    public void newBehaviorFromThePanelIsReported() {
        connectTo("K1", false, true);
        steps("kinesis new_behavior", "js getUseNewBehavior");
        // The flag set by the panel's new_behavior message is what getUseNewBehavior reports.
        assertEquals(Arrays.asList("{\"useNewBehavior\":true}"), got("getUseNewBehavior"));
    }

    // --- failures: reported only when adhoc failed too

    @Test
    public void channelFetchFailureIsSilentWhileAdhocIsConnected() {
        // P1 is only an adhoc panel here, so the Kinesis host answers 404 while adhoc connects.
        steps("android overlay on", "panel add P1 Room 101 lan",
                CONNECT.replace("ID", "P1"), "wait 300");
        assertTrue(printed("kinesis host: channel of P1 asked, 404"));
        assertEquals(Arrays.asList(SUCCESS), got("connect"));
    }

    @Test
    public void iceFailureFailsTheConnectButTheTimerSparesAnOpenChannel() {
        connectTo("K1", false, true);
        // Jumps the clock past the connect timer; with the channel open, the connect must not
        // fail.
        ShadowSystemClock.advanceBy(61, TimeUnit.SECONDS);
        s.pump();
        assertEquals(Collections.emptyList(), got("connect"));
        // An ICE failure on the receiver's peer does fail the connect, within the 200 ms wait.
        k.peer().failIce();
        s.step("wait 200");
        assertTrue(got("connect").contains(FAILED));
    }

    @Test
    public void timerFailsTheConnectWhenTheChannelNeverOpens() {
        // With the receiver offline the channel never opens, so only the timer can end the
        // connect.
        connectTo("K1", false, false);
        s.step("wait 500");
        assertEquals(Collections.emptyList(), got("connect"));
        ShadowSystemClock.advanceBy(61, TimeUnit.SECONDS);
        s.pump();
        // After 61 s the first connect report is the failure.
        assertEquals(FAILED, got("connect").get(0));
    }

    // --- the client's rules

    @Test
    public void unknownDataChannelCommandsAreIgnored() {
        connectTo("K1", false, true);
        // Sends a command the client does not know; send returning true shows it went out over the
        // open channel.
        assertTrue(k.send("hello"));
        s.step("kinesis waiting");
        s.step("wait 200");
        assertEquals(Arrays.asList(SUCCESS), got("connect"));
        // The unknown command changed nothing: connect still has its one success, and no screening
        // report came.
        assertEquals(Collections.emptyList(), got("setScreeningCallback"));
    }

    @Test
    public void handleDestroyTearsDownOnceAndASecondCallIsHarmless() {
        connectTo("K1", false, true);
        client().handleDestroy();
        // The second call must neither throw nor tear down again.
        client().handleDestroy();
        s.step("wait 200");
        assertNull(client().getVideoSource());
        assertNull(client().getVideoTrack());
        // Tearing down closed the peer connection, which shows up as an ICE disconnect in the
        // printed lines.
        assertTrue(printed("kinesis K1: ICE DISCONNECTED"));
        client().disConnect(); // the channel is gone: no stop goes out
        s.step("wait 200");
        // Checked after a wait, so a late stop would still show up.
        assertFalse(k.commands.contains("{\"cmd\":\"stop\"}"));
    }
}
