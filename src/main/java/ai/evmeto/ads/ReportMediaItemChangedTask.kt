package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoStoryPlayerBridge

class ReportMediaItemChangedTask(
    @JvmField val bridge: EvmetoStoryPlayerBridge,
) : Runnable {
    override fun run() {
        val trigger = bridge.trigger
        // A media swap resets the episode-ended flag.
        trigger.episodeEnded = false
        // The ended flag resets regardless; only an attached, armed trigger is cancelled and
        // reported to the chain.
        if (!trigger.attached || (trigger.armedMs == null && !trigger.armedAtEnd)) return
        // BridgePlaybackTrigger: media item changed → discarding arming
        trigger.cancelArm()
        trigger.sink?.onMediaSwapped()
    }
}
