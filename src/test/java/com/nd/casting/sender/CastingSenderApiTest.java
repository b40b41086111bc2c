/*
 * Tests CastingSenderApi jobs on the session and connection that AdhocSession's connect("lan")
 * sets up, reading what reached stub panel P1's command log. The tests cover the command envelope,
 * collapsing of quick orientation changes into one command, and release. CastingSenderApi is a
 * static singleton shared with the rest of the run, so each test leaves it registered or restored
 * when it finishes.
 */
package com.nd.casting.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nd.adhoc.stub.Panels;
import com.nd.cordova.activcast.plugin.AdhocSession;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** CastingSenderApi's own jobs beside the plugin, on the connection the app made. */
public class CastingSenderApiTest extends AdhocSession {

    @Test
    public void sendCmdToMasterWrapsTheCommandInItsEnvelope() throws Exception {
        connect("lan");
        long session = CastingSenderApi.getInstance().sendCmdToMaster("ping", new JSONObject().put("n", 7));
        JSONObject sent = new JSONObject(last(Panels.get("P1").commands));
        assertEquals(session, sent.getLong("sessionid"));
        assertEquals("ping", sent.getString("cmd"));
        assertEquals(7, sent.getJSONObject("data").getInt("n"));
        // The timestamp is in whole seconds and may differ from the test clock by up to 5.
        assertEquals(System.currentTimeMillis() / 1000, sent.getLong("timestamp"), 5);
    }

    @Test
    public void orientationChangesWithinTheDelaySendOneCommand() throws Exception {
        connect("lan");
        CastingSenderApi.getInstance().registerScreenOrientation();
        // Three rotations fall inside one delay window, and the 1200 wait lets the window close.
        steps("android rotate 90", "android rotate 0", "android rotate 90", "wait 1200");
        List<String> sent = commands("screenOrientationChanged");
        assertEquals(1, sent.size());
        // Only the value for the last rotation is sent.
        assertEquals(2, new JSONObject(sent.get(0)).getJSONObject("data").getInt("newScreenOrientation"));
        // Unregisters so the orientation task does not go on into later tests that share the
        // singleton.
        CastingSenderApi.getInstance().unregisterScreenOrientation();
    }

    @Test
    public void releaseStopsTheOrientationTaskAndDropsTheInstance() throws Exception {
        connect("lan");
        CastingSenderApi api = CastingSenderApi.getInstance();
        api.registerScreenOrientation();
        try {
            steps("android rotate 90");
            // Released while a rotation is still waiting out its delay, so the wait below proves
            // the pending send was cancelled.
            api.release();
            steps("wait 1200");
            assertNull(CastingSenderApi.getInstance());
            assertTrue(commands("screenOrientationChanged").isEmpty());
        } finally {
            // The singleton is static and ActivCast keeps it: give it back for the rest of the run.
            Field instance = CastingSenderApi.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // A null target sets the static field, and init binds the restored instance to this
            // session's activity again.
            instance.set(null, api);
            api.init(s.activity(), false, "guid");
        }
    }

    /**
     * Keeps only P1 commands whose cmd field matches; every logged command must parse as JSON, or
     * this throws.
     */
    private static List<String> commands(String cmd) throws Exception {
        List<String> out = new ArrayList<>();
        for (String c : Panels.get("P1").commands) {
            if (cmd.equals(new JSONObject(c).getString("cmd"))) {
                out.add(c);
            }
        }
        return out;
    }
}
