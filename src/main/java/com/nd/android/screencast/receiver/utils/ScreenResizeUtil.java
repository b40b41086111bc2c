/*
 * Picks the largest standard resolution from a fixed table that fits within a given screen, then
 * scales that resolution's aspect ratio to fill the screen as far as it can. The constructor does
 * all the work in a fixed order: fill the table, store the screen size, choose the origin size,
 * then compute the resized size. The getters only read the results.
 */
package com.nd.android.screencast.receiver.utils;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 将服务端分辨率转换为常见客户端分辨率
 */

public class ScreenResizeUtil {

    private static final String TAG = "ScreenResizeUtil";
    
    private int                 mOriginWidth = 0;
    
    private int                 mOriginHeight = 0;
    
    private int                 mResizeWidth = 0;
    
    private int                 mResizeHeight = 0;
    
    private ArrayList<Pair>     resolutionAry;
    
    private int mScreenWidth;
    private int mScreenHeight;

    public ScreenResizeUtil(int width, int height) {

        resolutionAry = new ArrayList<Pair>();

        init();
        mScreenWidth = width;
        mScreenHeight = height;
        setOriginSize();
        resizeOriginSize();
    }

    private void init() {
        // Ordered from largest to smallest, so the first fit found by setOriginSize is the largest
        // one that fits.
        resolutionAry.add(new Pair(1920, 1200));
        resolutionAry.add(new Pair(1680, 1050));
        resolutionAry.add(new Pair(1440, 900));
        resolutionAry.add(new Pair(1280, 800));
        resolutionAry.add(new Pair(800, 600));
    }
    
    private void setOriginSize() {

        Iterator<Pair> iter = resolutionAry.iterator();
        Pair resolution;
        
        while (iter.hasNext()) {
            
            resolution = iter.next();
            // Both dimensions must fit. For example, a 1366x768 screen rejects every entry down to
            // 1280x800 (768 < 800) and picks 800x600.
            if(mScreenWidth>=(int)resolution.first && mScreenHeight>=(int)resolution.second){
                mOriginWidth = (int)resolution.first;
                mOriginHeight = (int)resolution.second;
                break;
            }
        }
        // When no entry fits, such as on a 640x480 screen, the origin falls back to the screen
        // size itself.
        if(mOriginWidth==0){
            mOriginWidth = mScreenWidth;
        }
        if(mOriginHeight==0){
            mOriginHeight = mScreenHeight;
        }
    }
    
    private void resizeOriginSize() {
        
        Log.e(TAG, "original client : Origin Width = " + mOriginWidth + " ,Origin Height = " + mOriginHeight + " ,Screen width = "
                + mScreenWidth + " ,Screen height = " + mScreenHeight);

        double resolutionRatio = (double)mOriginWidth/mOriginHeight;
        double screenRatio = (double)mScreenWidth/mScreenHeight;

        if(resolutionRatio==screenRatio){
            mResizeWidth = mScreenWidth;
            mResizeHeight = mScreenHeight;
            return;
        }
        
        // A wider origin fills the screen width and shrinks the height; otherwise it fills the
        // height. For example, a 1920x1080 screen picks 1680x1050 (ratio 1.6, below 1.78), so the
        // height stays 1080 and the width becomes (int)(1080*1.6) = 1728.
        if(resolutionRatio>screenRatio){
            mResizeWidth = mScreenWidth;
            mResizeHeight = (int)(mResizeWidth/resolutionRatio);
        }else{
            mResizeHeight = mScreenHeight;
            mResizeWidth = (int)(mResizeHeight*resolutionRatio);
        }

        Log.e(TAG, "Resize client : Resize Width = " + mResizeWidth + " ,Resize Height = " + mResizeHeight + " ,screen width = "
                + mScreenWidth + " ,Screen height = " + mScreenHeight);
    }
    
    public int getOriginWidth() {
        return mOriginWidth;
    }
    
    public int getOriginHeight() {
        return mOriginHeight;
    }
    
    public int getResizeWidth() {
        return mResizeWidth;
    }
    
    public int getResizeHeight() {
        return mResizeHeight;
    }
}
