/*
 * Runs an Android service that captures the screen and, from Android 10, played-back audio through
 * a single MediaProjection, handing encoded video to the DataCapture singleton and PCM audio to
 * the AudioCapture singleton. Intent actions start and stop each stream: every start spawns a
 * worker thread that polls every 20 ms until the matching capture singleton reports END, and only
 * then begins producing data. Video goes from a VirtualDisplay into a SurfaceTexture, is redrawn
 * with a rotation matrix onto an EGL surface that feeds an AVC MediaCodec encoder, and the
 * encoder's asynchronous callback copies each output buffer out with a timestamp. The volatile
 * state fields, one shared start time and a class-level lock between the render loop and the
 * rotation thread tie these threads together. The projection is stopped only when both video and
 * audio have ended.
 */
package com.torbemex.innercaller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.api.IStreamServiceCallback;
import com.nd.adhoc.core.api.remotescreen.api.ScreenMonitorCallbackManager;
import com.nd.adhoc.core.api.screencast.AdhocScreencastApi;
import com.nd.mediacodec.Sei;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

public class ScreenCaptureStreamService extends Service {
    /**
     * Must be assigned before any start intent arrives, because onStartCommand calls
     * getMediaProjection on it directly; onDestroy sets it back to null.
     */
    public static MediaProjectionManager mMediaProjectionManager = null;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Main-thread handler on which the Android 14 projection callback is delivered, so onStop runs
     * on the main thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final String TAG = "ScreenCaptureStream";
    private static final int IFRAME_INTERVAL = 5;           //默认关键帧间隔(单位秒)

    private static final int SMT_OLD_COMPAT = 0;           //screen mode type
    private static final int SMT_AUTO_ROTATE = 3;          //screen mode type
    /**
     * Passed as the first argument of Sei.Native_Pack, paired with an angle of 0 for portrait and
     * 90 for landscape.
     */
    private static final int OT_Portrait = 0;              //自然方向是Portrait
    private static final int OT_Landscape = 1;             //自然方向是Landscape

    private MediaProjection mMediaProjection = null;
    private VirtualDisplay mVirtualDisplay = null;
    private int mDensityDpi;
    private int mLongSide;
    private int mShortSide;
    /**
     * Both singletons double as handshakes: a worker sets their status to RUNNING and waits until
     * it reads END before it starts producing.
     */
    private DataCapture mDataCapture = DataCapture.getInstance();
    private AudioCapture mAudioCapture = AudioCapture.getInstance();
    private MediaCodec mMediaCodecEncoder = null;
    private Surface mSurface = null;
    /**
     * The field is volatile because it is written by the command thread and read by the worker
     * threads.
     */
    private volatile int mVideoState = MEDIA_STATE_END;
    /**
     * The order matters: checks of the form "<= RUNNING" treat INIT and RUNNING as live, and ">
     * RUNNING" means END, for these fields and for the capture singletons' status.
     */
    private final static int MEDIA_STATE_INIT = 0;
    private final static int MEDIA_STATE_RUNNING = 1;
    private final static int MEDIA_STATE_END = 2;
    private Thread mVideoThread = null;
    /**
     * -1 means no time base yet; audio and video share it so their timestamps start from the same
     * moment, and it goes back to -1 whenever the projection is stopped.
     */
    private long mStartTime = -1;
    /**
     * Poll interval in milliseconds for the rotation thread: 0 when the encoder handshake is
     * already done, 50 while it is still pending.
     */
    private int mSleepTime = 0;
    /**
     * Both stay -1 until a start_video intent sets them.
     */
    private int mScreenMode = -1;
    private int mFps = -1;

    private int mTexId;
    private final float[] mMatrix = new float[32];
    /**
     * Receives the SurfaceTexture's transform for the latest frame, refreshed on every pass of the
     * render loop.
     */
    private final float[] mStMatrix = new float[16];
    private SurfaceTexture mSourceTexture;
    private GLDrawer2D mDrawer;
    private CodecInputSurface mInputSurface;
    /**
     * Rotation about the z axis applied when drawing each frame: 0 degrees for rotations 0 and
     * 180, 90 degrees for 90 and 270.
     */
    float[] mMvpMatrix = new float[16];
    /**
     * Last Surface.ROTATION_* value acted on; the rotation thread compares against it to skip
     * configuration changes that leave the rotation unchanged.
     */
    private int mRotation;
    /**
     * Written by the render loop and the codec callback, and read by the rotation thread to stamp
     * its orientation packets.
     */
    private long mCurrPresentationTimeNs;

    private AudioRecord mRecorder = null;
    private volatile int mAudioState = MEDIA_STATE_END;           //结束状态
    private Thread mAudioThread = null;
    private int mSampleRate = -1;
    private int mChannel = -1;
    /**
     * Size in bytes of the AudioRecord buffer; because samples are 16-bit, reads use mBlockSize /
     * 2 shorts, for example 4096 bytes gives 2048 samples.
     */
    private int mBlockSize = -1;

