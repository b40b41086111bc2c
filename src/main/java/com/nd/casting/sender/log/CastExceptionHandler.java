/*
 * Uncaught-exception handler that writes the crash to the main log and to the crash logger, then
 * passes the same thread and throwable to the handler it wraps.
 */
package com.nd.casting.sender.log;

/**
 *        描述：应用异常操作
 */

public class CastExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultHandler;// 系统默认的UncaughtException处理类

    public CastExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        mDefaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.e("uncaughtException, " + ex.getMessage());

        LogUtils.getCrashLogger().error(ex.getMessage(), ex);

        // Passing on to the previous handler keeps the platform's usual crash handling; with a
        // null handler the crash is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
