/*
 * Starts FloatingCmdService when a broadcast arrives, but only if the stored floating-touch
 * setting is on, so a panel the user switched off stays off.
 */
package com.norvevio.quickcontact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.norvevio.quickcontact.settings2.FloatingPreferences;

/**
 * This is a broadcast receiver which listens to boot completed event
 * and starts {@link FloatingCmdService}.
 */

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (FloatingPreferences.isFloatingTouchOn(context)) {
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that; on newer versions the started service must then put itself in the
            // foreground.
            ContextCompat.startForegroundService(context, new Intent(context, FloatingCmdService.class));
        }
    }
}
