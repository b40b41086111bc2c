/*
 * Tracks a client's remote desktop request as one integer state: none, starting, started, stopping
 * or stopped. setState stores any value it is given and logs it at debug level, so callers must
 * move through the states in order themselves.
 */
package com.nd.android.screencast.receiver.data;

import android.util.Log;

/**
 * 客户端远程桌面请求的状态机
 */

public class RemoteScreenViewState {
    
    public final static String  TAG                     = "RemoteScreenViewState";
    
    public final static int     State_None              = 0;
    
    public final static int     State_Starting          = 1;
    
    public final static int     State_Started           = 2;
    
    public final static int     State_Stoping           = 3;
    
    public final static int     State_Stoped            = 4;
    
    private int                 mRemoteScreenViewState  = State_None;
    
    public int getState() {
        return mRemoteScreenViewState;
    }
    
    public void setState(int state) {
        Log.d(TAG, "setState : state = " + state);
        this.mRemoteScreenViewState = state;
    }
    
    public boolean isStoped() {
        // Both the initial State_None and State_Stoped count as stopped; Starting, Started and
        // Stoping do not.
        if (mRemoteScreenViewState == State_None || mRemoteScreenViewState == State_Stoped) {
            return true;
        }
        return false;
    }
}
