/*
 * Event object carrying one text message set at construction; it extends EventBus.
 */
package com.nd.cordova.activcast.plugin;

import org.greenrobot.eventbus.EventBus;

public class MessageEvent extends EventBus {
    private String message;


    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
