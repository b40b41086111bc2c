/*
 * Turns a list of ICE server settings into WebRTC ICE server objects, one for each entry whose URI
 * list is not null. A username or password is set on the builder only when it is non-blank.
 */
package com.nd.cordova.activcast.plugin.kinesis.util;

import com.nd.cordova.activcast.plugin.kinesis.IceServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.webrtc.PeerConnection;

public class IceServerUtils {

    private static final String TAG = IceServerUtils.class.getSimpleName();

    public static List<PeerConnection.IceServer> mapForPeer(List<IceServerConfig> iceServerConfig) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        // A null input list throws NullPointerException here, and an empty list gives an empty
        // result.
        for (IceServerConfig config : iceServerConfig) {
            // Every address of the config stays a URI of its own.
            List<String> iceServerUris = config.getUris();
            if(iceServerUris!=null){
                PeerConnection.IceServer.Builder iceServerBuilder = PeerConnection.IceServer.builder(iceServerUris);
                // Blank credentials are left unset rather than set to empty strings.
                if (StringUtils.isNotBlank(config.getUsername())) {
                    iceServerBuilder.setUsername(config.getUsername());
                }
                if (StringUtils.isNotBlank(config.getPassword())) {
                    iceServerBuilder.setPassword(config.getPassword());
                }
                iceServers.add(iceServerBuilder.createIceServer());
            }

        }
        return iceServers;
    }
}
