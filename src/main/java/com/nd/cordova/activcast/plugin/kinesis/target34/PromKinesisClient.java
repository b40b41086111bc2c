/*
 * Streams the device screen and audio to a remote viewer over WebRTC, using a signaling WebSocket
 * and a data channel for control commands. startConnect fetches a channel config on an AsyncTask.
 * Its onPostExecute builds the peer connection factory and local tracks, then hands off to an
 * executor thread that opens signaling and sends an SDP offer. The peer connection and its data
 * channel are created lazily inside createSdpOffer. Once the local data channel reaches OPEN, a
 * request command is sent and the 60-second failure timer is cancelled. Remote commands such as
 * resume, pause and stop then drive the tracks, broadcasts and EventBus events, and handleDestroy
 * tears everything down once on the UI thread.
 */
package com.nd.cordova.activcast.plugin.kinesis.target34;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.nd.casting.sender.util.SystemUtil;
import com.nd.cordova.activcast.plugin.MessageEvent;
import com.nd.cordova.activcast.plugin.kinesis.ChannelConfig;
import com.nd.cordova.activcast.plugin.kinesis.cmd.DataChannelCmd;
import com.nd.cordova.activcast.plugin.kinesis.service.KinesisService;
import com.nd.cordova.activcast.plugin.kinesis.util.IceServerUtils;
import com.nd.cordova.activcast.plugin.kinesis.util.JsonHelper;
import com.nd.cordova.activcast.plugin.kinesis.util.SystemUtils;
import com.nd.cordova.activcast.plugin.signaling.SignalingListener;
import com.nd.cordova.activcast.plugin.signaling.model.Event;
import com.nd.cordova.activcast.plugin.signaling.model.Message;
import com.nd.cordova.activcast.plugin.signaling.tyrus.SignalingServiceWebSocketClient;
import com.nd.cordova.activcast.plugin.webrtc.KinesisVideoPeerConnection;
import com.nd.cordova.activcast.plugin.webrtc.KinesisVideoSdpObserver;

import java.lang.reflect.Constructor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Holds one casting session's WebRTC objects in fields shared by the AsyncTask callback, the
 * signaling executor, WebRTC observer threads and the UI thread; handleDestroy nulls each one as
 * it disposes it.
 */
public class PromKinesisClient implements IVideoStreamer {
    private static final String TAG = "PromKinesisClient";
    /**
     * Frame-rate cap written into the send encoding built in createSdpOffer.
     */
    private static final int VIDEO_FPS = 25;
    private static final boolean ENABLE_H264_HIGH_PROFILE = true;

    private static final boolean ENABLE_INTEL_VP8_ENCODER = true;
    /**
     * Upper bound in bits per second passed to setBitrate, above the 4,000,000 minimum and
     * 5,000,000 start values used there.
     */
    private static final int MAXBITRATE = 60000000;
    /**
     * Sample rate and PCM encoding given to the audio device module, which is only built on
     * Android 10 and above.
     */
    private static final int RECORDER_AUDIO_SAMPLE_RATE = 48000;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static final String LOCAL_MEDIA_STREAM_LABEL = "KvsLocalMediaStream";

    private static final String VideoTrackID = "KvsVideoTrack";
    private static final String AudioTrackID = "KvsAudioTrack";
    private static final String CHANNEL_ID = "WebRtcDataChannel";

    private String servantUserId;
    private String servantUserName;
    private String clientGuid;
    private ApplyChannelTask applyChannelTask;
    private EglBase rootEglBase = null;
    /**
     * Static, so one signaling client is shared by every instance of the class; volatile so the
     * executor thread that sets it and the UI thread that clears it agree on its value.
     */
    private static volatile SignalingServiceWebSocketClient client;
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Outgoing video size reported to the viewer in the request command; both values are computed
     * in startConnect.
     */
    private static int VIDEO_SIZE_WIDTH;
    private static int VIDEO_SIZE_HEIGHT;

    private VideoSource videoSource;
    private VideoTrack localVideoTrack;

    private AudioSource audioSource;
    private AudioTrack localAudioTrack;

    private PeerConnectionFactory peerConnectionFactory;

    private static VideoCapturer videoCapturer;
    // 管理音频设备的service
    private AudioManager audioManager;
    private int originalAudioMode;
    private boolean originalSpeakerphoneOn;

    /**
     * Thread pool handed to the signaling client; it is recreated on each initWsConnection call
     * and shut down in handleDestroy.
     */
    private ExecutorService SignalingExecutor;
    private ChannelConfig channelConfig;
    private PeerConnection localPeer;
    /**
     * Static data channel labelled "command"; its OPEN state gates the request, stop and exit
     * commands and the 60-second close timer.
     */
    private static DataChannel localDataChannel;
    private MediaStream localMediaStream;
    /**
     * Client id of the peer whose offer arrived; used as the recipient for answers and ICE
     * candidates.
     */
    private String recipientClientId;
    private List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
    private boolean gotException = false;
    private Boolean master = false;
    /**
     * Computed once at construction; only the Android 10 flag is read here, gating the audio
     * device module and the audio track.
     */
    private boolean isAndroid12above = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    private boolean isAndroid10above = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Optional external recorder that onRead pulls samples from; pause and handleDestroy stop it
     * and set it to null.
     */
    private AudioRecord audioRecorder;
    /**
     * Silence source used by onRead while no recorder is attached; allocated only on Android 10
     * and above.
     */
    private byte[] emptyAudioBuffer;
    private SurfaceTextureHelper surfaceTextureHelper;

