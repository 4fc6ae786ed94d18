package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoInterstitialAd

/**
 * Callback that forwards a close event to [EvmetoInterstitialAd.handleClosed].
 */
class ClosedHandler(private val ad: EvmetoInterstitialAd) : () -> Unit {
  /**
   * Every call is forwarded, including repeated ones.
   */
  override fun invoke() {
    ad.handleClosed()
  }
}
