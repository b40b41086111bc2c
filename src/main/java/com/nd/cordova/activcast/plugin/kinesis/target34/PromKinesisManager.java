package com.nd.cordova.activcast.plugin.kinesis.target34;

import android.content.Context;
import android.util.Log;

import com.nd.cordova.activcast.plugin.kinesis.util.SystemUtils;

/**
 * Holds the one PromKinesisClient of the process.
 */
public class PromKinesisManager {
    private static final String TAG = "PromKinesisManager";

    private static final PromKinesisManager sInstance = new PromKinesisManager();

    private volatile PromKinesisClient client;

    private PromKinesisManager() {
    }

    public static PromKinesisManager getInstance() {
        return sInstance;
    }

    /**
     * Creates the client once, on the main thread because its Handlers bind to the looper of the
     * constructing thread. Called from the main thread, the client exists when this returns.
     */
    public void init(Context context) {
        final Context appContext = context.getApplicationContext();
        SystemUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    Log.d(TAG, "create PromKinesisClient");
                    client = new PromKinesisClient(appContext);
                }
            }
        });
    }

    /**
     * Null before init.
     */
    public PromKinesisClient getClient() {
        return client;
    }
}
