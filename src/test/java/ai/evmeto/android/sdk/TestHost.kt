package ai.evmeto.android.sdk

import ai.evmeto.ads.AdvertisingIdHelper
import ai.evmeto.stub.StubAdServer
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Initializes the SDK against the stand-in at [endpoint] and waits for onComplete, which it
 * returns. Under Robolectric there is no advertising id; [advertisingId] stands in for the one the
 * 002/004 ads read (their profile update is skipped without one).
 */
internal fun initializeSdk(server: StubAdServer, endpoint: String = server.url, advertisingId: String? = null): Boolean? {
    val done = CountDownLatch(1)
    var result: Boolean? = null
    EvmetoSDK.initialize(RuntimeEnvironment.getApplication(), "app", endpoint, "key", { result = it; done.countDown() })
    assertTrue("onComplete not called", done.await(10, TimeUnit.SECONDS))
    advertisingId?.let { AdvertisingIdHelper.cachedAdvertisingId = it }
    return result
}

/**
 * Runs the paused main looper until [done] holds, for up to 10 s, letting okhttp's threads answer
 * between rounds. Each round runs what is due, or advances the clock by [step] when given.
 */
internal fun idleMainUntil(step: Duration? = null, describe: () -> String = { "" }, done: () -> Boolean) {
    val main = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        if (step == null) main.idle() else main.idleFor(step)
        if (done()) return
        if (System.currentTimeMillis() >= deadline) throw AssertionError("timed out; ${describe()}")
        Thread.sleep(10)
    }
}
