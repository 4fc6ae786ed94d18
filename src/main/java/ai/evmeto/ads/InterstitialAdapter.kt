/*
 * Bridges an Evmeto interstitial to the Google Mobile Ads mediation API by forwarding the Evmeto
 * SDK's listener events to the mediation callbacks. A successful load hands this adapter to
 * loadCallback and keeps the returned adCallback, which later show, impression, close and click
 * reports go through. showAd refuses to show unless the ad reports itself ready.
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
 * Mediation adapter for full-screen interstitial ads.
 */
class InterstitialAdapter(adUnitId: String) : MediationInterstitialAd, EvmetoInterstitialAdListener {
    var interstitialAd: EvmetoInterstitialAd? = null
    var loadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>? = null
    var adCallback: MediationInterstitialAdCallback? = null

    override fun showAd(context: Context) {
        // isReady != true also catches a null ad, so a missing ad is reported as not ready.
        if (interstitialAd?.isReady != true) {
            adCallback?.onAdFailedToShow(
                AdError(1, "Ad not ready", "EvmetoSDK")
            )
            return
        }
        // A non-Activity context becomes null through the safe cast and is passed on as null.
        interstitialAd?.show(context as? Activity)
    }

    override fun onAdLoaded(ad: EvmetoInterstitialAd) {
        // onSuccess returns the per-ad callback; until then adCallback is null and reports are
        // dropped.
        adCallback = loadCallback?.onSuccess(this)
    }

    override fun onAdFailedToLoad(ad: EvmetoInterstitialAd, error: Throwable) {
        // Code 2 marks load failures, apart from code 1 for show failures; a null message gets
        // fixed text.
        loadCallback?.onFailure(
            AdError(2, error.message ?: "Load failed", "EvmetoSDK")
        )
    }

    override fun onAdShown(ad: EvmetoInterstitialAd) {
        adCallback?.onAdOpened()
        adCallback?.reportAdImpression()
    }

    override fun onAdClosed(ad: EvmetoInterstitialAd) {
        adCallback?.onAdClosed()
    }

    /**
     * A click is reported both as a click and as leaving the app.
     */
    override fun onAdClicked(ad: EvmetoInterstitialAd) {
        adCallback?.reportAdClicked()
        adCallback?.onAdLeftApplication()
    }
}
