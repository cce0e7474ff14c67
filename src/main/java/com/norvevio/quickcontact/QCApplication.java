/*
 * Stores a static reference to the running Application in onCreate, which FloatingCmdService
 * reads, and starts the Mobile Ads SDK at launch.
 */
package com.norvevio.quickcontact;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

public class QCApplication extends Application {

    private static QCApplication instance;

    public static QCApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }


}
