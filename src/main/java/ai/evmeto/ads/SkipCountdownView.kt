/*
 * Builds its whole layout once in init: a horizontal pill holding a ChevronView and a text label,
 * placed inside this full-size frame. After that, only the label changes, through setCountdown or
 * skipLabel.
 */
package ai.evmeto.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/// Rounded pill with a chevron and a skip label, anchored at the bottom
/// center of the view.
internal class SkipCountdownView(context: Context) : FrameLayout(context) {

    val skipLabel: TextView

    init {
        val pill = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#4D5A5A5A"))
                cornerRadius = dpToPx(20).toFloat()
            }
            setPadding(dpToPx(14), dpToPx(8), dpToPx(18), dpToPx(8))
        }
        // The chevron is fixed at 14dp square with a 6dp gap before the label; this square is the
        // view size that ChevronView scales its drawing to.
        pill.addView(ChevronView(context), LinearLayout.LayoutParams(dpToPx(14), dpToPx(14)).apply {
            marginEnd = dpToPx(6)
        })
        skipLabel = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 13f
            gravity = Gravity.CENTER_VERTICAL
            // Turning off font padding removes the extra space above and below the glyphs, so the
            // text centers against the chevron.
            includeFontPadding = false
        }
        pill.addView(skipLabel, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(pill, LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            // The pill sits 24dp above the bottom edge, centered horizontally, whatever size this
            // frame has.
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = dpToPx(24)
        })
    }

    /// Shows the seconds left before skipping, or the plain skip hint
    /// once the countdown has reached zero.
    fun setCountdown(remainingSec: Int) {
        // Zero and any negative value show the plain hint; for example, 3 gives "Swipe to skip in
        // 3s".
        skipLabel.text = if (remainingSec > 0) {
            "Swipe to skip in ${remainingSec}s"
        } else {
            "Swipe up to skip"
        }
    }

    /**
     * Scales by the display density and truncates toward zero: at density 2.625, 14dp is 36.75 and
     * becomes 36px.
     */
    private fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics,
        ).toInt()
}
