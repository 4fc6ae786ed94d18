/*
 * Builds an ad card entirely in code: a full-size background image, a rounded 320×90 dp card near
 * the bottom, and a hidden swipe-hint pill drawn above both. The card holds a product image, a
 * title, a price row, a call-to-action button and a small "Ad" label. All subviews are created
 * once in init. After that, bind fills them, moves the card to the top or bottom, and wires the
 * click handlers. A tap passes the CTA URL to onClicked, and the returned value decides whether a
 * click id is appended before a browser opens. When onDismissed is given, the launch goes through
 * ExternalBrowserTracker. updateSkipLabel and setSwipeOverlayVisible drive the swipe hint
 * separately from bind.
 */
package ai.evmeto.ads

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The ViewConstructor lint warning is suppressed because the only constructor takes callbacks, so
 * this view cannot be inflated from XML. onClicked receives the CTA URL and returns a backend
 * tracking URL or null. onDismissed, when non-null, receives the URL and count reported by
 * ExternalBrowserTracker.
 */
@SuppressLint("ViewConstructor")
class AdCardView(
    context: Context,
    private val onClicked: (String) -> String?,
    private val onDismissed: ((String, Int) -> Unit)?
) : FrameLayout(context) {

    /**
     * mainImage fills the whole view behind the card, while iconView is the smaller image inside
     * the card. The public fields let callers reach the subviews after init has built them.
     */
    val mainImage:    ImageView
    val iconView:     ImageView
    val titleView:    TextView
    val priceView:    TextView
    val oldPriceView: TextView
    val ctaView:      TextView
    val textContainer: LinearLayout
    val cardLayout:    FrameLayout
    val swipeOverlay: LinearLayout
    val swipeHintView: TextView

    /** The feed ad's names for the background image and the product image. */
    val backgroundImageView: ImageView get() = mainImage
    val productImageView: ImageView get() = iconView

    /**
     * Children of a FrameLayout draw in the order they are added, so the stacking is mainImage,
     * then cardLayout, then swipeOverlay on top. The inner root is attached to this view only at
     * the end of init.
     */
    init {
        val root = FrameLayout(context)

        mainImage = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#F0F0F0"))
        }
        root.addView(
            mainImage,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        // clipToOutline with the BACKGROUND outline provider clips every child to the drawable's
        // 12 dp rounded corners. The 2 dp elevation casts a shadow tinted with the translucent
        // shadow colours.
        cardLayout = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FDFDFD"))
                cornerRadius = dpToPx(12).toFloat()
            }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            elevation = dpToPx(2).toFloat()
            outlineAmbientShadowColor = Color.parseColor("#33000000")
            outlineSpotShadowColor = Color.parseColor("#33000000")
        }

        val innerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
        }

        iconView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#F0F0F0"))
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(2).toFloat()
            }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        // The 65 dp image plus 10 dp top and bottom margins takes 85 dp, which fits inside the 90
        // dp card height.
        innerLayout.addView(
            iconView,
            LinearLayout.LayoutParams(
                dpToPx(52),
                dpToPx(65)
            ).apply {
                marginStart = dpToPx(14)
                marginEnd   = dpToPx(8)
                topMargin   = dpToPx(10)
                bottomMargin = dpToPx(10)
            }
        )

        textContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER_VERTICAL
        }

        titleView = TextView(context).apply {
            setTextColor(Color.parseColor("#1A1A1A"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            maxLines   = 2
            ellipsize  = TextUtils.TruncateAt.END
            setTypeface(null, Typeface.BOLD)
        }
        textContainer.addView(
            titleView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        val priceRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.BOTTOM
        }

        priceView = TextView(context).apply {
            setTextColor(Color.parseColor("#1A1A1A"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(null, Typeface.BOLD)
        }
        priceRow.addView(
            priceView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        oldPriceView = TextView(context).apply {
            setTextColor(Color.parseColor("#999999"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            visibility = View.GONE
        }
        priceRow.addView(
            oldPriceView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dpToPx(6)
            }
        )

        textContainer.addView(
            priceRow,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(4)
            }
        )

        // A width of 0 with weight 1 gives the text column all width the icon and CTA leave. The
        // icon takes 14+52+8 = 74 dp and the CTA 78+8 = 86 dp. With the column's own 3 dp of
        // margins, that leaves 320-74-86-3 = 157 dp of text width.
        innerLayout.addView(
            textContainer,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dpToPx(2)
                marginEnd   = dpToPx(1)
            }
        )

        // The button has a fixed 78 dp width, so longer CTA text is cut to one line with an
        // ellipsis.
        ctaView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            maxLines  = 1
            ellipsize = TextUtils.TruncateAt.END
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#3D3D3D"))
                cornerRadius = dpToPx(4).toFloat()
            }
            setPadding(dpToPx(6), dpToPx(5), dpToPx(6), dpToPx(5))
        }
        innerLayout.addView(
            ctaView,
            LinearLayout.LayoutParams(
                dpToPx(78),
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd    = dpToPx(8)
                // Bottom gravity with an 11 dp margin sets the button toward the card's lower edge
                // rather than centring it like the icon and text.
                gravity      = Gravity.BOTTOM
                bottomMargin = dpToPx(11)
            }
        )

        cardLayout.addView(
            innerLayout,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        // Added after innerLayout, so the "Ad" label draws over the row in the card's bottom-end
        // corner.
        cardLayout.addView(
            TextView(context).apply {
                text = "Ad"
                setTextColor(Color.parseColor("#D5D5D5"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)
                setTypeface(null, Typeface.NORMAL)
            },
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity        = Gravity.BOTTOM or Gravity.END
                bottomMargin   = dpToPx(5)
                marginEnd      = dpToPx(7)
            }
        )

        // This 12 dp bottom placement holds only until bind, which replaces the gravity and both
        // vertical margins.
        root.addView(
            cardLayout,
            LayoutParams(
                dpToPx(320),
                dpToPx(90)
            ).apply {
                gravity      = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(12)
            }
        )

        // ── Swipe overlay with chevron and skip hint (hidden by default) ───────
        swipeOverlay = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            background  = GradientDrawable().apply {
                setColor(Color.parseColor("#99000000"))
                cornerRadius = dpToPx(20).toFloat()
            }
            setPadding(dpToPx(14), dpToPx(8), dpToPx(18), dpToPx(8))
            elevation = dpToPx(2).toFloat()
            visibility = View.GONE
        }

        // The chevron is a fixed 14×14 dp, with 6 dp of space before the hint text.
        val chevronView = ChevronView(context)
        swipeOverlay.addView(
            chevronView,
            LinearLayout.LayoutParams(dpToPx(14), dpToPx(14)).apply {
                marginEnd = dpToPx(6)
            }
        )

        swipeHintView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity   = Gravity.CENTER_VERTICAL
            includeFontPadding = false
        }
        swipeOverlay.addView(
            swipeHintView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        // The overlay sits 24 dp above the bottom and is added after the card, so it draws over
        // the card where they overlap.
        root.addView(
            swipeOverlay,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity      = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(24)
            }
        )

        addView(
            root,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )
    }

    /** Update the "Swipe to skip in Xs" / "Swipe up to skip" label. */
    fun updateSkipLabel(secondsLeft: Int) {
        // For example, 3 gives "Swipe to skip in 3s". Zero or any negative value gives "Swipe up
        // to skip".
        swipeHintView.text = if (secondsLeft > 0) "Swipe to skip in ${secondsLeft}s" else "Swipe up to skip"
    }

    /** Show or hide the swipe overlay. */
    internal fun setSwipeOverlayVisible(visible: Boolean) {
        swipeOverlay.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Fills the card and wires clicks; it can be called again, and each call replaces the text,
     * images, placement and listeners. A null mainBitmap falls back to iconBitmap, so the
     * background shows the product image. If both bitmaps are null, both images are cleared.
     */
    fun bind(
        mainBitmap:     Bitmap?,
        iconBitmap:     Bitmap?,
        title:          String,
        price:          String,
        oldPrice:       String?,
        ctaText:        String,
        ctaUrl:         String,
        position:       String?,
        positionOffset: Int?
    ) {
        mainImage.setImageBitmap(
            mainBitmap ?: iconBitmap
        )
        iconView.setImageBitmap(
            iconBitmap
        )

        val params =
            cardLayout.layoutParams as?
                    FrameLayout.LayoutParams
        // The cast succeeds because init attached the card with FrameLayout params. Reassigning
        // them below requests a new layout.
        params?.let { p ->
            val atTop =
                position?.lowercase() == "top"
            p.gravity =
                (if (atTop)
                    Gravity.TOP
                else
                    Gravity.BOTTOM) or
                        Gravity.CENTER_HORIZONTAL

            // The offset is in dp, and truncation rounds it down to pixels. For example, 10 at
            // density 2.75 gives 27.5, which becomes 27 px. A null offset gives 0.
            val offsetPx =
                ((positionOffset
                    ?: 0) *
                        resources.displayMetrics.density).toInt()

            // At the top, the offset pushes the card down from the top edge. At the bottom, it is
            // applied as a negative bottom margin, so a positive offset moves the card lower. Even
            // an offset of 0 drops the 12 dp margin set in init.
            if (atTop) {
                p.topMargin =
                    offsetPx
                p.bottomMargin = 0
            } else {
                p.bottomMargin =
                    -offsetPx
                p.topMargin = 0
            }
            cardLayout.layoutParams = p
        }

        titleView.text = title
        priceView.text = price
        ctaView.text   = ctaText

        // Null or "" hides the struck-through old price, so a price left over from an earlier bind
        // is not shown.
        if (
            oldPrice.isNullOrEmpty()
        ) {
            oldPriceView.visibility =
                View.GONE

        } else {
            oldPriceView.text =
                oldPrice
            oldPriceView.visibility =
                View.VISIBLE
        }

        // One handler serves all four views, and it captures this bind's ctaUrl. The card listener
        // covers taps that land outside the three inner views.
        val onCta = {
            onCtaClicked(
                ctaUrl
            )
        }

        cardLayout.setOnClickListener { onCta() }
        iconView.setOnClickListener { onCta() }
        textContainer.setOnClickListener { onCta() }
        ctaView.setOnClickListener { onCta() }
    }

    /**
     * onClicked runs first and synchronously. A non-null result makes openUrl append a click id
     * before opening; null opens the CTA URL unchanged.
     */
    private fun onCtaClicked(ctaUrl: String) {
        val resolvedUrl =
            onClicked(ctaUrl)
        openUrl(
            ctaUrl,
            resolvedUrl
        )
    }

    /**
     * The result is truncated, not rounded. For example, 12 dp at density 1.5 gives 18 px, and 1
     * dp at density 0.75 gives 0.
     */
    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()

    private fun openUrl(
        originalUrl: String,
        backendTrackingUrl: String?
    ) {
        // If EvmetoRequests.appendClickId throws, the method returns and nothing is opened.
        val urlToOpen =
            if (backendTrackingUrl != null) {
                try {
                    EvmetoRequests.appendClickId(originalUrl, backendTrackingUrl)
                } catch (e: Exception) {
                    return
                }
            } else {
                originalUrl
            }
        try {
            val dismissed =
                onDismissed
            // With a dismissal callback, opening is handed to ExternalBrowserTracker.launch, and
            // the (URL, count) pair it reports is forwarded. Without one, a plain ACTION_VIEW
            // intent is started.
            if (dismissed != null) {
                ExternalBrowserTracker.launch(context, urlToOpen) { dismissedUrl, count ->
                    dismissed(dismissedUrl, count)
                }
            } else {
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(urlToOpen)
                    )
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on a Context
                // that is not required to be an Activity.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                context.startActivity(
                    intent
                )
            }
        } catch (e: Exception) {
            // Failing to open the URL is ignored.
        }
    }
}
