package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoRewardedAd
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to [EvmetoRewardedAd.handleClosed].
 */
// Built like the compiler's bound function references (a FunctionReferenceImpl), and also the
// () -> Unit its callers take.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
class RewardedAdClosedHandler(ad: EvmetoRewardedAd) :
    FunctionReferenceImpl(0, ad, EvmetoRewardedAd::class.java, "handleClosed", "handleClosed()V", 0),
    () -> Unit {

    /**
     * The receiver is the ad given to the constructor, so this cast holds.
     */
    override fun invoke() {
        (receiver as EvmetoRewardedAd).handleClosed()
    }
}
