/*
 * Marks a feed ad as loaded by stamping bidResponseTime and setting ready, then notifies the
 * delegate.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoFeedAd
import java.util.Date

internal class FeedAdLoadLambda(private val ad: EvmetoFeedAd) {
    fun run() {
        ad.bidResponseTime = Date()
        ad.ready = true
        ad.delegate?.onAdLoaded(ad)
    }
}
