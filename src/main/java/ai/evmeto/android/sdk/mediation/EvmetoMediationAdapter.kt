package ai.evmeto.android.sdk.mediation

import ai.evmeto.android.sdk.EvmetoInterstitialAd
import ai.evmeto.android.sdk.EvmetoRewardedAd
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.ads.InterstitialAdapter
import ai.evmeto.ads.RewardedAdapter
import ai.evmeto.ads.EvmetoLog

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
 * Evmeto Mediation Adapter for Google AdMob
 *
 * Bridges Google Mobile Ads mediation requests to Evmeto interstitial and rewarded ads.
 */
class EvmetoMediationAdapter : Adapter() {

    /**
     * Splits a dotted version string into major/minor/micro. A missing or non-numeric part becomes
     * 0, and parts past the third are ignored. For example, "3.12" gives 3.12.0 and "2.x.1" gives
     * 2.0.1.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        val parts = EvmetoSDK.version.split(".")
        return VersionInfo(
            parts.getOrNull(0)?.toIntOrNull() ?: 0,
            parts.getOrNull(1)?.toIntOrNull() ?: 0,
            parts.getOrNull(2)?.toIntOrNull() ?: 0
        )
    }

    /**
     * Reports the same numbers as the SDK version.
     */
    override fun getVersionInfo(): VersionInfo = getSDKVersionInfo()

    /**
     * Reports success at once on every call, without reading any configuration entry.
     */
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfiguration: List<MediationConfiguration>
    ) {
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun loadInterstitialAd(
        configuration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        // Debug configuration info
        val serverParamsStr = configuration.serverParameters?.keySet()
            ?.joinToString { "$it=${configuration.serverParameters.get(it)}" } ?: "none"
        val mediationExtrasStr = configuration.mediationExtras?.keySet()
            ?.joinToString { "$it=${configuration.mediationExtras.get(it)}" } ?: "none"

        EvmetoLog.d(
            "Evmeto Interstitial Adapter Config:\n" +
            "  ServerParams: [$serverParamsStr]\n" +
            "  MediationExtras: [$mediationExtrasStr]\n" +
            "  IsTestRequest: ${configuration.isTestRequest}"
        )

        // Extract ad unit ID from server parameters
        // The ad unit comes from the "parameter" server key. A missing key and an empty value are
        // both treated as absent.
        val adUnitId = configuration.serverParameters.getString("parameter") ?: ""

        if (adUnitId.isEmpty()) {
            // Fails with error code 0 before any SDK object is built, so no load is started.
            EvmetoLog.e("Evmeto Interstitial Adapter: Missing Ad Unit ID")
            callback.onFailure(AdError(0, "Missing Ad Unit ID", "EvmetoSDK"))
            return
        }

        EvmetoLog.d("Evmeto Interstitial Adapter: Loading for Unit $adUnitId")

        // Create adapter and ad
        // The adapter and the ad reference each other: the ad reports to the adapter as its
        // delegate, and the adapter keeps the ad. All wiring is done before load() so every load
        // outcome reaches the adapter and its callback.
        val interstitialAdapter = InterstitialAdapter(adUnitId)
        interstitialAdapter.loadCallback = callback

        val interstitialAd = EvmetoInterstitialAd(adUnitId)
        interstitialAd.delegate = interstitialAdapter
        interstitialAdapter.interstitialAd = interstitialAd

        interstitialAd.load()
    }

    override fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        // Debug configuration info
        val serverParamsStr = configuration.serverParameters?.keySet()
            ?.joinToString { "$it=${configuration.serverParameters.get(it)}" } ?: "none"
        val mediationExtrasStr = configuration.mediationExtras?.keySet()
            ?.joinToString { "$it=${configuration.mediationExtras.get(it)}" } ?: "none"

        EvmetoLog.d(
            "Evmeto Rewarded Adapter Config:\n" +
            "  ServerParams: [$serverParamsStr]\n" +
            "  MediationExtras: [$mediationExtrasStr]\n" +
            "  IsTestRequest: ${configuration.isTestRequest}"
        )

        // Extract ad unit ID from server parameters
        val adUnitId = configuration.serverParameters.getString("parameter") ?: ""

        if (adUnitId.isEmpty()) {
            EvmetoLog.e("Evmeto Rewarded Adapter: Missing Ad Unit ID")
            callback.onFailure(AdError(0, "Missing Ad Unit ID", "EvmetoSDK"))
            return
        }

        EvmetoLog.d("Evmeto Rewarded Adapter: Loading for Unit $adUnitId")

        // Create adapter and ad
        val rewardedAdapter = RewardedAdapter(adUnitId)
        rewardedAdapter.loadCallback = callback

        val rewardedAd = EvmetoRewardedAd(adUnitId)
        rewardedAd.delegate = rewardedAdapter
        rewardedAdapter.rewardedAd = rewardedAd

        rewardedAd.load()
    }
}
