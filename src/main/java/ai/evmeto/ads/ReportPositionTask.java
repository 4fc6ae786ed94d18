package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoStoryPlayerBridge;

/**
 * Captures the position and the seek flag when the task is built, so the trigger gets those values
 * even if playback has moved on.
 */
public final class ReportPositionTask implements Runnable {
   public final EvmetoStoryPlayerBridge bridge;
   public final long positionMs;
   public final boolean seeking;

   public ReportPositionTask(EvmetoStoryPlayerBridge bridge, long positionMs, boolean seeking) {
      this.bridge = bridge;
      this.positionMs = positionMs;
      this.seeking = seeking;
   }

   @Override
   public final void run() {
      this.bridge.getTrigger$EvmetoSDK_release().onMainPosition(this.positionMs, this.seeking);
   }
}
