/*
 * Stand-in for the ad SDK's AdRequest (an ad service, not rebuilt here): an empty request built
 * through its Builder, as the app calls it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