    /**
     * Counts sync-frame checks since the last forced sync frame; forceSyncFrame resets it to 0.
     */
    private int mForceSyncCount = 0;
    /**
     * Orientation packet built in createVirtualDisplay and queued once, after the second non-empty
     * encoder output buffer.
     */
    private byte[] sei_info;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started with intents, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default super.onStartCommand result is sticky, so the system may restart the service
        // with a null intent; that case does nothing.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand, action: " + action);

        // An intent with no action throws here, because requireNonNull rejects the null before the
        // switch runs.
        switch (Objects.requireNonNull(action)) {
            case "start_video": {
                // Auto-rotate is the default mode; fps stays -1 when the extra is missing.
                mScreenMode = intent.getIntExtra("screen_mode", SMT_AUTO_ROTATE);
                mFps = intent.getIntExtra("fps", -1);
                Log.i(TAG, "screen_mode:" + mScreenMode + ", fps:" + mFps);
                int resultCode = intent.getIntExtra("code", -1);
                Intent resultData = intent.getParcelableExtra("data");
                if (resultData != null) {
                    // One projection serves both streams; whichever start comes first creates it,
                    // and a later start of either kind reuses it.
                    if (mMediaProjection == null) {
                        //调用getMediaProjection之前要先调用startForeground
                        startForegroundNotification();
                        mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, Objects.requireNonNull(resultData));
                    }
                    // A new video worker thread is started even when the projection already
                    // exists.
                    startProjection();
                } else {
                    Log.e(TAG, "No permission data provided for start_video");
                    stopSelf();
                }
                break;
            }
            case "stop_video": {
                stopProjection();
                break;
            }
            case "start_audio": {
                //只有android 10才支持音频的抓取。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Below Android 10 both audio actions are ignored entirely, including the
                    // foreground notification.
                    mSampleRate = intent.getIntExtra("sample_rate", -1);
                    mChannel = intent.getIntExtra("channel", -1);
                    mBlockSize = intent.getIntExtra("block_size", -1);
                    Log.i(TAG, "sample_rate: " + mSampleRate + ", channel: " + mChannel
                            + ", block_size: " + mBlockSize);
                    int resultCode = intent.getIntExtra("code", -1);
                    Intent resultData = intent.getParcelableExtra("data");
                    if (resultData != null) {
                        if (mMediaProjection == null) {
                            //调用getMediaProjection之前要先调用startForeground
                            startForegroundNotification();
                            mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, Objects.requireNonNull(resultData));
                        }
                        startRecording();
                    } else {
                        Log.e(TAG, "No permission data provided for start_audio");
                        stopSelf();
                    }
                }
                break;
            }
            case "stop_audio": {
                //只有android 10才支持音频的抓取。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    stopRecording();
                }
                break;
            }
            default: {
                Log.w(TAG, "unhandled action: " + action);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // Tells DataCapture the service is open, then notifies any injected callback so outside
        // code can hold this service instance.
        DataCapture.getInstance().serviceOpened();
        IStreamServiceCallback callback = ScreenMonitorCallbackManager.instance.getInjectedCallback();
        if (callback != null) {
            callback.onServiceStart(this);
        }
        Log.d(TAG, "onCreate End");
    }

    private void startForegroundNotification() {
        // Below Android 10 no notification is posted and the service is not moved to the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String NOTIFICATION_CHANNEL_ID = "channel_id";
            String channelName = "channel_title";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder
                    .setContentTitle("content_title")
                    .setContentText("content_text")
                    .build();
            // From Android 14 startForeground must name the foreground service types; this call
            // declares media projection and microphone together.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification);
            } else {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }
        }
        Log.d(TAG, "startForegroundNotification end");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Capture still running is stopped first; the last of the two also stops the projection.
        if (mVideoState != MEDIA_STATE_END) {
            stopProjection();
        }
        if (mAudioState != MEDIA_STATE_END) {
            stopRecording();
        }
        // Clears both the instance projection and the static manager, so a later start needs the
        // manager to be assigned again.
        mMediaProjection = null;
        mMediaProjectionManager = null;
        IStreamServiceCallback callback = ScreenMonitorCallbackManager.instance.getInjectedCallback();
        if (callback != null) {
            callback.onServiceDisconnect(this);
        }
        super.onDestroy();
        Log.d(TAG, "onDestroy-End");
    }

    private void startProjection() {
        // INIT is set before the thread starts, so a stop_video that arrives in the meantime can
        // still switch it to END.
        mVideoState = MEDIA_STATE_INIT;
        mVideoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns when the state is already END, which means a stop arrived before the
                // thread got to run.
                if (mVideoState > MEDIA_STATE_RUNNING) {
                    Log.i(TAG, "video need to stop before start!!!");
                    return;
                }
                Log.i(TAG, "MediaProjection is ready, starting projection!");
                // Sets up the encoder, the EGL context on this thread and the virtual display, and
                // promotes the state from INIT to RUNNING.
                createVirtualDisplay();
                mDataCapture.setStatus(MEDIA_STATE_RUNNING);
                //直接在这里启动视频报文的发送
                while (mVideoState <= MEDIA_STATE_RUNNING) {
                    // DataCapture's status reading END is the signal to begin encoding; until then
                    // the loop sleeps 20 ms per pass and ends when a stop sets END.
                    if (mDataCapture.getStatus() == MEDIA_STATE_END) {
                        Log.i(TAG, "video start encode");
                        mDataCapture.setRange(mLongSide, mShortSide, MEDIA_STATE_RUNNING);
                        try {
                            // A start failure is only printed; the render loop still runs
                            // afterwards.
                            mMediaCodecEncoder.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Blocks this thread until the video state leaves RUNNING; the EGL context
                        // made current in createVirtualDisplay is used here, on the same thread.
                        handleInputStream();
                        return;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "video need to stop");
            }
        });
        mVideoThread.start();
    }

    private void stopProjection() {
        synchronized (this) {
            // Written under the same lock that createVirtualDisplay uses for its INIT-to-RUNNING
            // step, so END cannot be overwritten by that step.
            mVideoState = MEDIA_STATE_END;
        }
        if (mVideoThread != null) {
            try {
                // Blocks the calling thread until the render loop has exited, so the GL and codec
                // objects below are no longer in use when they are released.
                mVideoThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Resets the handshake to INIT so the next start waits for END again.
        mDataCapture.setStatus(MEDIA_STATE_INIT);
        // mDrawer is set only once createVirtualDisplay has built the encoder, EGL surface and
        // texture, so it marks that there is something to release.
        if (null != mDrawer) {
            releaseVirtualDisplay();
        }
        // mVideoState is END at this point, so whether the projection stops depends on audio
        // having ended as well.
        if (mMediaProjection != null && mVideoState == MEDIA_STATE_END && mAudioState == MEDIA_STATE_END) {
            mMediaProjection.stop();
            mMediaProjection = null;
            mStartTime = -1;
        }
    }

    private void startRecording() {
        // Same pattern as startProjection: INIT first, so a stop that comes before the thread runs
        // leaves END and the thread returns at once.
        mAudioState = MEDIA_STATE_INIT;
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mAudioState > MEDIA_STATE_RUNNING) {
                    Log.i(TAG, "audio need to stop before start!!!");
                    return;
                }
                Log.i(TAG, "MediaProjection is ready, starting audio recording!");
                // Captures other apps' playback with usage media, unknown or game; other usages
                // are not recorded.
                AudioPlaybackCaptureConfiguration config =
                        new AudioPlaybackCaptureConfiguration.Builder(mMediaProjection)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME).build();
                int channel;
                // The channel extra is a count: 1 gives mono, 2 gives stereo, and any other value
                // gives the platform default mask.
                if (mChannel == 1) {
                    channel = AudioFormat.CHANNEL_IN_MONO;
                } else if (mChannel == 2) {
                    channel = AudioFormat.CHANNEL_IN_STEREO;
                } else {
                    channel = AudioFormat.CHANNEL_IN_DEFAULT;
                }
                AudioFormat audioFormat = new AudioFormat.Builder()
                        .setEncoding(RECORDER_AUDIO_ENCODING)
                        .setSampleRate(mSampleRate)
                        .setChannelMask(channel)
                        .build();
                // Throws if the format or buffer size is not accepted; the exception leaves the
                // thread, so audio never reaches RUNNING.
                mRecorder = new AudioRecord.Builder()
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(mBlockSize)
                        .setAudioPlaybackCaptureConfig(config)
                        .build();
                // A stop_audio that came while the recorder was built has set END, which stays.
                synchronized (ScreenCaptureStreamService.this) {
                    if (mAudioState == MEDIA_STATE_INIT) {
                        mAudioState = MEDIA_STATE_RUNNING;
                    }
                }
                // After prepareAudio the status is set to RUNNING, and the loop below waits for
                // AudioCapture to report END before recording starts.
                mAudioCapture.prepareAudio();
                mAudioCapture.setAudioStatus(MEDIA_STATE_RUNNING);
                //直接在这里启动语音报文的发送
                while (mAudioState <= MEDIA_STATE_RUNNING) {
                    // Polled every 20 ms; a stop_audio that sets END ends the wait without
                    // recording.
                    if (mAudioCapture.getAudioStatus() == MEDIA_STATE_END) {
                        Log.i(TAG, "audio start capture");
                        try {
                            if (mRecorder == null) {
                                Log.e(TAG, "AudioRecord cannot be created.");
                                return;
                            }
                            mRecorder.startRecording();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            return;
                        }
                        // Sized in shorts: each 16-bit sample takes two bytes of mBlockSize.
                        short[] buf = new short[mBlockSize / 2];
                        while (mAudioState == MEDIA_STATE_RUNNING) {
                            // Each pass reads up to one block and hands the buffer to AudioCapture
                            // with a microsecond timestamp on the shared time base; the loop ends
                            // once stopRecording sets END.
                            mRecorder.read(buf, 0, mBlockSize / 2);
                            mAudioCapture.addAudioBuffer(buf, computePresentationTimeNsec() / 1000L);
                        }
                        return;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "audio need to stop");
            }
        });
        mAudioThread.start();
    }

    private void stopRecording() {
        synchronized (this) {
            // Set under the lock the audio thread uses for its INIT-to-RUNNING step, so END always
            // wins.
            mAudioState = MEDIA_STATE_END;
        }
        if (mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The recorder is stopped only after the audio thread has joined, so no read is in
        // progress; mRecorder is cleared even if stop or release throws.
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mRecorder = null;
            }
        }
        // Resets the audio handshake so the next start waits for END again.
        mAudioCapture.setAudioStatus(MEDIA_STATE_INIT);
        //添加媒体投屏释放
        if (mMediaProjection != null && mVideoState == MEDIA_STATE_END && mAudioState == MEDIA_STATE_END) {
            // A display that releaseVirtualDisplay kept for the projection goes with it.
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            mMediaProjection.stop();
            mMediaProjection = null;
            mStartTime = -1;
        }
    }

    /**
     * Builds the whole video path on the calling worker thread: encoder, EGL input surface, source
     * texture, virtual display and rotation matrix. Sizes come from DataCapture, falling back to
     * the screen size when either is not positive. For 1080 by 1920 the long side is 1920 and the
     * short side 1080; in auto-rotate mode on a device whose natural orientation is portrait the
     * encoder gets 1080 wide by 1920 high, and in every other case 1920 by 1080.
     */
    private void createVirtualDisplay() {
        //这里就是我们先前运行的屏幕密度
        mDensityDpi = getResources().getDisplayMetrics().densityDpi;
        int videoPixels1 = mDataCapture.getVideoPixels1();
        int videoPixels2 = mDataCapture.getVideoPixels2();
        Log.i(TAG, "createVirtualDisplay intent.getIntExtra videoPixels:" + videoPixels1 + "," + videoPixels2);
        if (videoPixels1 <= 0 || videoPixels2 <= 0) {
            Point size = ScreenUtil.getInstance().getSize();
            videoPixels1 = size.x;
            videoPixels2 = size.y;
        }

        mLongSide = Math.max(videoPixels1, videoPixels2);
        mShortSide = Math.min(videoPixels1, videoPixels2);

        Log.i(TAG, "createVirtualDisplay longSide = " + mLongSide + ", shortSide = " + mShortSide);

        int width;
        int height;
        if (mScreenMode == SMT_AUTO_ROTATE && !ScreenUtil.getInstance().isNaturalLandscape()) {
            width = mShortSide;
            height = mLongSide;
        } else {
            width = mLongSide;
            height = mShortSide;
        }
        // This must be RUNNING before handleInputStream, whose loop runs only while the state is
        // RUNNING. A stop_video that came first has set END, which stays.
        synchronized (this) {
            if (mVideoState == MEDIA_STATE_INIT) {
                mVideoState = MEDIA_STATE_RUNNING;
            }
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // About 1.5 bits per pixel per frame at 30 fps, scaled by mFps and rounded down to a
        // multiple of 10000. For 1080 by 1920 at 30 fps: 2073600 * 3 / 2 = 3110400, times 30 and
        // divided by 30 stays 3110400, and rounding gives 3110000.
        int bitrate = ((width * height * 3) / 2 * mFps / 30 / 10000) * 10000;//比特率计算
        Log.i(TAG, "set bitrate: " + bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //set no B frame
            mediaFormat.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
        }
        try {
            mMediaCodecEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            Log.w(TAG, "create encoder failed " + Arrays.toString(e.getStackTrace()));
        }
        mMediaCodecEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The callback runs on the codec's own thread, and its counters live only in this callback
        // instance, so each new encoder starts counting from zero.
        mMediaCodecEncoder.setCallback(new MediaCodec.Callback() {
            int frame_num = 0;
            long startTime = 0;
            int startNum = 0;

            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                // Empty output buffers are skipped but still released back to the codec below.
                if (info.size > 0) {
                    encodeToVideoTrack(codec, index, info);
                    // frame_num is 1 only while the second non-empty buffer is handled, so the
                    // orientation packet follows it exactly once, stamped with that buffer's time.
                    if (frame_num == 1 && sei_info != null) {
                        mDataCapture.addBuffer(sei_info, mCurrPresentationTimeNs / 1000);
                    }
                    frame_num++;
                    long currentTime = System.currentTimeMillis();
                    // startTime starts at 0, so the first frame logs at once, as fps = (1 - 0) / 5
                    // = 0; after that a rate is logged every 5 seconds from the frames counted
                    // since the last log.
                    if (currentTime - startTime >= 5000) {
                        startTime = currentTime;
                        int fps = (frame_num - startNum) / 5;
                        Log.i(TAG, "fps = " + fps);
                        startNum = frame_num;
                    }
                }
                // Every buffer index goes back to the codec without rendering, whether or not it
                // held data.
                codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                Log.e(TAG, "MediaCodecEncoder onError: " + e.getMessage());
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                // A format change is only logged; nothing is reconfigured.
                Log.e(TAG, "MediaCodecEncoder onError: " + format);
            }
        });
        // The EGL context is made current on this worker thread, which is the same thread that
        // later runs handleInputStream, so all GL calls stay on one thread.
        mInputSurface = new CodecInputSurface(mMediaCodecEncoder.createInputSurface());
        mInputSurface.eglSetup();
        mInputSurface.makeCurrent();

        // The display buffer follows the current real screen shape, not the encoder size: a screen
        // that is wider than tall gets long side by short side.
        Point size = ScreenUtil.getInstance().getRealSize();
        Log.i(TAG, "createVirtualDisplay realWidth, realHeight:" + size.x + "," + size.y);
        if (size.x > size.y) {
            width = mLongSide;
            height = mShortSide;
        } else {
            width = mShortSide;
            height = mLongSide;
        }

        // The texture is created while the EGL context is current, so it belongs to that context.
        mDrawer = new GLDrawer2D();
        mTexId = GLDrawer2D.initTex();
        mSourceTexture = new SurfaceTexture(mTexId);
        Matrix.setIdentityM(mMatrix, 0);

        // The VirtualDisplay renders into this Surface; each frame lands in the texture and is
        // latched by updateTexImage in the render loop.
        mSourceTexture.setDefaultBufferSize(width, height);
        mSurface = new Surface(mSourceTexture);
        // Android 14 requires a callback to be registered on the projection before a virtual
        // display is created from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mMediaProjection.registerCallback(MEDIA_PROJECTION_CALLBACK, HANDLER);
        }
        // From Android 14 a projection makes one virtual display only: the one that
        // releaseVirtualDisplay kept while audio held the projection moves onto the new surface.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.resize(width, height, mDensityDpi);
            mVirtualDisplay.setSurface(mSurface);
        } else {
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG + "-display",
                    width, height, mDensityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    mSurface, null, null);
        }
        if (mScreenMode == SMT_AUTO_ROTATE) {   //只处理自适应屏幕方向模式
            mRotation = ScreenUtil.getInstance().getLogicalRotation();
            Log.i(TAG, "createVirtualDisplay rotation = " + mRotation);
            // Rotations 0 and 180 draw unrotated and mark portrait; 90 and 270 draw rotated 90
            // degrees and mark landscape with angle 90.
            switch (mRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    Matrix.setRotateM(mMvpMatrix, 0, 0, 0, 0, 1);
                    sei_info = Sei.Native_Pack(OT_Portrait, 0);
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    Matrix.setRotateM(mMvpMatrix, 0, 90, 0, 0, 1);
                    sei_info = Sei.Native_Pack(OT_Landscape, 90);
                    break;
            }
        } else if (mScreenMode == SMT_OLD_COMPAT) {   //兼容老得模式
            // The old compatibility mode draws frames unrotated and builds no orientation packet.
            Matrix.setIdentityM(mMvpMatrix, 0);
        }
    }

    void checkGLError() {
        // Only logs the GL error; drawing continues, unlike CodecInputSurface.checkEglError, which
        // throws.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.w(TAG, "GLES20 error: 0x" + Integer.toHexString(error));
        }
    }

    private long computePresentationTimeNsec() {
        // Double-checked so that when audio and video race on their first timestamp only one of
        // them sets the base; each first caller gets 0.
        if (mStartTime == -1) {
            synchronized (this) {
                if (mStartTime == -1) {
                    mStartTime = System.currentTimeMillis();
                }
            }
            //第一帧设置时间为0
            return 0;
        }
        // Milliseconds since the base, turned into nanoseconds: 40 ms after the base gives
        // 40000000.
        return (System.currentTimeMillis() - mStartTime) * 1000000;
    }

    /**
     * Registered only from Android 14. When the system stops the projection while video is
     * RUNNING, it reports the stop to the screencast API and breaks the remote screen session with
     * code -10003.
     */
    private final MediaProjection.Callback MEDIA_PROJECTION_CALLBACK = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            // A stop during INIT or after END is ignored, so stopping the projection from this
            // service while video has ended triggers nothing.
            if (mVideoState != MEDIA_STATE_RUNNING) {
                return;
            }
            Log.d(TAG, "MediaProjection onStop");
            AdhocScreencastApi.getInstance().OnCaptureStop();
            AdhocRemoteScreenApi.getInstance().BreakRemoteScreen(-10003);
        }
    };

    private void releaseVirtualDisplay() {
        Log.i(TAG, "releaseVirtualDisplay()");
        // The codec is stopped before the display that feeds it. mInputSurface and mDrawer are
        // non-null here because this method is reached only when mDrawer is set, and
        // createVirtualDisplay sets it after mInputSurface.
        if (mMediaCodecEncoder != null) {
            try {
                mMediaCodecEncoder.stop();
                mMediaCodecEncoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaCodecEncoder = null;
        }

        // From Android 14 the display is kept, off its surface, while audio still holds the
        // projection, since the projection makes no second one. stopRecording releases it.
        if (mVirtualDisplay != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && mAudioState != MEDIA_STATE_END) {
            // The display is detached from the surface that is about to be released, but kept
            // alive for createVirtualDisplay to reuse.
            mVirtualDisplay.setSurface(null);
        } else if (mVirtualDisplay != null) {
            try {
                mVirtualDisplay.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mVirtualDisplay = null;
        }

        // Releasing the EGL wrapper also releases the encoder's input surface that it holds.
        mInputSurface.release();
        mDrawer.release();
        mInputSurface = null;
        mDrawer = null;
        // The display no longer renders into this surface, so the surface and its texture can be
        // released.
        mSurface.release();
        mSourceTexture.release();
        mSurface = null;
        mSourceTexture = null;
    }

    private void handleInputStream() {
        // Milliseconds: compared with currentTimeMillis differences and passed to Thread.sleep.
        // At 30 fps it is 1000 / 30 = 33; at 60 fps it is 16. mFps must be positive here.
        long timeoutMs = 1000 / mFps;
        // routine_time times the checks every 2 seconds; startTime is the start of the current
        // frame interval for pacing.
        long routine_time = System.currentTimeMillis();
        long startTime = routine_time;
        // Sets the time base now if neither stream has done so, so the first drawn frame gets 0.
        mCurrPresentationTimeNs = computePresentationTimeNsec();

        while (mVideoState == MEDIA_STATE_RUNNING) {
            // When the context cannot be made current the pass is skipped and retried after 5 ms.
            if (!mInputSurface.makeCurrent()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // This class-level lock is shared with the rotation thread in onConfigurationChanged.
            // That thread replaces mSourceTexture and mSurface, so a frame is never drawn
            // from a texture that is being swapped or released.
            synchronized (ScreenCaptureStreamService.class) {
                // Latches the newest frame from the display; if no new frame has come, the
                // previous image is drawn again, so the encoder gets a steady frame rate.
                mSourceTexture.updateTexImage();
                checkGLError();
                mSourceTexture.getTransformMatrix(mStMatrix);
                checkGLError();
                mDrawer.draw(mTexId, mStMatrix, mMvpMatrix);
                checkGLError();
                // On devices whose natural orientation is portrait each frame gets a fresh
                // timestamp; otherwise it reuses the last value, which encodeToVideoTrack updates
                // for every output buffer.
                if (!ScreenUtil.getInstance().isNaturalLandscape()) {
                    mCurrPresentationTimeNs = computePresentationTimeNsec();
                }
                // Must come before swapBuffers, which sends the frame to the encoder with this
                // timestamp.
                mInputSurface.setPresentationTime(mCurrPresentationTimeNs);
                mInputSurface.swapBuffers();

                // Once more than 2 seconds have passed, any pending sync-frame request or bitrate
                // change is applied to the running encoder.
                if (System.currentTimeMillis() - routine_time > 2000) {
                    routine_time = System.currentTimeMillis();
                    checkForceSyncFrame();
                    checkResetParam();
                }
            }

            long endTime = System.currentTimeMillis();
            // Remaining time in this frame's budget: at 33 ms per frame, a pass taking 10 ms
            // sleeps 23 ms, and a pass taking 40 ms does not sleep.
            long curTimeoutMs = timeoutMs - (endTime - startTime);
            if (curTimeoutMs > 0) {
                try {
                    Thread.sleep(curTimeoutMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            startTime = System.currentTimeMillis();
            // When the sleep overshoots, the next interval is counted from the intended end: with
            // endTime 1000 and a planned 23 ms sleep that ends at 1026, startTime becomes 1023, so
            // the next frame has 3 ms less.
            if (curTimeoutMs > 0 && startTime - endTime != curTimeoutMs) {
                startTime = startTime - (startTime - endTime) + curTimeoutMs;
            }
        }
    }

    /**
     * Wraps the encoder's input Surface in an EGL display, an OpenGL ES 2 context and a window
     * surface; setup, release and per-frame calls must all run on the thread that made the context
     * current.
     */
    private static class CodecInputSurface {
        /**
         * Attribute key for EGL_RECORDABLE_ANDROID, requested with value 1 so that the chosen
         * config can render into an encoder surface.
         */
        private static final int EGL_RECORDABLE_ANDROID = 0x3142;
        private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
        private Surface mSurface;

        public CodecInputSurface(Surface surface) {
            if (surface == null) {
                throw new NullPointerException();
            }
            mSurface = surface;
        }

        /**
         * Must be called once before makeCurrent; each failure throws a RuntimeException, which
         * ends the calling worker thread.
         */
        public void eglSetup() {
            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);//第一步：eglGetDisplay(),获得EGLDisplay对象,显示设备。
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }
            int[] version = new int[2];
            //第二步：eglInitialize(),初始化EGL。
            if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 0)) {
                throw new RuntimeException("unable to initialize EGL14");
            }
            // Configure EGL for recordable and OpenGL ES 2.0.  We want enough RGB bits
            // to minimize artifacts from possible YUV conversion.
            int[] attribList = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            // Only one matching config is requested, and cfgs[0] is used for both the context and
            // the window surface.
            EGLConfig[] cfgs = new EGLConfig[1];
            int[] numCfgs = new int[1];
            //第三步：调用eglChooseConfig(), 得到EGLConfig。
            EGL14.eglChooseConfig(mEGLDisplay, attribList, 0,
                    cfgs, 0, cfgs.length, numCfgs, 0);
            checkEglError("eglCreateContext RGB888+recordable ES2");
            //第四步：调用eglCreateContext(). 创建上下文 eglContext.
            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // OpenGL ES 2 context with no shared context, so textures made in it are visible only
            // in this context.
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, cfgs[0], EGL14.EGL_NO_CONTEXT,
                    attrib_list, 0);
            checkEglError("eglCreateContext");
            int[] values = new int[1];
            EGL14.eglQueryContext(mEGLDisplay, mEGLContext, EGL14.EGL_CONTEXT_CLIENT_VERSION,
                    values, 0);
            Log.d(TAG, "EGLContext created, client version " + values[0]);
            int[] surfaceAttribs = {
                    EGL14.EGL_NONE
            };
            //第五步：调用eglCreateWindowSurface()函数，获得EGLSurface对象
            mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, cfgs[0], mSurface,
                    surfaceAttribs, 0);
            // The window surface renders straight into the encoder's input surface, so every swap
            // hands one frame to the encoder.
            checkEglError("eglCreateWindowSurface");
        }

        public void release() {
            // Unbinds the context before destroying the surface and context, then releases this
            // thread's EGL state and terminates the display.
            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(mEGLDisplay);
            }
            // Also releases the Surface handed to the constructor, which here is the encoder's
            // input surface.
            mSurface.release();
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            mEGLContext = EGL14.EGL_NO_CONTEXT;
            mEGLSurface = EGL14.EGL_NO_SURFACE;
            mSurface = null;
        }

        public boolean makeCurrent() {
            // handleInputStream retries after 5 ms whenever this returns false.
            if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                checkEglError("eglMakeCurrent");
                return false;
            }
            return true;
        }

        public boolean swapBuffers() {
            // Submits the drawn frame to the encoder, stamped with the last time given to
            // setPresentationTime.
            boolean result = EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
            checkEglError("eglSwapBuffers");
            return result;
        }

        public void setPresentationTime(long nsecs) {
            // Time is in nanoseconds and applies to the next swapBuffers on this surface.
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, nsecs);
            checkEglError("eglPresentationTimeANDROID");
        }

        private void checkEglError(String msg) {
            int error;
            // Throws instead of logging, so an EGL error during setup or per-frame calls ends the
            // calling worker thread.
            if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }

    private void forceSyncFrame() {
        Log.i(TAG, "forceSyncFrame");
        // Resetting here restarts the periodic count whether the sync frame was requested from
        // outside or came from the count.
        mForceSyncCount = 0;
        Bundle params = new Bundle();
        // The value is ignored; the key alone asks the encoder for a sync frame soon.
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            mMediaCodecEncoder.setParameters(params);
        } catch (IllegalStateException ex) {
            // encoder may not be running
            Log.e(TAG, "encoder need be running", ex);
        }
    }

    private void checkForceSyncFrame() {
        if (mVideoState != MEDIA_STATE_RUNNING) {
            return;
        }
        // Runs about every 2 seconds from the render loop. At 30 fps the limit is 300: the count
        // goes 0 to 300 without firing, so the 302nd check forces a sync frame, about ten minutes
        // apart when nothing else asks for one.
        if (mDataCapture.getNeedIFrame() || mForceSyncCount++ > mFps * 10) {
            forceSyncFrame();
            mDataCapture.setNeedIFrame(false);
        }
    }

    private void checkResetParam() {
        if (mVideoState != MEDIA_STATE_RUNNING) {
            return;
        }
        // A bitrate change is taken from DataCapture only when its reset flag is set, and the flag
        // is cleared after the attempt even when the encoder rejects it.
        if (mDataCapture.getResetFlag()) {
            Bundle params = new Bundle();
            // The bitrate changes on the running encoder without a restart.
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, mDataCapture.getBitrate());
            try {
                mMediaCodecEncoder.setParameters(params);
            } catch (IllegalStateException ex) {
                Log.e(TAG, "encoder need be running", ex);
            }
            mDataCapture.setResetFlag(false);
        }
    }

    private void encodeToVideoTrack(MediaCodec encoder, int index, MediaCodec.BufferInfo info) {
        // Runs on the codec callback thread for each non-empty output buffer.
        ByteBuffer encodeData = encoder.getOutputBuffer(index);

        if (info.size == 0) {
            Log.d(TAG, "info.size == 0");
        } else if (info.size > 0 && encodeData != null) {
            // The bytes are copied out because the buffer goes back to the codec as soon as the
            // callback returns.
            byte[] outData = new byte[info.size];
            encodeData.get(outData);
            encodeData.clear();//data processing is done
            // The timestamp is taken when the output is copied, on the shared time base, not from
            // the codec's own time; DataCapture gets it in microseconds.
            mCurrPresentationTimeNs = computePresentationTimeNsec();
            mDataCapture.addBuffer(outData, mCurrPresentationTimeNs / 1000L);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only in auto-rotate mode while video is INIT or RUNNING; the work runs on a new
        // thread so the main thread never waits for the render lock.
        if (mScreenMode == SMT_AUTO_ROTATE && mVideoState != MEDIA_STATE_END) { //只处理自适应屏幕方向模式
            Thread orientationChanged = new Thread(new Runnable() {
                @Override
                public void run() {
                    // While the encoder handshake is still pending, waits in 50 ms steps until
                    // DataCapture reports END, and gives up if video ends in the meantime.
                    if (mSleepTime > 0) {
                        while (true) {
                            try {
                                Thread.sleep(mSleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (mVideoState == MEDIA_STATE_END) {
                                return;
                            }
                            // END here means encoding has started, so the display and encoder are
                            // in place and can be rotated.
                            if (mDataCapture.getStatus() == MEDIA_STATE_END) {
                                break;
                            }
                            Log.i(TAG, "onConfigurationChanged rotation: wait " + mSleepTime + " ms");
                        }
                    }
                    // A configuration change that leaves the rotation as it was, for example a
                    // locale change, does nothing past this check.
                    int newRotation = ScreenUtil.getInstance().getLogicalRotation();
                    Log.i(TAG, "onConfigurationChanged rotation = " + newRotation);
                    if (newRotation != mRotation) {
                        mRotation = newRotation;
                        // Holding the class lock pauses the render loop for at least the 100 ms
                        // and 50 ms waits below, so no frame is drawn from a texture while it is
                        // swapped out.
                        synchronized (ScreenCaptureStreamService.class) {
                            try {
                                Thread.sleep(100);
                                int width, height;
                                // The new buffer follows the current screen shape, as in
                                // createVirtualDisplay: wider than tall gives long side by short
                                // side.
                                Point size = ScreenUtil.getInstance().getRealSize();
                                if (size.x > size.y) {
                                    width = mLongSide;
                                    height = mShortSide;
                                } else {
                                    width = mShortSide;
                                    height = mLongSide;
                                }
                                // The old surface and texture are kept so they can be released
                                // after the switch, or put back if it fails.
                                Surface oldSurface = mSurface;
                                SurfaceTexture oldSourceTexture = mSourceTexture;

                                // The new texture takes the same GL texture name: this thread has
                                // no GL context, and the render thread binds it to its own at the
                                // first updateTexImage.
                                mSourceTexture = new SurfaceTexture(mTexId);
                                // Sized before the Surface is made and before the display is
                                // pointed at it, so the first frame already has the new shape.
                                mSourceTexture.setDefaultBufferSize(width, height);
                                mSurface = new Surface(mSourceTexture);

                                // The display is moved to the new surface before it is resized,
                                // and only when the display exists and the new surface is valid.
                                if (mVirtualDisplay != null && mSurface.isValid()) {
                                    mVirtualDisplay.setSurface(mSurface);
                                    mVirtualDisplay.resize(width, height, mDensityDpi);
                                    // Gives the display time to stop rendering into the old
                                    // surface before the old objects are released.
                                    Thread.sleep(50);

                                    // Old objects are released only once the display renders into
                                    // the new ones.
                                    if (oldSurface != null && oldSurface != mSurface) {
                                        oldSurface.release();
                                    }
                                    if (oldSourceTexture != null && oldSourceTexture != mSourceTexture) {
                                        oldSourceTexture.release();
                                    }

                                    byte[] sei = null;
                                    switch (mRotation) {
                                        case Surface.ROTATION_0:
                                        case Surface.ROTATION_180:
                                            Matrix.setRotateM(mMvpMatrix, 0, 0, 0, 0, 1);
                                            sei = Sei.Native_Pack(OT_Portrait, 0);
                                            // Stamped with the last video timestamp, in
                                            // microseconds, so the orientation packet is placed
                                            // right after the latest frame.
                                            mDataCapture.addBuffer(sei, mCurrPresentationTimeNs / 1000L);
                                            break;
                                        case Surface.ROTATION_90:
                                        case Surface.ROTATION_270:
                                            Matrix.setRotateM(mMvpMatrix, 0, 90, 0, 0, 1);
                                            sei = Sei.Native_Pack(OT_Landscape, 90);
                                            mDataCapture.addBuffer(sei, mCurrPresentationTimeNs / 1000L);
                                            break;
                                    }
                                    Log.i(TAG, "rotation done");
                                } else {
                                    Log.e(TAG, "Failed to update virtual display - invalid objects");
                                    // On failure the new surface and texture are released and the
                                    // old ones put back, so the render loop keeps drawing from
                                    // working objects.
                                    if (mSurface != null) {
                                        mSurface.release();
                                        mSurface = oldSurface;
                                    }
                                    if (mSourceTexture != null) {
                                        mSourceTexture.release();
                                        mSourceTexture = oldSourceTexture;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error during rotation handling", e);
                            }
                        }
                    }
                }
            });
            // mSleepTime is set before the thread starts: 0 when the handshake is done and the
            // rotation can proceed at once, 50 ms while it is still pending.
            if (mDataCapture.getStatus() == MEDIA_STATE_END) {
                mSleepTime = 0;
                orientationChanged.start();
            } else {
                Log.i(TAG, "onConfigurationChanged rotation: wait for encoder init");
                mSleepTime = 50;
                orientationChanged.start();
            }
        }
    }
}
