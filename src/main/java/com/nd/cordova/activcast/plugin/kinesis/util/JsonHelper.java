/*
 * Reads and writes objects of a given class as JSON through one shared Moshi instance that uses
 * only its built-in adapters.
 */
package com.nd.cordova.activcast.plugin.kinesis.util;

import android.util.Log;

import com.squareup.moshi.Moshi;

import java.io.IOException;

public class JsonHelper {
    private static final String TAG = JsonHelper.class.getSimpleName();

    private static Moshi sMoshi = new Moshi.Builder().build();

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return sMoshi.adapter(clazz).fromJson(json);
        } catch (IOException e) {
            // A parse failure is logged and returns null, so callers must check the result for
            // null.
            Log.e(TAG, "Json parse failed.", e);
            return null;
        }
    }

    public static <T> String toJson(T object, Class<T> clazz) {
        return sMoshi.adapter(clazz).toJson(object);
    }
}
