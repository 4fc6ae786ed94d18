/*
 * Builds a rounded app-install card entirely in code, then fills it per ad through bind(). The
 * constructor creates every child view once, stacking them vertically: icon, title, a rating row,
 * a fixed store attribution row, a description and a call-to-action button. The views that bind()
 * changes are kept as fields. bind() sets their text, hides optional rows whose data is missing,
 * and loads the icon from an inline bitmap or a download. It also wires the whole card and the
 * button to one click callback. bind() may run again on the same instance; the icon's tag keeps a
 * late download from overwriting a newer card.
 */
package ai.evmeto.ads

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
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
 * Rounded white card showing an app's icon, title, rating row, store
 * attribution, description and an install button.
 */
internal class AppCardView(context: Context) : FrameLayout(context) {

    /**
     * Its tag holds the card bound most recently; download results are compared against it before
     * being shown.
     */
    val iconView: ImageView
    val titleView: TextView
    /**
     * Hidden when the card has no ratePoints; otherwise its progress is clamped to the range 0..5.
     */
    val ratingView: StarRatingView
    val subtitleView: TextView
    val priceView: TextView
    val footerText: TextView
    val ctaButton: TextView

    init {
        // Outer rounded background (white card with soft shadow)
        background = GradientDrawable().apply {
            setColor(0xFFFFFFFF.toInt())
            cornerRadius = dp(16).toFloat()
        }
        // Clipping to the background outline keeps children inside the 16dp rounded corners, and
        // the elevation shadow follows the same rounded outline.
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
        elevation = dp(4).toFloat()

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }

        iconView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                setColor(0xFFF0F0F0.toInt())
                cornerRadius = dp(14).toFloat()
            }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        // The icon is fixed at 64dp square. Until a bitmap is set, its light-grey rounded
        // background shows as a placeholder, clipped to 14dp corners.
        container.addView(iconView, LinearLayout.LayoutParams(dp(64), dp(64)).apply {
            bottomMargin = dp(18)
        })

        titleView = TextView(context).apply {
            setTextColor(0xFF1A1A1A.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            maxLines = 1
        }
        container.addView(titleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(12) })

        // Rating row: stars | rating | price-pill
        val ratingRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        ratingView = StarRatingView(context)
        // Fixed 82x14dp slot, so the row's width does not depend on the rating value.
        ratingRow.addView(ratingView, LinearLayout.LayoutParams(dp(82), dp(14)).apply {
            marginEnd = dp(6)
        })
        subtitleView = TextView(context).apply {
            setTextColor(0xFF888888.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        ratingRow.addView(subtitleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = dp(8) })

        priceView = TextView(context).apply {
            setTextColor(0xFF757575.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setPadding(dp(5), dp(1), dp(5), dp(1))
            background = GradientDrawable().apply {
                // Transparent fill plus a 1dp grey stroke draws an outlined pill, not a filled
                // one.
                setColor(0x00000000)
                cornerRadius = dp(2).toFloat()
                setStroke(dp(1), 0xFFBDBDBD.toInt())
            }
        }
        ratingRow.addView(priceView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        container.addView(ratingRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(12) })

        // "Google Play" attribution row
        val attribRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val logo = LogoView(context)
        attribRow.addView(logo, LinearLayout.LayoutParams(dp(18), dp(18)).apply {
            marginEnd = dp(6)
        })
        val gtext = TextView(context).apply {
            // Constant label, not taken from card data.
            text = "Google Play"
            setTextColor(0xFF5F6368.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTypeface(null, Typeface.BOLD)
        }
        attribRow.addView(gtext, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        container.addView(attribRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(12) })

        footerText = TextView(context).apply {
            setTextColor(0xFF757575.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity = Gravity.CENTER
            // MATCH_PARENT width lets long copy wrap inside the 24dp padding; after four lines it
            // is cut with an ellipsis.
            maxLines = 4
            ellipsize = TextUtils.TruncateAt.END
        }
        container.addView(footerText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(22) })

        ctaButton = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            maxLines = 1
            background = GradientDrawable().apply {
                setColor(0xFF4C9EEB.toInt())
                cornerRadius = dp(6).toFloat()
            }
            setPadding(dp(12), dp(11), dp(12), dp(11))
        }
        container.addView(ctaButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // Wrap-content height means the card grows or shrinks as rows are hidden in bind().
        addView(container, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ))
    }

    fun bind(
        card: CustomCard,
        onClick: (action: String, url: String?, x: Int, y: Int) -> Unit,
        onIconDownloadFailed: ((String) -> Unit)?
    ) {
        titleView.text = card.title ?: ""
        card.ratePoints?.let {
            // For example, 4.7 stays 4.7f, 7 becomes 5f and -1 becomes 0f; invalidate() then
            // requests a redraw with the new value.
            ratingView.progress = it.toFloat().coerceIn(0f, 5f)
            ratingView.invalidate()
            ratingView.visibility = View.VISIBLE
        } ?: run { ratingView.visibility = View.GONE }
        if (!card.rateDesc.isNullOrBlank()) {
            subtitleView.text = card.rateDesc
            subtitleView.visibility = View.VISIBLE
        } else {
            subtitleView.visibility = View.GONE
        }
        // Price pill falls back to "FREE" when no price is given.
        priceView.text = card.price.takeUnless { it.isNullOrBlank() } ?: "FREE"
        // Long marketing copy lives at the bottom, above the CTA.
        if (card.description.isNullOrBlank()) {
            footerText.visibility = View.GONE
        } else {
            footerText.text = card.description
            footerText.visibility = View.VISIBLE
        }
        // Null or blank text, such as "  ", falls back to "Install", the same way the price falls
        // back to "FREE".
        ctaButton.text = card.ctaText.takeUnless { it.isNullOrBlank() } ?: "Install"

        // Image: prefer inlined bitmap, otherwise download.
        // The bound card; a download for an earlier card finds another here and is dropped.
        iconView.tag = card
        // An inline bitmap wins, and no download starts when one is present.
        val pre = card.imageBitmap
        if (pre != null) {
            iconView.setImageBitmap(pre)
        } else {
            // Clearing the image first stops a reused card from showing the previous card's icon
            // while the new one downloads. A null or empty URL leaves the icon blank.
            iconView.setImageBitmap(null)
            // A failure is reported even if another card has been bound since. A success is posted
            // to the view's thread and applied only if the tag is still this exact card (identity
            // check).
            card.imageUrl?.takeIf { it.isNotEmpty() }?.let { url ->
                ImageDownloader.downloadImage(url) { bmp ->
                    if (bmp == null) onIconDownloadFailed?.invoke(url)
                    else iconView.post { if (iconView.tag === card) iconView.setImageBitmap(bmp) }
                }
            }
        }

        // Whole-card click and CTA click both report with the CTA URL.
        val ctaCb: (Int, Int) -> Unit = { x, y ->
            onClick("cta", card.ctaUrl, x, y)
        }
        // The card and the button share one callback, so either reports action "cta" with the
        // card's ctaUrl and the coordinates that bindClick supplies.
        this.bindClick(ctaCb)
        ctaButton.bindClick(ctaCb)
    }

    /**
     * Truncates toward zero. For example, at density 2.625, 18dp is 47.25, which gives 47px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}

