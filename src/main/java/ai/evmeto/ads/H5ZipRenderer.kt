package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoSDK
import java.io.File

/**
 * Renders `creative_type = H5_ZIP` creatives. [FeedAdZipCache] downloads and
 * extracts the zip archive, and the entrypoint is loaded via file://.
 */
internal class H5ZipRenderer : WebViewCreativeRenderer() {
    override val creativeType = CreativeType.H5_ZIP
    override val supportsPrerender = true
    override fun requiresViewportFallback() = true

    override fun resolveCacheDirectory(ctx: RenderContext): File? {
        // A previously extracted zip takes precedence over the bundle directory supplied in the
        // context.
        extractedDir?.let { return it }
        return ctx.bundleDir
    }

    /** Extracted zip directory. Set after [prepareCreative] downloads and unzips the bundle. */
    var extractedDir: File? = null
    override fun buildLoadUrl(ctx: RenderContext): String? {
        // No directory means no URL, for example before preparation has succeeded and with no
        // bundleDir.
        val dir = resolveCacheDirectory(ctx) ?: return null
        return "file://${File(dir, "index.html").absolutePath}"
    }

    override fun prepareCreative(ctx: RenderContext, onReady: () -> Unit, onFailed: () -> Unit) {
        val dir = resolveCacheDirectory(ctx)
        // An existing directory skips the download, and onReady is called synchronously.
        if (dir != null) { onReady(); return }
        val zipUrl = ctx.zipUrl
        if (zipUrl.isNullOrEmpty()) {
            "H5ZipRenderer: no bundle and no zip URL to prepare from"
            onFailed()
            return
        }
        // The fetch runs inside the user-agent callback, so the download carries that user agent.
        UserAgent.withUserAgent { ua ->
            FeedAdZipCache.fetchZip(EvmetoSDK.appContext, zipUrl, ua) { dir ->
                if (dir != null) {
                    // Stored so that later resolveCacheDirectory and buildLoadUrl calls return
                    // this directory.
                    extractedDir = dir
                    onReady()
                } else {
                    "H5ZipRenderer: zip prepare failed for $zipUrl"
                    onFailed()
                }
            }
        }
    }
}
