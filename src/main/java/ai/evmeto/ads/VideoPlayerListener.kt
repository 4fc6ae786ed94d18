/*
 * Passes Media3 player callbacks on to the VideoRenderer. It applies size changes and relayout,
 * shows the buffering spinner, sends start and completion events, and reports playback errors
 * before failing the render. delayedTask holds the one ProgressTicker. Play posts it on the
 * renderer's main handler, and pause or end removes it.
 */
package ai.evmeto.ads

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class VideoPlayerListener(
    private val renderer: VideoRenderer,
    private val renderContext: RenderContext?,
) : Player.Listener {

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        renderer.videoWidth = videoSize.width
        renderer.videoHeight = videoSize.height
        renderer.updateLayout()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The spinner shows only while buffering and hide in every other state.
        renderer.setSpinnerVisible(playbackState == Player.STATE_BUFFERING)
        if (playbackState == Player.STATE_ENDED) {
            renderer.sendEvent("video_complete", oneShot = true)
            // Completion cancels any pending tick and clears the handle.
            renderer.delayedTask?.let { renderer.mainHandler.value.removeCallbacks(it) }
            renderer.delayedTask = null
        }
    }

    override fun onRenderedFirstFrame() {
        renderer.prepared = true
        renderer.pendingOnReady?.let {
            // The callback is cleared before it runs, so a later first-frame callback cannot run
            // it again.
            renderer.pendingOnReady = null
            it()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            renderer.canPauseWhenNotVisible = true
            renderer.sendEvent("video_start", oneShot = true)
            // At most one task is pending at a time, and none is scheduled once lastQuartileSent reaches
            // 75.
            if (renderer.delayedTask == null && renderer.lastQuartileSent < 75) {
                renderer.delayedTask = ProgressTicker(renderer)
                // The first progress tick runs 250 ms after playback starts.
                renderer.mainHandler.value.postDelayed(renderer.delayedTask!!, 250L)
            }
        } else {
            // Clearing the handle lets the next play post a fresh ticker.
            renderer.delayedTask?.let { renderer.mainHandler.value.removeCallbacks(it) }
            renderer.delayedTask = null
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val code = error.errorCodeName
        val placementId = renderContext?.tracking?.adUnitId
        val videoUrl = renderContext?.videoUrl
        // With a null renderContext, the bid id, url and ad unit id are all passed as null.
        ErrorReporter.report("video_error", "play", code, renderContext?.tracking?.bidId, url = videoUrl, adUnitId = placementId)
        renderer.failRender("playback error ${error.errorCodeName}")
    }
}
