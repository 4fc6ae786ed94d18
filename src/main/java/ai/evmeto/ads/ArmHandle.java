package ai.evmeto.ads;

/**
 * The story chain as its playback triggers and the chain registry see it ([StoryAdChain]).
 */
public interface ArmHandle {
    void activate();

    void standBy();

    void destroy();

    /** The host's player reached the end of the episode while an end-roll was armed. */
    void onEpisodeEnded();

    /** A seek from [fromMs] to [toMs] jumped over the armed target. */
    void onSeek(long fromMs, long toMs);

    /** The host's player moved to another media item while something was armed. */
    void onMediaSwapped();
}
