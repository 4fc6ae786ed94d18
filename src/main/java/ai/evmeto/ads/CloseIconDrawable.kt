/*
 * Draws a close X as two round-capped strokes inside its bounds. The size factor scales both the
 * stroke width and the intrinsic size.
 */
package ai.evmeto.ads

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class CloseIconDrawable(color: Int, val size: Float) : Drawable() {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        // With size 1 the stroke is 2 px and the box is 24 px. With size 3 they are 6 and 72.
        strokeWidth = 2f * size
        strokeCap = Paint.Cap.ROUND
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The inset comes from the width alone and is used on both axes. In a 100 by 100 box the
        // lines run from 28 to 72. A box taller than it is wide gives longer vertical spans.
        val pad = b.width() * 0.28f
        // diagonal 1: top-left -> bottom-right
        canvas.drawLine(b.left + pad, b.top + pad, b.right - pad, b.bottom - pad, paint)
        // diagonal 2: top-right -> bottom-left
        canvas.drawLine(b.right - pad, b.top + pad, b.left + pad, b.bottom - pad, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because only the strokes are painted and the rest of the bounds
     * stays clear.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = (24 * size).toInt()
    override fun getIntrinsicHeight(): Int = (24 * size).toInt()
}
