/*
 * Builds a fixed row in the constructor: a 52dp icon, a title that fills the remaining width, and
 * a blue button. Call bind afterwards to fill it from a PromoCard. bind sets the texts and shows
 * the prefetched icon, or downloads it from its URL. It then sends taps on both the card and the
 * button to the same "cta" callback.
 */
package ai.evmeto.ads

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Compact promo card that the full-screen hosts pin in a 76dp row over image and video creatives:
 * the app's icon, its title and the call-to-action button.
 */
internal class PromoCardView(context: Context) : LinearLayout(context) {

    val iconView: ImageView
    val titleView: TextView
    val ctaButton: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // With 12dp of padding on every side around the 52dp icon, the card is 12 + 52 + 12 = 76dp
        // tall, which fills the hosts' 76dp row.
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = GradientDrawable().apply {
            setColor(0xFFFFFFFF.toInt())
            cornerRadius = dp(12).toFloat()
        }
        // Clipping to the background's outline keeps the children inside the 12dp rounded corners.
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
        elevation = dp(4).toFloat()

        iconView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                setColor(0xFFF0F0F0.toInt())
                cornerRadius = dp(10).toFloat()
            }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        addView(iconView, LayoutParams(dp(52), dp(52)).apply { marginEnd = dp(12) })

        titleView = TextView(context).apply {
            setTextColor(0xFF1A1A1A.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(null, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // A width of 0 with weight 1 gives the title whatever width the icon and the button leave.
        // Long titles are then cut to one ellipsized line.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(12) })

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
            setPadding(dp(14), dp(8), dp(14), dp(8))
        }
        addView(ctaButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(
        promo: PromoCard,
        onClick: (action: String, url: String?, x: Int, y: Int) -> Unit,
        onIconDownloadFailed: ((String) -> Unit)?
    ) {
        titleView.text = promo.title ?: ""
        // A null or blank ctaText, such as "  ", shows "Install" instead.
        ctaButton.text = promo.ctaText.takeUnless { it.isNullOrBlank() } ?: "Install"

        val pre = promo.iconBitmap
        if (pre != null) {
            iconView.setImageBitmap(pre)
        } else {
            // The icon is cleared first so that a bitmap from an earlier bind does not stay on
            // screen while the new one loads.
            iconView.setImageBitmap(null)
            // A null or empty URL leaves the icon blank and starts no download. In that case
            // onIconDownloadFailed is not called.
            promo.iconUrl?.takeIf { it.isNotEmpty() }?.let { url ->
                ImageDownloader.downloadImage(url) { bmp ->
                    if (bmp == null) onIconDownloadFailed?.invoke(url)
                    else iconView.post { iconView.setImageBitmap(bmp) }
                }
            }
        }

        // The card and its button both report the "cta" action with the CTA URL, as AppCardView's do.
        val ctaCb: (Int, Int) -> Unit = { x, y -> onClick("cta", promo.ctaUrl, x, y) }
        this.bindClick(ctaCb)
        ctaButton.bindClick(ctaCb)
    }

    /**
     * Converts dp to pixels and drops the fraction. For example, 12dp at density 2.625 is 31.5,
     * which becomes 31px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}

/** The image creative's and the full-screen host's name for [PromoCardView]. */
internal typealias CustomCardView = PromoCardView
