/*
 * Checks how the connect result reaches JavaScript when the adhoc transport and Kinesis both run:
 * a failure is reported only once both have failed, one success comes from whichever side wins,
 * and closed comes only after both are down.
 */
package com.nd.cordova.activcast.plugin;

import static org.junit.Assert.assertEquals;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * How ActivCast combines the adhoc transport with Kinesis (whose host is absent here, so it fails;
 * its other reports are posted as Kinesis posts them).
 */
public class ActivCastTransportRulesTest extends AdhocSession {

    @Test
    public void wrongIdIsReportedOnceWhenBothTransportsFailed() {
        steps("android overlay on", connectStep("P9", "prod"), "wait 1000");
        String wrongId = "{\"status\":\"failed\",\"errorCode\":1}";
        // P9 was never added as a panel, so neither side can connect; the failure must be the last
        // connect report and must appear exactly once.
        assertEquals(wrongId, last(got("connect")));
        assertEquals(1, Collections.frequency(got("connect"), wrongId));
    }

    @Test
    public void oneSuccessWhicheverWinsAndClosedOnlyOnceBothAreDown() {
        connect("lan");
        s.step("wait 500");
        // Posted directly on the event bus after the LAN connect, yet still only one success may
        // reach the connect callback.
        EventBus.getDefault().post(new MessageEvent(ActivCast.handleConnectSuccess));
        steps("android notification cancel");
        assertEquals(Arrays.asList("{\"status\":\"success\"}"), got("connect"));
        EventBus.getDefault().post(new MessageEvent(ActivCast.handleConnectClose));
        s.pump();
        assertEquals(Arrays.asList("{\"status\":\"success\"}", "{\"status\":\"closed\"}"), got("connect"));
    }
}