    private ScheduledExecutorService mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private boolean hasCreateCaptureIntent = false;
    /**
     * Makes handleDestroy run once per session; startConnect resets it, and onPostExecute checks
     * it so a late channel fetch builds nothing.
     */
    private boolean destroyHandled = false;

    private Runnable closeRunner = null;
    /**
     * new Handler() binds to the Looper of the thread that constructs the client, so closeRunner
     * runs there; that thread must have a Looper.
     */
    private Handler closeHandler = new Handler();

    private Runnable videoCaptureRunner = null;
    private Handler videoCaptureHandler = new Handler();

    private Context mContext;

    /**
     * Only the context is stored; all session state is created by startConnect.
     */
    public PromKinesisClient(Context context){
        this.mContext = context;
    }
    /**
     * Order matters: sizes and the EGL context must exist before applyChannel, because
     * onPostExecute reads rootEglBase and returns early when it is null.
     */
    public void startConnect(String servantUserId, String servantUserName, String clientGuid, int screenHeight, int screenWidth) {
        this.servantUserId = servantUserId;
        this.servantUserName = servantUserName;
        this.clientGuid = clientGuid;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        // With the flag set the width is 720, and the height keeps the screen's aspect ratio. For
        // a 1080x2400 screen, 720 / 1080.0 = 0.667, and 2400 * 0.667 gives 1600 after truncation.
        VIDEO_SIZE_WIDTH = ENABLE_INTEL_VP8_ENCODER ? 720 : 640;
        VIDEO_SIZE_HEIGHT = (int) (screenHeight * (VIDEO_SIZE_WIDTH / (double) screenWidth));
        // Mandatory to initialize this opengl graphics pipeline for remote view
        rootEglBase = EglBase.create();
        destroyHandled = false;

        applyChannel(servantUserId);

        // Watchdog armed for 60 seconds: if a data channel exists then but is not OPEN, it posts a
        // casting failure and tears down. If no data channel exists yet, it does nothing. The OPEN
        // handler in addDataChannelToLocalPeer removes it.
        closeRunner = new Runnable() {
            @Override
            public void run() {
                if (localDataChannel != null &&
                        localDataChannel.state() != null &&
                        localDataChannel.state().toString() != "OPEN") {
                    Log.d(TAG, "closeRunner run");
                    EventBus.getDefault().post(new MessageEvent("activeCast.handleCastingFailed"));
                    handleDestroy();
                }
            }
        };
        // close connect > 60s 关闭连接 1分钟
        closeHandler.postDelayed(closeRunner, 60000);
    }

    @Override
    public VideoSource getVideoSource() {
        return videoSource;
    }

    @Override
    public VideoTrack getVideoTrack() {
        return localVideoTrack;
    }

    @Override
    public AudioSource getAudioSource() {
        return audioSource;
    }

    @Override
    public AudioTrack getAudioTrack() {
        return localAudioTrack;
    }


    /**
     * Attaching a recorder switches onRead from feeding silence to reading real samples.
     */
    public void setAudioRecorder(AudioRecord audioRecorder) {
        this.audioRecorder = audioRecorder;
    }



    /**
     * Fetches the channel config off the main thread; onPostExecute then runs on the main thread
     * to build the media pipeline.
     */
    private class ApplyChannelTask extends AsyncTask<String, String, ChannelConfig> {

        @Override
        protected ChannelConfig doInBackground(String... servantUserId) {
            try {
                return KinesisService.getChannel(servantUserId[0]);
            } catch (Exception e) {
                Log.e(TAG, "Apply Channel failed.", e);
                EventBus.getDefault().post(new MessageEvent("activeCast.handleCastingFailed"));
                return null;
            }
        }

        @Override
        protected void onPostExecute(ChannelConfig channelConfig) {
            Log.d(TAG, "onPostExecute." + channelConfig);
            // A null rootEglBase or a set destroyHandled flag means the session was torn down while
            // the fetch ran, so nothing is built.
            if (channelConfig == null || rootEglBase == null || destroyHandled) {
                return;
            }

            PromKinesisClient.this.channelConfig = channelConfig;

            // The STUN server is listed first, followed by every TURN server;
            // createLocalPeerConnection builds its RTC configuration from this list.
            peerIceServers = IceServerUtils.mapForPeer(Arrays.asList(channelConfig.getStunServer()));
            peerIceServers.addAll(IceServerUtils.mapForPeer(channelConfig.getTurnServers()));

            // WebRTC's global initialization must run before any PeerConnectionFactory is built.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(mContext.getApplicationContext())
                            .createInitializationOptions());


