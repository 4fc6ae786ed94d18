package ai.evmeto.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

/**
 * Round sound toggle drawn in code: a white speaker on a grey pill, crossed out while muted. The
 * host sets [muted] from its renderer; a click listener does the toggling.
 */
internal class MuteButton(context: Context) : View(context) {
    @set:JvmName("updateMuted")
    var muted: Boolean = false
        set(value) { field = value; contentDescription = if (value) "unmute" else "mute"; invalidate() }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4D5A5A5A") }
    private val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = context.resources.displayMetrics.density * 1.6f
        strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()

    init {
        isClickable = true
        muted = false
    }

    /** The hosts' call form of the [muted] setter. */
    fun setMuted(muted: Boolean) { this.muted = muted }

    override fun onDraw(canvas: Canvas) {
        val s = min(width, height).toFloat()
        if (s <= 0f) return
        canvas.drawCircle(width / 2f, height / 2f, s / 2f, fill)
        // Speaker: a box and a cone on the left half.
        val cx = width / 2f - s * 0.08f
        val cy = height / 2f
        path.reset()
        path.moveTo(cx - s * 0.2f, cy - s * 0.08f); path.lineTo(cx - s * 0.1f, cy - s * 0.08f)
        path.lineTo(cx + s * 0.04f, cy - s * 0.2f); path.lineTo(cx + s * 0.04f, cy + s * 0.2f)
        path.lineTo(cx - s * 0.1f, cy + s * 0.08f); path.lineTo(cx - s * 0.2f, cy + s * 0.08f); path.close()
        icon.style = Paint.Style.FILL
        canvas.drawPath(path, icon)
        icon.style = Paint.Style.STROKE
        val x = cx + s * 0.14f
        if (muted) {
            canvas.drawLine(x, cy - s * 0.1f, x + s * 0.16f, cy + s * 0.1f, icon)
            canvas.drawLine(x, cy + s * 0.1f, x + s * 0.16f, cy - s * 0.1f, icon)
        } else {
            canvas.drawArc(x - s * 0.1f, cy - s * 0.14f, x + s * 0.1f, cy + s * 0.14f, -50f, 100f, false, icon)
        }
    }
}
