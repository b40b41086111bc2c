package com.nd.cordova.activcast.plugin.rotation.utils;

import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.IRotationWatcher;

import java.lang.reflect.Method;

public class WindowUtil {
    private static final String TAG = "WindowUtil";

    /**
     * Registers watcher with the window manager service through the hidden IWindowManager API:
     * watchRotation(watcher) before Android 8, watchRotation(watcher, displayId) after. Any
     * failure, such as the hidden API being absent, is only logged.
     */
    public static void watchRotation(IRotationWatcher watcher) {
        try {
            Object windowManager = windowManager();
            if (windowManager == null) {
                Log.e(TAG, "watchRotation: no window manager service");
                return;
            }
            Class<?> wmClass = Class.forName("android.view.IWindowManager");
            Class<?>[] paramTypes = ClassUtil.getMethodParamTypes(wmClass, "watchRotation");
            if (paramTypes == null) {
                Log.e(TAG, "watchRotation: method not found");
                return;
            }
            Method method = ClassUtil.getMethod(wmClass, "watchRotation", paramTypes);
            if (paramTypes.length == 1) {
                method.invoke(windowManager, watcher);
            } else {
                method.invoke(windowManager, watcher, Display.DEFAULT_DISPLAY);
            }
            Log.i(TAG, "watchRotation registered");
        } catch (Throwable e) {
            Log.e(TAG, "watchRotation failed", e);
        }
    }

    /**
     * Unregisters a watcher that watchRotation registered. Any failure is only logged.
     */
    public static void removeRotationWatcher(IRotationWatcher watcher) {
        try {
            Class.forName("android.view.IWindowManager").getMethod("removeRotationWatcher", IRotationWatcher.class)
                    .invoke(windowManager(), watcher);
            Log.i(TAG, "removeRotationWatcher done");
        } catch (Throwable e) {
            Log.e(TAG, "removeRotationWatcher failed", e);
        }
    }

    private static Object windowManager() throws Exception {
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, "window");
        Class<?> stub = Class.forName("android.view.IWindowManager$Stub");
        return stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
    }
}
