/*
 * Reads display geometry through WindowManager and derives a video encoding size from it. Init
 * stores the Context, initializes ScreenCaptureStreamManager with it, and records once whether the
 * device's natural orientation is landscape; UnInit clears both. getSize turns the physical screen
 * size into an encoding size whose long or short edge is fixed at 1280/720, or 1920/1080 at level
 * 2, rounded down to a multiple of 8. Every method except getMetrics and isNaturalLandscape
 * dereferences context, so Init must run first.
 */
package com.torbemex.innercaller;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class ScreenUtil {

    private Context context = null;

    private static ScreenUtil instance = new ScreenUtil();

    /**
     * 自然状态下方向
     */
    private boolean isNaturalLandscape = false;

    private ScreenUtil() {

    }

    public static ScreenUtil getInstance() {
        return instance;
    }

    public void Init(Context context) {
        this.context = context;

        ScreenCaptureStreamManager.getInstance().init(context);

        //通过默认显示器判断手机的自然方向
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        //得到显示器的逻辑方向，注意这里一般不是自然方向
        int displayRotation = display.getRotation();
        //得到真实的宽高
        Point p = new Point();
        // getRealSize reports the full display including system bar areas, unlike getSize used
        // elsewhere.
        display.getRealSize(p);
        int displayWidth = p.x;
        int displayHeight = p.y;
        //natural rotation
        if ((displayRotation == Surface.ROTATION_0) || (displayRotation == Surface.ROTATION_180)) {
            if (displayWidth > displayHeight) {
                isNaturalLandscape = true;
            }
        } else {
            if (displayHeight > displayWidth) {
                isNaturalLandscape = true;
            }
        }
    }

    public void UnInit() {
        context = null;
        ScreenCaptureStreamManager.getInstance().unInit();
    }

    public DisplayMetrics getMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (null == context) {
            Log.e("ScreenUtil.getMetrics", "ApplicationContext is null!");
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);

            Point p = new Point();
            display.getSize(p);
            // Orders the values so widthPixels is the shorter side whatever the rotation; for
            // example, 2340x1080 becomes 1080 wide and 2340 high.
            boolean isPortrait = p.x < p.y;
            int width = isPortrait ? p.x : p.y;
            int height = isPortrait ? p.y : p.x;
            metrics.widthPixels = width;
            metrics.heightPixels = height;
        }
        return metrics;
    }


    public int getDensityDpi() {
        return getMetrics().densityDpi;
    }

    public Point getRealSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        //得到真实的宽高
        Point p = new Point();
        display.getRealSize(p);
        return p;
    }

    public Point getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        //得到大小
        Point p = new Point();
        display.getSize(p);
        return p;
    }

    public Point getSize() {
        return getSize(2);
    }

    /**
     * 根据屏幕宽高获取合适的视频宽高
     *
     * @param level 为 2 时使用较高的分辨率
     * @return p.x, p.y 宽高，均是8倍数
     */
    public Point getSize(int level) {
        Point p = getRealSize();
        int w = Math.max(p.x, p.y);   //取大值
        int h = Math.min(p.x, p.y);   //取小值
        p = new Point();
        //宽高比大于16：9的时候，按宽处理
        if (w * 9 > h * 16) {
            p.x = 1280;
            if (level == 2) {
                p.x = 1920;
            }
            // Example at level 2 for 2400x1080: 2400*9 = 21600 > 1080*16 = 17280, so x = 1920 and
            // y = 1920*1080/2400 = 864, already a multiple of 8.
            p.y = p.x * h / w;
            //计算w对应的h
            p.y = p.y / 8 * 8;
        } else {
            p.y = 720;
            if (level == 2) {
                p.y = 1080;
            }
            // Example at level 2 for 1920x1200: 1920*9 = 17280 is not above 1200*16 = 19200, so y
            // = 1080 and x = 1080*1920/1200 = 1728, which stays 1728 after rounding to 8.
            p.x = p.y * w / h;
            //计算h对应的w
            p.x = p.x / 8 * 8;
        }
        return p;
    }

    public int getLogicalRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getRotation();
    }

    public boolean isNaturalLandscape() {
        return isNaturalLandscape;
    }

}
