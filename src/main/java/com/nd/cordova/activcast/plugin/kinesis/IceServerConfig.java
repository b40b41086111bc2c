package com.nd.cordova.activcast.plugin.kinesis;

import java.util.List;

/**
 * One STUN or TURN server of a ChannelConfig: {"uris":["turn:host:3478?transport=udp"],
 * "username":"u","password":"p"}; a STUN server has no credentials.
 */
public class IceServerConfig {
    private List<String> uris;
    private String username;
    private String password;

    public List<String> getUris() {
        return uris;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
