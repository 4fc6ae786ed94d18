package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType

/**
 * H5 creative renderer. Loads the creative from the remote URL.
 */
internal class H5Creative : WebViewCreativeRenderer() {
    override val creativeType: CreativeType = CreativeType.H5
    override val supportsPrerender: Boolean = true

    /**
     * The context's remote URL is used unchanged as the page to load.
     */
    override fun buildLoadUrl(ctx: RenderContext): String? = ctx.remoteUrl
}
