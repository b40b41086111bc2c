/*
 * Full-screen activity that shows a received broadcast stream. Once its TextureView has a surface
 * texture it wraps it in a Surface, hands that to BroadcastPlayerController and starts receiving
 * with the controller's stored audio setting; when the texture is destroyed it stops receiving and
 * releases the Surface. A static weak reference to the live instance lets finishSelfIfAlive,
 * called by BroadcastPlayerNavigator.destroyPlayer, close the screen from outside without holding
 * it in memory. Back presses are swallowed, so the screen closes through that call or the system.
 */
package com.nd.cordova.activcast.plugin.broadcast;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;

import com.prometheanworld.mobile.teacher_app.R;

import java.lang.ref.WeakReference;

/**
 * Activity that renders the received broadcast stream.
 */
public class BroadcastPlayerActivity extends Activity {
    /**
     * Weak so the static field does not keep a finished activity alive; cleared in onDestroy and
     * after finishSelfIfAlive.
     */
    private static WeakReference<BroadcastPlayerActivity> sInstanceRef;

    private TextureView mTextureView;
    private Surface mSurface;

    public static void finishSelfIfAlive() {
        if (sInstanceRef == null) return;
        final BroadcastPlayerActivity activity = sInstanceRef.get();
        if (activity == null || activity.isFinishing()) return;

        // Runs on the UI thread so callers on any thread can close the screen; receiving is
        // stopped first, and its failure is ignored so finishing still happens.
        activity.runOnUiThread(() -> {
            try {
                BroadcastPlayerController.getInstance().stopReceive();
            } catch (Exception e) {
                // ignore
            }
            // Removes the whole task as well, which the player gets because the navigator starts
            // it with FLAG_ACTIVITY_NEW_TASK.
            activity.finishAndRemoveTask();
            sInstanceRef = null;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance overwrites the reference, so only the most recent one is reachable.
        sInstanceRef = new WeakReference<>(BroadcastPlayerActivity.this);
        setContentView(R.layout.activity_broadcast_player);
        mTextureView = findViewById(R.id.broadcast_texture_view);

        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // 1) 先设置 Surface
                final Surface surface = new Surface(surfaceTexture);
                mSurface = surface;
                // startReceive returns -1 without a surface, so attaching must come first; reusing
                // isAudioEnabled honours a setAudioEnabled made before the screen existed.
                BroadcastPlayerController.getInstance().attachSurface(surface);
                // 2) 再开始接收，并传入初始音频开关
                BroadcastPlayerController.getInstance().startReceive(
                        BroadcastPlayerController.getInstance().isAudioEnabled());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Receiving stops before the surface is released, so the stream is not rendered
                // into a dead surface; returning true lets the TextureView release the texture
                // itself.
                BroadcastPlayerController.getInstance().stopReceive();
                // The surface made on this texture goes with it.
                mSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this finishSelfIfAlive finds nothing and returns.
        sInstanceRef = null;
    }

    /**
     * Left empty so the back key cannot close the player.
     */
    @Override
    public void onBackPressed() {
        // disable
    }
}
