package com.nd.cordova.activcast.plugin.kinesis.cmd;

/**
 * One data-channel command, sent and received as JSON text: {"cmd":"request","data":"{...}"}.
 * data is itself a JSON string (or absent).
 */
public class DataChannelCmd {
    private String cmd;
    private String data;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setData(String data) {
        this.data = data;
    }
}
