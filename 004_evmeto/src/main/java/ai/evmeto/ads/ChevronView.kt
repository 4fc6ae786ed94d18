/*
 * Draws two white, round-capped chevrons pointing down, one above the other, stretched to fill the
 * view's current size. The path is cleared and rebuilt from width and height on every draw, so it
 * follows any size change.
 */
package ai.evmeto.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class ChevronView(context: Context) : View(context) {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // A stroke of 1.6 dp, converted to pixels with the screen density.
        strokeWidth = 1.6f * context.resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val chevronPath = Path()

    override fun onDraw(canvas: Canvas) {
        chevronPath.reset()
        // Insetting by a full stroke width keeps the round caps at the edges inside the view.
        val inset = strokePaint.strokeWidth
        val width = width.toFloat()
        val height = height.toFloat()
        val centerX = width / 2f
        val availableWidth = width - (inset * 2f)
        val horizontalSpan = availableWidth / 2f
        val availableHeight = height - (inset * 2f)
        val chevronHeight = availableHeight * 0.2f
        // With height 100 and inset 2, the available height is 96 and chevronHeight is 19.2, so
        // groupHeight is 38.4, topY is 40.4, middleY is 59.6 and bottomY is 98.
        val groupHeight = (availableHeight - chevronHeight) / 2f
        val topY = inset + groupHeight
        val leftX = centerX - horizontalSpan
        val rightX = centerX + horizontalSpan
        val middleY = topY + chevronHeight
        val bottomY = middleY + groupHeight

        chevronPath.moveTo(leftX, inset)
        chevronPath.lineTo(centerX, topY)
        chevronPath.lineTo(rightX, inset)

        // A second move starts a separate chevron, so the two V shapes are not joined.
        chevronPath.moveTo(leftX, middleY)
        chevronPath.lineTo(centerX, bottomY)
        chevronPath.lineTo(rightX, middleY)

        canvas.drawPath(chevronPath, strokePaint)
    }
}
