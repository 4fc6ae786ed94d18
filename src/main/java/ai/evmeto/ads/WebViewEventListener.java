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
        final String clickId,
        final String clickEvent,
        final String targetUrl
    );

    void onWebViewClosed(final EvmetoWebViewActivity activity);

    void onWebViewFinishedLoad(final EvmetoWebViewActivity activity);
}
