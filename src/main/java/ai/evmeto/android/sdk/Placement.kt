package ai.evmeto.android.sdk

/** Ad placement, with whether it is shown fullscreen and its OpenRTB format code. */
enum class Placement(
  @property:Suppress("unused")
  internal val fullscreen: Boolean,
  internal val openRtbFormat: Int,
) {
  /**
   * Ordinals differ from format codes; read openRtbFormat, never ordinal.
   */
  SCROLL(false, 3),
  END(true, 5),
  PAUSE(false, 6),
  MID(true, 4),
  STORY(false, 7),
}
