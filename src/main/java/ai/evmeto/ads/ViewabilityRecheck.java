package ai.evmeto.ads;

/** Re-checks viewability every 200 ms until the impression has fired or the pre-draw hook is gone. */
public final class ViewabilityRecheck implements Runnable {
        public final ViewabilityGate gate;

        public ViewabilityRecheck(ViewabilityGate viewabilityGate) {
            this.gate = viewabilityGate;
        }

        @Override
        public final void run() {
            // The check runs before the stop test, so a run always performs one last check even
            // after the impression fired.
            gate.checkViewability();
            if (!gate.impressionFired && gate.preDrawAttached) {
                gate.handler.postDelayed(this, 200L);
            }
        }
    }
