/*
 * Builds, once at class load, a table from each CreativeType ordinal to a case number from 1 to 6,
 * with H5 as 1 and AUDIO as 6.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.CreativeType;

/** Ordinal table for switches over {@link CreativeType}. */
public abstract class CreativeTypeMap {
    public static final int[] $SwitchMap$ai$evmeto$android$sdk$CreativeType;

    static {
        int[] map = new int[CreativeType.values().length];
        // Each entry has its own guard. If a constant is missing at run time, the NoSuchFieldError
        // is swallowed and that slot stays 0, which matches no case.
        try {
            map[CreativeType.H5.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.VIDEO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.H5_ZIP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.IMAGE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.CUSTOM.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[CreativeType.AUDIO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$ai$evmeto$android$sdk$CreativeType = map;
    }
}
