package com.nd.cordova.activcast.plugin.kinesis.service;

import android.util.Log;

import com.nd.cordova.activcast.plugin.kinesis.ChannelConfig;
import com.nd.cordova.activcast.plugin.kinesis.util.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Talks to the Kinesis host (P_KINESIS_HOST of the connect config).
 */
public class KinesisService {
    private static final String TAG = "KinesisService";
    private static final int TIMEOUT_MS = 15000;

    /**
     * This client's id for the life of the process: the sender id of its signaling messages, and
     * sent to the host so it can sign the signaling URL for it.
     */
    private static final String CLIENT_ID = UUID.randomUUID().toString();

    private static volatile String kUrl;

    public static void setKUrl(String url) {
        kUrl = url;
    }

    public static String getUUID() {
        return CLIENT_ID;
    }

    /**
     * GET {@code <P_KINESIS_HOST>/channel?panelId=<panelId>&clientId=<getUUID()>} (values
     * URL-encoded). The host answers 200 with a JSON body:
     * <pre>
     * {"signedUri":"wss://host/?X-Amz-ChannelARN=arn:...&amp;X-Amz-ClientId=...",
     *  "stunServer":{"uris":["stun:host:443"]},
     *  "turnServers":[{"uris":["turn:host:443?transport=udp"],"username":"u","password":"p"}]}
     * </pre>
     * signedUri carries its query values unencoded; urlEncodeQuery encodes them.
     *
     * @throws IOException on a connection failure, a status other than 200 or a body that is not
     *                     a ChannelConfig with a signedUri (a body of the wrong types throws
     *                     Moshi's JsonDataException)
     */
    public static ChannelConfig getChannel(String panelId) throws IOException {
        String host = String.valueOf(kUrl);
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        URL url = new URL(host + "/channel?panelId=" + encode(panelId) + "&clientId=" + encode(CLIENT_ID));
        Log.d(TAG, "getChannel " + url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Kinesis host answered " + code + " for panel " + panelId);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            ChannelConfig config = JsonHelper.fromJson(body.toString("UTF-8"), ChannelConfig.class);
            if (config == null || config.getSignedUri() == null) {
                throw new IOException("Bad channel config");
            }
            return config;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Encodes each query value of the signed URI (the part after '=' of every '&amp;'-separated
     * pair), e.g. "wss://h/?X-Amz-ChannelARN=arn:aws:kinesisvideo:r:1:channel/c/1" becomes
     * "wss://h/?X-Amz-ChannelARN=arn%3Aaws%3Akinesisvideo%3Ar%3A1%3Achannel%2Fc%2F1".
     * Spaces become %20.
     */
    public static URI urlEncodeQuery(String signedUri) {
        int q = signedUri.indexOf('?');
        if (q < 0) {
            return URI.create(signedUri);
        }
        StringBuilder sb = new StringBuilder(signedUri.substring(0, q + 1));
        String[] pairs = signedUri.substring(q + 1).split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                sb.append(pairs[i]);
            } else {
                sb.append(pairs[i], 0, eq + 1).append(encode(pairs[i].substring(eq + 1)));
            }
        }
        return URI.create(sb.toString());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
