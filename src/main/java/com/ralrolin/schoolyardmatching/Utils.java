package com.ralrolin.schoolyardmatching;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * App-wide flags set by the billing check, and the banner ad set-up shared by the screens.
 */
public class Utils {
    public static boolean PRO_MODE_ENABLED = false;
    public static boolean BILLING_ENABLED = false;

    /**
     * Returns the screen's banner: loaded with an ad request, or hidden in pro mode.
     */
    public static AdView setUpAdmob(Activity activity) {
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        if (PRO_MODE_ENABLED) {
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(new AdRequest.Builder().build());
        }
        return adView;
    }
}
