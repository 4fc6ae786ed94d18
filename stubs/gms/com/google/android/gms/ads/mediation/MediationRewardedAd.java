// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.mediation.MediationRewardedAd;
// at run time the host app provides the real class. Only the member the adapter implements.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
