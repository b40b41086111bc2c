/*
 * Exercises the receiver view the way ReceiverExample uses it, against shadowed native
 * remote-screen calls. The shadow's screens map holds each remote GUID that currently has a native
 * surface, and r.events logs the stream callbacks in order. setUp resets both stubs and loads the
 * remote-screen module before reading its pointer, because the module pointer is the key into
 * INSTANCES. It then builds a fresh view, so no map or event state carries between tests. The last
 * test checks ScreenResizeUtil on its own through assertFit.
 */
package com.nd.android.screencast.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.nd.adhoc.core.api.core.AdhocApi;
import com.nd.adhoc.core.api.core.ShadowAdhocNativeApi;
import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.ShadowAdhocRemoteScreenNativeApi;
import com.nd.adhoc.stub.Panels;
import com.nd.android.screencast.receiver.utils.ScreenResizeUtil;
import com.nd.android.screencast.receiver.view.gl2surface.RemoteScreenGL2SurfaceView;
import com.prometheanworld.mobile.teacher_app.start.ReceiverExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The receiver view as its caller uses it (ReceiverExample), its presenter's rules, and ScreenResizeUtil. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverViewTest {
    /**
     * Event logged once the native side accepts a start; the tests compare r.events against it, so
     * it shows exactly when a stream began.
     */
    private static final String STARTED = "callback: onStreamStart(1280, 800)";
    private final ReceiverExample r = new ReceiverExample();
    private Map<String, Object> screens;
    private RemoteScreenGL2SurfaceView view;

    @Before
    public void setUp() {
        Panels.reset();
        ShadowAdhocRemoteScreenNativeApi.reset();
        AdhocApi.getInstance().LoadModule(AdhocRemoteScreenApi.getInstance());
        // The pointer only exists after LoadModule above, so these two steps cannot be swapped.
        long module = ShadowAdhocNativeApi.core().modulePointers.get(AdhocRemoteScreenApi.getInstance().getModuleID());
        screens = ShadowAdhocRemoteScreenNativeApi.INSTANCES.get(module).screens;
        view = r.addView(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void startsOnTheReadySurfaceAndStops() {
        assertTrue(view.start("remote-1"));
        // A start with no surface only stays pending, and nothing reaches the native map until
        // createSurface below.
        assertTrue(screens.isEmpty());
        ReceiverExample.createSurface(view);
        assertEquals(Collections.singleton("remote-1"), screens.keySet());
        assertTrue(view.stop());
        assertTrue(screens.isEmpty());
        assertEquals(Arrays.asList(STARTED, "callback: onStreamStop()"), r.events);
    }

    @Test
    public void startAndStopOutOfTurnAreRefused() {
        assertFalse(view.stop());
        // An empty GUID is refused outright.
        assertFalse(view.start(""));
        assertTrue(view.start("remote-1"));
        // A second start is refused while one is pending, even for the same GUID.
        assertFalse(view.start("remote-1"));
        assertTrue(view.stop()); // cancels the pending start
        ReceiverExample.createSurface(view);
        // The cancelled start is really gone: a new surface starts nothing.
        assertTrue(screens.isEmpty());
        assertTrue(view.start("remote-1"));
        ReceiverExample.createSurface(view);
        // A running stream refuses a start for another GUID, which only succeeds after stop, as at
        // the end.
        assertFalse(view.start("remote-2"));
        assertTrue(view.stop());
        assertFalse(view.stop());
        assertTrue(view.start("remote-2"));
    }

    @Test
    public void surfaceEventsFinishOnlyAPendingStartAndARefusalMayBeRetried() {
        // With no start pending, a new surface does nothing and logs no event.
        ReceiverExample.createSurface(view);
        ShadowAdhocRemoteScreenNativeApi.REFUSED_GUIDS.add("remote-1");
        view.start("remote-1");
        // The refused GUID turns the pending start into the error callback, and the start is
        // dropped, so the retry below is accepted.
        ReceiverExample.createSurface(view);
        ShadowAdhocRemoteScreenNativeApi.REFUSED_GUIDS.clear();
        assertTrue(view.start("remote-1"));
        ReceiverExample.createSurface(view);
        // A second surface for a stream that has already started logs no second STARTED event, as
        // the final list shows.
        ReceiverExample.createSurface(view);
        assertEquals(Arrays.asList("callback: onStreamError(-45)", STARTED), r.events);
    }

    @Test
    public void aRecreatedSurfaceTakesOverTheStartedStream() {
        assertTrue(view.start("remote-1"));
        ReceiverExample.createSurface(view);
        // Fires surfaceDestroyed on every registered callback, as the platform would when the
        // surface goes away.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
        }
        Surface second = ReceiverExample.createSurface(view);
        // The new Surface replaces the old one under the same GUID without another start call.
        assertSame(second, screens.get("remote-1"));
        assertTrue(view.stop());
        assertTrue(screens.isEmpty());
    }

    @Test
    public void resizeTakesTheLargestListedResolutionThatFitsAndFitsItsRatio() {
        assertFit(1920, 1200, "1920x1200 1920x1200");
        // Expected text is origin size then resize size; for 1366x768 the 800x600 origin scales to
        // 1024x768, keeping 4:3 within the 768 height.
        assertFit(1366, 768, "800x600 1024x768");
        // In portrait the width limits the size: 1200 wide at 4:3 gives 900 high.
        assertFit(1200, 1920, "800x600 1200x900");
        assertFit(640, 480, "640x480 640x480");
    }

    private static void assertFit(int width, int height, String expected) {
        ScreenResizeUtil fit = new ScreenResizeUtil(width, height);
        // Joins the four sizes into one string so a mismatch shows every value at once.
        assertEquals(expected, fit.getOriginWidth() + "x" + fit.getOriginHeight() + " "
                + fit.getResizeWidth() + "x" + fit.getResizeHeight());
    }
}
