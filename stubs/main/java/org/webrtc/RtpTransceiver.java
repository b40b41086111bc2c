// Stand-in for the WebRTC Android library (org.webrtc): one m= section's sender/receiver pair.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV("sendrecv"),
        SEND_ONLY("sendonly"),
        RECV_ONLY("recvonly"),
        INACTIVE("inactive"),
        STOPPED("inactive");

        final String sdp;

        RtpTransceiverDirection(String sdp) {
            this.sdp = sdp;
        }
    }

    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;
        private final List<String> streamIds;
        private final List<RtpParameters.Encoding> sendEncodings;

        /**
         * Only this three-argument constructor exists here; the library also has shorter ones that
         * default to SEND_RECV with no stream ids or encodings.
         */
        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
                List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = new ArrayList<>(streamIds);
            this.sendEncodings = new ArrayList<>(sendEncodings);
        }
    }

    final String kind;
    /** Null for a receive-only transceiver added for the offer's OfferToReceive* constraints. */
    final String trackId;
    final List<String> streamIds;
    final List<RtpParameters.Encoding> sendEncodings;
    final RtpTransceiverDirection direction;
    int mid = -1;

    RtpTransceiver(String kind, String trackId, RtpTransceiverInit init) {
        this.kind = kind;
        this.trackId = trackId;
        this.streamIds = init.streamIds;
        this.sendEncodings = init.sendEncodings;
        this.direction = init.direction;
    }

    boolean sends() {
        return trackId != null
                && (direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY);
    }

    boolean receives() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY;
    }
}
