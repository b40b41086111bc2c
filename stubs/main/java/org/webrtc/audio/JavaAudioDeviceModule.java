// Stand-in for the WebRTC Android library (org.webrtc.audio): the Java audio device module, in the build whose SamplesReadyCallback supplies the recorded bytes through onRead.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * While a connected peer connection sends an audio track, a recording thread asks the callback's
 * onRead for each 10 ms buffer, as the library's recording thread reads its AudioRecord, and hands
 * every full buffer to onWebRtcAudioRecordSamplesReady.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final String TAG = "JavaAudioDeviceModule";
    private static final int BUFFERS_PER_SECOND = 100;
    private static final long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * A fixed default here; the library's builder starts from the device's native sample rate.
         */
        private int sampleRate = 48000;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private boolean useStereoInput;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;
        private SamplesReadyCallback samplesReadyCallback;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setAudioFormat(int audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            this.samplesReadyCallback = samplesReadyCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);

        /**
         * Fills audioBuffer with bytesRead bytes of recorded PCM and returns the count written.
         */
        int onRead(ByteBuffer audioBuffer, int bytesRead);
    }

    private final int sampleRate;
    private final int audioFormat;
    private final int channelCount;
    private final SamplesReadyCallback samplesReadyCallback;
    private int recordingUsers;
    private Thread recordThread;
    private volatile boolean keepAlive;

    /**
     * The echo-canceler and noise-suppressor flags are never read, while the library applies them
     * to its recorder.
     */
    private JavaAudioDeviceModule(Builder builder) {
        sampleRate = builder.sampleRate;
        audioFormat = builder.audioFormat;
        channelCount = builder.useStereoInput ? 2 : 1;
        samplesReadyCallback = builder.samplesReadyCallback;
    }

    /**
     * Called by the stand-in peer connection when it starts sending audio, in place of the
     * library's native voice engine. Recording runs while at least one sender needs it.
     */
    public synchronized void startRecording() {
        if (recordingUsers++ > 0) {
            return;
        }
        keepAlive = true;
        recordThread = new Thread(this::record, "AudioRecordJavaThread");
        recordThread.setDaemon(true);
        recordThread.start();
    }

    /** Called by the stand-in peer connection when it stops sending audio. */
    public synchronized void stopRecording() {
        if (recordingUsers == 0 || --recordingUsers > 0) {
            return;
        }
        stopThread();
    }

    @Override
    public synchronized void release() {
        recordingUsers = 0;
        stopThread();
    }

    private void stopThread() {
        keepAlive = false;
        Thread thread = recordThread;
        recordThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record() {
        int bytesPerSample = audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4
                : audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(channelCount * bytesPerSample * (sampleRate / BUFFERS_PER_SECOND));
        while (keepAlive) {
            int bytesRead;
            try {
                bytesRead = samplesReadyCallback == null ? byteBuffer.capacity()
                        : samplesReadyCallback.onRead(byteBuffer, byteBuffer.capacity());
            } catch (RuntimeException e) {
                Log.e(TAG, "AudioRecord.read failed, recording stops", e);
                return;
            }
            if (bytesRead == byteBuffer.capacity()) {
                if (samplesReadyCallback != null) {
                    byte[] data = new byte[bytesRead];
                    ByteBuffer view = byteBuffer.duplicate();
                    view.clear();
                    view.get(data);
                    samplesReadyCallback.onWebRtcAudioRecordSamplesReady(
                            new AudioSamples(audioFormat, channelCount, sampleRate, data));
                }
            } else {
                // Any short count is logged and the loop goes on; the library stops recording and
                // reports an error when the read returns ERROR_INVALID_OPERATION.
                Log.e(TAG, "AudioRecord.read failed: " + bytesRead);
            }
            try {
                // The sleep paces the loop at one buffer per 10 ms; the library's loop is paced by
                // its blocking AudioRecord read instead.
                Thread.sleep(1000 / BUFFERS_PER_SECOND);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
