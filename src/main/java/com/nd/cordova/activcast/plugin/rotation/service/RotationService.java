/*
 * A started service that registers a rotation watcher through WindowUtil when it is created and
 * removes it when it is destroyed. Each rotation change is posted on the default EventBus as a
 * landscape or portrait MessageEvent.
 */
package com.nd.cordova.activcast.plugin.rotation.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.IRotationWatcher;
import android.view.Surface;

import com.nd.cordova.activcast.plugin.MessageEvent;
import com.nd.cordova.activcast.plugin.rotation.utils.WindowUtil;

import org.greenrobot.eventbus.EventBus;

public class RotationService extends Service {
    private static final String TAG = "RotationService";
    /**
     * A single instance per service, so the same object is passed to both the register and remove
     * calls.
     */
    private final RotationWatcher rotationWatcher = new RotationWatcher();
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");

        WindowUtil.watchRotation(rotationWatcher);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the watcher lives only while the service is
        // started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        WindowUtil.removeRotationWatcher(rotationWatcher);
    }

    /**
     * Static nested, so the watcher keeps no reference to the service instance.
     */
    public static class RotationWatcher extends IRotationWatcher.Stub {

        @Override
        public void onRotationChanged(int rotation) {
            Log.e(TAG, "onRotationChanged = " + rotation);
            // Quarter turns mean a sideways display: ROTATION_90 (1) and ROTATION_270 (3) post
            // landscape, while 0 and 180 degrees post portrait.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                EventBus.getDefault().post(new MessageEvent("Configuration.ORIENTATION_LANDSCAPE"));
            } else {
                EventBus.getDefault().post(new MessageEvent("Configuration.ORIENTATION_PORTRAIT"));
            }
        }


        @Override
        public IBinder asBinder() {
            // The same binder each call, so the window manager can match the watcher to remove it.
            return this;
        }
    }
}
