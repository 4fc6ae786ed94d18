package ai.evmeto.ads;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
    public BackPressCallback() {
        // Enabled from construction, so it swallows every back press while registered.
        super(true);
    }

    @Override
    public final void handleOnBackPressed() {
        // Intentionally empty - consumes the back press without acting on it.
    }
}
