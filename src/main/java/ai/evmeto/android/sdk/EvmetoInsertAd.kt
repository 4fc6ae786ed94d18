package ai.evmeto.android.sdk

import ai.evmeto.ads.ActiveStoryChainRegistry
import ai.evmeto.ads.AdController
import ai.evmeto.ads.AdSlotHolder
import ai.evmeto.ads.ExoPlayerTrigger
import ai.evmeto.ads.PlaybackTrigger
import ai.evmeto.ads.StoryAd
import ai.evmeto.ads.StoryAdChain

import android.view.ViewGroup

import androidx.annotation.MainThread
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

/**
 * Insert ad shown over an episode.
 *
 * Attach it either to an [ExoPlayer] or to a [EvmetoStoryPlayerBridge]; the
 * ad is rendered into the given container. Ad lifecycle is delegated to a
 * [StoryAdChain], which builds a [StoryAd] for each ad it presents.
 */
class EvmetoInsertAd(
    private val adUnitId: String,
    private val episode: Int? = null,
    private val episodeUrl: String? = null,
    private val creativeTypes: Set<CreativeType> = emptySet(),
    private val bidFloor: Double = 0.0
) {
    internal var listener: EvmetoInsertAdListener? = null
    private var session: StoryAdChain? = null

    /**
     * Create the backing [StoryAd] for this insert's slot, rendered into
     * [container].
     */
    private fun createController(container: ViewGroup): AdController = StoryAd(
        container = container,
        adUnitId = adUnitId,
        episode = episode,
        episodeUrl = episodeUrl,
        creativeTypes = creativeTypes,
        bidFloor = bidFloor
    )

    /**
     * Attach to an episode player.
     *
     * @param player the episode's ExoPlayer
     * @param playerView the view that hosts the ad
     * @param listener optional lifecycle callbacks
     */
    @OptIn(UnstableApi::class)
    @MainThread
    fun attach(
        player: ExoPlayer,
        playerView: ViewGroup,
        listener: EvmetoInsertAdListener? = null
    ) {
        // No "started" guard on this path, unlike the bridge overload: every call wraps the player
        // in a new ExoPlayerTrigger, and only the session check in attachTo stops a second chain.
        attachTo(ExoPlayerTrigger(player), playerView, listener)
    }

    /**
     * Attach through a [EvmetoStoryPlayerBridge]. A bridge can be attached to
     * only one insert; attaching an already used bridge reports
     * [EvmetoError.InvalidRequest] to [listener].
     *
     * @param bridge the host's player bridge
     * @param container where the ad is rendered
     * @param listener optional lifecycle callbacks
     */
    @MainThread
    fun attach(
        bridge: EvmetoStoryPlayerBridge,
        container: ViewGroup,
        listener: EvmetoInsertAdListener? = null
    ) {
        if (bridge.trigger.started) {
            // The bridge is already bound to another insert.
            listener?.onAdFailedToLoad(this, EvmetoError.InvalidRequest)
            return
        }
        // started is set only when attachTo returns true. A bridge whose attach failed (SDK not
        // initialized, or this insert already has a session) can still be attached later.
        if (attachTo(bridge.trigger, container, listener)) bridge.trigger.started = true
    }

    /**
     * Core attach logic shared by both overloads: builds the [StoryAdChain]
     * for this insert.
     * @return true if a chain was created
     */
    private fun attachTo(
        trigger: PlaybackTrigger,
        container: ViewGroup,
        listener: EvmetoInsertAdListener?
    ): Boolean {
        // Stored before any check, so even a failed or ignored attach replaces the previous
        // listener, including with null.
        this.listener = listener

        // No chain is built before SDK init, so a later attach can still succeed.
        if (!EvmetoSDK.isInitialized) {
            listener?.onAdFailedToLoad(this, EvmetoError.InvalidRequest)
            return false
        }

        // Repeat attach() calls are ignored.
        if (session != null) {
            // The existing chain keeps its original trigger and container; the new ones are
            // dropped.
            return false
        }
        session = StoryAdChain(
            playerView = container,
            trigger = trigger,
            slotFactory = { createController(it) },
            debugLabel = "episode=${episode ?: "?"}/$adUnitId"
        ).also { chain ->
            chain.adSlotHolder = AdSlotHolder(this)
        }
        return true
    }

    /**
     * Activate this insert's chain, or stand it down in
     * [ActiveStoryChainRegistry]. Ignored before [attach].
     */
    @MainThread
    fun setActive(active: Boolean) {
        // Null before attach and after destroy, so both cases are no-ops.
        val chain = session ?: return
        if (active) chain.activate()
        else ActiveStoryChainRegistry.standDown(chain)
    }

    /**
     * Release the chain and drop the listener.
     */
    @MainThread
    fun destroy() {
        session?.destroy()
        // Clearing the session lets a later attach build a fresh chain.
        session = null
        listener = null
    }

}
