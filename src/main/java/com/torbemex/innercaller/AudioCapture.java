/*
 * Keeps one process-wide queue of timestamped PCM sample arrays that a producer fills and a
 * consumer drains in batches. A producer calls addAudioBuffer. A consumer calls getAudioBuffers to
 * take everything queued so far, then clearTempAudioBuffers to empty that taken batch.
 * prepareAudio empties both lists before a new session. Every list access is synchronized on the
 * single instance.
 */
package com.torbemex.innercaller;

import java.util.LinkedList;

public class AudioCapture {
    private  static  final String TAG = AudioCapture.class.getCanonicalName();

    private static AudioCapture sInstance;

    private  int  mAudioStatus = 0;
    private LinkedList<DataBuffer> mAudioBuffers = new LinkedList<DataBuffer>();
    private LinkedList<DataBuffer> mAudioCopyBuffers = new LinkedList<DataBuffer>();

    public static synchronized AudioCapture getInstance() {
        if (sInstance == null) {
            sInstance = new AudioCapture();
        }
        return sInstance;
    }

    public synchronized int getAudioStatus() {
        return mAudioStatus;
    }

    public void setAudioStatus(int status) {
        mAudioStatus = status;
    }

    public synchronized void prepareAudio() {
        mAudioBuffers.clear();
        mAudioCopyBuffers.clear();
    }

    public synchronized void addAudioBuffer(short[] samples, long pts) {
        // The samples are cloned, so the caller can reuse its array after the call without
        // changing the queued data.
        mAudioBuffers.add(new DataBuffer(samples.clone(), pts));
    }

    public synchronized LinkedList<DataBuffer> getAudioBuffers() {
        // Returns a shallow copy and empties the live list, so each queued buffer is handed out by
        // at most one call. The copy stays referenced here until clearTempAudioBuffers or
        // prepareAudio clears it.
        mAudioCopyBuffers = (LinkedList<DataBuffer>)mAudioBuffers.clone();
        mAudioBuffers.clear();
        return mAudioCopyBuffers;
    }
    public synchronized void clearTempAudioBuffers() {
        mAudioCopyBuffers.clear();
    }

    public class DataBuffer {
        short[] mShortArray;
        long mPts;
        public DataBuffer(short[] array, long pts) {
            mShortArray = array;
            mPts = pts;
        }
        public short[] getShortArray() {
            return mShortArray;
        }
        public long getPts() {
            return mPts;
        }
    }
}
