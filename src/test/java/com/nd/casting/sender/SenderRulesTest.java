/*
 * Checks three sender building blocks directly, with no session. AdhocMasterInfoManager filters
 * the panel list and notifies on every update. ServantConnectCallback passes events on to its
 * sub-callbacks in order. CMDFactory builds the command envelope.
 */
package com.nd.casting.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.nd.adhoc.core.api.core.AdhocServantCallback;
import com.nd.adhoc.core.types.AdhocMasterInfo;
import com.nd.casting.sender.cmd.CMDFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the sender's jobs rest on: panel list filtering, callback fan-out, command envelope. */
@RunWith(RobolectricTestRunner.class)
public class SenderRulesTest {

    @Test
    public void masterInfoListKeepsOnlyNamedPanelsWithAnIdAndAlwaysNotifies() {
        AdhocMasterInfoManager manager = new AdhocMasterInfoManager();
        // One-element array, so the lambda can change the count.
        int[] updates = {0};
        manager.setMasterInfoCallback(() -> updates[0]++);
        // The list mixes a valid entry, one with no name, one with an empty id, text that is not
        // JSON, and a second entry for P1.
        manager.setMasterInfoList(Arrays.asList(info("{\"panelId\":\"P1\",\"panelName\":\"Room 101\"}"),
                info("{\"panelId\":\"P2\"}"), info("{\"panelId\":\"\",\"panelName\":\"No id\"}"), info("not json"),
                info("{\"panelId\":\"P1\",\"panelName\":\"Second\"}")));
        // For a repeated id the first entry is kept, so "Second" never replaces "Room 101".
        assertEquals("Room 101", manager.getMasterInfo("P1").getPanelName());
        assertNull(manager.getMasterInfo("P2"));
        assertNull(manager.getMasterInfo(""));
        manager.setMasterInfoList(new ArrayList<>());
        assertNull(manager.getMasterInfo("P1"));
        // One notification per setMasterInfoList call, including the one with an empty list.
        assertEquals(2, updates[0]);
    }

    @Test
    public void servantEventsFanOutInOrderSkippingNullsUntilOneThrows() {
        ServantConnectCallback fanOut = new ServantConnectCallback();
        List<String> seen = new ArrayList<>();
        AdhocServantCallback a = recorder("a", seen), b = recorder("b", seen);
        fanOut.addSubCallback(a);
        fanOut.addSubCallback(null);
        fanOut.addSubCallback(b);
        fanOut.addSubCallback(a);
        fanOut.OnConnectionFailed(-49);
        // The null is skipped, and a callback added twice runs twice, in the order it was added.
        assertEquals(Arrays.asList("a", "b", "a"), seen);
        // Removes one occurrence of a, leaving b then a; the thrower and b are added after them.
        fanOut.removeSubCallback(a);
        seen.clear();
        fanOut.addSubCallback(new AdhocServantCallback() {
            @Override
            public void OnConnectionFailed(int reason) {
                throw new IllegalStateException("boom");
            }
        });
        fanOut.addSubCallback(b);
        try {
            fanOut.OnConnectionFailed(-49);
            fail();
        } catch (IllegalStateException expected) {
            // The thrower runs after b and a, and its exception stops the fan-out, so the b added
            // last never runs.
            assertEquals(Arrays.asList("b", "a"), seen);
        }
    }

    @Test
    public void commandEnvelopeLeavesOutMissingData() throws Exception {
        // With null data the envelope has no data key at all, rather than a null value.
        assertFalse(new JSONObject(CMDFactory.getInstance().createCmd(6, "bare", null, 1)).has("data"));
    }

    private static AdhocMasterInfo info(String json) {
        AdhocMasterInfo info = new AdhocMasterInfo();
        // Derives the uuid from the JSON, so every entry gets its own uuid.
        info.setUuid("u-" + json.hashCode());
        info.setMasterInfo(json);
        return info;
    }

    private static AdhocServantCallback recorder(String name, List<String> seen) {
        return new AdhocServantCallback() {
            @Override
            public void OnConnectionFailed(int reason) {
                seen.add(name);
            }
        };
    }
}
