/*
 * Builds a rounded banner card in code and reports clicks, impressions and closing through its
 * constructor callbacks. The card shows an image, a title, a price with an optional struck-through
 * old price, a call-to-action button, a small "Ad" label and a close mark. The layout is built
 * once at construction. bind then fills the views, wires four click targets to one dispatcher, and
 * starts watching layout passes for an impression. An impression fires at most once per bind, and
 * only if the half-visible check still holds after a one-second delay; recycle cancels that watch
 * and clears the image.
 */
package ai.evmeto.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * onClicked gets the placement and the CTA URL and may return a click id for the opened link.
 * onImpression fires once per bind, and onClose fires from the close mark. When onDismissed is
 * non-null, links go through ExternalBrowserTracker instead of a plain view intent.
 */
class BannerAdView(
    context: Context,
    private val onClicked: (String, String) -> String?,
    private val onImpression: () -> Unit,
    private val onClose: () -> Unit,
    private val onDismissed: ((String, Int) -> Unit)?,
) : FrameLayout(context) {

    /**
     * Guards against repeated impressions; bind resets it, and only the delayed runnable sets it.
     */
    private var impressionSent = false
    private val handler = Handler(Looper.getMainLooper())
    private val visibleRect = Rect()
    /**
     * Holds the pending one-second check; while it is non-null a countdown is running, and
     * checkImpression will not post a second one on later layout passes.
     */
    private var impressionRunnable: Runnable? = null
    /**
     * Drives checkImpression on every global layout pass; it is kept so it can be removed after
     * the impression or in recycle.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var priceView: TextView? = null
    private var discountView: TextView? = null
    private var ctaView: TextView? = null
    private var textContainer: LinearLayout? = null

    private val activity: Activity?
        get() {
            var current: Context? = context
            while (current is ContextWrapper) {
                if (current is Activity) return current
                current = current.baseContext
            }
            return null
        }

    init {
        buildLayout()
    }

    /**
     * Resetting impressionSent lets the same view report a fresh impression each time it is bound
     * to new content.
     */
    fun bind(
        bitmap: Bitmap,
        title: String,
        price: String,
        discount: String?,
        ctaText: String,
        ctaUrl: String,
    ) {
        impressionSent = false
        imageView?.setImageBitmap(bitmap)
        titleView?.text = title
        priceView?.text = price
        ctaView?.text = ctaText
        // Both null and an empty string hide the old price, and GONE removes it from the row so
        // the price sits alone without a gap.
        if (!discount.isNullOrEmpty()) {
            discountView?.text = discount
            discountView?.visibility = View.VISIBLE
        } else {
            discountView?.visibility = View.GONE
        }

        // Each click target tags the click with its own placement, and onClicked's return value,
        // if any, becomes the click id in openLink; for example, tapping the button calls
        // onClicked("cta", ctaUrl).
        val dispatch: (String) -> Unit = { placement -> openLink(ctaUrl, onClicked(placement, ctaUrl)) }

        // The root listener only receives taps that land outside the three clickable children,
        // reported as "background".
        setOnClickListener { dispatch("background") }
        imageView?.setOnClickListener { dispatch("image") }
        textContainer?.setOnClickListener { dispatch("text") }
        ctaView?.setOnClickListener { dispatch("cta") }

        scheduleImpressionCheck()
    }

    /**
     * Cancels any pending impression countdown, stops the layout checks and drops the bitmap
     * reference; impressionSent is left as it is until the next bind.
     */
    fun recycle() {
        impressionRunnable?.let { handler.removeCallbacks(it) }
        impressionRunnable = null
        layoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        layoutListener = null
        imageView?.setImageBitmap(null)
    }

    /**
     * Converts density-independent pixels to whole pixels by truncation; at density 2.625, dp(2)
     * is 5.25 and becomes 5.
     */
    private fun dp(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    private fun buildLayout() {
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#FDFDFD"))
            cornerRadius = dp(12).toFloat()
        }
        // Clipping to the background outline keeps children inside the 12 dp rounded corners, and
        // the same outline casts the elevation shadow.
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
        elevation = dp(2).toFloat()
        outlineAmbientShadowColor = Color.parseColor("#33000000")
        outlineSpotShadowColor = Color.parseColor("#33000000")

        val horizontal = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        val img = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#F0F0F0"))
            background = GradientDrawable().apply { cornerRadius = dp(2).toFloat() }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        imageView = img
        // The image has a fixed 52 by 65 dp size with 10 dp above and below, so its size does not
        // depend on the bitmap.
        horizontal.addView(
            img,
            LinearLayout.LayoutParams(dp(52), dp(65)).apply {
                marginStart = dp(14)
                marginEnd = dp(8)
                topMargin = dp(10)
                bottomMargin = dp(10)
            },
        )

        val center = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        textContainer = center

        val title = TextView(context).apply {
            setTextColor(Color.parseColor("#1A1A1A"))
            textSize = 13f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(null, Typeface.BOLD)
        }
        titleView = title
        center.addView(title, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        val priceRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
        }
        val price = TextView(context).apply {
            setTextColor(Color.parseColor("#1A1A1A"))
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
        }
        priceView = price
        priceRow.addView(price, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        val discount = TextView(context).apply {
            setTextColor(Color.parseColor("#999999"))
            textSize = 11f
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            visibility = View.GONE
        }
        discountView = discount
        priceRow.addView(discount, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = dp(6) })
        center.addView(priceRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(4) })

        // Zero width with weight 1 gives the text column all the width left after the image and
        // the 68 dp button, so long titles ellipsize instead of pushing the button out.
        horizontal.addView(
            center,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ).apply {
                marginStart = dp(2)
                marginEnd = dp(1)
            },
        )

        val cta = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 10f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#3D3D3D"))
                cornerRadius = dp(4).toFloat()
            }
            setPadding(dp(6), dp(5), dp(6), dp(5))
        }
        ctaView = cta
        // The button is anchored to the row's bottom with an 11 dp margin, while the other row
        // children stay vertically centred.
        horizontal.addView(
            cta,
            LinearLayout.LayoutParams(dp(68), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(8)
                gravity = Gravity.BOTTOM
                bottomMargin = dp(11)
            },
        )

        addView(horizontal, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The label and the close mark are added to the frame after the row, so they draw on top
        // of it in the bottom-right and top-right corners.
        addView(
            TextView(context).apply {
                text = "Ad"
                setTextColor(Color.parseColor("#D5D5D5"))
                textSize = 8f
                setTypeface(null, Typeface.NORMAL)
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = dp(5)
                marginEnd = dp(7)
            },
        )

        addView(
            TextView(context).apply {
                text = "✕"
                setTextColor(Color.parseColor("#CCCCCC"))
                textSize = 10f
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                // The close mark only reports onClose; it does not hide the view or stop
                // impression tracking itself.
                setOnClickListener { onClose() }
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = dp(8)
                marginEnd = dp(8)
            },
        )
    }

    /**
     * Checks run on each global layout pass rather than on a timer, and nothing is registered once
     * an impression has been sent.
     */
    private fun scheduleImpressionCheck() {
        if (impressionSent) return
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener { checkImpression() }
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    // An impression counts once at least half of the view has stayed visible for one second.
    private fun checkImpression() {
        if (impressionSent) return
        // A hidden, off-screen or zero-size view cancels any running countdown, so the full second
        // must restart from scratch.
        if (!isShown || !getGlobalVisibleRect(visibleRect) || width * height == 0) {
            impressionRunnable?.let { handler.removeCallbacks(it) }
            impressionRunnable = null
            return
        }
        val visibleArea = visibleRect.width() * visibleRect.height()
        val totalArea = width * height
        // Doubling the visible area and comparing it with the total avoids division. For a 300 by
        // 100 view, 300 by 50 visible gives 30000 against 30000 and counts, while 300 by 49 gives
        // 29400 and does not.
        if (visibleArea * 2 >= totalArea) {
            // A countdown that is already running is left alone, so later layout passes do not
            // push the deadline back.
            if (impressionRunnable == null) {
                impressionRunnable = Runnable {
                    impressionRunnable = null
                    // The checks are repeated when the delay ends because the view may have been
                    // hidden or scrolled away without a layout pass cancelling the countdown.
                    if (!impressionSent && isShown && getGlobalVisibleRect(visibleRect) && width * height != 0) {
                        val va = visibleRect.width() * visibleRect.height()
                        val ta = width * height
                        if (va * 2 >= ta) {
                            impressionSent = true
                            onImpression()
                            // Removing the listener here stops all further checks until the next
                            // bind registers a new one.
                            layoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
                            layoutListener = null
                        }
                    }
                }
                handler.postDelayed(impressionRunnable!!, 1000L)
            }
        } else {
            impressionRunnable?.let { handler.removeCallbacks(it) }
            impressionRunnable = null
        }
    }

    /**
     * The URL goes through EvmetoRequests.appendClickId only when onClicked returned an id. The
     * result is opened through ExternalBrowserTracker with the dismissal callback, or else with a
     * plain view intent. Any exception is caught, so a click always returns normally.
     */
    private fun openLink(url: String, clickId: String?) {
        try {
            val target = if (clickId != null) EvmetoRequests.appendClickId(url, clickId) else url
            val dismiss = onDismissed
            if (dismiss != null) {
                ExternalBrowserTracker.launch(context, target) { dismissedUrl, elapsed ->
                    dismiss(dismissedUrl, elapsed)
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).apply {
                    // NEW_TASK is needed because context may not be an Activity, and starting an
                    // activity from a non-Activity context requires it.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        } catch (_: Exception) {
        }
    }
}
