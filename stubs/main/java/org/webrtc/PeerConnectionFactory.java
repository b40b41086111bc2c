// Stand-in for the WebRTC Android library (org.webrtc): creates peer connections, sources, tracks and streams; owns a signaling thread.
package org.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static final String TAG = "PeerConnectionFactory";
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;
        private AudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            // The encoder and decoder factories set on this builder are never passed on, unlike
            // the library, which hands them to the native factory.
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) {
            throw new IllegalArgumentException("Application context cannot be null");
        }
        // Only a flag is set here; the library's initialize also loads and sets up its native
        // code.
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Null when none was set (the library would then make its own, which records nothing here). */
    final AudioDeviceModule audioDeviceModule;
    private final ScheduledThreadPoolExecutor signalingExecutor;
    private volatile Thread signalingThread;
    private volatile boolean disposed;

    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
        signalingExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "signaling_thread");
                thread.setDaemon(true);
                signalingThread = thread;
                return thread;
            }
        });
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkPeerConnectionFactoryExists();
        return new PeerConnection(this, rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkPeerConnectionFactoryExists();
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkPeerConnectionFactoryExists();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkPeerConnectionFactoryExists();
        source.checkMediaSourceExists();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkPeerConnectionFactoryExists();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkPeerConnectionFactoryExists();
        source.checkMediaSourceExists();
        return new AudioTrack(id, source);
    }

    /**
     * Tasks already queued on the signaling thread still run; later ones are dropped.
     */
    public void dispose() {
        checkPeerConnectionFactoryExists();
        disposed = true;
        signalingExecutor.shutdown();
    }

    private void checkPeerConnectionFactoryExists() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    /** Runs the task on the signaling thread later; dropped once the factory is disposed. */
    void post(Runnable task) {
        try {
            signalingExecutor.execute(guarded(task));
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "signaling thread gone, task dropped");
        }
    }

    ScheduledExecutorService scheduler() {
        return signalingExecutor;
    }

    static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(TAG, "Exception on the signaling thread", t);
            }
        };
    }

    /** Runs the task on the signaling thread and waits for its result, as the library's blocking calls do. */
    <T> T invoke(Supplier<T> task) {
        if (Thread.currentThread() == signalingThread || signalingExecutor.isShutdown()) {
            return task.get();
        }
        try {
            return signalingExecutor.submit(task::get).get();
        } catch (RejectedExecutionException e) {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
