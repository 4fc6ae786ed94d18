package ai.evmeto.ads;

import android.webkit.WebView;

import kotlin.jvm.functions.Function0;

/**
 * A [android.webkit.WebView.VisualStateCallback] that, once the visual state is
 * committed, invalidates the web view and runs `callback` on the next animation frame.
 *
 * If [renderer.webView] no longer points at this web view, `callback()` is called
 * directly instead.
 */
public final class VisualStateCallback extends WebView.VisualStateCallback {
    public final WebViewCreativeRenderer renderer;
    public final WebView webView;
    public final Function0 callback;

    public VisualStateCallback(WebViewCreativeRenderer renderer, WebView webView, Function0 callback) {
        this.renderer = renderer;
        this.webView = webView;
        this.callback = callback;
    }

    @Override
    public final void onComplete(long frameId) {
        // If the renderer has moved to another web view, nothing is drawn here, so the callback
        // runs at once.
        if (this.renderer.webView != this.webView) {
            this.callback.invoke();
            return;
        }
        // Invalidate first so that the committed content is drawn on the frame the callback waits
        // for.
        this.webView.invalidate();
        this.webView.postOnAnimation(() -> invokeCallback(this.callback));
    }

    public static final void invokeCallback(Function0 callback) {
        callback.invoke();
    }
}
