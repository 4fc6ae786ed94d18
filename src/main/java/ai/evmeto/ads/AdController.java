package ai.evmeto.ads;

/**
 * One ad slot of a story chain ([StoryAd]): the chain loads it at the playback position and
 * destroys it when it is no longer wanted.
 */
public interface AdController {
    /** Requests the ad for playback position [positionMs] (ms); the result goes to one of the two refs. */
    void load(long positionMs, SlotReadyRef onReady, SlotFailedRef onFailed);

    void destroy();
}
