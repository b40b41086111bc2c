/*
 * Process-wide holder for the application context, the current activity and a test-mode flag,
 * reached through a lazily created singleton. setCurActivity also seeds the application context
 * the first time, so code such as CMDFactory can read getAppContext after either setter has run.
 */
package com.nd.casting.sender.util;

import android.app.Activity;
import android.content.Context;

/**
 *        描述：应用和API 相关基本配置
 */

public final class BasicConfig {
    private Boolean mTestMode;
    private Activity mAppActivity;
    private Context mAppContext;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BasicConfig sInstance = null;

    /**
     * Public, so instances separate from the shared one can also be made.
     */
    public BasicConfig() {
        mTestMode = true;
    }

    public static BasicConfig getInstance() {
        if (sInstance == null) {
            synchronized (BasicConfig.class) {
                if (sInstance == null) {
                    sInstance = new BasicConfig();
                }
            }
        }
        return sInstance;
    }

    public Activity getCurActivity() {
        return mAppActivity;
    }

    public void setCurActivity(Activity activity) {
        mAppActivity = activity;
        // Only the first activity seeds the context; later activities leave it unchanged, whereas
        // setAppContext always overwrites it.
        if (mAppContext == null) mAppContext = activity.getApplicationContext();
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public void setAppContext(Context context) {
        // Stores the application context rather than the given one, so passing an Activity does
        // not keep that Activity here.
        this.mAppContext = context.getApplicationContext();
    }

    public boolean isTestMode() {
        return mTestMode;
    }
}
