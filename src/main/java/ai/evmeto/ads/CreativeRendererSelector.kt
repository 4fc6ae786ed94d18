package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType

/** Picks the renderer for a creative type and resolves the creative's material for it. */
internal object CreativeRendererSelector {
    /** A fresh renderer for [type]; null for AUDIO, which has no renderer. */
    fun rendererFor(type: CreativeType): AdCreative? = when (type) {
        CreativeType.IMAGE -> ImageCreativeView()
        CreativeType.VIDEO -> VideoRenderer()
        CreativeType.H5 -> H5Creative()
        CreativeType.H5_ZIP -> H5ZipRenderer()
        CreativeType.CUSTOM -> CustomCreative()
        CreativeType.AUDIO -> null
    }

    /** See [MaterialResolver.resolve]. */
    fun renderCreative(
        adm: AdMarkup,
        type: CreativeType,
        realtime: Boolean,
        onReady: (ResolvedMaterial) -> Unit,
        onError: (String) -> Unit,
        onAssetWarning: (url: String, error: String) -> Unit,
    ) = MaterialResolver.resolve(adm, type, realtime, onReady, onError, onAssetWarning)
}
