/*
 * Stand-in for the Evmeto ad server (not the real one, which is not rebuilt here). It serves on
 * 127.0.0.1 through okhttp's mockwebserver, answers what the SDK asks, built from each request,
 * and keeps every request it receives, so a test or the example can read what the SDK sent.
 */
package ai.evmeto.stub

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubAdServer : AutoCloseable {
    /** A request as the server received it: method, path with query, and body. */
    data class Received(val method: String, val path: String, val body: String)

    private val server = MockWebServer()
    private val log = CopyOnWriteArrayList<Received>()

    /** The SDK's endpoint: the server's base URL. */
    val url: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val received = Received(request.method.orEmpty(), request.path.orEmpty(), request.body.readUtf8())
                log += received
                return answer(received)
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        url = server.url("/").toString().trimEnd('/')
    }

    /** Every request received so far, in order. */
    val received: List<Received> get() = log.toList()

    /** The requests whose path starts with [prefix]. */
    fun requests(prefix: String): List<Received> = log.filter { it.path.startsWith(prefix) }

    /** Waits up to [seconds] for a request whose path starts with [prefix]. */
    fun await(prefix: String, seconds: Long = 10): Received {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < deadline) {
            requests(prefix).firstOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no request to $prefix; received: ${log.map { it.path }}")
    }

    private fun answer(request: Received): MockResponse = MockResponse().setResponseCode(204)

    override fun close() = server.shutdown()
}
