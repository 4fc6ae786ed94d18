package ai.evmeto.ads

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class VideoPlayerListener(
    private val session: VideoRenderer,
    private val adInfo: RenderContext?,
) : Player.Listener {

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        session.videoWidth = videoSize.width
        session.videoHeight = videoSize.height
        session.updateLayout()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Controls show only while buffering and hide in every other state.
        session.setControlsVisible(playbackState == Player.STATE_BUFFERING)
        if (playbackState == Player.STATE_ENDED) {
            session.sendEvent("video_complete", muted = true)
            // Playback ended, so the pending 250 ms task is cancelled.
            session.delayedTask?.let { session.mainHandler.value.removeCallbacks(it) }
            session.delayedTask = null
        }
    }

    override fun onRenderedFirstFrame() {
        session.ready = true
        session.onReady?.let {
            // onReady is cleared before it is invoked, so it runs at most once.
            session.onReady = null
            it()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            session.canPause = true
            // This fires every time playback starts, including after a resume.
            session.sendEvent("video_start", muted = true)
            // At most one task is pending at a time, and none is scheduled once retryCount reaches
            // 75.
            if (session.delayedTask == null && session.retryCount < 75) {
                session.delayedTask = PendingTask(session)
                session.mainHandler.value.postDelayed(session.delayedTask!!, 250L)
            }
        } else {
            session.delayedTask?.let { session.mainHandler.value.removeCallbacks(it) }
            session.delayedTask = null
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val code = error.errorCodeName
        val placementId = adInfo?.tracking?.adUnitId
        val videoUrl = adInfo?.videoUrl
        ErrorReporter.report("video_error", "play", code, adInfo?.tracking?.bidId, url = videoUrl, adUnitId = placementId)
        session.failRender("playback error ${error.errorCodeName}")
    }
}
