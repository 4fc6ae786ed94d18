package ai.evmeto.ads

/**
 * Watches the host's player for a [StoryAdChain]: arms a target, reports reaching it (or the
 * episode's end, a seek over it, a media swap) to the sink, and pauses and locks the host player
 * while an ad is shown. [ExoPlayerTrigger] drives an ExoPlayer; [BridgePlaybackTrigger] a host
 * that reports through [ai.evmeto.android.sdk.EvmetoStoryPlayerBridge].
 */
public interface PlaybackTrigger {
    val currentPositionMs: Long
    fun setSink(handle: StoryAdChain?)
    fun attach()
    fun detach()
    /**
     * The argument is a position on the fixed timeline, in milliseconds.
     */
    fun armAt(ms: Long)
    fun armAtEnd()
    fun cancelArm()
    fun pauseAndLock()
    fun resumeAndUnlock()
}
