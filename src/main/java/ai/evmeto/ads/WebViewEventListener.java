package ai.evmeto.ads;

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity;

/**
 * Lifecycle callbacks from EvmetoWebViewActivity. Each passes the activity that raised the event,
 * so one listener can serve several.
 */
public interface WebViewEventListener {

    void onWebViewShown(final EvmetoWebViewActivity activity);

    void onWebViewClicked(
        final EvmetoWebViewActivity activity,
        final String trackResult,
        final String redirectUrl,
        final String trackOnClick
    );

    void onWebViewClosed(final EvmetoWebViewActivity activity);

    void onWebViewFinishedLoad(final EvmetoWebViewActivity activity);
}
