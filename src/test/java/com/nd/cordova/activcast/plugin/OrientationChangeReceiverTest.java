/*
 * Checks that OrientationChangeReceiver, registered for configuration-change broadcasts, posts the
 * current orientation as a string MessageEvent on the default EventBus, which the test itself
 * subscribes to and collects.
 */
package com.nd.cordova.activcast.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationChangeReceiverTest {
    private final List<String> messages = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        messages.add(event.getMessage());
    }

    @Test
    public void configurationChangePostsTheCurrentOrientation() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered the way ActivCast registers it.
        context.registerReceiver(new OrientationChangeReceiver(),
                new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED), Context.RECEIVER_EXPORTED);
        // Subscribes this instance so onMessageEvent collects every MessageEvent posted while the
        // loop runs.
        EventBus.getDefault().register(this);
        try {
            for (String qualifier : new String[]{"land", "port"}) {
                RuntimeEnvironment.setQualifiers(qualifier);
                context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
                // Drains the main looper so the broadcast is delivered, and the receiver's post
                // handled, before the next qualifier changes the configuration.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Always unregisters, since the default bus outlives the test.
            EventBus.getDefault().unregister(this);
        }
        // One post per broadcast, in the order land then port.
        assertEquals(Arrays.asList("Configuration.ORIENTATION_LANDSCAPE",
                "Configuration.ORIENTATION_PORTRAIT"), messages);
    }
}
