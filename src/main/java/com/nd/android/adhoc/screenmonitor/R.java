package com.nd.android.adhoc.screenmonitor;

public final class R {
    
    private R() {
        
    }
}
