/*
 * Holds a reward as an amount paired with a type label.
 */
package ai.evmeto.android.sdk

public class EvmetoReward(
    public val amount: Int,
    public val type: String,
) {
    public companion object {
        /**
         * Default of one unit, visible only within this module.
         */
        internal val standard = EvmetoReward(amount = 1, type = "reward")
    }
}
