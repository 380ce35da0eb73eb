/*
 * Static wrappers that forward straight to platform calls needing newer Android versions, keeping
 * the lint suppressions in one place; no state is kept.
 */
package com.cynedex.radiotupi.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.cynedex.radiotupi.services.RadioPlayerService;

/**
 * Static helpers for API calls that only exist on newer Android versions.
 */
@SuppressWarnings("unused")
public final class UpdateApiCompat {

    /**
     * The NewApi lint check is suppressed, so callers must confirm the platform supports
     * notification channels before calling.
     */
    @SuppressLint("NewApi")
    public static NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(RadioPlayerService service,
            BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return service.registerReceiver(receiver, filter, exported);
    }

    public static void noOp() {
    }
}
