/*
 * Static logging front end that writes each message to Android logcat and, through SLF4J, to the
 * "log_file" logger, with a separate "log_file_crash" logger exposed for crash records. Every
 * overload funnels into one of four core methods: d for debug, i for info, wLocal for warnings and
 * eLocal for errors. Only d honours the on/off switches and an isSave flag; i, wLocal and eLocal
 * always write to both outputs. A null tag is replaced by one built from a caller stack frame, and
 * LogTag arrays become a bracketed prefix ahead of the message.
 */
package com.nd.casting.sender.log;

import android.util.Log;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *        描述：日志打印类（确保API对外打印一致）
 *        描述：日志打印添加保存文件控制 异常将保存文件
 */

public final class LogUtils {
    private static final String LOG_PREFIX = "LogPrefix ";
    private static final boolean IS_LOG_OPEN = true; // 总开关
    /**
     * Changed by setDebugLogOpen and checked only by d; info, warning and error output ignore it.
     */
    private static boolean isDebugLogOpen = true;

    /**
     * A fixed index into the current thread's stack trace, so the generated tag names the frame a
     * set number of calls above generateTag; i(msg) and a direct i(null, msg) differ by one frame
     * and so land on different frames.
     */
    private static final int DEFAULT_TRACE_LEVEL = 5;

    /**
     * Where these named loggers write is decided by the SLF4J binding's configuration for these
     * names.
     */
    private static Logger logFile = LoggerFactory.getLogger("log_file"); // TODO 提取出常量
    private static Logger logFileCrash = LoggerFactory.getLogger("log_file_crash"); // TODO 提取出常量


    // 是否抛出运行时异常的开关，当前关闭
    private static final boolean willThrowRuntimeException = false;

    private LogUtils() {
        super();
    }

    public static void setDebugLogOpen(boolean open) {
        isDebugLogOpen = open;
    }

    public static Logger getCrashLogger(){ return logFileCrash;}

    public static void d(String tag, String msg, boolean isSave) {
        if (IS_LOG_OPEN && isDebugLogOpen) {
            tag = (tag == null) ? generateTag(DEFAULT_TRACE_LEVEL) : tag;
            Log.d(tag, LOG_PREFIX + msg);
            // The file line is "TAG=<tag> <msg>"; LOG_PREFIX goes only to logcat.
            if(isSave) logFile.debug("TAG=" + tag + " " + msg);
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, true);
    }

    public static void d(String msg,boolean isSave) {
        d(null, msg, isSave);
    }

    public static void d(String msg) {
        d(null, msg, true);
    }

    /**
     * A call with exactly two strings resolves to d(tag, msg), not to this varargs overload.
     */
    public static void d(String msg, LogTag... tags) {
        d(null, generateTagString(tags) + msg, true);
    }

    public static void dNoSave(String msg, LogTag... tags) {
        d(null, generateTagString(tags) + msg, false);
    }

    public static void d(LogTag[] tags, String msg) {
        d(null, generateTagString(tags) + msg, true);
    }

    public static void dNoSave(LogTag[] tags, String msg) {
        d(null, generateTagString(tags) + msg, false);
    }

    /**
     * Not gated by IS_LOG_OPEN or isDebugLogOpen, and always saved to file.
     */
    public static void i(String tag, String msg) {
        tag = (tag == null) ? generateTag(DEFAULT_TRACE_LEVEL) : tag;
        Log.i(tag, LOG_PREFIX + msg);
        logFile.info("TAG=" + tag + " " + msg);
    }

    public static void i(String msg) {
        i(null, msg);
    }

    public static void wLocal(String tag, String msg) {
        tag = (tag == null) ? generateTag(DEFAULT_TRACE_LEVEL) : tag;
        Log.w(tag, LOG_PREFIX + msg);
        logFile.warn("TAG=" + tag + " " + msg);
    }

    public static void w(String msg) {
        wLocal(null, msg);
    }


    public static void w(String msg, LogTag... tags) {

        wLocal(null, generateTagString(tags) + msg);
    }

    public static void w(LogTag[] tags, String msg) {
        wLocal(null, generateTagString(tags) + msg);
    }

    /**
     * 错误打印和保存文件
     * @param tag
     * @param msg  打印信息
     */
    public static void eLocal(String tag, String msg) {
        tag = (tag == null) ? generateTag(DEFAULT_TRACE_LEVEL) : tag;
        Log.e(tag,LOG_PREFIX + msg);
        logFile.error("TAG=" + tag + " " + msg);
    }

    public static void e(String msg) {
        eLocal(null, msg);
    }

    public static void e(String msg, Throwable th) {
        // The message and the full stack trace are joined by a newline into one error entry.
        eLocal(null, msg + "\n" + Log.getStackTraceString(th));
    }


    public static void e(String tag, String msg, Throwable th) {
        eLocal(tag, msg + "\n" + Log.getStackTraceString(th));
    }

    public static void e(String msg, Throwable th, LogTag... tags) {
        // A null throwable adds nothing, so no stray newline follows the message.
        eLocal(null, generateTagString(tags) + msg + (th != null ? "\n" + Log.getStackTraceString(th) : ""));
    }

    public static void e(LogTag[] tags, String msg) {
        eLocal(null, generateTagString(tags) + msg);
    }

    public static void e(LogTag[] tags, String msg, Throwable th) {
        eLocal(null, generateTagString(tags) + msg + (th != null ? "\n" + Log.getStackTraceString(th) : ""));
    }

    /**
     * 需要处理异常但不能抛出异常的地方，记录错误日志
     */

    public static void logOrThrowException(final String errorMsg) {
        // Only logs at error level; nothing is thrown.
        eLocal(null, errorMsg);
    }

    private static String generateTag(int stackTraceDepth) {
        StackTraceElement targetElement = Thread.currentThread().getStackTrace()[stackTraceDepth];
        String className = targetElement.getClassName();

        // Keeps the simple class name, e.g. "com.nd.casting.sender.cmd.CMDFactory" becomes
        // "CMDFactory", giving a tag like "CMDFactory.createCmd(L:n)".
        String[] classNameInfo = className.split("\\.");
        if (classNameInfo.length > 0) {
            className = classNameInfo[classNameInfo.length - 1];
        }

        return String.format(Locale.CHINA, "%s.%s(L:%d)", className,
                targetElement.getMethodName(),
                targetElement.getLineNumber());
    }


    /**
     * Turns tags A and B into "[A] [B] "; a null array or null entries are skipped, and no tags
     * give an empty prefix.
     */
    private static String generateTagString(final LogTag[] tags) {
        StringBuilder builder = new StringBuilder();

        if (tags != null) {
            for (LogTag tag : tags) {
                if (tag != null) {
                    builder.append("[").append(tag.getTag()).append("] ");
                }
            }
        }
        return builder.toString();
    }
}
