/*
 * Builds an ad view in code and fills it with either a full background plus a centered end card,
 * or a full-size product card with no background. The background is a bitmap, a downloaded image,
 * a looping-off ExoPlayer video, or nothing. createView must run before bindRequest, because
 * bindRequest, updateVideoSize and destroy only work through the view references that createView
 * stores in fields. Video fitting is driven from two places, the player's size listener and the
 * root's layout listener, which share videoWidth and videoHeight. The transparent flag is shared
 * state: createView and bindRequest both read it, and useTransparentBackground may set it before
 * or after the views exist.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

/**
 * Every view field is null until createView runs and again after destroy, so each use goes through
 * a safe call.
 */
internal class CustomCreative : AdCreative {
    override val creativeType: CreativeType = CreativeType.CUSTOM
    private var rootView: FrameLayout? = null
    private var backgroundImage: ImageView? = null
    private var videoView: TextureView? = null
    private var player: ExoPlayer? = null
    /**
     * Last decoded video size in pixels; zero means no size has been reported yet, and
     * updateVideoSize then does nothing.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    private var priceRow: LinearLayout? = null
    private var ctaButton: TextView? = null
    private var cardView: FrameLayout? = null
    private var textColumn: LinearLayout? = null
    /**
     * Shown only when bindRequest finds a background; otherwise cardView is used instead.
     */
    private var endCardView: AppCardView? = null
    /**
     * Set only by useTransparentBackground and never reset, not even by destroy.
     */
    private var transparent: Boolean = false

