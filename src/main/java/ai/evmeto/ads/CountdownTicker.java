/*
 * Runnable that cuts a fullscreen ad activity's remaining countdown by the real time since its
 * last run. It then either ends the countdown, or redraws the pill and runs again one second
 * later.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.Internal.host.EvmetoFullscreenAdActivity;

import android.os.SystemClock;

import kotlin.ranges.RangesKt;

public final class CountdownTicker implements Runnable {
    public final EvmetoFullscreenAdActivity activity;

    public CountdownTicker(EvmetoFullscreenAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - activity.countdownStart;
        activity.countdownRemainingMs = RangesKt.coerceAtLeast(activity.countdownRemainingMs - elapsed, 0L);
        activity.countdownStart = now;
        if (!activity.minDurationElapsed) {
            // Viewed time is max minus remaining: max 30 s, min 5 s and 24 000 ms left gives 6 000
            // ≥ 5 000, so it fires.
            if (activity.maxViewSeconds * 1000L - activity.countdownRemainingMs >= activity.minViewSeconds * 1000L) {
                activity.onMinDurationReached();
            }
        }
        if (activity.countdownRemainingMs <= 0L) {
            activity.onCountdownFinished();
        } else {
            activity.renderPill();
            activity.handler.postDelayed(this, 1000L);
        }
    }
}
