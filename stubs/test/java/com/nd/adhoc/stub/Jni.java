package com.nd.adhoc.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the JNI side of the native adhoc libraries (adhoc_core, adhoc_remotescreen,
 * adhoc_screencast): their own thread, from which they call the Java wrappers back by reflection,
 * package-private methods included, as native code does through JNI.
 */
public final class Jni {
    private static final ThreadPoolExecutor THREAD = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "adhoc-native");
                t.setDaemon(true);
                return t;
            });

    private Jni() {
    }

    /** Runs work on the native thread, in order. */
    public static void post(Runnable work) {
        THREAD.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** Calls target.method(args) from the native thread; a null target (nothing registered) drops the event. */
    public static void callback(Object target, String method, Object... args) {
        if (target != null) {
            post(() -> call(target, method, args));
        }
    }

    /** Calls the method of that name and arity declared by the target's class or a superclass. */
    public static Object call(Object target, String method, Object... args) {
        // JNI looks a method up by its name and its full type signature, but this stub matches
        // only the name and the number of arguments. It takes the first match it finds, starting
        // with the target's own class and then each superclass. The argument types are never
        // checked before invoke.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(method + " threw", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + " has no " + method);
    }

    /** The native clock: wall time (this class is not instrumented, so it is not Robolectric's clock). */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** Waits until the native thread has run everything posted so far, and what that posted in turn. */
    public static void settle() {
        do {
            try {
                THREAD.submit(() -> { }).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException("native thread stuck", e);
            }
        } while (!THREAD.getQueue().isEmpty());
    }
}
