/*
 * Adapts an Evmeto interstitial to AdMob mediation. The caller sets interstitialAd and
 * loadCallback, and the Evmeto ad then reports back through the listener methods, each of which
 * forwards its event to AdMob. A successful load hands this object to loadCallback and keeps the
 * returned MediationInterstitialAdCallback. Every later show-failure, open, impression, close and
 * click report goes through that callback.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoInterstitialAd
import ai.evmeto.android.sdk.EvmetoInterstitialAdListener

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback

/**
 * AdMob interstitial adapter for EvmetoSDK.
 *
 * Bridges the EvmetoSDK interstitial ad system with AdMob's mediation framework.
 */
class EvmetoInterstitialAdapter(
    adUnitId: String,
) : MediationInterstitialAd,
    EvmetoInterstitialAdListener {
    var interstitialAd: EvmetoInterstitialAd? = null
    /**
     * Must be set before the ad finishes loading. If it is still null in onAdLoaded, adCallback
     * stays null and every later event is dropped silently.
     */
    var loadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>? = null
    private var adCallback: MediationInterstitialAdCallback? = null

    /**
     * Shows only when the ad reports ready, and a Context that is not an Activity is passed on as
     * null. Otherwise AdMob is told the show failed with code 1, as opposed to code 2 for load
     * failures.
     */
    override fun showAd(context: Context) {
        val ad = interstitialAd
        if (ad != null && ad.isReady()) {
            "Evmeto Interstitial Adapter: Showing ad"
            interstitialAd?.show(context as? Activity)
        } else {
            "Evmeto Interstitial Adapter: Ad not ready"
            adCallback?.onAdFailedToShow(AdError(1, "Ad not ready", "EvmetoSDK"))
        }
    }

    // EvmetoInterstitialAdListener
    override fun onAdLoaded(ad: EvmetoInterstitialAd) {
        "Evmeto Interstitial Adapter: Loaded"
        // Keeps the callback AdMob returns for this ad, since every later event method reports
        // through it.
        adCallback = loadCallback?.onSuccess(this)
    }

    override fun onAdFailedToLoad(
        ad: EvmetoInterstitialAd,
        error: Throwable,
    ) {
        "Evmeto Interstitial Adapter: Load failed: ${error.message}"
        // Load failures use code 2 with the Evmeto message, or "Load failed" when there is none.
        loadCallback?.onFailure(
            AdError(2, error.message ?: "Load failed", "EvmetoSDK"),
        )
    }

    /**
     * A single show event produces both the opened notice and the impression report.
     */
    override fun onAdShown(ad: EvmetoInterstitialAd) {
        "Evmeto Interstitial Adapter: Shown"
        adCallback?.onAdOpened()
        adCallback?.reportAdImpression()
    }

    override fun onAdClosed(ad: EvmetoInterstitialAd) {
        "Evmeto Interstitial Adapter: Closed"
        adCallback?.onAdClosed()
    }

    override fun onAdClicked(ad: EvmetoInterstitialAd) {
        "Evmeto Interstitial Adapter: Clicked"
        // A click is reported to AdMob both as a click and as the user leaving the application.
        adCallback?.reportAdClicked()
        adCallback?.onAdLeftApplication()
    }
}
