package ai.evmeto.webview;

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity;

/**
 * Every callback receives the EvmetoWebViewActivity it concerns as its first argument.
 */
public interface WebViewListener {
   void onWebViewShown(EvmetoWebViewActivity activity);
   void onWebViewFinishedLoad(EvmetoWebViewActivity activity);
   void onWebViewClicked(EvmetoWebViewActivity activity, String clickId, String clickEvent, String targetUrl);
   void onWebViewClosed(EvmetoWebViewActivity activity);
}
