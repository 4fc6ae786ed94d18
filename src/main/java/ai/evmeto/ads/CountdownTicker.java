package ai.evmeto.ads;

import ai.evmeto.android.sdk.Internal.host.EvmetoFullscreenAdActivity;

import android.os.SystemClock;

import kotlin.ranges.RangesKt;

public final class CountdownTicker implements Runnable {
    public final EvmetoFullscreenAdActivity activity;

    public CountdownTicker(EvmetoFullscreenAdActivity evmetoFullscreenAdActivity) {
        this.activity = evmetoFullscreenAdActivity;
    }

    @Override
    public final void run() {
        EvmetoFullscreenAdActivity evmetoFullscreenAdActivity = this.activity;
        long now = SystemClock.elapsedRealtime();
        // Measures real time since the last tick rather than assuming exactly 1000 ms, so a late
        // handler post doesn't make the countdown drift.
        long elapsed = now - evmetoFullscreenAdActivity.countdownStart;
        evmetoFullscreenAdActivity.countdownRemainingMs = RangesKt.coerceAtLeast(evmetoFullscreenAdActivity.countdownRemainingMs - elapsed, 0L);
        // Resetting the start here makes the next tick subtract only the time after this one.
        evmetoFullscreenAdActivity.countdownStart = now;
        if (!evmetoFullscreenAdActivity.minDurationElapsed) {
            // Viewed time is the full span minus what remains. With a max of 30 s, a min of 5 s
            // and 24800 ms remaining, 5200 ≥ 5000, so the minimum is reached.
            if (evmetoFullscreenAdActivity.maxViewSeconds * 1000L - evmetoFullscreenAdActivity.countdownRemainingMs >= evmetoFullscreenAdActivity.minViewSeconds * 1000L) {
                evmetoFullscreenAdActivity.onMinDurationReached();
            }
        }
        // Reposts every second until the remaining time hits 0. It then finishes and does not
        // repost.
        if (evmetoFullscreenAdActivity.countdownRemainingMs <= 0L) {
            evmetoFullscreenAdActivity.onCountdownFinished();
        } else {
            evmetoFullscreenAdActivity.renderPill();
            evmetoFullscreenAdActivity.handler.postDelayed(this, 1000L);
        }
    }
}
