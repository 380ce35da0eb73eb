/*
 * Checks two UpdateApiCompat helpers under Robolectric: building a notification channel with a
 * given id, name and importance, and registering a broadcast receiver on a service together with a
 * receiver export flag.
 */
package com.cynedex.radiotupi.utils;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cynedex.radiotupi.services.RadioPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateApiCompatTest {
    @Test
    public void createNotificationChannel() {
        NotificationChannel channel = UpdateApiCompat.createNotificationChannel(
                "updates", "Atualizações", NotificationManager.IMPORTANCE_LOW);
        assertEquals("updates", channel.getId());
        assertEquals("Atualizações", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void registerReceiverDeliversBroadcasts() {
        RadioPlayerService service = Robolectric.buildService(RadioPlayerService.class).create().get();
        List<String> received = new ArrayList<>();
        // The receiver records the action of every broadcast it is given, so the list shows
        // exactly what passed the filter.
        UpdateApiCompat.registerReceiver(service, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("com.cynedex.radiotupi.PLAY"), Context.RECEIVER_NOT_EXPORTED);

        // A STOP broadcast goes first to show that the filter drops actions it does not list.
        service.sendBroadcast(new Intent("com.cynedex.radiotupi.STOP"));
        service.sendBroadcast(new Intent("com.cynedex.radiotupi.PLAY"));
        // Broadcasts are delivered on the main looper, so it is drained before the list is read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("com.cynedex.radiotupi.PLAY"), received);
    }
}
