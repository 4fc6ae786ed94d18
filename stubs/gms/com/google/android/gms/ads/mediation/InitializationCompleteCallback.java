// Stand-in for the Google Mobile Ads SDK's
// com.google.android.gms.ads.mediation.InitializationCompleteCallback; at run time the host app
// provides the real class. Only the member the adapter calls.
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();
}
