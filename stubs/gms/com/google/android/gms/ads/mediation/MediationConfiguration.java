// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.mediation.MediationConfiguration;
// at run time the host app provides the real class. The adapter only names the type.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
