/*
 * Stores the floating button's position and on/off state in shared preferences through
 * SharedPrefs, and derives which side of the screen the button is on from the stored x.
 */
package com.norvevio.quickcontact.settings2;

import android.content.Context;

import com.norvevio.quickcontact.util.SharedPrefs;

public class FloatingPreferences {

    private static String keyX = "floating_location_x";
    private static String keyY = "floating_location_y";

    public static void setFloatingLocation(Context context, float x, float y) {
        SharedPrefs.putFloat(context, keyX, x);
        SharedPrefs.putFloat(context, keyY, y);
    }


    public static void setFloatingTouchOn(Context context, boolean on){
        SharedPrefs.putBoolean(context, "KEY_FLOATING_TOUCH_ON", on);
    }


    /**
     * With nothing stored the floating touch counts as on.
     */
    public static boolean isFloatingTouchOn(Context context){
        return SharedPrefs.getBoolean(context, "KEY_FLOATING_TOUCH_ON", true);
    }


    // 1 when the stored x lies in the left half, otherwise 2
    public static int getFloatingPosition(Context context) {
        float[] location = FloatingPreferences.getFloatingLocation(context);
        // An x of -1 is treated as no stored position and, like any x from 0.5 up, gives side 2.
        if (location == null || location[0] == -1 || (location[0] >= 0.5f)) {
            return 2;
        }
        return 1;
    }

    /**
     * Reads both keys with no default given, so an unset position takes whatever
     * SharedPrefs.getFloat returns for a missing key.
     */
    public static float[] getFloatingLocation(Context context) {
        float[] location = new float[2];
        location[0] = SharedPrefs.getFloat(context, keyX);
        location[1] = SharedPrefs.getFloat(context, keyY);
        return location;
    }

}
