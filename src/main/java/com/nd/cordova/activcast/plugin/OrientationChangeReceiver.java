package com.nd.cordova.activcast.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by ActivCast for android.intent.action.CONFIGURATION_CHANGED. Posts the current
 * orientation to ActivCast.onMessageEvent: landscape as "Configuration.ORIENTATION_LANDSCAPE",
 * anything else as "Configuration.ORIENTATION_PORTRAIT".
 */
public class OrientationChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "OrientationChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        int orientation = context.getResources().getConfiguration().orientation;
        Log.d(TAG, "onReceive orientation = " + orientation);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            EventBus.getDefault().post(new MessageEvent("Configuration.ORIENTATION_LANDSCAPE"));
        } else {
            EventBus.getDefault().post(new MessageEvent("Configuration.ORIENTATION_PORTRAIT"));
        }
    }
}
