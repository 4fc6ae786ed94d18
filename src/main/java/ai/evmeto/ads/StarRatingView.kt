/*
 * Draws a row of five stars and fills them up to progress, where 2.5 means two and a half stars.
 * All five stars are first drawn in the empty color. They are then redrawn in the filled color
 * inside a clip rectangle whose width covers the whole stars plus the fraction of the next one.
 * Both passes use drawStars with the same geometry and share one Paint and Path.
 */
package ai.evmeto.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

internal class StarRatingView(context: Context) : View(context) {
    /**
     * This value is read only in onDraw. Values of 5 or more fill every star, and values of 0 or
     * less fill none.
     */
    var progress: Float = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()
    private val emptyColor = Color.parseColor("#E0E0E0")
    private val filledColor = Color.parseColor("#FFC107")

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        if (h <= 0f || w <= 0f) return
        val n = 5
        // Extra width is spread between stars. For example, w = 300 and h = 40 gives (300 − 200) /
        // 4 = 25; when the view is narrower than five heights, stars touch and can overflow the
        // width.
        val spacing = if (w > h * n) (w - h * n) / (n - 1).toFloat() else 0f
        val starSize = h
        // A radius of 95% of half the height leaves a small margin above and below.
        val outerR = h / 2f * 0.95f

        paint.color = emptyColor
        drawStars(canvas, starSize, spacing, h, outerR)

        val filledCount = progress.toInt()
        val fraction = progress - filledCount
        // Saving and restoring the canvas keeps the clip from affecting anything drawn after this
        // view.
        canvas.save()
        // For progress 2.5, starSize 40 and spacing 25, the clip ends at 2 × 65 + 20 = 150, which
        // is the midpoint of the third star (130 to 170).
        canvas.clipRect(0f, 0f, filledCount * (starSize + spacing) + starSize * fraction, h)
        paint.color = filledColor
        drawStars(canvas, starSize, spacing, h, outerR)
        canvas.restore()
    }

    private fun drawStars(canvas: Canvas, starSize: Float, spacing: Float, h: Float, outerR: Float) {
        // The inner radius sets how deep the notches between points are.
        val innerR = outerR * 0.42f
        for (i in 0 until 5) {
            // Stars sit one cell of starSize + spacing apart, and each is centered in its
            // starSize-wide slot.
            val cx = starSize / 2f + i * (starSize + spacing)
            val cy = h / 2f
            path.reset()
            for (j in 0 until 10) {
                val r = if (j % 2 == 0) outerR else innerR
                // Ten vertices 36° apart start at −90°, so vertex 0 is the top tip, and they
                // alternate between outer and inner radius.
                val angle = Math.toRadians((-90.0 + j * 36.0))
                val x = cx + (r * cos(angle)).toFloat()
                val y = cy + (r * sin(angle)).toFloat()
                if (j == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
