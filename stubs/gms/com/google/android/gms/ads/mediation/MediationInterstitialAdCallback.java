// Stand-in for the Google Mobile Ads SDK's
// com.google.android.gms.ads.mediation.MediationInterstitialAdCallback; at run time the host app
// provides the real class. Only the members the adapter calls.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback {
    void onAdOpened();

    void reportAdImpression();

    void onAdClosed();

    void reportAdClicked();

    void onAdLeftApplication();

    void onAdFailedToShow(AdError adError);
}
