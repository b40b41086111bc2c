package com.nd.adhoc.core.api.remotescreen.types;

/**
 * Capture resolution handed to the native remote-screen module, which reads it back through the
 * getters.
 */
public class VideoResolution {
    private int width;
    private int height;
    private int pixelFormat;
    private boolean keepRatio;
    private int rotateAngle;

    public int getWidth() {
        return width;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public int getPixelFormat() {
        return pixelFormat;
    }
    public void setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }
    public boolean isKeepRatio() {
        return keepRatio;
    }
    public void setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
    }
    public int getRotateAngle() {
        return rotateAngle;
    }
    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }
}
