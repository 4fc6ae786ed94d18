package ai.evmeto.ads;

public interface PlaybackTrigger {
    long getCurrentPositionMs();
    void pause();
    void resume();
    /**
     * The argument is a position on the fixed timeline, in milliseconds.
     */
    void armAt(long fixedTimelineMs);
    void stop();
    void cancelArm();
    void handBack();
    void release();
    void setListener(TriggerListener listener);
}
