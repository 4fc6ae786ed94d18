/*
 * Callbacks reporting an interstitial ad's load outcome, showing, closing and clicks; each
 * receives an ad instance.
 */
package ai.evmeto.android.sdk

public interface EvmetoInterstitialAdListener {
    fun onAdLoaded(ad: EvmetoInterstitialAd)
    fun onAdFailedToLoad(ad: EvmetoInterstitialAd, error: Throwable)
    fun onAdShown(ad: EvmetoInterstitialAd)
    fun onAdClosed(ad: EvmetoInterstitialAd)
    fun onAdClicked(ad: EvmetoInterstitialAd)
}
