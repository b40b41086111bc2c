package com.nd.cordova.activcast.plugin.kinesis.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.nd.cordova.activcast.plugin.ActivCast;
import com.nd.cordova.activcast.plugin.kinesis.target34.CaptureFGServiceTarget34;
import com.nd.cordova.activcast.plugin.kinesis.target34.PromKinesisClient;
import com.nd.cordova.activcast.plugin.kinesis.target34.PromKinesisManager;

/**
 * Below API 34: runs the Kinesis session for one panel in a foreground service. ActivCast binds
 * it (MyBinder) and starts it with extras servantUserId, servantUserName, clientGuid,
 * screenWidth, screenHeight; the session is PromKinesisManager's client. Capture, once consent is
 * given, runs in CaptureFGServiceTarget34, which the client stops on pause and disconnect.
 * Unbinding ends the session, as ActivCast unbinds only to leave it.
 */
public class CaptureFGService extends Service {
    private static final String TAG = "CaptureFGService";
    private static final int NOTIFICATION_ID = 3301;

    private final MyBinder binder = new MyBinder();
    private int screenWidth;
    private int screenHeight;

    public class MyBinder extends Binder {
        public CaptureFGService getMyService() {
            return CaptureFGService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            startForeground(NOTIFICATION_ID, CaptureFGServiceTarget34.buildNotification(this));
            screenWidth = intent.getIntExtra("screenWidth", 0);
            screenHeight = intent.getIntExtra("screenHeight", 0);
            Log.d(TAG, "start Kinesis session " + intent.getStringExtra("servantUserId"));
            client().startConnect(intent.getStringExtra("servantUserId"), intent.getStringExtra("servantUserName"),
                    intent.getStringExtra("clientGuid"), screenHeight, screenWidth);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disConnect();
        return false;
    }

    private PromKinesisClient client() {
        return PromKinesisManager.getInstance().getClient();
    }

    /**
     * Starts screen and playback-audio capture into the session with the consent result.
     */
    public void startScreenCast(Intent consent) {
        Intent capture = new Intent(this, CaptureFGServiceTarget34.class);
        capture.setAction(ActivCast.ActionKinesisCastingStart);
        capture.putExtra("PermissionResultData", consent);
        capture.putExtra("screenWidth", screenWidth);
        capture.putExtra("screenHeight", screenHeight);
        ContextCompat.startForegroundService(this, capture);
    }

    /**
     * Ends the session (stop command, close event, teardown, capture stopped) and this service.
     */
    public void disConnect() {
        client().disConnect();
        stopForeground(true);
        stopSelf();
    }

    public void sendOrientationChangeCommand(int screenOrientation, int rotationDegree) {
        client().changeOrientation(screenOrientation, rotationDegree);
    }

    public void sendStopCommand() {
        client().sendStopCommand();
    }

    public void sendExitToWaitingRoomCommand() {
        client().sendExitToWaitingRoomCommand();
    }
}
