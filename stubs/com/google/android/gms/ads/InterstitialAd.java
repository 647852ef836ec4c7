/*
 * Plain stand-in for the Google Mobile Ads interstitial: loadAd marks it loaded at once, and show
 * logs the showing and needs a new load before it shows again. No ad service is reached.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private String mAdUnitId;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        Log.i(TAG, "Showing interstitial " + mAdUnitId);
        mLoaded = false;
    }
}
