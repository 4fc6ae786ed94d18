/*
 * Singleton holding SDK configuration plus the current user and content targeting state.
 * initialize stores the context, endpoint and key, starts background tasks on the first call only,
 * and parses the Chrome version from the user agent. It then chains advertising-id and device-id
 * lookups before invoking onComplete. The user and content context accessors synchronize on the
 * object, so merges don't interleave with reads.
 */
package ai.evmeto.android.sdk

import ai.evmeto.device.AdIdCallbackTask
import ai.evmeto.device.AdvertisingIdWarmupTask
import ai.evmeto.device.AppBootstrap
import ai.evmeto.device.BackgroundScopes
import ai.evmeto.device.BridgeMessages
import ai.evmeto.device.RootCheckState
import ai.evmeto.device.DeviceIdHolder
import ai.evmeto.device.DeviceIds
import ai.evmeto.device.RootCheckTask
import ai.evmeto.device.UserAgentHolder
import ai.evmeto.device.WarmupScopes
import ai.evmeto.device.WebViewWarmupTask

import android.content.Context
import android.os.Build
import android.webkit.WebView

import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.launch

object EvmetoSDK {
    val version: String get() = "1.1.6"
    lateinit var appContext: Context
        private set
    var endpoint: String? = null
        private set
    var apiKey: String? = null
        private set
    internal var chromeKernelVersion: String? = null
    internal val isHuaweiDevice: Boolean get() = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
    /**
     * Leading numeric part of chromeKernelVersion. For example, "120.0.6099.43" gives 120. It is
     * null when no version was parsed or the text before the first dot isn't an integer.
     */
    internal val chromeKernelMajorVersion: Int? get() = chromeKernelVersion?.substringBefore(".")?.toIntOrNull()
    private var currentUserContext: EvmetoUserContext? = null
    private var currentContentContext: EvmetoContentContext? = null
    private var initialized = false

    val isInitialized: Boolean get() = initialized

    fun initialize(
        context: Context,
        appId: String,
        endpoint: String,
        apiKey: String,
        onComplete: ((Boolean) -> Unit)? = null,
        userContext: EvmetoUserContext? = null,
    ) {
        appContext = context.applicationContext
        this.endpoint = endpoint.trimEnd('/')
        this.apiKey = apiKey
        if (userContext != null) setUserContext(userContext)
        // The settings above are overwritten on every call, but the tasks below start only once.
        // The root check is also skipped when a cached result already exists.
        if (!initialized) {
            AppBootstrap.start(context)
            BridgeMessages.start()
            WarmupScopes.scope.launch { AdvertisingIdWarmupTask(appContext) }
            BackgroundScopes.scope.launch { WebViewWarmupTask(appContext) }
            if (RootCheckState.cached == null) {
                RootCheckState.scope.launch { RootCheckTask() }
            }
            initialized = true
        }

        val userAgent = UserAgentHolder.resolve(context)
        // Captures the four-part version after "Chrome/", so a user agent containing
        // "Chrome/120.0.6099.43 Mobile" yields "120.0.6099.43". If the pattern is absent, the
        // value becomes null, replacing any value from an earlier call.
        chromeKernelVersion = Regex("""Chrome/(\d+\.\d+\.\d+\.\d+)""").find(userAgent)?.groupValues?.get(1)

        // Create and immediately destroy a WebView to warm it up; failures are ignored.
        try {
            WebView(appContext).destroy()
        } catch (e: Exception) {}

        // With a known advertising id, the chain continues inline. Otherwise it resumes when the
        // callback task delivers an id, so onComplete may run later from that coroutine.
        val adId = DeviceIdHolder.adId
        if (adId != null) {
            prewarmAdvertisingId(onComplete, adId)
        } else {
            DeviceIdHolder.scope.launch { AdIdCallbackTask { prewarmAdvertisingId(onComplete, it) } }
        }
    }

    /**
     * The advertising id is exchanged for a device id, and onComplete is reached only from that
     * callback. Within this object it is only ever passed true.
     */
    private fun prewarmAdvertisingId(onComplete: ((Boolean) -> Unit)?, adid: String) {
        DeviceIds.fetchDeviceId(adid) { deviceId -> prewarmDeviceId(onComplete, deviceId) }
    }

    private fun prewarmDeviceId(onComplete: ((Boolean) -> Unit)?, deviceId: String) {
        onComplete?.invoke(true)
    }

    @Synchronized fun getUserContext(): EvmetoUserContext? = currentUserContext

    @Synchronized fun getContentContext(): EvmetoContentContext? = currentContentContext

    @Synchronized fun setUserContext(context: EvmetoUserContext) {
        currentUserContext = context
    }

    @Synchronized fun updateUserContext(
        userId: String? = null, hashedEmail: String? = null, isPaidUser: Boolean? = null,
        age: Int? = null, gender: String? = null,
        dramaWatchHistory: List<EvmetoDramaRecord>? = null,
        maximumAdsInOneDrama: Int? = null,
    ) {
        // Each null argument keeps the current field, so a field can't be cleared here. For
        // example, updateUserContext(age = 30) on a context with userId "u1" yields userId "u1"
        // and age 30. Use setUserContext to replace the context outright.
        val current = currentUserContext
        currentUserContext = EvmetoUserContext(
            userId ?: current?.userId,
            hashedEmail ?: current?.hashedEmail,
            isPaidUser ?: current?.isPaidUser,
            age ?: current?.age,
            gender ?: current?.gender,
            dramaWatchHistory ?: current?.dramaWatchHistory,
            maximumAdsInOneDrama ?: current?.maximumAdsInOneDrama,
        )
    }

    @Synchronized fun setContentContext(context: EvmetoContentContext) {
        currentContentContext = context
    }

    @Synchronized fun updateContentContext(
        seriesName: String? = null,
        episodeNumber: Int? = null,
        url: String? = null,
        episodeUrl: String? = null,
    ) {
        val current = currentContentContext
        val nextSeries = seriesName ?: current?.seriesName
        val nextEpisode = episodeNumber ?: current?.episodeNumber
        val nextUrl = url ?: current?.url
        val nextEpisodeUrl = episodeUrl ?: current?.episodeUrl
        // When every merged field is null (no prior context and no arguments), the existing value,
        // possibly null, is left as is rather than storing an all-null context.
        if (nextSeries != null || nextEpisode != null || nextUrl != null || nextEpisodeUrl != null) {
            currentContentContext = EvmetoContentContext(nextSeries, nextEpisode, nextUrl, nextEpisodeUrl)
        }
    }

    /** Lowercase hex of SHA-256(email). Returns the input unchanged on failure. */
    fun helperHashEmail(email: String): String = try {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(email.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // string. A negative byte such as -1 formats as "ff".
        for (b in bytes) { sb.append(String.format(Locale.US, "%02x", b)) }
        sb.toString()
    } catch (e: Exception) { email }
}
