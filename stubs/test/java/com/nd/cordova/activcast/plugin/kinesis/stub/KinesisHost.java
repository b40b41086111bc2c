// Stands in for the Kinesis host (P_KINESIS_HOST of ActivCast.connect's config): the HTTP service
// that gives the phone a panel's signaling channel, signed for the phone's client id.
package com.nd.cordova.activcast.plugin.kinesis.stub;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * GET /channel?panelId=&amp;clientId= answers 200 with {"signedUri":..,"stunServer":{"uris":[..]},
 * "turnServers":[{"uris":[..],"username":..,"password":..}]} for a panel that has a channel, 404
 * for another panel, 400 without both values. The ICE servers named are never contacted (the peers
 * meet in this process).
 */
final class KinesisHost {
    private final HttpServer server;

    KinesisHost(KinesisSignaling signaling) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/channel", exchange -> {
            Map<String, String> q = KinesisSignaling.query(exchange.getRequestURI().getRawQuery() == null ? ""
                    : "?" + exchange.getRequestURI().getRawQuery());
            String panelId = q.get("panelId"), clientId = q.get("clientId");
            int code = panelId == null || clientId == null ? 400 : signaling.hasChannel(panelId) ? 200 : 404;
            byte[] body = new byte[0];
            if (code == 200) {
                try {
                    String ice = signaling.url().substring("ws://".length());
                    body = new JSONObject().put("signedUri", signaling.signedUri(panelId, clientId))
                            .put("stunServer", new JSONObject().put("uris", new JSONArray().put("stun:" + ice)))
                            .put("turnServers", new JSONArray().put(new JSONObject()
                                    .put("uris", new JSONArray().put("turn:" + ice + "?transport=udp"))
                                    .put("username", clientId).put("password", Integer.toHexString(ice.hashCode()))))
                            .toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    code = 500;
                }
            }
            Kinesis.event("kinesis host: channel of " + panelId + " asked, " + code);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
