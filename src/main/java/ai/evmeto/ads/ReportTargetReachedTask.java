/*
 * Runnable that tells the bridge's trigger that the target was reached. The trigger is fetched
 * when it runs, not when it is built.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoStoryPlayerBridge;

public final class ReportTargetReachedTask implements Runnable {
   public final EvmetoStoryPlayerBridge bridge;

   public ReportTargetReachedTask(EvmetoStoryPlayerBridge bridge) {
      this.bridge = bridge;
   }

   @Override
   public final void run() {
      this.bridge.getTrigger$EvmetoSDK_release().notifyTargetReached();
   }
}
