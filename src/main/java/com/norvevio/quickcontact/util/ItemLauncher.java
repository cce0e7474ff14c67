package com.norvevio.quickcontact.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.permission.PermissionUtil;
import com.norvevio.quickcontact.settings.SettingsActivity;

/**
 * Starts what the floating panel and the main screen lead to: a call to a shortcut contact and
 * the settings screen. Callers may be services, so every activity starts in a new task.
 */
public class ItemLauncher {

    private static final String TAG = "ItemLauncher";

    /**
     * Calls the contact's number; false when there is no number, no CALL_PHONE permission or
     * nothing to take the call.
     */
    public static boolean launch(Context context, ShortcutContact contact) {
        if (TextUtils.isEmpty(contact.number)
                || !PermissionUtil.hasPermission(context, Manifest.permission.CALL_PHONE)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", contact.number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.d(TAG, "Failed to call." + e);
            return false;
        }
        return true;
    }

    /**
     * Runs after the panel's add tile is tapped: opens the settings screen, where shortcuts are
     * added, marked as started from the panel.
     */
    public static void openSettingsFromPanel(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("from", "start_from_cmd");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
