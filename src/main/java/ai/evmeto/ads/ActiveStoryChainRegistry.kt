package ai.evmeto.ads

/// Holds at most two story chains: the [active] one and one on [standby].
///
/// - `acquire` makes a chain active. A previous active chain moves to
///   standby; a chain that was already on standby is evicted.
/// - `standDown` moves the active chain to standby, evicting any other
///   standby chain.
/// - `release` empties whichever slot the chain held.
internal object ActiveStoryChainRegistry {

    /**
     * Private setters: the slots change only through acquire, standDown and release.
     */
    var active: StoryAdChain? = null
        private set

    var standby: StoryAdChain? = null
        private set

    /// Grants [chain] the active slot. No-op when it already holds it.
    /// A displaced incumbent becomes standby; a chain that was standing
    /// by before is evicted to make room.
    fun acquire(chain: StoryAdChain) {
        // Re-acquiring the active chain changes nothing and calls no chain method.
        if (active === chain) return

        // Promotion: the standby chain just became active.
        if (standby === chain) {
            standby = null
            println("ActiveStoryChainRegistry: ${chain.debugLabel} promoted from standby")
        }

        // If the chain came from standby, that slot is now empty, so the incumbent moves in
        // without an eviction.
        val incumbent = active
        if (incumbent != null) {
            // The standby slot is needed for the incumbent.
            val displaced = standby
            if (displaced != null) {
                println("ActiveStoryChainRegistry: evicting ${displaced.debugLabel} (third episode claimed)")
                // Evicted before the incumbent takes its slot, so no more than two chains are held
                // at once.
                displaced.evict()
            }
            standby = incumbent
            println("ActiveStoryChainRegistry: ${incumbent.debugLabel} standing by for ${chain.debugLabel}")
            incumbent.standBy()
        }

        active = chain
        println("ActiveStoryChainRegistry: ${chain.debugLabel} is now the active chain")
    }

    /** [StoryAdChain.activate]'s name for [acquire]. */
    fun attach(chain: StoryAdChain) = acquire(chain)

    /// Steps [chain] from the active slot to [standby]. Ignored when
    /// [chain] is not the active chain.
    fun standDown(chain: StoryAdChain) {
        if (active !== chain) {
            println("ActiveStoryChainRegistry: standDown from ${chain.debugLabel} ignored — not the active chain")
            return
        }
        active = null
        val existing = standby
        if (existing !== chain) {
            if (existing != null) {
                // Only one chain fits on standby.
                println("ActiveStoryChainRegistry: evicting ${existing.debugLabel} (explicit stand-down)")
                existing.evict()
            }
            standby = chain
        }
        println("ActiveStoryChainRegistry: ${chain.debugLabel} stood down to standby")
        // standBy runs after the slots are updated, so the chain already sits on standby when
        // notified.
        chain.standBy()
    }

    /// Frees whatever slot [chain] holds, no matter which.
    fun release(chain: StoryAdChain) {
        // Release calls neither evict nor standBy; the chain is only dropped from its slots.
        var released = false
        if (active === chain) { active = null; released = true }
        if (standby === chain) { standby = null; released = true }
        if (released) {
            println("ActiveStoryChainRegistry: released ${chain.debugLabel}")
        } else {
            println("ActiveStoryChainRegistry: release from ${chain.debugLabel} ignored — it holds no slot")
        }
    }
}
