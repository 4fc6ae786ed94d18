package ai.evmeto.ads;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.ranges.RangesKt;

/** Polls playback progress every 250 ms and reports the 25/50/75 % quartiles once each. */
public final class ProgressTicker implements Runnable {
    public final VideoRenderer renderer;

    public ProgressTicker(VideoRenderer videoRenderer) {
        this.renderer = videoRenderer;
    }

    @Override
    public final void run() {
        VideoRenderer videoRenderer = this.renderer;
        ExoPlayer p = videoRenderer.player;
        long dur;
        // A null player or an unknown or non-positive duration reports nothing but keeps polling.
        if (p != null && (dur = p.getDuration()) > 0) {
            long pos = RangesKt.coerceAtLeast(p.getCurrentPosition(), 0L);
            // Whole-percent progress. For example, 30000 ms of 100000 ms gives 30, which sends
            // only video_q25.
            long pct = pos * 100 / dur;
            // lastQuartileSent holds the highest quartile already sent, so each event fires once. A jump
            // past 75 sends all three, in order, in a single run.
            if (pct >= 25 && videoRenderer.lastQuartileSent < 25) {
                videoRenderer.lastQuartileSent = 25;
                videoRenderer.sendEvent("video_q25", true);
            }
            if (pct >= 50 && videoRenderer.lastQuartileSent < 50) {
                videoRenderer.lastQuartileSent = 50;
                videoRenderer.sendEvent("video_q50", true);
            }
            if (pct >= 75 && videoRenderer.lastQuartileSent < 75) {
                videoRenderer.lastQuartileSent = 75;
                videoRenderer.sendEvent("video_q75", true);
            }
        }
        // Polling stops, and delayedTask is cleared, only after q75 has been sent.
        if (videoRenderer.lastQuartileSent >= 75) {
            videoRenderer.delayedTask = null;
            return;
        }
        videoRenderer.mainHandler.getValue().postDelayed(this, 250L);
    }
}
