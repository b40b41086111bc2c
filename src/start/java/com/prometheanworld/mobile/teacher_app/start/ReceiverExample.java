package com.prometheanworld.mobile.teacher_app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nd.adhoc.core.api.core.AdhocApi;
import com.nd.adhoc.core.api.core.ShadowAdhocNativeApi;
import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.ShadowAdhocRemoteScreenNativeApi;
import com.nd.adhoc.core.api.remotescreen.types.VideoResolutionLevel;
import com.nd.android.screencast.receiver.RemoteScreenFactory;
import com.nd.android.screencast.receiver.callback.IRemoteScreenCb;
import com.nd.android.screencast.receiver.utils.ScreenResizeUtil;
import com.nd.android.screencast.receiver.view.gl2surface.RemoteScreenGL2SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver view used as its caller uses it: a view from RemoteScreenFactory added to an
 * activity's window, a callback set, start(uid); once the system has created and sized the view's
 * surface the presenter starts the remote screen in the module and reports the stream.
 * <pre>mvn -q test -Dtest=ReceiverExample -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverExample {
    /** Every line printed, the callback's among them. */
    public final List<String> events = new ArrayList<>();

    public final IRemoteScreenCb callback = new IRemoteScreenCb() {
        @Override
        public void onStreamStart(int width, int height) {
            print("callback: onStreamStart(" + width + ", " + height + ")");
        }

        @Override
        public void onStreamStop() {
            print("callback: onStreamStop()");
        }

        @Override
        public void onStreamError(int error) {
            print("callback: onStreamError(" + error + ")");
        }
    };

    /** A view from the factory in the activity's window, with the callback set. */
    public RemoteScreenGL2SurfaceView addView(Activity activity) {
        RemoteScreenGL2SurfaceView view = RemoteScreenFactory.getInstance().getGL2SurfaceView(activity, 1280, 800,
                VideoResolutionLevel.RESOLUTION_HIGH, false, true, 0, 30, 30, 4000);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.setCallback(callback);
        return view;
    }

    /**
     * Does what the system does once the view's window is laid out: creates the surface, then reports
     * its size, to every callback registered on the view's holder. Robolectric's holder has no
     * surface, so a holder with a real one is handed to them.
     */
    public static Surface createSurface(SurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        return surface;
    }

    @Test
    public void run() {
        // The adhoc core loads the remote-screen module, as the servant does when it starts.
        AdhocApi.getInstance().LoadModule(AdhocRemoteScreenApi.getInstance());
        long module = ShadowAdhocNativeApi.core().modulePointers.get(AdhocRemoteScreenApi.getInstance().getModuleID());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        RemoteScreenGL2SurfaceView view = addView(activity);
        print("start(remote-1) -> " + view.start("remote-1") + " (no surface yet)");
        print("system: creates the view's surface, " + view.getWidth() + "x" + view.getHeight());
        createSurface(view);
        print("module shows " + ShadowAdhocRemoteScreenNativeApi.INSTANCES.get(module).screens.keySet());
        print("start(remote-1) again -> " + view.start("remote-1"));
        print("stop() -> " + view.stop());
        print("stop() again -> " + view.stop() + "; module shows "
                + ShadowAdhocRemoteScreenNativeApi.INSTANCES.get(module).screens.keySet());

        ShadowAdhocRemoteScreenNativeApi.REFUSED_GUIDS.add("remote-2");
        RemoteScreenGL2SurfaceView refused = addView(activity);
        print("start(remote-2), which the module refuses -> " + refused.start("remote-2"));
        print("system: creates the view's surface");
        createSurface(refused);
        print("module shows " + ShadowAdhocRemoteScreenNativeApi.INSTANCES.get(module).screens.keySet());

        ScreenResizeUtil fit = new ScreenResizeUtil(1366, 768);
        print("ScreenResizeUtil(1366x768): resolution " + fit.getOriginWidth() + "x" + fit.getOriginHeight()
                + ", fitted " + fit.getResizeWidth() + "x" + fit.getResizeHeight());
    }

    private void print(String line) {
        events.add(line);
        System.out.println(line);
    }
}
