/*
 * Both the interstitial and rewarded load methods follow the same path. Each reads the ad unit ID
 * from the server parameter "parameter" and fails the callback when it is absent or empty.
 * Otherwise it creates an Evmeto adapter object that keeps the load callback, links it with a new
 * Evmeto ad as that ad's delegate, and starts the load. Version reporting derives from
 * EvmetoSDK.getVersion, and initialization reports success at once.
 */
package ai.evmeto.android.sdk.mediation

import ai.evmeto.android.sdk.EvmetoInterstitialAd
import ai.evmeto.android.sdk.EvmetoRewardedAd
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.ads.EvmetoInterstitialAdapter
import ai.evmeto.ads.EvmetoRewardedAdapter

import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration

/**
 * Bridges Google Mobile Ads mediation requests to Evmeto interstitial and rewarded ads.
 */
class EvmetoMediationAdapter : Adapter() {

    /**
     * Splits the version on dots and reads the first three parts; any missing or non-numeric part
     * becomes 0. For example, "2.1" gives 2.1.0 and "1.4.beta" gives 1.4.0, and any part beyond
     * the third is ignored.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        val versionString = EvmetoSDK.getVersion();
        val digits = versionString.split(".");
        val major = digits.getOrNull(0)?.toIntOrNull() ?: 0
        val minor = digits.getOrNull(1)?.toIntOrNull() ?: 0
        val micro = digits.getOrNull(2)?.toIntOrNull() ?: 0
        return VersionInfo(major, minor, micro);
    }

    /**
     * The adapter reports the same version as the SDK it wraps.
     */
    override fun getVersionInfo(): VersionInfo {
        return getSDKVersionInfo();
    }

    /**
     * Signals success immediately, without reading the context or the per-network configurations.
     */
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfiguration: List<MediationConfiguration>
    ) {
        initializationCompleteCallback.onInitializationSucceeded()
    }

    /**
     * Renders one server parameter as key=value; the string template prints an absent value as
     * null.
     */
    private fun formatInterstitialServerParameter(configuration: MediationInterstitialAdConfiguration, key: String): CharSequence {
        val serverValue = configuration.serverParameters[key]
        return "$key=$serverValue"
    }

    private fun formatInterstitialMediationExtra(configuration: MediationInterstitialAdConfiguration, key: String): CharSequence {
        val mediationExtra = configuration.mediationExtras[key]
        return "$key=$mediationExtra"
    }

    override fun loadInterstitialAd(
        configuration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val serverParameterKeys = configuration.serverParameters?.keySet()
        val serverParameters: String = serverParameterKeys?.joinToString {
            formatInterstitialServerParameter(configuration, it)
        } ?: "none"

        val mediationExtraKeys = configuration.mediationExtras?.keySet()
        val mediationExtras: String = mediationExtraKeys?.joinToString {
            formatInterstitialMediationExtra(configuration, it)
        } ?: "none"

        // Bundle.getString returns null for an absent key, and that null is mapped to an empty
        // string so one check covers both absent and empty IDs.
        val adUnitId : String = configuration.serverParameters.getString("parameter") ?: ""

        if (adUnitId.isEmpty()) {
            // Error code 0 in domain EvmetoSDK; nothing is created or loaded on this path.
            callback.onFailure(AdError(0, "Missing Ad Unit ID", "EvmetoSDK"))
            return
        }


        val adapter = EvmetoInterstitialAdapter(adUnitId)
        adapter.loadCallback = callback

        // The delegate and the back-reference are assigned before load, so the ad reports to an
        // adapter that already holds both the load callback and the ad.
        val ad = EvmetoInterstitialAd(adUnitId)
        ad.delegate = adapter
        adapter.interstitialAd = ad

        ad.load()
    }

    private fun formatRewardedServerParameter(configuration: MediationRewardedAdConfiguration, key: String): CharSequence {
        val serverValue = configuration.serverParameters[key]
        return "$key=$serverValue"
    }

    private fun formatRewardedMediationExtra(configuration: MediationRewardedAdConfiguration, key: String): CharSequence {
        val mediationExtra = configuration.mediationExtras[key]
        return "$key=$mediationExtra"
    }

    /**
     * Mirrors loadInterstitialAd for rewarded ads, storing the ad in the adapter's ad property.
     */
    override fun loadRewardedAd(configuration: MediationRewardedAdConfiguration,callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val serverParameterKeys = configuration.serverParameters?.keySet()
        val serverParameters: String = serverParameterKeys?.joinToString {
            formatRewardedServerParameter(configuration, it)
        } ?: "none"

        val mediationExtraKeys = configuration.mediationExtras?.keySet()
        val mediationExtras: String = mediationExtraKeys?.joinToString {
            formatRewardedMediationExtra(configuration, it)
        } ?: "none"

        val adUnitId : String = configuration.serverParameters.getString("parameter") ?: ""

        if (adUnitId.isEmpty()) {
            callback.onFailure(AdError(0, "Missing Ad Unit ID", "EvmetoSDK"))
            return
        }


        val adapter = EvmetoRewardedAdapter(adUnitId)
        adapter.loadCallback = callback

        val ad = EvmetoRewardedAd(adUnitId)
        ad.delegate = adapter
        adapter.ad = ad
        ad.load()
    }
}