            // Stays null below Android 10, so the factory gets no custom audio module and no audio
            // track is made; later code guards localAudioTrack for null.
            JavaAudioDeviceModule audioDeviceModule = null;
            if (isAndroid10above) {
                // Hardware echo cancelling and noise suppression are disabled, and input is
                // stereo, so captured audio passes through without voice processing.
                audioDeviceModule = JavaAudioDeviceModule.builder(mContext.getApplicationContext())
                        .setAudioFormat(RECORDER_AUDIO_ENCODING)
                        .setSampleRate(RECORDER_AUDIO_SAMPLE_RATE)
                        .setUseStereoInput(true) // 立体声
                        .setUseHardwareAcousticEchoCanceler(false)
                        .setUseHardwareNoiseSuppressor(false)
                        .setSamplesReadyCallback(new JavaAudioDeviceModule.SamplesReadyCallback() {
                            @Override
                            public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {

                            }

                            @Override
                            public int onRead(ByteBuffer audioBuffer, int bytesRead) {
                                // Feed silence while no recorder is attached. The field is read
                                // once, since pause and handleDestroy clear it on other threads.
                                AudioRecord recorder = audioRecorder;
                                // Silence path: clear resets position to 0, then bytesRead zero
                                // bytes are copied. bytesRead must not exceed the 3840-byte length
                                // of emptyAudioBuffer.
                                if (recorder == null) {
                                    ((Buffer) audioBuffer).clear();
                                    audioBuffer.put(emptyAudioBuffer, 0, bytesRead);
                                    return bytesRead;
                                }
                                return recorder.read(audioBuffer, bytesRead);
                            }
                        })
                        .createAudioDeviceModule();
                emptyAudioBuffer = new byte[3840];
            }

