/*
 * Draws a mark made of four colored triangles inside a square whose side is the view's shorter
 * dimension. Every coordinate is a fraction of that side; for outer = 100 the values are l = 15, t
 * = 12, ml = 50, mx = 58, b = 88 and r = 90. One Paint and one Path are reused for all four
 * triangles.
 */
package ai.evmeto.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

internal class LogoView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        // The square starts at the top-left corner and is not centered within the longer
        // dimension.
        val outer = min(width, height).toFloat()
        // Nothing is drawn before layout or when either dimension is zero.
        if (outer <= 0) return

        val l = outer * 0.15f    // left x
        val ml = outer * 0.5f    // mid-left y (= center)
        val mx = outer * 0.58f   // cut point x
        val t = outer * 0.12f    // top edge
        val b = outer * 0.88f    // bottom edge
        val r = outer * 0.9f     // right tip

        // The shared path is reset before each triangle so that earlier contours are not drawn
        // again.
        fun tri(color: Int, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
            paint.color = color
            path.reset()
            path.moveTo(x1, y1); path.lineTo(x2, y2); path.lineTo(x3, y3); path.close()
            canvas.drawPath(path, paint)
        }

        tri(Color.parseColor("#0F9D58"), l, t,  l, ml, mx, ml)    // green  — left, upper
        tri(Color.parseColor("#4285F4"), l, ml, l, b,  mx, ml)    // blue   — left, lower
        // Together with the red triangle, these outline a right-pointing triangle from (l, t) to
        // (r, ml) to (l, b), split at (mx, ml).
        tri(Color.parseColor("#FFCE44"), l, t,  mx, ml, r, ml)    // yellow — top
        tri(Color.parseColor("#EA4335"), l, b,  mx, ml, r, ml)    // red    — bottom
    }
}
