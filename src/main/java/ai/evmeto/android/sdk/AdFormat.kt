package ai.evmeto.android.sdk

/** Ad formats the SDK can request. */
enum class AdFormat(internal val openRtbFormat: Int) {
    /**
     * openRtbFormat is the integer sent in requests: REWARD sends 1, INTERSTITIAL sends 2.
     */
    REWARD(1),
    INTERSTITIAL(2),
}
