/*
 * Static helpers that open, raise, close or step away from the broadcast player screen using
 * Intents from any Context. The opening Intents carry FLAG_ACTIVITY_NEW_TASK, so callers need not
 * be activities. The main screen class is looked up once by reflection at class load, trying three
 * names in order; if none is found, showPreviousScreen does nothing.
 */
package com.nd.cordova.activcast.plugin.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Helper for managing the BroadcastPlayerActivity lifecycle and navigation.
 */
public class BroadcastPlayerNavigator {

    private static final Class<?> MAIN_ACTIVITY_CLASS = resolveMainActivityClass();

    /**
     * The first name that loads wins; Object.class is returned as a marker when none of the three
     * exist.
     */
    private static Class<?> resolveMainActivityClass() {
        try {
            return Class.forName("com.prometheanworld.mobile.teacher_app.MainActivity");
        } catch (ClassNotFoundException ignored) {
        }

        try {
            return Class.forName("MainActivity");
        } catch (ClassNotFoundException ignored) {
        }

        try {
            return Class.forName("org.apache.cordova.CordovaActivity");
        } catch (ClassNotFoundException ignored) {
        }

        return Object.class;
    }

    public static void ensurePlayerCreated(Context context) {
        final Intent intent = new Intent(context, BroadcastPlayerActivity.class);
        // SINGLE_TOP avoids a second player instance when one is already on top of its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void destroyPlayer() {
        // Closes the player through the activity's weak reference; does nothing when no live
        // instance exists.
        BroadcastPlayerActivity.finishSelfIfAlive();
    }

    public static void bringPlayerToFront(Context context) {
        final Intent intent = new Intent(context, BroadcastPlayerActivity.class);
        // REORDER_TO_FRONT moves an existing player in the task to the front instead of creating
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void showPreviousScreen(Context context) {
        // Object.class marks a failed lookup, so no Intent is sent.
        if (MAIN_ACTIVITY_CLASS == Object.class) {
            return;
        }
        // REORDER_TO_FRONT brings the existing main activity back over the player instead of
        // stacking a new one.
        final Intent intent = new Intent(context, MAIN_ACTIVITY_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
