/*
 * Maps Placement ordinals to switch case numbers at class load. Only PAUSE gets 1; every other
 * placement stays 0 and matches no case.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.Placement;

/** Ordinal table for switches over {@link Placement}. */
public abstract class PlacementSizeMap {
    public static final int[] $SwitchMap$ai$evmeto$android$sdk$Placement;

    static {
        int[] map = new int[Placement.values().length];
        try {
            map[Placement.PAUSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$ai$evmeto$android$sdk$Placement = map;
    }
}
