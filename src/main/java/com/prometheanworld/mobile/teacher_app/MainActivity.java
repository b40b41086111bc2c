/*
 * Cordova entry activity that loads the configured start page into the web view.
 */
package com.prometheanworld.mobile.teacher_app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    /**
     * Exposes the protected web view to other code.
     */
    public CordovaWebView getAppView() {
        return appView;
    }
}
