package ai.evmeto.ads

/** Function reference to {@link StoryAdChain#onAdReady}. */
class SlotReadyRef(
    private val chain: StoryAdChain,
) : (AdController) -> Unit {
    /**
     * Forwards each ready slot to the chain unchanged.
     */
    override fun invoke(slot: AdController) {
        chain.onAdReady(slot)
    }
}
