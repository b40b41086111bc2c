/*
 * Base for tests that run the whole app through a SessionPlayer, one per test. launch starts the
 * player and finish closes it, and the helpers turn short script lines into steps and read back
 * what the player recorded.
 */
package com.nd.cordova.activcast.plugin;

import com.prometheanworld.mobile.teacher_app.start.SessionPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The app launched by the start's player (MainActivity, Cordova, ActivCast, the adhoc stand-ins). */
@RunWith(RobolectricTestRunner.class)
public abstract class AdhocSession {
    protected SessionPlayer s;

    @Before
    public void launch() {
        s = SessionPlayer.start();
    }

    @After
    public void finish() {
        s.close();
    }

    protected void steps(String... lines) {
        for (String line : lines) {
            s.step(line);
        }
    }

    /** Overlay allowed, panel P1 "Room 101" known by its id, then connect to it as Ann. */
    protected void connect(String network) {
        steps("android overlay on", "panel add P1 Room 101 " + network, "js setWanId [\"P1\"]", connectStep("P1", "prod"));
    }

    protected static String connectStep(String panelId, String env) {
        try {
            String config = new JSONObject().put("env", env).put("ADHOC_HOST", "turn.example.invalid")
                    .put("STUN_HOST", "stun.example.invalid").put("P_KINESIS_HOST", "$KINESIS_HOST").toString();
            // Yields for example js connect ["P1","Ann","{\"env\":\"prod\",...}"]: the config is a
            // JSON string inside the array, so its quotes get escaped.
            return "js connect " + new JSONArray(Arrays.asList(panelId, "Ann", config));
        } catch (JSONException e) {
            // JSONObject.put declares JSONException; it is not expected with these fixed string
            // keys, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    protected List<String> got(String action) {
        // Messages the player recorded for the given plugin action, such as connect.
        return s.messages(action);
    }

    protected boolean printed(String line) {
        return s.lines.contains(line);
    }

    protected static String last(List<String> list) {
        // Returns null rather than throwing when nothing was received, so an assert reports a
        // plain mismatch.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
