package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Image creative: a single image fitted into a frame, optionally with a
 * promo card overlaid near the bottom.
 */
internal class ImageCreativeView : AdCreative {
    override val creativeType: CreativeType = CreativeType.IMAGE
    private var imageView: ImageView? = null
    private var container: FrameLayout? = null
    private var promoView: CustomCardView? = null
    private var transparent: Boolean = false

    private companion object {
        /**
         * The bitmap is applied through self.imageView rather than the captured view. A download
         * that finishes after destroy() has nulled it is therefore dropped.
         */
        fun onImageLoaded(ctx: RenderContext, url: String, view: ImageView, self: ImageCreativeView, bmp: Bitmap?) {
            if (bmp == null) {
                ctx.tracking?.reportAssetError(url, "hero image download failed")
            } else {
                view.post { self.imageView?.setImageBitmap(bmp) }
            }
        }

        fun onPromoIconFailed(ctx: RenderContext, url: String) {
            ctx.tracking?.reportAssetError(url, "promo icon download failed")
        }

        /**
         * Image clicks report the "image" action, but with the request's CTA URL.
         */
        fun onImageClick(ctx: RenderContext, x: Int, y: Int) {
            ctx.onClick("image", ctx.ctaUrl, x, y)
        }
    }

    /**
     * useTransparentBackground() may run before createView(). The flag makes a later root start transparent, and the
     * safe call covers the case where no root exists yet.
     */
    override fun useTransparentBackground() {
        // Switch to a transparent background.
        transparent = true
        container?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun createView(context: Context): FrameLayout {
        val root = FrameLayout(context).apply {
            setBackgroundColor(if (transparent) Color.TRANSPARENT else Color.BLACK)
        }
        val iv = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = false
        }
        root.addView(iv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        imageView = iv
        container = root
        return root
    }

    override fun bindRequest(ctx: RenderContext) {
        // Nothing is bound until createView() has run.
        val iv = imageView ?: return
        container?.let { c ->
            c.bindClick { x, y -> onImageClick(ctx, x, y) }
        }

        val pre = ctx.imageBitmap
        // An inlined bitmap skips the download. With neither a bitmap nor a URL, the frame stays
        // empty and no error is reported.
        if (pre != null) {
            iv.setImageBitmap(pre)
        } else ctx.imageUrl?.let { url ->
            ImageDownloader.downloadImage(url) { bmp ->
                onImageLoaded(ctx, url, iv, this@ImageCreativeView, bmp)
            }
        }

        // When the host draws the promo card itself, no overlay is added here.
        if (!ctx.hostManagesPromoCard)
            ctx.promoCard?.let { promo ->
                showPromo(promo, ctx)
            }
    }

    override fun show() {
        // Nothing to do for a static image.
    }

    override fun pause() {
        // Nothing to pause for a static image.
    }

    override fun setMuted(muted: Boolean) {
        // No audio in the image variant.
    }

    /**
     * Nulling imageView also turns any pending hero download into a no-op.
     */
    override fun destroy() {
        imageView?.setImageBitmap(null)
        container?.setOnTouchListener(null)
        container?.setOnClickListener(null)
        promoView = null
        imageView = null
        container = null
    }

    /**
     * Promo card overlay anchored near the bottom of the hero image.
     */
    private fun showPromo(promo: PromoCard, parent: RenderContext) {
        val c = container ?: return
        // Only one overlay is ever added per view, even if bindRequest runs again.
        if (promoView != null) return
        val density = c.resources.displayMetrics.density

        val cardView = CustomCardView(c.context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            (76 * density).toInt()
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            leftMargin = (20 * density).toInt()
            rightMargin = (20 * density).toInt()
            // The margin sits 12dp above the host's inset. For example, an inset of 8 at density 2
            // gives (8 + 12) × 2 = 40px.
            bottomMargin = ((parent.promoCardBottomInsetDp + 12) * density).toInt()
        }
        c.addView(cardView, params)
        cardView.bind(promo, parent.onClick) { url ->
            onPromoIconFailed(parent, url)
        }
        promoView = cardView
    }
}
