package ai.evmeto.ads;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {

    /**
     * Starts enabled, so back presses are intercepted as soon as it is registered.
     */
    public BackPressCallback() {
        super(true); //NOTE: Enabled
    }

    @Override
    public final void handleOnBackPressed() {
        // Back presses are consumed and ignored.
    }
}
