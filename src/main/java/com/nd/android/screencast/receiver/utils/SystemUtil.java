package com.nd.android.screencast.receiver.utils;

public class SystemUtil {

    /**
     * Returns reference unchanged; a null reference throws NullPointerException.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
