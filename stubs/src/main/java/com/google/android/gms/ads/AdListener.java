// Stand-in for the Google Mobile Ads SDK ad listener. It never serves an ad, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
