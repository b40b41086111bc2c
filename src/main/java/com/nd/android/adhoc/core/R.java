package com.nd.android.adhoc.core;

public final class R {
    
    private R() {
        
    }
}
