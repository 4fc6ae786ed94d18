package ai.evmeto.example

import ai.evmeto.android.sdk.EvmetoContentContext
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.android.sdk.EvmetoUserContext
import ai.evmeto.stub.StubAdServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A host app in a few lines, run under Robolectric against the stand-in ad server:
 * mvn -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() = StubAdServer().use { server ->
        val started = CountDownLatch(1)
        EvmetoSDK.initialize(RuntimeEnvironment.getApplication(), "example-app", server.url, "example-key", onComplete = { ok ->
            println("example: initialize onComplete($ok)")
            started.countDown()
        }, userContext = EvmetoUserContext(userId = "user-1", age = 30))
        started.await(10, TimeUnit.SECONDS)
        EvmetoSDK.setContentContext(EvmetoContentContext(seriesName = "Example series", episodeNumber = 1))
        EvmetoSDK.updateUserContext(hashedEmail = EvmetoSDK.helperHashEmail("user@example.com"))
        println("example: endpoint=${EvmetoSDK.endpoint} version=${EvmetoSDK.version}")
        println("example: user=${EvmetoSDK.userContext}")
        println("example: content=${EvmetoSDK.contentContext}")
    }
}