            // Video is encoded in software; the EGL context is used only by the decoder factory.
            SoftwareVideoEncoderFactory videoEncoderFactory = new SoftwareVideoEncoderFactory();

            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext()))
                    .setVideoEncoderFactory(videoEncoderFactory)
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory();

            // Create a VideoSource instance
            videoSource  = peerConnectionFactory.createVideoSource(true);

            localVideoTrack = peerConnectionFactory.createVideoTrack(VideoTrackID, videoSource);

            // These constraints turn off WebRTC's own audio processing, matching the disabled
            // hardware effects in the device module.
            if (isAndroid10above) {
                MediaConstraints audioConstraints = new MediaConstraints();
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "false"));

                audioSource  = peerConnectionFactory.createAudioSource(audioConstraints);

                localAudioTrack = peerConnectionFactory.createAudioTrack(AudioTrackID, audioSource);
            }

            // Signaling connects on the pool thread, because initWsConnection and the SDP offer it
            // triggers must not block the main thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    startWsConnection();
                }
            });
        }
    }

    /**
     * AsyncTask.execute throws if the task was already started or must run on a thread where that
     * is allowed; any such error is rethrown as a RuntimeException.
     */
    private void applyChannel(String servantUserId) throws RuntimeException {
        Log.d(TAG, "applyChannel call");
        applyChannelTask = new ApplyChannelTask();
        try {
            applyChannelTask.execute(servantUserId);
        } catch (Exception e) {
            throw new RuntimeException("Apply channel failed", e);
        }
    }

    /**
     * Runs on an executor thread. It connects to the signed signaling URL, and while master is
     * false it sends an offer as the viewer; a failed connection sets gotException and stops
     * before the offer.
     */
    private void initWsConnection() {
        Log.e(TAG, "initWsConnection()");
        final String wssUrl = KinesisService.urlEncodeQuery(channelConfig.getSignedUri()).toString();
        // Callbacks arrive on the signaling executor's threads and read localPeer without locking;
        // each one returns early while no peer exists.
        final SignalingListener signalingListener = new SignalingListener() {
            @Override
            public void onSdpOffer(final Event offerEvent) {
                // An offer is ignored until createSdpOffer has built localPeer.
                if (localPeer == null) {
                    return;
                }
                Log.d(TAG, "Received SDP Offer: Setting Remote Description ");
                final String sdp = Event.parseOfferEvent(offerEvent);
                localPeer.setRemoteDescription(new KinesisVideoSdpObserver(), new SessionDescription(SessionDescription.Type.OFFER, sdp));

                // Remembered before answering, because createSdpAnswer addresses its reply to this
                // client id.
                recipientClientId = offerEvent.getSenderClientId();

                Log.d(TAG, "Received SDP offer: Creating answer");
                createSdpAnswer();
            }

            @Override
            public void onSdpAnswer(final Event answerEvent) {
                Log.d(TAG, "SDP answer received from signaling");

                final String sdp = Event.parseSdpEvent(answerEvent);
                final SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                if(localPeer != null ){
                    localPeer.setRemoteDescription(new KinesisVideoSdpObserver(), sessionDescription);
                }
            }

            @Override
            public void onIceCandidate(final Event message) {
                if (localPeer == null) {
                    Log.d("localPeer null","localPeer null");
                    return;
                }
                Log.d(TAG, "Received IceCandidate from remote ");
                final IceCandidate iceCandidate = Event.parseIceCandidate(message);
                if (iceCandidate != null) {
                    // addIceCandidate returns false when WebRTC rejects the candidate; the result
                    // is only logged.
                    boolean status = localPeer.addIceCandidate(iceCandidate);
                    Log.d(TAG, "Added ice candidate " + iceCandidate
                            + " " + (status ? "Successfully" : "Failed"));
                } else {
                    Log.e(TAG, "Invalid Ice candidate");
                }
            }

            @Override
            public void onError(Event errorMessage) {
                Log.e(TAG, "Received error message" + errorMessage);
            }

            @Override
            public void onException(Exception e) {
                Log.e(TAG, "Signaling client returned exception " + e.getMessage());
                gotException = true;
            }
        };

        if (wssUrl != null) {
            try {
                // A fresh 10-thread pool per connection; handleDestroy shuts it down even if the
                // client constructor threw.
                SignalingExecutor = Executors.newFixedThreadPool(10);
                client = new SignalingServiceWebSocketClient(wssUrl, signalingListener, SignalingExecutor);
                boolean connected = client.isOpen();
                Log.d(TAG, "Client connection " + (connected ? "Successful" : "Failed"));
            } catch (Exception e) {
                Log.e(TAG, "Error in connecting to signaling service" + e);
                gotException = true;
            }

            // Covers both a constructor exception and a client that was built but did not open.
            if (!isValidClient()) {
                Log.e(TAG, "Error in connecting to signaling service");
                gotException = true;
                return;
            }
            Log.d(TAG, "Client connected to Signaling service " + client.isOpen());

            if (!master) {
                Log.d(TAG, "Signaling service is connected: Sending offer as viewer to remote peer");
                createSdpOffer();
            }
        }
    }

    /**
     * Reads the static client once per condition; it is null before connection and after
     * handleDestroy.
     */
    private boolean isValidClient() {
        return client != null && client.isOpen();
    }

    /**
     * Needs localPeer and recipientClientId from onSdpOffer; the answer is set locally before it
     * is sent back over signaling.
     */
    private void createSdpAnswer() {
        if (localPeer == null) {
            return;
        }
        Log.e(TAG, "createSdpAnswer()");
        localPeer.createAnswer(new KinesisVideoSdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                Log.d(TAG, "Creating answer : success");
                super.onCreateSuccess(sessionDescription);
                localPeer.setLocalDescription(new KinesisVideoSdpObserver(), sessionDescription);
                final Message answerMessage = Message.createAnswerMessage(sessionDescription, master, recipientClientId);
                if (client != null) {
                    client.sendSdpAnswer(answerMessage);
                }
            }
        }, new MediaConstraints());
    }

    private void startWsConnection() {
        Log.d(TAG, "startWsConnection ");
        initWsConnection();
    }

    /**
     * Builds localPeer on demand, adds one send-only transceiver per track with a capped encoding,
     * then creates an offer with H264 moved to the front of the video codec list.
     */
    private void createSdpOffer() {
        Log.e(TAG, "createSdpOffer()");
        final MediaConstraints sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        // Create new peer
        Log.e(TAG, "localPeerv=" + localPeer);

        if (localPeer == null) {
            Log.e(TAG, "localPeerv null");
            createLocalPeerConnection();
        }
        // An exception anywhere in this block is only logged, and the offer is still created.
        List<String> streamIds = new ArrayList<>();
        List<RtpParameters.Encoding> sendEncodings = new ArrayList<>();
        try {
            // Reflection reaches the Encoding constructor taking rid, active and scale factor.
            // Here that is rid "high", active, and scale 1.0, so the video is not scaled down.
            Constructor<RtpParameters.Encoding> declaredConstructor = RtpParameters.Encoding.class.getDeclaredConstructor(String.class, boolean.class, Double.class);
            declaredConstructor.setAccessible(true);// 私有访问的开关
            RtpParameters.Encoding encoding = declaredConstructor.newInstance("high", true, 1.0);
            // A per-encoding cap of 5,120,000 bps at 25 fps, applied through the shared init
            // object.
            encoding.maxBitrateBps = 5120000;
            encoding.maxFramerate = VIDEO_FPS;
            sendEncodings.add(encoding);

            streamIds.add(localMediaStream.getId());
            // Both transceivers use the same init, so audio and video join the local stream's id
            // and share the encoding list.
            RtpTransceiver.RtpTransceiverInit init = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, streamIds, sendEncodings);
            localPeer.addTransceiver(localMediaStream.videoTracks.get(0), init);
            localPeer.addTransceiver(localMediaStream.audioTracks.get(0), init);
        }catch (Exception e){
            Log.e(TAG, "ERROR" + e);
        }

        // Create an offer SDP
        localPeer.createOffer(new KinesisVideoSdpObserver() {
            // Runs when WebRTC produces the offer: the SDP is rewritten before it becomes the
            // local description, so the sent offer and the local state match.
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {

                String modifiedSdp = preferH264(sessionDescription.description);
                SessionDescription modifiedOffer = new SessionDescription(sessionDescription.type, modifiedSdp);
                super.onCreateSuccess(modifiedOffer);
                localPeer.setLocalDescription(new KinesisVideoSdpObserver(), modifiedOffer);
                // The offer carries this device's UUID as sender; it is dropped with a log if the
                // signaling socket is not open.
                final Message offerMessage = Message.createOfferMessage(modifiedOffer, KinesisService.getUUID());
                if (isValidClient() && client != null) {
                    client.sendSdpOffer(offerMessage);
                } else {
                    Log.e(TAG, "connect websocket error");
                }
            }
        }, sdpConstraints);
    }

    /**
     * Called from createSdpOffer. It requires peerConnectionFactory and peerIceServers from
     * onPostExecute, and it adds the data channel and local stream right after the peer is built.
     */
    private void createLocalPeerConnection() {
        Log.d(TAG, "createLocalPeerConnection()");
        final PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(peerIceServers);

        // Bundle and RTCP-mux settings put all media on one transport. Continual gathering keeps
        // trickling candidates, each sent through onIceCandidate.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;

        // With overuse detection off, WebRTC will not lower resolution or frame rate under CPU
        // load.
        rtcConfig.enableCpuOveruseDetection = false;

        localPeer = peerConnectionFactory.createPeerConnection(rtcConfig, new KinesisVideoPeerConnection() {
            @Override
            public void onIceCandidate(final IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);

                // Candidates are addressed to recipientClientId, which is null until an offer has
                // been received.
                Message message = createIceCandidateMessage(iceCandidate);
                Log.d(TAG, "Sending IceCandidate to remote peer " + iceCandidate.toString());
                if (client != null) {
                    client.sendIceCandidate(message);
                }
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "onIceConnectionChange(): iceConnectionState1 = [" + iceConnectionState + "]");
                // FAILED maps to a casting failure event and CLOSED to a connection close event;
                // other states are only logged.
                if(iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    EventBus.getDefault().post(new MessageEvent("activeCast.handleCastingFailed"));
                } else if(iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
                    EventBus.getDefault().post(new MessageEvent("activeCast.handleConnectClose"));
                }

            }

            @Override
            public void onAddStream(final MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                Log.d(TAG, "Adding remote video stream (and audio) to the view");
            }

            @Override
            public void onDataChannel(DataChannel remoteDataChannel) {
                super.onDataChannel(remoteDataChannel);
                // Commands from the viewer arrive on the channel it opens, not on the local
                // "command" channel.
                remoteDataChannel.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onBufferedAmountChange(long previousAmount) {

                    }

                    @Override
                    public void onStateChange() {
                        Log.d(TAG, "Remote Data Channel onStateChange: state: " + remoteDataChannel.state().toString());
                    }

                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {
                        byte[] bytes;
                        // Heap buffers expose their backing array directly; direct buffers are
                        // copied from the current position to the limit.
                        if (buffer.data.hasArray()) {
                            bytes = buffer.data.array();
                        } else {
                            bytes = new byte[buffer.data.remaining()];
                            buffer.data.get(bytes);
                        }
                        String strData = new String(bytes, Charset.defaultCharset());
                        Log.d(TAG, "Received data channel message: " + strData);
                        // A malformed or failing command is logged, so the observer keeps
                        // receiving later messages.
                        try {
                            handleDataChannelMessage(strData);
                        } catch (Exception e) {
                            Log.e(TAG, "handle data channel message failed. " + strData, e);
                        }
                    }

                });
            }
        });

        if (localPeer != null) {
            // Sets the minimum, starting and maximum bitrates in bits per second: 4,000,000,
            // 5,000,000 and 60,000,000.
            final boolean isSuccess =  localPeer.setBitrate(4000000, 5000000, MAXBITRATE);
            Log.d(TAG, "bitrate" + (isSuccess ? "succeed" : "failed"));
            addDataChannelToLocalPeer();
            // Must come before the transceivers are added in createSdpOffer, because they take
            // their stream id and tracks from localMediaStream.
            addStreamToLocalPeer();
        }
    }

    /**
     * Encodes the candidate as JSON, then as URL-safe Base64 without padding or line breaks. The
     * sender id is empty when acting as master, and the device UUID otherwise.
     */
    private Message createIceCandidateMessage(IceCandidate iceCandidate) {
        Log.e(TAG, "createIceCandidateMessage()");
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String sdp = iceCandidate.sdp;

        // Construct the JSON string
        String jsonStr = "{\"candidate\":\"" + sdp + "\",\"sdpMid\":\"" + sdpMid +
                "\",\"sdpMLineIndex\":" + sdpMLineIndex + "}";
        String senderClientId = master ? "" : KinesisService.getUUID();
        return new Message("ICE_CANDIDATE", recipientClientId, senderClientId,
                new String(Base64.encode(jsonStr.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
    }

    private void addDataChannelToLocalPeer(){

        if (localPeer == null) {
            return;
        }
        Log.d(TAG, "Data channel addDataChannelToLocalPeer");
        DataChannel.Init dataChannelInit = new DataChannel.Init();
        // Default Init, so the channel is reliable and ordered; the remote peer's data channel
        // carries the commands coming back.
        localDataChannel = localPeer.createDataChannel("command", dataChannelInit);
        localDataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                Log.d(TAG, "Local Data Channel onBufferedAmountChange called with amount " + previousAmount);
            }

            @Override
            public void onStateChange() {
                String state = localDataChannel.state().toString();
                Log.d(TAG, "Local Data Channel onStateChange: state: " + state);

                // On OPEN the request command starts the session, and the watchdog is removed so
                // it cannot tear down a working connection.
                if(state == "OPEN") {
                    sendRequestCommand();
                    //接收到此OPEN消息退出close runnable
                    closeHandler.removeCallbacks(closeRunner);
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
            }
        });
    }

    /**
     * Tells the viewer who is casting and at what size. Example data: width 720, height 1600, and
     * versionName set to the integer app version code.
     */
    private void sendRequestCommand(){
        int versionCode = SystemUtil.getVersionCode(mContext.getApplicationContext());
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("clientGuid", clientGuid);
            jsonData.put("name", servantUserName);
            jsonData.put("width", VIDEO_SIZE_WIDTH);
            jsonData.put("height", VIDEO_SIZE_HEIGHT);
            jsonData.put("touchBackEnabled", false);
            jsonData.put("panelId", servantUserId);
            jsonData.put("osType", "android");
            jsonData.put("mobileOsType", "phone");
            jsonData.put("versionName", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload is serialized to a string and sent as the command's data field, so it ends
        // up as JSON inside JSON.
        String data = jsonData.toString();

        DataChannelCmd dataChannelCmd = new DataChannelCmd();
        dataChannelCmd.setCmd("request");
        dataChannelCmd.setData(data);
        sendCommand(dataChannelCmd);
    }

    private void sendCommand(DataChannelCmd dataChannelCmd){
        sendData(JsonHelper.toJson(dataChannelCmd,  DataChannelCmd.class));
    }

    /**
     * Copies the static field before sending, so it is read once even if handleDestroy clears it
     * meanwhile. The buffer is sent as text, and failures are only logged.
     */
    private void sendData(String data) {
        if (localDataChannel != null){
            DataChannel dataChannel = localDataChannel;
            boolean res = dataChannel.send(new DataChannel.Buffer(
                    ByteBuffer.wrap(data.getBytes(Charset.defaultCharset())),
                    false));
            Log.d(TAG, "send data channel: " + data + ". to receiver  result: " + res);
        }
    }

    /**
     * Moves the H264 payload type to the front of the m=video line's format list so it is the
     * preferred codec. SDP without an m=video line or any H264 line is returned unchanged.
     */
    public static String preferH264(String sdp) {
        String[] sdpLines = sdp.split("\r\n");
        int mLineIndex = -1;
        int h264LineIndex = -1;

        // The scan stops once both an m=video line and a line containing H264 have been seen; each
        // index holds the last match found before that point.
        for (int i = 0; i < sdpLines.length; i++) {
            if (sdpLines[i].startsWith("m=video")) {
                mLineIndex = i;
            } else if (sdpLines[i].contains("H264")) {
                h264LineIndex = i;
            }

            if (mLineIndex != -1 && h264LineIndex != -1) {
                break;
            }
        }

        if (mLineIndex != -1 && h264LineIndex != -1) {
            // From a line such as "a=rtpmap:102 H264/90000", the first token is "a=rtpmap:102" and
            // the text after its colon gives "102".
            String h264Payload = sdpLines[h264LineIndex].split(" ")[0].split(":")[1];
            String[] mLineArray = sdpLines[mLineIndex].split(" ");
            // The first three fields of an m line are media, port and protocol; the rest are
            // payload types. From "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102" the list is [96, 97,
            // 102].
            List<String> mLineList = new ArrayList<>(Arrays.asList(mLineArray).subList(3, mLineArray.length));
            int h264PayloadIndex = mLineList.indexOf(h264Payload);

            // The m line is rewritten only when the payload appears in it. In the example, [96,
            // 97, 102] becomes [102, 96, 97], giving "m=video 9 UDP/TLS/RTP/SAVPF 102 96 97".
            if (h264PayloadIndex != -1) {
                mLineList.remove(h264PayloadIndex);
                mLineList.add(0, h264Payload);

                sdpLines[mLineIndex] = String.join(" ", Arrays.copyOf(mLineArray, 3)) + " " + String.join(" ", mLineList);

                // split drops the trailing empty element, so the final CRLF is added back to keep
                // the SDP ending with a line break.
                sdp = String.join("\r\n", sdpLines) + "\r\n";
            }
        }

        return sdp;
    }

    /**
     * Only the orientation goes into the command; rotationDegree is not sent over the data
     * channel.
     */
    public void sendOrientationChangeCommand(int screenOrientation, int rotationDegree){
        Log.d(TAG, "sendOrientationChangeCommand");
        String orientationData = "{\"orientation\":" + screenOrientation + "}";

        DataChannelCmd dataChannelCmd = new DataChannelCmd();
        dataChannelCmd.setCmd("screen_orientation_changed");
        dataChannelCmd.setData(orientationData);

        sendCommand(dataChannelCmd);
    }

    /**
     * The quick "cmd" substring check skips parsing messages that cannot hold a command; a null
     * parse or a blank cmd is also ignored.
     */
    private void handleDataChannelMessage(String message) throws InterruptedException {
        if (StringUtils.isBlank(message) || !message.contains("cmd")) {
            return;
        }
        DataChannelCmd dataChannelCmd = JsonHelper.fromJson(message, DataChannelCmd.class);
        if (dataChannelCmd == null  || StringUtils.isBlank(dataChannelCmd.getCmd())) {
            return;
        }

        switch (dataChannelCmd.getCmd()) {
            // Resume removes any pending video capture callback and enables both tracks. It
            // broadcasts the casting intent only while hasCreateCaptureIntent is false, then
            // reports casting begin.
            case "resume":
                if (videoCaptureRunner != null) {
                    videoCaptureHandler.removeCallbacks(videoCaptureRunner);
                }
                localVideoTrack.setEnabled(true);
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(true);
                }
                if (!hasCreateCaptureIntent) {
                    Intent castingIntent = new Intent();
                    castingIntent.setAction("action.KinesisCasting");
                    mContext.sendBroadcast(castingIntent);
                }
                EventBus.getDefault().post(new MessageEvent("activeCast.handleCastingBegin"));
                break;

            // Pause disables the tracks and releases the recorder, so onRead falls back to
            // silence. It then posts casting end and broadcasts the end intent.
            case "pause":
                localVideoTrack.setEnabled(false);
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(false);
                }
                if (audioRecorder != null) {
                    try {
                        audioRecorder.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to stop webrtc audio record. ", e);
                    }
                    audioRecorder = null;
                }
                EventBus.getDefault().post(new MessageEvent("activeCast.handleCastingEnd"));
                Intent castingEndIntent = new Intent();
                castingEndIntent.setAction("action.KinesisCasting.End");
                mContext.sendBroadcast(castingEndIntent);
                break;

            case "waiting":
                EventBus.getDefault().post(new MessageEvent("activeCast.handleConnectSuccess"));
                break;

            // The stop path sends a stop command back if the channel is still OPEN, then tears the
            // session down.
            case "stop":
                disConnect();
                break;
            case "stop_casting_use_new_behavior":
                EventBus.getDefault().post(new MessageEvent("stop_casting_use_new_behavior"));
                break;
            default:
                Log.w(TAG, "unknown cmd: " + dataChannelCmd.getCmd() + ", message: " + message);
        }
    }


    /**
     * The tracks must already exist from onPostExecute. The audio track is added only on Android
     * 10 and above, where one was created.
     */
    private void addStreamToLocalPeer() {
        Log.e(TAG, "addStreamToLocalPeer()");
        localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_STREAM_LABEL);
        Boolean ret = localMediaStream.addTrack(localVideoTrack);
        if (!ret) {
            Log.e(TAG, "Add video track failed");
        }

        if (localAudioTrack != null) {
            ret = localMediaStream.addTrack(localAudioTrack);
            if (!ret) {
                Log.e(TAG, "Add audio track failed");
            }
        }
    }

    /**
     * Sends "stop" without data, and only when the local channel reports OPEN; otherwise nothing
     * is sent.
     */
    public void sendStopCommand() {
        Log.d(TAG, "");
        if (localDataChannel != null){
            String state = localDataChannel.state().toString();
            Log.d(TAG, state);
            if(state == "OPEN") {
                Log.d(TAG, "sendStopCommand");
                DataChannelCmd dataChannelCmd = new DataChannelCmd();
                dataChannelCmd.setCmd("stop");
                sendCommand(dataChannelCmd);
            }
        }
    }

    /**
     * Notify the remote viewer that the app is leaving the casting context,
     * so it can return to its waiting room.
     */
    public void sendExitToWaitingRoomCommand() {
        Log.d(TAG, "sendExitToWaitingRoomCommand");
        if (localDataChannel != null && localDataChannel.state() != null) {
            String state = localDataChannel.state().toString();
            Log.d(TAG, "Local Data Channel state: " + state);
            if ("OPEN".equals(state)) {
                DataChannelCmd dataChannelCmd = new DataChannelCmd();
                dataChannelCmd.setCmd("exit_to_waiting_room");
                dataChannelCmd.setData("{}");
                sendCommand(dataChannelCmd);
                Log.d(TAG, "exit_to_waiting_room command sent via Kinesis");
            } else {
                Log.w(TAG, "Data channel not open; cannot send exit_to_waiting_room");
            }
        } else {
            Log.w(TAG, "Data channel unavailable; cannot send exit_to_waiting_room");
        }
    }

    /**
     * Synchronized, so concurrent calls run one at a time. The stop command goes out before
     * handleDestroy disposes the data channel, and the capture foreground service is stopped last.
     */
    public synchronized void disConnect(){
        Log.d(TAG, "disConnect///");
        sendStopCommand();
        EventBus.getDefault().post(new MessageEvent("activeCast.handleConnectClose"));
        handleDestroy();
        final Intent intentService = new Intent(mContext, CaptureFGServiceTarget34.class);
        mContext.stopService(intentService);
    }

    /**
     * The flag is set on the calling thread before the UI-thread work is posted, so a second call
     * returns at once even before the first teardown has run.
     */
    public void handleDestroy() {
        if(destroyHandled) return;
        destroyHandled = true;

        // Removing the watchdog first keeps it from firing into a session that is already being
        // torn down.
        if(closeRunner != null) {
            closeHandler.removeCallbacks(closeRunner);
        }

        SystemUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "handleDestroy ");
                hasCreateCaptureIntent = false;
                // Cancelling the fetch task keeps it from running, or if it already ran,
                // onPostExecute still sees destroyHandled and builds nothing.
                ApplyChannelTask task = applyChannelTask;
                if (task != null) {
                    applyChannelTask = null;
                    task.cancel(true);
                }

                // Each field is copied, set to null, then disposed, so callbacks on other threads
                // see null instead of a disposed object.
                final PeerConnection localConnection = localPeer;
                if (localConnection != null) {
                    localPeer = null;
                    Log.d(TAG, "localConnection " + localConnection);
                    localConnection.dispose();
                }
                final DataChannel dataChannel = localDataChannel;
                if (dataChannel != null) {
                    localDataChannel.unregisterObserver();
                    localDataChannel = null;
                    Log.d(TAG, "dataChannel " + dataChannel);
                    dataChannel.dispose();
                }

                final MediaStream mediaStream = localMediaStream;
                if (mediaStream != null) {
                    localMediaStream.removeTrack(localVideoTrack);
                    if (localAudioTrack != null) {
                        localMediaStream.removeTrack(localAudioTrack);
                    }
                    localMediaStream = null;
                    mediaStream.dispose();
                }
                // Tracks are disposed after the stream and peer connection that used them, and
                // sources after their tracks.
                final VideoTrack vTrack = localVideoTrack;
                if (vTrack != null) {
                    localVideoTrack = null;

                    vTrack.dispose();
                }
                final AudioTrack aTrack = localAudioTrack;
                if (aTrack != null) {
                    localAudioTrack = null;
                    aTrack.dispose();
                }
                final VideoSource vSource = videoSource;
                if (vSource != null) {
                    vSource.dispose();
                    videoSource = null;
                }
                final AudioSource aSource = audioSource;
                if (aSource != null) {
                    aSource.dispose();
                    audioSource = null;
                }
                final VideoCapturer capturer = videoCapturer;
                if (capturer != null) {
                    try {
                        capturer.stopCapture();
                        capturer.dispose();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to stop webrtc video capture. ", e);
                    }
                    videoCapturer = null;
                }
                // The recorder is stopped before its field is cleared, so onRead switches to
                // silence.
                final AudioRecord record = audioRecorder;
                if (record != null) {
                    try {
                        audioRecorder.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to stop webrtc audio record. ", e);
                    }
                    audioRecorder = null;
                }
                final SignalingServiceWebSocketClient signalingClient = client;
                if (signalingClient != null) {
                    client = null;
                    signalingClient.disconnect();
                }
                // Shut down even when the signaling client could not be created.
                if (SignalingExecutor != null) {
                    SignalingExecutor.shutdown();
                }
                // The factory and EGL context are released after everything created from them has
                // been disposed.
                final PeerConnectionFactory factory = peerConnectionFactory;
                if (factory != null) {
                    peerConnectionFactory = null;
                    factory.dispose();
                }
                final EglBase eglBase = rootEglBase;
                if (eglBase != null) {
                    rootEglBase = null;
                    eglBase.release();
                }
                // Clearing the list lets the next session's onPostExecute rebuild the ICE servers
                // from its new channel config.
                peerIceServers.clear();
            }
        });
    }

    /**
     * The viewer is told about the new orientation first, then the capture service receives the
     * orientation and rotation degree through its intent extras.
     */
    public void changeOrientation(int screenOrientation, int rotationDegree) {
        sendOrientationChangeCommand(screenOrientation, rotationDegree);
        final Intent intentService = new Intent(mContext, CaptureFGServiceTarget34.class);
        intentService.setAction("kinesis.casting.orientation.change");
        intentService.putExtra("orientation", screenOrientation);
        intentService.putExtra("rotationDegree", rotationDegree);
        mContext.startService(intentService);
    }
}
