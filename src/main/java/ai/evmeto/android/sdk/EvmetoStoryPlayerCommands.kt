package ai.evmeto.android.sdk

/**
 * What a story ad asks of a host-owned player attached through [EvmetoStoryPlayerBridge]. Called
 * on the main thread.
 */
public interface EvmetoStoryPlayerCommands {
    /** Call [EvmetoStoryPlayerBridge.reportTargetReached] once playback reaches [positionMs]. */
    fun armAt(positionMs: Long)
    /** Drop the target given to [armAt]. */
    fun cancelArm()
    /** Pause playback: an ad is shown over the episode. */
    fun pause()
    /** Resume playback: the ad was closed. */
    fun play()
    /** Seek back to [positionMs]: the player moved while locked under an ad. */
    fun seekTo(positionMs: Long)
}
