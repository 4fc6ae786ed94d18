package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoInsertAd;

/** Holder carrying a [EvmetoInsertAd]. */
public final class AdSlotHolder {
    /**
     * Final field, so the held ad cannot be swapped after construction.
     */
    public final EvmetoInsertAd ad;

    public AdSlotHolder(EvmetoInsertAd ad) {
        this.ad = ad;
    }

    /** The story chain's name for [ad]. */
    public EvmetoInsertAd getInsertAd() {
        return ad;
    }
}
