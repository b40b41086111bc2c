// Stand-in for the WebRTC Android library (org.webrtc): a peer connection whose far end is another PeerConnection in this process.
package org.webrtc;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Offers and answers are SDP text: one m= section per transceiver, then the data channels' one.
 * The answer receives what the offer sends and sends nothing. After setLocalDescription one host
 * candidate is gathered; its port names this connection in this process. Once both descriptions
 * are set ICE is CHECKING; it is CONNECTED when one end has added a candidate of the other and
 * the ICE credentials of both descriptions match (the check goes to that port and is answered).
 * Then data channels open and carry messages, and audio is recorded while an audio track is
 * sent. Callbacks run on the factory's signaling thread.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";
    private static final long ICE_CHECK_INTERVAL_MS = 50;
    /** Checks that nobody answers fail ICE after this long, as the library's pair timeouts do. */
    private static final long ICE_TIMEOUT_MS = 30000;
    /** This process's "network": host candidate port to the connection that gathered it. */
    private static final Map<Integer, PeerConnection> ENDPOINTS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[][] VIDEO_CODECS = {
            {"96", "VP8/90000", null},
            {"97", "rtx/90000", "apt=96"},
            {"98", "VP9/90000", "profile-id=0"},
            {"99", "rtx/90000", "apt=98"},
            {"102", "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"},
            {"103", "rtx/90000", "apt=102"},
    };
    private static final String[][] AUDIO_CODECS = {
            {"111", "opus/48000/2", "minptime=10;useinbandfec=1"},
            {"0", "PCMU/8000", null},
            {"8", "PCMA/8000", null},
    };

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum KeyType { RSA, ECDSA }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        /**
         * Never fired in this stub; the library reports here when ICE starts or stops receiving
         * packets.
         */
        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        /**
         * Never fired in this stub, while the library fires it when added transceivers or data
         * channels call for a new offer.
         */
        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        /**
         * In this stub only sdpSemantics and continualGatheringPolicy are read. The ICE servers,
         * bundle, RTCP-mux, TCP candidate, key type and CPU overuse settings change nothing here,
         * unlike in the library.
         */
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public KeyType keyType = KeyType.ECDSA;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public boolean enableCpuOveruseDetection = true;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final String iceUfrag = token(4);
    private final String icePwd = token(24);
    /**
     * Random bytes in this stub, not the SHA-256 of any certificate, and no DTLS handshake ever
     * checks it, whereas the library hashes its DTLS certificate.
     */
    private final String fingerprint = fingerprint();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private int nextMid;
    private int dataMid = -1;
    private int nextStreamId;
    // Touched on the signaling thread only.
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile PeerConnection peer;
    private int port;
    private ScheduledFuture<?> checks;
    private long checkingSinceNanos;
    private boolean sendingAudio;
    private boolean closed;
    private Integer[] bitrates;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            addLegacyReceiver(constraints, "OfferToReceiveVideo", MediaStreamTrack.VIDEO_TRACK_KIND);
            addLegacyReceiver(constraints, "OfferToReceiveAudio", MediaStreamTrack.AUDIO_TRACK_KIND);
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid < 0) {
                    transceiver.mid = nextMid++;
                }
            }
            if (dataMid < 0 && !dataChannels.isEmpty()) {
                dataMid = nextMid++;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than"
                        + " have-remote-offer or have-local-pranswer.");
                return;
            }
            // The answer in this stub only ever receives: local transceivers and tracks are
            // ignored, whereas the library's answer can send on matching transceivers.
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    answer(remoteDescription.description)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            String error = apply(sdp, true);
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set local " + typeOf(sdp) + " sdp: " + error);
                return;
            }
            sdpObserver.onSetSuccess();
            if (port == 0) {
                // Gathers only on the first successful local description, and only a single
                // loopback host candidate. The library gathers from network interfaces and from
                // configured STUN or TURN servers.
                gather();
            }
            startChecking();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            String error = apply(sdp, false);
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set remote " + typeOf(sdp) + " sdp: " + error);
                return;
            }
            sdpObserver.onSetSuccess();
            startChecking();
        });
    }

    /**
     * False without a remote description, for an unknown m= section, an unreadable candidate
     * line, or a candidate of other ICE credentials than the remote description's.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return factory.invoke(() -> {
            if (closed) {
                return false;
            }
            if (remoteDescription == null) {
                Log.e(TAG, "addIceCandidate: ICE candidates can't be added without any remote session description.");
                return false;
            }
            List<String> mids = mids(sections(remoteDescription.description));
            boolean known = candidate.sdpMid != null && !candidate.sdpMid.isEmpty()
                    ? mids.contains(candidate.sdpMid)
                    : candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < mids.size();
            String ufrag = field(candidate.sdp, "ufrag");
            if (!known || candidatePort(candidate.sdp) < 0
                    || (ufrag != null && !ufrag.equals(ufrag(remoteDescription.description)))) {
                return false;
            }
            remoteCandidates.add(candidate);
            if (iceState == IceConnectionState.CHECKING) {
                runChecks();
            }
            return true;
        });
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return factory.invoke(() -> {
            if (closed) {
                return null;
            }
            // Only init.id is read here. Ordered delivery, retransmit limits, protocol and
            // negotiated are ignored, whereas the library honors them.
            DataChannel channel = new DataChannel(this, label, init.id, true);
            dataChannels.add(channel);
            if (linkUp() && sctpNegotiated()) {
                openChannel(channel);
            }
            return channel;
        });
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        if (track == null) {
            throw new NullPointerException("No MediaStreamTrack specified in addTransceiver.");
        }
        String kind = track.kind();
        String trackId = track.id();
        return factory.invoke(() -> {
            if (closed || config.sdpSemantics != SdpSemantics.UNIFIED_PLAN) {
                throw new IllegalStateException("C++ addTransceiver failed.");
            }
            RtpTransceiver transceiver = new RtpTransceiver(kind, trackId, init);
            transceivers.add(transceiver);
            return transceiver;
        });
    }

    public boolean setBitrate(Integer min, Integer current, Integer max) {
        return factory.invoke(() -> {
            if (closed || (min != null && min < 0) || (min != null && current != null && current < min)
                    || (max != null && (max <= 0 || (current != null && max < current)))) {
                return false;
            }
            // Stored and never read in this stub, while the library applies these limits to its
            // send bitrate.
            bitrates = new Integer[] {min, current, max};
            return true;
        });
    }

    /**
     * Signaling, data channels and ICE go to CLOSED, each reported; the far end's channels close
     * and its ICE goes to DISCONNECTED.
     */
    public void close() {
        factory.invoke(() -> {
            if (closed) {
                return null;
            }
            closed = true;
            ENDPOINTS.remove(port);
            setSignaling(SignalingState.CLOSED);
            for (DataChannel channel : new ArrayList<>(dataChannels)) {
                closeChannel(channel);
            }
            PeerConnection far = peer;
            setIce(IceConnectionState.CLOSED);
            if (far != null) {
                far.factory.post(far::onFarClosed);
            }
            return null;
        });
    }

    public void dispose() {
        // Only closes in this stub. The library's dispose also disposes its local streams,
        // senders, receivers and transceivers and frees the native connection.
        close();
    }

    /**
     * Stand-in helper for tests and other stand-ins: the network between this connection and its
     * far end breaks, so ICE on both ends goes to FAILED and no more messages cross.
     */
    public void failIce() {
        factory.invoke(() -> {
            PeerConnection far = peer;
            fail();
            if (far != null) {
                far.factory.post(far::fail);
            }
            return null;
        });
    }

    private void fail() {
        if (!closed) {
            setIce(IceConnectionState.FAILED);
        }
    }

    private void onFarClosed() {
        if (!closed && linkUp()) {
            setIce(IceConnectionState.DISCONNECTED);
        }
    }

    private boolean linkUp() {
        return iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.COMPLETED;
    }

    /** Returns null when the description is set, else why not. */
    private String apply(SessionDescription sdp, boolean local) {
        if (closed) {
            return "Called in wrong state: closed";
        }
        if (sdp == null || sdp.description == null) {
            return "SessionDescription is NULL.";
        }
        List<Section> sections = sections(sdp.description);
        // Only an m= line and an a=ice-ufrag line are required here, while the library parses and
        // validates the whole description before setting it.
        if (sections.isEmpty() || ufrag(sdp.description) == null) {
            return "Called with SDP without ice-ufrag and ice-pwd.";
        }
        SignalingState next;
        if (sdp.type == SessionDescription.Type.OFFER) {
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            if (signalingState != SignalingState.STABLE && signalingState != next) {
                return "Called in wrong state: " + signalingState;
            }
        } else if (sdp.type == SessionDescription.Type.ANSWER) {
            if (signalingState != (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
                return "Called in wrong state: " + signalingState;
            }
            SessionDescription offer = local ? remoteDescription : localDescription;
            if (!mids(sections).equals(mids(sections(offer.description)))) {
                return "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
            }
            next = SignalingState.STABLE;
        } else {
            // Any type but OFFER and ANSWER fails here, including provisional answers and
            // rollback, which the library accepts.
            return "Unsupported SDP type: " + sdp.type.canonicalForm();
        }
        if (local) {
            localDescription = sdp;
        } else {
            if (remoteDescription != null && !ufrag(sdp.description).equals(ufrag(remoteDescription.description))) {
                remoteCandidates.clear();
            }
            remoteDescription = sdp;
        }
        setSignaling(next);
        return null;
    }

    private void gather() {
        port = NEXT_PORT.getAndIncrement();
        ENDPOINTS.put(port, this);
        String mid = sections(localDescription.description).get(0).attr("mid");
        IceCandidate candidate = new IceCandidate(mid, 0, "candidate:" + port + " 1 udp 2122260223 127.0.0.1 " + port
                + " typ host generation 0 ufrag " + ufrag(localDescription.description) + " network-id 1");
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(candidate);
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    private void startChecking() {
        if (localDescription == null || remoteDescription == null || iceState != IceConnectionState.NEW) {
            return;
        }
        setIce(IceConnectionState.CHECKING);
        try {
            checks = factory.scheduler().scheduleWithFixedDelay(PeerConnectionFactory.guarded(this::runChecks),
                    ICE_CHECK_INTERVAL_MS, ICE_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "factory disposed, no ICE checks");
        }
    }

    /** Sends a connectivity check to the connection behind each remote candidate. */
    private void runChecks() {
        if (iceState != IceConnectionState.CHECKING || remoteCandidates.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        if (checkingSinceNanos == 0) {
            checkingSinceNanos = now;
        } else if (now - checkingSinceNanos > TimeUnit.MILLISECONDS.toNanos(ICE_TIMEOUT_MS)) {
            setIce(IceConnectionState.FAILED);
            return;
        }
        String localUfrag = ufrag(localDescription.description);
        String remoteUfrag = ufrag(remoteDescription.description);
        for (IceCandidate candidate : remoteCandidates) {
            PeerConnection far = ENDPOINTS.get(candidatePort(candidate.sdp));
            if (far != null) {
                far.factory.post(() -> far.onBindingRequest(this, remoteUfrag, localUfrag));
            }
        }
    }

    private void onBindingRequest(PeerConnection from, String toUfrag, String fromUfrag) {
        if (closed || localDescription == null || remoteDescription == null
                || !toUfrag.equals(ufrag(localDescription.description))
                || !fromUfrag.equals(ufrag(remoteDescription.description))) {
            return;
        }
        connect(from);
        if (linkUp()) {
            from.factory.post(() -> from.onBindingResponse(this));
        }
    }

    private void onBindingResponse(PeerConnection far) {
        if (!closed) {
            connect(far);
        }
    }

    private void connect(PeerConnection far) {
        if (iceState != IceConnectionState.CHECKING) {
            return;
        }
        peer = far;
        // No DTLS or SCTP handshake runs in this stub: the binding answer alone moves ICE straight
        // to CONNECTED, and no RTP packets ever flow between the ends.
        setIce(IceConnectionState.CONNECTED);
        boolean sendsAudio = false;
        for (RtpTransceiver transceiver : transceivers) {
            sendsAudio |= transceiver.mid >= 0 && transceiver.sends()
                    && transceiver.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
        }
        if (sendsAudio && factory.audioDeviceModule instanceof JavaAudioDeviceModule) {
            sendingAudio = true;
            ((JavaAudioDeviceModule) factory.audioDeviceModule).startRecording();
        }
        if (sctpNegotiated()) {
            for (DataChannel channel : new ArrayList<>(dataChannels)) {
                if (channel.locallyCreated && channel.state == DataChannel.State.CONNECTING) {
                    openChannel(channel);
                }
            }
        }
    }

    private boolean sctpNegotiated() {
        return localDescription != null && remoteDescription != null
                && localDescription.description.contains("m=application")
                && remoteDescription.description.contains("m=application");
    }

    /** The DTLS client (the answerer, a=setup:active) takes even SCTP stream ids, the server odd. */
    private void openChannel(DataChannel channel) {
        if (channel.id < 0) {
            boolean dtlsClient = localDescription.type == SessionDescription.Type.ANSWER;
            channel.id = 2 * nextStreamId++ + (dtlsClient ? 0 : 1);
        }
        PeerConnection far = peer;
        far.factory.post(() -> far.onChannelOpen(channel));
    }

    /** The far end's OPEN message: the matching channel is made, acknowledged, then reported. */
    private void onChannelOpen(DataChannel origin) {
        if (closed || !sctpNegotiated()) {
            return;
        }
        DataChannel channel = new DataChannel(this, origin.label, origin.id, false);
        channel.remote = origin;
        channel.state = DataChannel.State.OPEN;
        dataChannels.add(channel);
        origin.owner.factory.post(() -> origin.owner.onChannelOpenAck(origin, channel));
        observer.onDataChannel(channel);
    }

    private void onChannelOpenAck(DataChannel origin, DataChannel channel) {
        if (closed || origin.state != DataChannel.State.CONNECTING) {
            channel.owner.factory.post(() -> channel.owner.closeChannel(channel));
            return;
        }
        origin.remote = channel;
        origin.setState(DataChannel.State.OPEN);
    }

    /** From any thread; lost when the link is down. */
    void sendData(DataChannel far, byte[] data, boolean binary) {
        if (far == null || !linkUp()) {
            return;
        }
        far.owner.factory.post(() -> {
            if (far.owner.linkUp()) {
                far.deliver(data, binary);
            }
        });
    }

    /** On this connection's signaling thread; the far end's matching channel closes too. */
    void closeChannel(DataChannel channel) {
        if (channel.state == DataChannel.State.CLOSED) {
            return;
        }
        channel.setState(DataChannel.State.CLOSED);
        DataChannel far = channel.remote;
        if (far != null) {
            far.owner.factory.post(() -> far.owner.closeChannel(far));
        }
    }

    private void setSignaling(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void setIce(IceConnectionState state) {
        if (iceState == state) {
            return;
        }
        iceState = state;
        if (state != IceConnectionState.CHECKING && checks != null) {
            checks.cancel(false);
            checks = null;
        }
        if (sendingAudio && !linkUp()) {
            sendingAudio = false;
            ((JavaAudioDeviceModule) factory.audioDeviceModule).stopRecording();
        }
        observer.onIceConnectionChange(state);
    }

    /**
     * CreateOffer's legacy OfferToReceive*=true: without a transceiver that receives that kind, a
     * receive-only one is added.
     */
    private void addLegacyReceiver(MediaConstraints constraints, String key, String kind) {
        if (constraints == null || !"true".equals(value(constraints, key))) {
            return;
        }
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(kind) && transceiver.receives()) {
                return;
            }
        }
        transceivers.add(new RtpTransceiver(kind, null, new RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, Collections.emptyList(), Collections.emptyList())));
    }

    private static String value(MediaConstraints constraints, String key) {
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    private String offer() {
        String[] bodies = new String[nextMid];
        List<String> mids = new ArrayList<>();
        Set<String> streams = new LinkedHashSet<>();
        for (RtpTransceiver transceiver : transceivers) {
            bodies[transceiver.mid] = mediaSection(transceiver);
            if (transceiver.sends()) {
                streams.addAll(transceiver.streamIds);
            }
        }
        if (dataMid >= 0) {
            bodies[dataMid] = dataSection(String.valueOf(dataMid), "actpass");
        }
        for (int mid = 0; mid < nextMid; mid++) {
            mids.add(String.valueOf(mid));
        }
        StringBuilder sdp = header(mids, streams);
        for (String body : bodies) {
            sdp.append(body);
        }
        return sdp.toString();
    }

    private String mediaSection(RtpTransceiver transceiver) {
        String[][] codecs = transceiver.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND) ? VIDEO_CODECS : AUDIO_CODECS;
        StringBuilder m = new StringBuilder("m=" + transceiver.kind + " 9 UDP/TLS/RTP/SAVPF");
        for (String[] codec : codecs) {
            m.append(' ').append(codec[0]);
        }
        m.append("\r\n");
        transport(m, String.valueOf(transceiver.mid), "actpass");
        m.append("a=").append(transceiver.direction.sdp).append("\r\n");
        if (transceiver.sends()) {
            for (String stream : transceiver.streamIds) {
                m.append("a=msid:").append(stream).append(' ').append(transceiver.trackId).append("\r\n");
            }
        }
        m.append("a=rtcp-mux\r\n");
        for (String[] codec : codecs) {
            m.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
            if (codec[2] != null) {
                m.append("a=fmtp:").append(codec[0]).append(' ').append(codec[2]).append("\r\n");
            }
        }
        return m.toString();
    }

    /** Each offered codec this side knows is kept, in the offer's order. */
    private String answer(String offerSdp) {
        List<String> known = new ArrayList<>();
        for (String[] codec : VIDEO_CODECS) {
            known.add(codec[1].split("/")[0].toLowerCase());
        }
        for (String[] codec : AUDIO_CODECS) {
            known.add(codec[1].split("/")[0].toLowerCase());
        }
        List<String> mids = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        for (Section offered : sections(offerSdp)) {
            String mid = offered.attr("mid");
            mids.add(mid);
            if (offered.kind().equals("application")) {
                body.append(dataSection(mid, "active"));
                continue;
            }
            List<String> payloads = new ArrayList<>();
            List<String> codecLines = new ArrayList<>();
            for (int i = 3; i < offered.mLine.length; i++) {
                String pt = offered.mLine[i];
                String rtpmap = offered.attr("rtpmap:" + pt, " ");
                // Codecs match by name alone in this stub, so an H264 entry of any profile is
                // kept; the library also compares the H264 profile and packetization mode.
                if (rtpmap != null && known.contains(rtpmap.split("/")[0].toLowerCase())) {
                    payloads.add(pt);
                    for (String line : offered.lines) {
                        if (line.startsWith("a=rtpmap:" + pt + " ") || line.startsWith("a=fmtp:" + pt + " ")
                                || line.startsWith("a=rtcp-fb:" + pt + " ")) {
                            codecLines.add(line);
                        }
                    }
                }
            }
            String direction = offered.direction();
            boolean rejected = payloads.isEmpty();
            body.append("m=").append(offered.kind()).append(rejected ? " 0 " : " 9 ").append(offered.mLine[2])
                    .append(' ').append(rejected ? offered.mLine[3] : String.join(" ", payloads)).append("\r\n");
            transport(body, mid, "active");
            body.append(rejected || direction.equals("recvonly") || direction.equals("inactive")
                    ? "a=inactive\r\n" : "a=recvonly\r\n");
            body.append("a=rtcp-mux\r\n");
            for (String line : codecLines) {
                body.append(line).append("\r\n");
            }
        }
        return header(mids, Collections.emptyList()).append(body).toString();
    }

    private StringBuilder header(List<String> mids, Collection<String> streams) {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(++sessionVersion).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\nt=0 0\r\n");
        sdp.append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
        sdp.append("a=msid-semantic: WMS");
        for (String stream : streams) {
            sdp.append(' ').append(stream);
        }
        return sdp.append("\r\n");
    }

    private void transport(StringBuilder m, String mid, String setup) {
        m.append("c=IN IP4 0.0.0.0\r\n");
        m.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        m.append("a=ice-pwd:").append(icePwd).append("\r\n");
        m.append("a=ice-options:trickle\r\n");
        m.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
        m.append("a=setup:").append(setup).append("\r\n");
        m.append("a=mid:").append(mid).append("\r\n");
    }

    private String dataSection(String mid, String setup) {
        StringBuilder m = new StringBuilder("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        transport(m, mid, setup);
        return m.append("a=sctp-port:5000\r\na=max-message-size:262144\r\n").toString();
    }

    /** One m= section of an SDP text: its m= line's fields and the lines under it. */
    private static final class Section {
        final String[] mLine;
        final List<String> lines = new ArrayList<>();

        Section(String mLine) {
            this.mLine = mLine.substring(2).split(" ");
        }

        String kind() {
            return mLine[0];
        }

        String attr(String name) {
            return attr(name, ":");
        }

        String attr(String name, String separator) {
            for (String line : lines) {
                if (line.startsWith("a=" + name + separator)) {
                    return line.substring(name.length() + 2 + separator.length());
                }
            }
            return null;
        }

        String direction() {
            for (String direction : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"}) {
                if (lines.contains("a=" + direction)) {
                    return direction;
                }
            }
            return "sendrecv";
        }
    }

    private static List<Section> sections(String sdp) {
        List<Section> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new Section(line));
            } else if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).lines.add(line);
            }
        }
        return sections;
    }

    private static List<String> mids(List<Section> sections) {
        List<String> mids = new ArrayList<>();
        for (Section section : sections) {
            mids.add(section.attr("mid"));
        }
        return mids;
    }

    private static String ufrag(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=ice-ufrag:")) {
                return line.substring("a=ice-ufrag:".length());
            }
        }
        return null;
    }

    /** The port of "candidate:F 1 udp P ADDRESS PORT typ TYPE ...", or -1. */
    private static int candidatePort(String candidate) {
        String[] fields = candidate == null ? new String[0] : candidate.replaceFirst("^a=", "").split(" ");
        if (fields.length < 8 || !fields[0].startsWith("candidate:") || !fields[6].equals("typ")) {
            return -1;
        }
        try {
            return Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The value after a "name value" pair in a candidate line, or null. */
    private static String field(String candidate, String name) {
        String[] fields = candidate == null ? new String[0] : candidate.split(" ");
        for (int i = 8; i + 1 < fields.length; i++) {
            if (fields[i].equals(name)) {
                return fields[i + 1];
            }
        }
        return null;
    }

    private static String typeOf(SessionDescription sdp) {
        return sdp == null || sdp.type == null ? "" : sdp.type.canonicalForm();
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }

    private static String fingerprint() {
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return fingerprint.toString();
    }
}
