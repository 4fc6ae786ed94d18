/*
 * Each draw rebuilds one reused Path from the current width and height, so both chevrons scale to
 * whatever size the layout gives.
 */
package ai.evmeto.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Draws two stacked, downward-pointing white chevrons.
 */
internal class ChevronView(context: Context) : View(context) {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // The stroke is 1.6dp, so at density 2 it is 3.2px.
        strokeWidth = context.resources.displayMetrics.density * 1.6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        // Reset drops the previous draw's segments; without it the path would keep growing on
        // every draw.
        path.reset()
        val w = width.toFloat()
        val h = height.toFloat()
        val sw = strokePaint.strokeWidth
        val centerX = w / 2f
        // Insetting by one stroke width on each side keeps the rounded caps inside the view
        // bounds.
        val halfWidth = (w - sw * 2) / 2f
        val innerHeight = h - sw * 2
        // For a 28px view with a 3.2px stroke: innerHeight is 21.6, gap is 4.32, and each chevron
        // is (21.6 - 4.32) / 2 = 8.64px tall.
        val gap = innerHeight * 0.2f
        val chevronHeight = (innerHeight - gap) / 2f

        val top1 = sw
        val bottom1 = top1 + chevronHeight
        path.moveTo(centerX - halfWidth, top1)
        path.lineTo(centerX, bottom1)
        path.lineTo(centerX + halfWidth, top1)

        val top2 = bottom1 + gap
        val bottom2 = top2 + chevronHeight
        path.moveTo(centerX - halfWidth, top2)
        path.lineTo(centerX, bottom2)
        path.lineTo(centerX + halfWidth, top2)

        canvas.drawPath(path, strokePaint)
    }
}
