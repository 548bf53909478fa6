// Stand-in for the ad SDK's ad request: the request that AdView.loadAd takes, made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
