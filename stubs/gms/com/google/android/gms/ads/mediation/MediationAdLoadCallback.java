// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.mediation.MediationAdLoadCallback;
// at run time the host app provides the real class. Only the members the adapter calls.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    MediationAdCallbackT onSuccess(MediationAdT mediationAd);

    void onFailure(AdError adError);
}
