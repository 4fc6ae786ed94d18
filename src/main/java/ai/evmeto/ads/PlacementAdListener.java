package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoError;

public interface PlacementAdListener {
        void onAdReady();
        void onAdFailed(EvmetoError error);
        void onAdClosed();
        /**
         * onAdShown and onAdClicked are optional. Implementers must supply the other three.
         */
        default void onAdShown() {}
        default void onAdClicked() {}
        /** An attached inline ad left its container. */
        default void onAdDetached() {}
    }
