package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType

/**
 * The video renderer's names for the [AdCreative] contract: [type], [bind] and [hide], plus the
 * transparent-background switch, and [markFinished].
 */
internal interface CreativeRenderer : AdCreative {
    val type: CreativeType
    override val creativeType: CreativeType get() = type
    fun bind(ctx: RenderContext)
    override fun bindRequest(renderContext: RenderContext) = bind(renderContext)
    fun hide()
    override fun pause() = hide()
    fun enableTransparency()
    override fun useTransparentBackground() = enableTransparency()
    fun markFinished()
}

/** A renderer told when the page that holds it becomes visible or hidden. */
internal interface PageVisibilityAware {
    fun setPageVisible(visible: Boolean)
}
