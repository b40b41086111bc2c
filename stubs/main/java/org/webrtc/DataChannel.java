// Stand-in for the WebRTC Android library (org.webrtc): an SCTP data channel to the far end of a PeerConnection in this process.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Opens once its PeerConnection's ICE is connected to the far end; the far end then gets the
 * matching channel through onDataChannel, already OPEN. Messages go to the matching channel's
 * observer on the far end's signaling thread.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        /**
         * This stub's PeerConnection ignores this and always exchanges an OPEN message, while the
         * library skips that for a negotiated channel.
         */
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        /**
         * Never called in this stub, while the library reports it as queued sends drain.
         */
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    final PeerConnection owner;
    final String label;
    int id;
    /** Created by createDataChannel on this side (not received through onDataChannel). */
    final boolean locallyCreated;
    volatile State state = State.CONNECTING;
    /** The matching channel on the far end, once open. */
    volatile DataChannel remote;
    private volatile Observer observer;
    private volatile boolean disposed;

    DataChannel(PeerConnection owner, String label, int id, boolean locallyCreated) {
        this.owner = owner;
        this.label = label;
        this.id = id;
        this.locallyCreated = locallyCreated;
    }

    public void registerObserver(Observer observer) {
        checkDataChannelExists();
        this.observer = observer;
    }

    public void unregisterObserver() {
        checkDataChannelExists();
        observer = null;
    }

    /**
     * This stub has no id() or bufferedAmount(), both of which the library's DataChannel provides.
     */
    public String label() {
        checkDataChannelExists();
        return label;
    }

    public State state() {
        checkDataChannelExists();
        return state;
    }

    /**
     * Takes the buffer's remaining bytes; false unless the channel is OPEN.
     */
    public boolean send(Buffer buffer) {
        checkDataChannelExists();
        byte[] data = new byte[buffer.data.remaining()];
        buffer.data.get(data);
        if (state != State.OPEN) {
            return false;
        }
        owner.sendData(remote, data, buffer.binary);
        return true;
    }

    public void close() {
        checkDataChannelExists();
        owner.factory.invoke(() -> {
            owner.closeChannel(this);
            return null;
        });
    }

    public void dispose() {
        checkDataChannelExists();
        observer = null;
        disposed = true;
    }

    /** Runs on the owner's signaling thread. */
    void setState(State newState) {
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    /** Runs on the owner's signaling thread. */
    void deliver(byte[] data, boolean binary) {
        Observer o = observer;
        if (o != null && state == State.OPEN) {
            ByteBuffer direct = ByteBuffer.allocateDirect(data.length);
            direct.put(data).flip();
            o.onMessage(new Buffer(direct, binary));
        }
    }

    private void checkDataChannelExists() {
        if (disposed) {
            throw new IllegalStateException("DataChannel has been disposed.");
        }
    }
}
