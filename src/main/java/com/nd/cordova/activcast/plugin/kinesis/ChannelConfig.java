package com.nd.cordova.activcast.plugin.kinesis;

import java.util.List;

/**
 * The Kinesis host's answer for one panel (see KinesisService.getChannel):
 * the signed signaling URL, one STUN server and the TURN servers.
 */
public class ChannelConfig {
    private String signedUri;
    private IceServerConfig stunServer;
    private List<IceServerConfig> turnServers;

    public String getSignedUri() {
        return signedUri;
    }

    public IceServerConfig getStunServer() {
        return stunServer;
    }

    public List<IceServerConfig> getTurnServers() {
        return turnServers;
    }

    @Override
    public String toString() {
        return "ChannelConfig{signedUri=" + signedUri + ", turnServers=" + (turnServers == null ? 0 : turnServers.size()) + "}";
    }
}
