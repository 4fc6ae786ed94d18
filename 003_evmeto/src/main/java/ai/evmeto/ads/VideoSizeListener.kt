/*
 * Forwards each player-reported video size into the creative's width and height, then calls its
 * updateVideoSize.
 */
package ai.evmeto.ads

import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class VideoSizeListener(private val owner: CustomCreative) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        owner.videoWidth = videoSize.width
        owner.videoHeight = videoSize.height
        owner.updateVideoSize()
    }
}
