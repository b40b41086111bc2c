/*
 * Holds process-wide capture state shared between a frame producer and a consumer: frame
 * dimensions, a scratch byte buffer, a queue of timestamped byte arrays and control flags.
 * setRange or prepare fixes the size and empties both queues. addBuffer appends frames, getBuffers
 * takes the whole queue at once, and clearTempBuffers drops that taken batch. resetBitrate raises
 * a flag that is read with getResetFlag and cleared with setResetFlag. needStopService reports an
 * earlier serviceOpened call once.
 */
package com.torbemex.innercaller;

import java.util.LinkedList;

public class DataCapture {
    private  static  final String TAG = DataCapture.class.getCanonicalName();

    private static DataCapture sInstance;

    private byte[] mBuffer = null;

    private  int  mStatus = 0;

    private  int  mWidth = 0;
    private  int  mHeight = 0;
    private int mVideoPixels1 = 0;
    private int mVideoPixels2 = 0;
    private  int  mDataType = 0;
    private  int  mType = 0;
    private  int  mBitrate = 0;
    private  boolean mResetFlag = false;
    private  boolean mNeedIFrame = false;
    private  boolean mServiceOpened = false;

    private LinkedList<DataBuffer> mBuffers = new LinkedList<DataBuffer>();
    private LinkedList<DataBuffer> mCopyBuffers = new LinkedList<DataBuffer>();

    public static synchronized DataCapture getInstance() {
        if (sInstance == null) {
            sInstance = new DataCapture();
        }
        return sInstance;
    }

    public int getWidth() {
        return mWidth;
    }
    public int getHeight() {
        return mHeight;
    }

    public synchronized void setRange(int w, int h, int dataType) {
        mWidth = w;
        mHeight = h;
        mDataType = dataType;
        mBuffers.clear();
        mCopyBuffers.clear();
    }
    public synchronized void setVideoPixels(int x, int y) {
        mVideoPixels1 = x;
        mVideoPixels2 = y;
    }
    public synchronized int getVideoPixels1() {
        return mVideoPixels1;
    }
    public synchronized int getVideoPixels2() {
        return mVideoPixels2;
    }
    public synchronized int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public synchronized void addBuffer(byte[] bytes, long pts) {
        // Unlike the audio queue, the array is stored by reference, not copied, so later writes by
        // the caller show up in the queued frame.
        mBuffers.add(new DataBuffer(bytes, pts));
    }

    public synchronized LinkedList<DataBuffer> getBuffers() {
        // Same take-and-clear pattern as the audio queue: the returned copy holds every frame
        // queued since the last call, and the live list starts empty again.
        mCopyBuffers = (LinkedList<DataBuffer>)mBuffers.clone();
        mBuffers.clear();
        return mCopyBuffers;
    }
    public synchronized void clearTempBuffers() {
        mCopyBuffers.clear();
    }

    public class DataBuffer {
        byte[] mArray;
        long mPts;
        public DataBuffer(byte[] array, long pts) {
            mArray = array;
            mPts = pts;
        }
        public byte[] getArray() {
            return mArray;
        }
        public long getPts() {
            return mPts;
        }
    }

    public void setDataType(int dataType) {
        mDataType = dataType;
    }
    public synchronized void prepare(int w, int h, int type) {
        mWidth = w;
        mHeight = h;
        mType = type;
        // Sized at four bytes per pixel; for 1920x1080 that is 1920*1080*4 = 8,294,400 bytes.
        mBuffer = new byte[w * h * 4];
        mBuffers.clear();
        mCopyBuffers.clear();
    }

    public synchronized byte[] getBuffer () {
        return mBuffer;
    }

    public synchronized boolean getNeedIFrame() {
        return mNeedIFrame;
    }
    public void setNeedIFrame(boolean v) {
        mNeedIFrame = v;
    }
    public synchronized void resetBitrate(int bitrate) {
        mBitrate = bitrate;
        // Marks a pending bitrate change for whoever polls getResetFlag; it stays true until
        // setResetFlag(false) clears it.
        mResetFlag = true;
    }
    public synchronized int getBitrate() {
        return mBitrate;
    }
    public synchronized boolean getResetFlag() {
        return mResetFlag;
    }
    public synchronized void setResetFlag(boolean flag) {
        mResetFlag = flag;
    }
    public synchronized void serviceOpened() {
        mServiceOpened = true;
    }
    public synchronized boolean needStopService() {
        // Read-and-clear: after serviceOpened, the first call returns true and later calls return
        // false until serviceOpened is called again.
        boolean v = mServiceOpened;
        mServiceOpened = false;
        return v;
    }
}
