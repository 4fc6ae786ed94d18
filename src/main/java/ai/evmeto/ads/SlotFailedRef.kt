/*
 * Wraps a chain as a plain (EvmetoError) -> Unit callback, so each load failure reaches the
 * chain's onLoadFailed.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoError

/** Function reference to {@link StoryAdChain#onLoadFailed}. */
class SlotFailedRef(
    private val chain: StoryAdChain,
) : (EvmetoError) -> Unit {
    override fun invoke(error: EvmetoError) {
        chain.onLoadFailed(error)
    }
}
