// Stand-in for the Google Mobile Ads SDK's
// com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration; at run time the host app
// provides the real class. Only the members the adapter reads, and a constructor for the host.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationInterstitialAdConfiguration {
    private final Bundle serverParameters;
    private final Bundle mediationExtras;
    private final boolean testRequest;

    public MediationInterstitialAdConfiguration(Bundle serverParameters, Bundle mediationExtras, boolean testRequest) {
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
        this.testRequest = testRequest;
    }

    public Bundle getServerParameters() { return serverParameters; }

    public Bundle getMediationExtras() { return mediationExtras; }

    public boolean isTestRequest() { return testRequest; }
}
