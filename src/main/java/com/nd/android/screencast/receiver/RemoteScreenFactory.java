/*
 * Lazily created, process-wide singleton that builds GL2 surface views for showing a remote
 * desktop stream. getInstance uses double-checked locking on the class object, and the volatile
 * field makes the constructed instance visible to other threads.
 */
package com.nd.android.screencast.receiver;

import android.content.Context;

import com.nd.adhoc.core.api.remotescreen.types.VideoResolutionLevel;
import com.nd.android.screencast.receiver.view.gl2surface.RemoteScreenGL2SurfaceView;

/**
 * 工厂类，创建远程桌面显示视图
 */

public class RemoteScreenFactory {
    
    private static volatile RemoteScreenFactory sInstance;
    
    public static RemoteScreenFactory getInstance() {
        
        if (sInstance == null) {
            
            synchronized (RemoteScreenFactory.class) {
                
                if (sInstance == null) {
                    sInstance = new RemoteScreenFactory();
                }
            }
        }
        
        return sInstance;
    }
    
    public RemoteScreenGL2SurfaceView getGL2SurfaceView(Context context, int width, int height, VideoResolutionLevel level,
            boolean isVideo, boolean isAudio, int displayId, int fps, int startX, int startY) {
        
        // Each call builds a new view and configures it through init before returning it; the
        // factory keeps no reference, so the caller owns the view.
        RemoteScreenGL2SurfaceView remoteScreenView = new RemoteScreenGL2SurfaceView(context);
        remoteScreenView.init(width, height, level, isVideo, isAudio, displayId, fps, startX, startY);
        return remoteScreenView;
    }
}
