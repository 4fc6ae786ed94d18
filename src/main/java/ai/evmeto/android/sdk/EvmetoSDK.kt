package ai.evmeto.android.sdk

import ai.evmeto.ads.AdIdFetchLambda
import ai.evmeto.ads.AdvertisingId
import ai.evmeto.ads.RootCheckState
import ai.evmeto.ads.DeviceIds
import ai.evmeto.ads.ErrorReporter
import ai.evmeto.ads.FeedAdZipCache
import ai.evmeto.ads.Logger
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.RootCheckTask
import ai.evmeto.ads.UserAgent
import ai.evmeto.ads.VideoFileCache

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView

import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Process-wide singleton. initialize() may be called more than once: the settings are replaced on
 * every call, but the one-time services start only on the first call.
 */
object EvmetoSDK {
    private var initialized = false
    lateinit var appContext: Context
        private set
    var endpoint: String? = null
        private set

    var apiKey: String? = null
        private set

    /** Version string for this SDK. */
    val version: String get() = "1.1.6"

    val isInitialized: Boolean get() = initialized

    /** True when the device manufacturer is Huawei. */
    internal val isHuaweiDevice: Boolean
        get() = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)

    /** Chrome version string extracted from the WebView user-agent — pre-warmed at init. */
    internal var chromeKernelVersion: String? = null

    /** Major Chrome version as Int, or null when unknown. */
    internal val chromeKernelMajorVersion: Int?
        get() = chromeKernelVersion?.substringBefore(".")?.toIntOrNull()

    var userContext: EvmetoUserContext? = null
        @Synchronized get
        private set

    var contentContext: EvmetoContentContext? = null
        @Synchronized get
        private set

    /** Privacy context read by the banner, feed, interstitial and rewarded ads. */
    var privacyContext: EvmetoPrivacyContext? = null
        @Synchronized get
        private set

    /**
     * Pre-warm SDK on app launch.
     *
     * @param context Context used to obtain the application context.
     * @param appId The app id (not used by this method).
     * @param endpoint Evmeto backend URL; trailing slashes are removed.
     * @param apiKey Per-app API key.
     * @param onComplete Invoked with true once the advertising id and the device id are available.
     * @param userContext Optional initial user context.
     */
    fun initialize(
        context: Context,
        appId: String,
        endpoint: String,
        apiKey: String,
        onComplete: ((Boolean) -> Unit)? = null,
        userContext: EvmetoUserContext? = null,
    ) {
        // A repeat call still overwrites appContext, endpoint, apiKey and, when given,
        // userContext. It also reruns the WebView and advertising-id warm-up below.
        if (initialized) {
            Logger.info("EvmetoSDK.initialize() called again — re-initializing")
        }

        appContext = context.applicationContext
        // Every trailing slash is removed, so a value ending in "//" loses both.
        this.endpoint = endpoint.trimEnd('/')
        this.apiKey = apiKey

        if (userContext != null) setUserContext(userContext)

        // Guarded so the monitor and reporter are not installed twice and the cache cleanups are
        // scheduled only once per process.
        if (!initialized) {
            // 1. Start network monitoring.
            NetworkMonitor.startMonitoring(context)

            // 2. Install the error reporter.
            ErrorReporter.installReporter()

            // 3. Clean up the video file cache in the background.
            val videoCacheContext = appContext
            // The cleanup uses the local copy, so it sees the context from this call even if a
            // later call replaces appContext.
            VideoFileCache.scope.launch { VideoFileCache.cleanupOrphans(videoCacheContext) }

            // 4. Clean up the feed ad zip cache in the background.
            val zipCacheContext = appContext
            FeedAdZipCache.scope.launch { FeedAdZipCache.cleanup(zipCacheContext) }

            // 5. Check once per process whether the device is rooted; the result goes into the
            // device ext of every bid request.
            if (RootCheckState.cached == null) {
                RootCheckState.scope.launch { RootCheckTask.execute() }
            }

            // Set after the cleanups are only scheduled, so they may still be running when this
            // flag turns true.
            initialized = true
        }

        // Read the Chrome version from the default WebView user agent.
        try {
            // The pattern needs four dotted numeric parts. "Chrome/120.0.6099.230" gives
            // "120.0.6099.230" and a major version of 120. A user agent without a match sets the
            // value to null, but a thrown exception keeps the previous value.
            chromeKernelVersion = WebSettings.getDefaultUserAgent(context)
                .let { ua -> Regex("""Chrome/(\d+\.\d+\.\d+\.\d+)""").find(ua)?.groupValues?.get(1) }
        } catch (e: Exception) {
            Logger.info("Failed to get Chrome kernel version: ${e.message}")
        }

        // Pre-warm WebView: create and destroy one.
        try {
            // Failure is only logged and initialization continues.
            val warmupWebView = WebView(appContext)
            warmupWebView.destroy()
        } catch (e: Exception) {
            Logger.info("WebView pre-warm failed: ${e.message}")
        }

        Logger.info("EvmetoSDK initialized")

        // Pre-warm User-Agent and advertising id.
        UserAgent.withUserAgent { onUserAgentWarmed(it) }
        // onComplete only ever receives true here. If the advertising id never arrives, onComplete
        // is not called.
        val onAdvertisingId: (String) -> Unit = { onAdvertisingIdWarmed(onComplete, it) }
        val cachedAdvertisingId = AdvertisingId.cachedId
        // With a cached id, onComplete runs synchronously on the caller's thread before
        // initialize() returns. Otherwise it runs later from AdvertisingId.scope. The device id
        // step follows the same rule: a cached device id answers at once, else DeviceIds fetches it.
        if (cachedAdvertisingId != null) {
            onAdvertisingId(cachedAdvertisingId)
        } else {
            AdvertisingId.scope.launch(block = AdIdFetchLambda { onAdvertisingId(it.orEmpty()) })
        }
    }

    // ==================== User/Content Context ====================

    /** Set/update user context. */
    fun setUserContext(context: EvmetoUserContext) {
        // Locks the same object monitor as the @Synchronized getters, so readers never see a
        // half-applied update.
        synchronized(this) { userContext = context }
    }

    /**
     * Partial update of user context. Only non-null fields are updated.
     */
    fun updateUserContext(
        userId: String? = null,
        hashedEmail: String? = null,
        isPaidUser: Boolean? = null,
        age: Int? = null,
        gender: String? = null,
        dramaWatchHistory: List<EvmetoDramaRecord>? = null,
        maximumAdsInOneDrama: Int? = null,
    ) {
        // The read-modify-write is done under the lock so concurrent partial updates don't drop
        // each other's fields. Null means "keep", so a field can't be cleared here; use
        // setUserContext for that.
        synchronized(this) {
            val current = userContext
            userContext = EvmetoUserContext(
                userId = userId ?: current?.userId,
                hashedEmail = hashedEmail ?: current?.hashedEmail,
                isPaidUser = isPaidUser ?: current?.isPaidUser,
                age = age ?: current?.age,
                gender = gender ?: current?.gender,
                dramaWatchHistory = dramaWatchHistory ?: current?.dramaWatchHistory,
                maximumAdsInOneDrama = maximumAdsInOneDrama ?: current?.maximumAdsInOneDrama,
            )
        }
    }

    /** Set content context. */
    fun setContentContext(context: EvmetoContentContext) {
        synchronized(this) { contentContext = context }
    }

    /** Set privacy context. */
    fun setPrivacyContext(context: EvmetoPrivacyContext) {
        synchronized(this) { privacyContext = context }
    }

    /**
     * Partial update of content context. Only non-null fields are updated.
     */
    fun updateContentContext(
        seriesName: String? = null,
        episodeNumber: Int? = null,
        url: String? = null,
        episodeUrl: String? = null,
    ) {
        synchronized(this) {
            val current = contentContext
            val newSeriesName = seriesName ?: current?.seriesName
            val newEpisodeNumber = episodeNumber ?: current?.episodeNumber
            val newUrl = url ?: current?.url
            val newEpisodeUrl = episodeUrl ?: current?.episodeUrl
            // Only create a new instance if at least one field will be non-null.
            if (newSeriesName != null || newEpisodeNumber != null || newUrl != null || newEpisodeUrl != null) {
                contentContext = EvmetoContentContext(
                    seriesName = newSeriesName,
                    episodeNumber = newEpisodeNumber,
                    url = newUrl,
                    episodeUrl = newEpisodeUrl,
                )
            }
        }
    }

    // ==================== Session Helpers ====================

    /**
     * Hash email to a SHA-256 hex string.
     */
    fun helperHashEmail(email: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(email.toByteArray(Charsets.UTF_8))
            // SHA-256 yields 32 bytes, which become 64 lowercase hex characters.
            digest.joinToString("") { byteToHex(it) }
        } catch (e: Exception) {
            Logger.info("Failed to hash email: ${e.message}")
            email  // return raw if hash fails
        }
    }

    /**
     * Locale.US keeps the digits ASCII under any default locale. A Byte is formatted unsigned, so
     * -1 gives "ff".
     */
    private fun byteToHex(b: Byte): String = "%02x".format(Locale.US, b)

    private fun onUserAgentWarmed(userAgent: String) {
        Logger.info("User Agent pre-warmed: $userAgent")
    }

    private fun onAdvertisingIdWarmed(onComplete: ((Boolean) -> Unit)?, adid: String) {
        Logger.info("Advertising ID pre-warmed: $adid")
        DeviceIds.fetchDeviceId(adid) { deviceId -> prewarmDeviceId(onComplete, deviceId) }
    }

    private fun prewarmDeviceId(onComplete: ((Boolean) -> Unit)?, deviceId: String) {
        Logger.info("Device ID pre-warmed: $deviceId")
        onComplete?.invoke(true)
    }
}
