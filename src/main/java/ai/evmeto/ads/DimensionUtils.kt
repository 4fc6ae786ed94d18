package ai.evmeto.ads

import android.content.Context
import android.util.TypedValue

/** Converts a dimension in [unit] (dp, sp, ...) to pixels with the context's display metrics. */
internal object DimensionUtils {
    fun applyDimension(context: Context, unit: Int, value: Float): Float =
        TypedValue.applyDimension(unit, value, context.resources.displayMetrics)
}
