/*
 * Builds, at class load, a table from CreativeType ordinals to case numbers 1 to 6. Its order
 * differs from CreativeTypeMap's: here IMAGE is 1 and VIDEO is 5.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.CreativeType;

/** Ordinal table for switches over {@link CreativeType}. */
public abstract class CreativeTypeMapping {
    public static final int[] $SwitchMap$ai$evmeto$android$sdk$CreativeType;

    static {
        int[] map = new int[CreativeType.values().length];
        // Each guard is separate, so a constant absent at run time leaves its slot 0 instead of
        // failing the whole table.
        try {
            map[CreativeType.IMAGE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.H5.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.H5_ZIP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.CUSTOM.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.VIDEO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.AUDIO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$ai$evmeto$android$sdk$CreativeType = map;
    }
}
