package ai.evmeto.ads

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Records the raw screen position of the latest touch and passes it to
 * [onClick] when the view is clicked.
 */
fun View.bindClick(onClick: (Int, Int) -> Unit) {
  val clickX = Ref.IntRef()
  val clickY = Ref.IntRef()
  setOnTouchListener { _, event ->
    clickX.element = event.rawX.toInt()
    clickY.element = event.rawY.toInt()
    // Returning false leaves the touch unconsumed, so the click listener still runs.
    false
  }
  setOnClickListener {
    // A click with no prior touch reports 0, 0.
    onClick(clickX.element, clickY.element)
  }
}
