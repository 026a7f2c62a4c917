// Stand-in for the Google Mobile Ads SDK interstitial ad. It never serves an ad: it never loads,
// so isLoaded is always false and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
