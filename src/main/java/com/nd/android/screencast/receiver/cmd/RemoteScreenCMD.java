/*
 * String command names for starting and stopping a remote desktop session.
 */
package com.nd.android.screencast.receiver.cmd;

/**
 *  命令类型
 */

public class RemoteScreenCMD {
    
    public static final String CMD_START_RD       = "StartRemoteDesk";
    
    public static final String CMD_STOP_RD        = "StopRemoteDesk";
}