    /**
     * Each new player gets its own listener, and the old player is released before a new one is
     * built, so only the current player's size reaches the fields.
     */
    private class VideoSizeListener(private val creative: CustomCreative) : androidx.media3.common.Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            creative.videoWidth = videoSize.width
            creative.videoHeight = videoSize.height
            creative.updateVideoSize()
        }
    }

    /**
     * When called before createView only the flag changes and createView applies it; when called
     * afterwards the existing views are recolored in place.
     */
    override fun useTransparentBackground() {
        transparent = true
        backgroundImage?.setBackgroundColor(Color.TRANSPARENT)
        // The root color is only cleared while video is visible, because bindRequest's video
        // branch is where the root is painted black for letterboxing.
        if (videoView?.visibility == View.VISIBLE) {
            rootView?.setBackgroundColor(Color.TRANSPARENT)
        }
        // A non-opaque TextureView lets whatever is behind the root show through around and under
        // the video frame.
        videoView?.isOpaque = false
    }

    /**
     * Children are added in drawing order (video, background image, card, end card), so in the
     * FrameLayout each later view draws on top of the earlier ones. Every call replaces all stored
     * references.
     */
    override fun createView(context: Context): FrameLayout {
        val root = FrameLayout(context)

        // Hidden until bindRequest chooses the video branch; opacity follows the transparent flag
        // as it stands at this moment.
        videoView = TextureView(context).apply {
            visibility = View.GONE
            isOpaque = !transparent
        }
        root.addView(videoView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Refits the video whenever the root is resized; before a video size is known,
        // updateVideoSize returns early.
        root.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            updateVideoSize()
        }

        backgroundImage = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(if (transparent) Color.TRANSPARENT else Color.BLACK)
            visibility = View.GONE
        }
        root.addView(backgroundImage, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        cardView = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FDFDFD"))
                // toInt().toFloat() drops the fractional pixel; for example, 12dp at density 2.625
                // is 31.5px and becomes 31.
                cornerRadius = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 12f).toInt().toFloat()
            }
            // With the BACKGROUND outline provider, clipping follows the rounded GradientDrawable,
            // so children are cut at the 12dp corners.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            elevation = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 2f).toInt().toFloat()
            // Shadow colors can only be set on API 28 and above; older devices keep the default
            // shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                outlineAmbientShadowColor = Color.parseColor("#33000000")
                outlineSpotShadowColor = Color.parseColor("#33000000")
            }
        }

        val cardContentLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        // In the card row the icon is 52x65dp. The no-background layout in bindRequest later
        // changes it to 56x56dp and restyles it.
        iconView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#F0F0F0"))
            background = GradientDrawable().apply {
                cornerRadius = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 2f).toInt().toFloat()
            }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        cardContentLayout.addView(
            iconView,
            LinearLayout.LayoutParams(
                DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 52f).toInt(),
                DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 65f).toInt()
            ).apply {
                marginStart = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 14f).toInt()
                marginEnd = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
                topMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt()
                bottomMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt()
            }
        )

        // This column is given weight 1 in the row. In the no-background layout it also receives
        // the CTA button under the title.
        textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        titleView = TextView(context).apply {
            setTextColor(Color.parseColor("#1A1A1A"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(null, Typeface.BOLD)
        }
        textColumn?.addView(titleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // Bottom-aligned so the larger price and the smaller struck-through price share a baseline
        // area; bindRequest hides the whole row in the no-background layout.
        priceRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
        }
        val priceView = TextView(context).apply {
            setTextColor(Color.parseColor("#1A1A1A"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(null, Typeface.BOLD)
        }
        priceRow?.addView(priceView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val oldPriceView = TextView(context).apply {
            setTextColor(Color.parseColor("#999999"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            // Adds the strike-through flag while keeping the paint flags the TextView already has.
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            visibility = View.GONE
        }
        priceRow?.addView(oldPriceView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 6f).toInt()
        })

        textColumn?.addView(priceRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt()
        })

        // A width of 0 with weight 1 makes the text column take whatever width is left after the
        // icon and the fixed-width CTA.
        cardContentLayout.addView(
            textColumn,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 2f).toInt()
                marginEnd = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 1f).toInt()
            }
        )

        // A fixed 78dp width in the row, with single-line ellipsizing, keeps long CTA text from
        // pushing into the text column.
        ctaButton = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#3D3D3D"))
                cornerRadius =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics)
                        .toInt().toFloat()
            }
            setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, context.resources.displayMetrics).toInt(),
                DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 5f).toInt(),
                DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 6f).toInt(),
                DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 5f).toInt()
            )
        }
        cardContentLayout.addView(
            ctaButton,
            LinearLayout.LayoutParams(
                DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 78f).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
                gravity = Gravity.BOTTOM
                bottomMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 11f).toInt()
            }
        )

        cardView?.addView(cardContentLayout, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        val adBadge = TextView(context).apply {
            text = "Ad"
            setTextColor(Color.parseColor("#D5D5D5"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)
        }
        cardView?.addView(adBadge, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Pinned to the card's bottom-right corner, inside its rounded clip.
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 5f).toInt()
            marginEnd = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 7f).toInt()
        })

        // A 320x90dp strip centered at the bottom. The no-background branch of bindRequest
        // replaces these params with MATCH_PARENT.
        root.addView(cardView, FrameLayout.LayoutParams(
            DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 320f).toInt(),
            DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 90f).toInt()
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        })

        endCardView = AppCardView(context).apply {
            visibility = View.GONE
        }
        // Full width minus 40dp on each side, with height from its content and centered
        // vertically; it stays hidden unless a background is present.
        root.addView(endCardView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
            leftMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 40f).toInt()
            rightMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 40f).toInt()
        })

        // Later calls reach the hierarchy through this field.
        rootView = root
        return root
    }

    /**
     * The background comes from the first non-null value among backgroundBitmap,
     * backgroundImageUrl and backgroundVideoUrl; for example, a card with both an image URL and a
     * video URL shows only the image. A null customCard leads to the no-background branch. Every
     * branch releases any existing player, so at most one player is alive at a time.
     */
    override fun bindRequest(ctx: RenderContext) {
        val card = ctx.customCard

        val backgroundBitmap = card?.backgroundBitmap
        val backgroundImageUrl = card?.backgroundImageUrl
        val backgroundVideoUrl = card?.backgroundVideoUrl

        if (backgroundBitmap != null) {
            backgroundImage?.setImageBitmap(backgroundBitmap)
            backgroundImage?.visibility = View.VISIBLE
            videoView?.visibility = View.GONE

            player?.release()
            player = null
        } else if (backgroundImageUrl != null) {
            backgroundImage?.setImageBitmap(null)
            backgroundImage?.visibility = View.VISIBLE

            videoView?.visibility = View.GONE

            player?.release()
            player = null

            // The download callback posts back onto the view before setting the bitmap. If destroy
            // has already cleared backgroundImage, the safe call skips it. A null bitmap is
            // reported as an asset error with the URL.
            ImageDownloader.downloadImage(backgroundImageUrl) { bitmap ->
                if (bitmap != null) {
                    backgroundImage?.post { backgroundImage?.setImageBitmap(bitmap) }
                } else {
                    ctx.tracking?.reportAssetError(backgroundImageUrl, "custom background image download failed")
                }
            }
        } else if (backgroundVideoUrl != null) {
            backgroundImage?.setImageBitmap(null)
            backgroundImage?.visibility = View.GONE
            // Paints the letterbox bars that show around the aspect-fitted video unless
            // transparency was requested.
            rootView?.setBackgroundColor(if (transparent) Color.TRANSPARENT else Color.BLACK)

            player?.release()
            player = null

            // Local copies allow smart casts. If createView has not run, no player is created, but
            // the image is still hidden.
            val textureView = videoView
            val rv = rootView
            val context = rv?.context
            if (textureView != null && rv != null && context != null) {
                textureView.visibility = View.VISIBLE

                // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails
                // to initialize.
                val renderersFactory = DefaultRenderersFactory(context)
                    .setEnableDecoderFallback(true)

                val exoPlayer = ExoPlayer.Builder(context, renderersFactory).build().apply {
                    // The second argument, true, lets the player manage audio focus itself.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build(),
                        true
                    )
                    repeatMode = Player.REPEAT_MODE_OFF

                    setVideoTextureView(textureView)

                    setMediaItem(MediaItem.fromUri(backgroundVideoUrl))
                    // Preparing with playWhenReady false buffers the media but holds playback
                    // until show().
                    playWhenReady = false

                    // Feeds decoded dimensions into updateVideoSize once the video size is known.
                    addListener(VideoSizeListener(this@CustomCreative))

                    prepare()
                }
                player = exoPlayer
            }
        } else {
            backgroundImage?.setImageBitmap(null)
            backgroundImage?.visibility = View.GONE
            videoView?.visibility = View.GONE

            player?.release()
            player = null
            // With no background the root is always transparent, whatever the transparent flag
            // says.
            rootView?.setBackgroundColor(Color.TRANSPARENT)
        }

        // A provided icon bitmap wins; otherwise any old image is cleared first so a stale icon
        // does not linger during the download.
        val iconBitmap = card?.imageBitmap
        val cardImageUrl = card?.imageUrl
        if (iconBitmap != null) {
            iconView?.setImageBitmap(iconBitmap)
        } else {
            iconView?.setImageBitmap(null)
            if (cardImageUrl != null) {
                ImageDownloader.downloadImage(cardImageUrl) { bitmap ->
                    if (bitmap != null) {
                        iconView?.post { iconView?.setImageBitmap(bitmap) }
                    } else {
                        ctx.tracking?.reportAssetError(cardImageUrl, "product thumbnail download failed")
                    }
                }
            }
        }

        // Matches the branch choice above: true whenever any of the three background sources was
        // present.
        val hasBackground = backgroundBitmap != null || backgroundImageUrl != null || backgroundVideoUrl != null

        if (!hasBackground) {
            // Without a background the card fills the whole view and the CTA moves under the title
            endCardView?.visibility = View.GONE
            // Inside this block "card" is the card view, which shadows the customCard value, and
            // ctx is the view's Context, which shadows the RenderContext. From title binding
            // onward both names refer to the outer values again.
            cardView?.let { card ->
                card.visibility = View.VISIBLE
                card.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                card.translationY = 0f
                val ctx = card.context

                // Restyles the icon as a 56x56dp rounded square with elevation and no vertical
                // margins, so it centers in the full-height card.
                iconView?.let { icon ->
                    icon.background = GradientDrawable().apply {
                        setColor(Color.parseColor("#F0F0F0"))
                        cornerRadius = DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 12f).toInt().toFloat()
                    }
                    icon.elevation = DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 5f).toInt().toFloat()
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        icon.outlineAmbientShadowColor = Color.parseColor("#59000000")
                        icon.outlineSpotShadowColor = Color.parseColor("#59000000")
                    }
                    (icon.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                        params.width = DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 56f).toInt()
                        params.height = DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 56f).toInt()
                        params.marginStart =
                            DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 14f).toInt()
                        params.marginEnd =
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, ctx.resources.displayMetrics)
                                .toInt()
                        params.topMargin = 0
                        params.bottomMargin = 0
                        icon.layoutParams = params
                    }
                }

                titleView?.let { title ->
                    title.maxLines = 2
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                }

                // The price row is hidden here; nothing in this file sets text on the price views.
                priceRow?.visibility = View.GONE

                ctaButton?.let { btn ->
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                    btn.background = GradientDrawable().apply {
                        setColor(Color.parseColor("#FB4E68"))
                        cornerRadius = DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 6f).toInt().toFloat()
                    }
                    btn.setPadding(
                        DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt(),
                        DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 5f).toInt(),
                        DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt(),
                        DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 5f).toInt()
                    )
                }

                // Moves the CTA from the card row into the text column under the title. On a later
                // call its parent is already textColumn, so it is neither removed nor added again,
                // and it stays there.
                ctaButton?.let { btn ->
                    val currentParent = btn.parent as? android.view.ViewGroup
                    if (currentParent != null && currentParent !== textColumn) {
                        currentParent.removeView(btn)
                    }

                    val targetParent = textColumn
                    if (btn.parent == null && targetParent != null) {
                        targetParent.addView(
                            btn,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                gravity = Gravity.END
                                topMargin = DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt()
                            }
                        )
                    }
                }

                (textColumn?.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                    params.marginEnd = DimensionUtils.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 14f).toInt()
                    textColumn?.layoutParams = params
                }
            }

            // Title and CTA text are set only in the no-background layout; with a background the
            // end card gets the data through bind.
            titleView?.text = card?.title ?: ""
            val ctaText = card?.ctaText
            // A null or blank CTA text falls back to the fixed label "Learn More".
            ctaButton?.text =
                if (!ctaText.isNullOrBlank()) {
                    ctaText
                } else {
                    "Learn More"
                }

            // All four card views report the same "cta" event with ctaUrl and the x and y they
            // receive.
            val ctaClickListener: (Int, Int) -> Unit = { x, y ->
                ctx.onClick("cta", ctx.ctaUrl, x, y)
            }

            cardView?.bindClick(ctaClickListener)
            iconView?.bindClick(ctaClickListener)
            textColumn?.bindClick(ctaClickListener)
            ctaButton?.bindClick(ctaClickListener)
        } else {
            // The compact card is hidden, and the end card shows the product only when customCard
            // is non-null. A tap on the root reports "background" with the same ctaUrl.
            cardView?.visibility = View.GONE
            endCardView?.let { endCard ->
                endCard.visibility = View.VISIBLE
                card?.let {
                    endCard.bind(
                        it,
                        onClick = ctx.onClick,
                        onIconDownloadFailed = { assetUrl ->
                            ctx.tracking?.reportAssetError(assetUrl, "product thumbnail download failed")
                        }
                    )
                }
            }
            rootView?.bindClick { x, y ->
                ctx.onClick("background", ctx.ctaUrl, x, y)
            }
        }
    }

    /**
     * Starts or resumes playback of the prepared video; does nothing when no video background
     * exists.
     */
    override fun show() {
        player?.playWhenReady = true
    }

    override fun pause() {
        player?.playWhenReady = false
    }

    /**
     * Volume is switched between full and zero; there are no levels in between.
     */
    override fun setMuted(muted: Boolean) {
        player?.volume = if (muted) 0f else 1f
    }

    /**
     * The player is released before the views are dropped so it no longer renders into the
     * TextureView. Root listeners are cleared to drop the lambdas that hold the RenderContext. The
     * reset sizes make updateVideoSize return early. A later bindRequest needs a fresh createView.
     */
    override fun destroy() {
        player?.release()
        player = null

        videoView = null
        backgroundImage?.setImageBitmap(null)
        iconView?.setImageBitmap(null)

        rootView?.apply {
            setOnTouchListener(null)
            setOnClickListener(null)
        }
        rootView = null
        backgroundImage = null
        iconView = null
        titleView = null
        priceRow = null
        ctaButton = null
        cardView = null
        textColumn = null
        endCardView = null
        videoWidth = 0
        videoHeight = 0
    }

    // Fits the video view into the root view while keeping the video's aspect ratio
    private fun updateVideoSize() {
        val root = rootView ?: return
        val textureView = videoView ?: return
        val rootWidth = root.width
        val rootHeight = root.height
        // Also guards the divisions below against zero video height or zero root height.
        if (videoWidth <= 0 || videoHeight <= 0 || rootWidth == 0 || rootHeight == 0) return

        val videoAspect = videoWidth.toFloat() / videoHeight.toFloat()
        val rootAspect = rootWidth.toFloat() / rootHeight.toFloat()

        val targetWidth: Int
        val targetHeight: Int
        if (videoAspect > rootAspect) {
            targetWidth = rootWidth
            targetHeight = (rootWidth / videoAspect).toInt()
        } else {
            targetHeight = rootHeight
            targetWidth = (rootHeight * videoAspect).toInt()
        }

        // New params with CENTER gravity center the fitted view in the root, leaving equal bars on
        // either side.
        textureView.layoutParams = FrameLayout.LayoutParams(targetWidth, targetHeight).apply {
            gravity = Gravity.CENTER
        }
    }
}
