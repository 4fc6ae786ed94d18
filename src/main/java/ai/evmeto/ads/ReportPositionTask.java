package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoStoryPlayerBridge;

/**
 * Captures the position and the playing flag when the task is built, so the trigger gets those values
 * even if playback has moved on.
 */
public final class ReportPositionTask implements Runnable {
   public final EvmetoStoryPlayerBridge bridge;
   public final long positionMs;
   public final boolean isPlaying;

   public ReportPositionTask(EvmetoStoryPlayerBridge bridge, long positionMs, boolean isPlaying) {
      this.bridge = bridge;
      this.positionMs = positionMs;
      this.isPlaying = isPlaying;
   }

   @Override
   public final void run() {
      this.bridge.getTrigger$EvmetoSDK_release().onMainPosition(this.positionMs, this.isPlaying);
   }
}
