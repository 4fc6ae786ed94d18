package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoStoryPlayerBridge

class BridgeTriggerRunnable(
    @JvmField val bridge: EvmetoStoryPlayerBridge,
) : Runnable {
    override fun run() {
        val t = bridge.trigger
        // A media swap resets the episode-ended flag.
        t.episodeEnded = false
        // The ended flag resets regardless; only an attached, armed trigger is cancelled and
        // reported to the chain.
        if (!t.attached || (t.armedMs == null && !t.armedAtEnd)) return
        // BridgePlaybackTrigger: media item changed → discarding arming
        t.cancelArm()
        (t.sink as StoryAdChain?)?.onMediaSwapped()
    }
}
