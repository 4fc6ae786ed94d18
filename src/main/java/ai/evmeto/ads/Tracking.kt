package ai.evmeto.ads

/**
 * Tracking-event engine for a served creative.
 *
 * @param trackingUrls the bid's event name → tracking URL template map; null fires nothing.
 * @param impressionUrl the URL template fired by [fireImpression].
 * @param bidId the bid the fired URLs and error reports belong to.
 * @param adUnitId the ad unit attached to asset error reports.
 */
internal class Tracking(
    eventtrack: Map<String, String>?,
    imptrack: String?,
    clicktrack: String?,
    @JvmField val bidId: String,
    @JvmField val adUnitId: String,
) {
  @JvmField val trackingUrls: Map<String, String>? = eventtrack
  @JvmField val impressionUrl: String? = imptrack

  /**
   * Reports a creative asset whose load failed, with failure domain `asset` and stage `render`.
   */
  fun reportAssetError(url: String, msg: String) {
    ErrorReporter.sendReport("asset", "render", msg, bidId, assetUrl = url, adUnitId = adUnitId)
  }

  /** Keys of the events already fired; also guards the impression and terminal events. */
  @JvmField val firedEvents = LinkedHashSet<String>()
  /** Timestamp at which the impression fired; 0 until then. */
  @Volatile @JvmField var viewStartTime: Long = 0
  /** Timestamp of the first impression; set once. */
  @Volatile @JvmField var impressionTime: Long = 0
  /** Macros fired with the `ad_loaded` event; null until set. */
  @Volatile @JvmField var loadedMacros: Map<String, String?>? = null

  /**
   * Fires the tracking URL registered for [event], with [macros] and `{timestamp}` substituted.
   *
   * @param transient if true, the event is fired at most once.
   */
  fun fireEvent(event: String, macros: Map<String, String?>, transient: Boolean) {
    val urlTemplate = trackingUrls?.get(event) ?: return
    if (transient) {
      synchronized(firedEvents) {
        // Checking and recording under the lock keeps two threads from both firing. Only events
        // that have a URL are ever recorded.
        if (!firedEvents.add(event)) return
      }
    }

    val timestamp = System.currentTimeMillis()
    // With `+`, this timestamp replaces any "{timestamp}" the caller passed.
    EventSender.sendGetEvent(
        PlaceholderFiller.fillPlaceholders(urlTemplate, macros + mapOf("{timestamp}" to timestamp.toString())),
        bidId)
  }

  /**
   * Fires a terminal event with `{view_time}` set to the milliseconds since the impression.
   * Only the first terminal event is fired, and only after the impression.
   */
  fun fireEventWithViewTime(event: String) {
    // Before the impression viewStartTime is 0, so nothing fires and the terminal slot stays free.
    if (viewStartTime <= 0) return

    synchronized(firedEvents) {
      // All terminal events share one key, so only the first terminal event of any name fires.
      if (!firedEvents.add("\$terminal")) return
    }

    val start = viewStartTime
    // For example, an impression at 1000 and a call at 4500 give view_time "3500". A backwards
    // clock yields 0. transient is false because the terminal key already guards this event.
    fireEvent(event,
              mapOf("{view_time}" to (if (start <= 0) 0L else (System.currentTimeMillis() - start)
                  .coerceAtLeast(0L)).toString()),
              false
    )
  }

  /**
   * Fires the impression URL once, starting the view-time clock.
   *
   * @return false if the impression had already fired.
   */
  fun fireImpression(): Boolean {
    synchronized(firedEvents) {
      // Returns before the timestamps change, so a repeat call never restarts the view clock.
      if (!firedEvents.add("\$impression")) return false
    }
    viewStartTime = System.currentTimeMillis()
    if (impressionTime == 0L) {
      impressionTime = viewStartTime
    }
    EventSender.sendGetEvent(
        PlaceholderFiller.fillPlaceholders(impressionUrl, mapOf("{timestamp}" to viewStartTime.toString())),
        bidId)
    return true
  }
}
