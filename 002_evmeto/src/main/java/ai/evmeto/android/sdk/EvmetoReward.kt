/*
 * Reward amount and type; the internal standard reward is one "reward".
 */
package ai.evmeto.android.sdk

class EvmetoReward(
    val amount: Int,
    val type: String
) {
    companion object {
        internal val standard = EvmetoReward(1, "reward")
    }
}
