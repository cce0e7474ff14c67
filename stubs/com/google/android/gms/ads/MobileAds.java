/*
 * Stand-in for the ad SDK's MobileAds (an ad service, not rebuilt here): only the member the app
 * calls. initialize records that the SDK was started and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String initializedAppId;

    public static void initialize(Context context, String applicationId) {
        initializedAppId = applicationId;
    }

    public static String getInitializedAppId() {
        return initializedAppId;
    }
}
