package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoStoryPlayerBridge

/** Marks the host episode as ended on the bridge's trigger and notifies the sink when armed. */
class EpisodeEndedTask(
  private val bridge: EvmetoStoryPlayerBridge
) : Runnable {
  override fun run() {
    val trigger = bridge.trigger
    trigger.episodeEnded = true
    trigger.playing = false
    // armedAtEnd is cleared before the sink call, so one arming yields one notification.
    if (trigger.attached && trigger.armedAtEnd) {
      trigger.armedAtEnd = false
      trigger.sink?.onEpisodeEnded()
    }
  }
}
