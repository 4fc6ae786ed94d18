package ai.evmeto.ads

/** Fires [onAll] exactly once when [countDown] has been called as many times as [remaining] was initialized to. */
class CompletionCounter(var remaining: Int, val onAll: () -> Unit) {
    val lock = Any()
    var done = false
    fun countDown() {
        // onAll runs outside the lock. If remaining starts at 1 or less, the first call fires it.
        synchronized(lock) { if (done) return; if (--remaining > 0) return; done = true }
        onAll()
    }
}
