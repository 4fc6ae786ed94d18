/*
 * Runnable that reports a seek from fromMs to toMs to the bridge's trigger. Both positions are
 * fixed when the task is built, not read when it runs.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoStoryPlayerBridge;

public final class ReportSeekTask implements Runnable {
   public final EvmetoStoryPlayerBridge bridge;
   public final long fromMs;
   public final long toMs;

   public ReportSeekTask(EvmetoStoryPlayerBridge bridge, long fromMs, long toMs) {
      this.bridge = bridge;
      this.fromMs = fromMs;
      this.toMs = toMs;
   }

   @Override
   public final void run() {
      this.bridge.getTrigger$EvmetoSDK_release().onMainSeek(this.fromMs, this.toMs);
   }
}
