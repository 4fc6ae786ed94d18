package ai.evmeto.ads

import android.media.MediaDrm
import android.os.Build
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Device identifier lookups: a cached id fetched in the background, the Widevine DeviceUniqueId,
 *  and MD5 hex hashing. */
object DeviceIds {
    // Widevine DRM scheme UUID.
    private val widevineUuid: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    // Cached result handed straight to completion callbacks once set.
    @Volatile
    var cachedDeviceId: String? = null
    var mediaDrmQueried = false
    var cachedMediaDrmId: String? = null
    // Background scope for the id fetch.
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Calls [completion] with the cached id, or starts fetching it on [ioScope]. */
    fun fetchDeviceId(adid: String, completion: (String) -> Unit) {
        // Read the volatile field once so the null check and the callback see the same value.
        val cached = cachedDeviceId
        // A cache hit calls completion on the caller's thread. Calls made before the cache is set
        // each launch their own fetch.
        if (cached != null) { completion(cached); return }
        ioScope.launch { DeviceIdFetcher(completion, adid).fetch() }
    }

    /** Widevine DeviceUniqueId (hex), or null when the plugin is unavailable or MediaDrm is broken. */
    fun getWidevineDeviceId(): String? {
        // Checked first so unsupported devices never construct MediaDrm; a throwing check counts
        // as unsupported.
        if (!runCatching { MediaDrm.isCryptoSchemeSupported(widevineUuid) }.getOrDefault(false)) {
            "device_id: no Widevine plugin on this device"
            return null
        }
        var drm: MediaDrm? = null
        return try {
            drm = MediaDrm(widevineUuid)
            val raw = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            // An empty property is treated like a missing one, so callers never get an empty
            // string.
            if (raw == null || raw.isEmpty()) null else raw.toHex()
        } catch (t: Throwable) {
            // MediaDrm can fail to construct or to answer the query; return null.
            "device_id: MediaDrm unavailable (${t.javaClass.simpleName})"
            null
        } finally {
            // drm stays null when the constructor threw, so release runs only for a built
            // instance.
            drm?.let { releaseDrm(it) }
        }
    }

    /** MD5 of [s] as a lowercase hex string. */
    fun md5Hex(s: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        return digest.toHex()
    }

    /**
     * Each byte becomes two lowercase digits, negative ones included: -1 gives "ff", 10 gives
     * "0a", so an MD5 digest's 16 bytes become 32 chars.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(Locale.US, it) }

    private fun releaseDrm(drm: MediaDrm) {
        // MediaDrm.close() is API 28 and MediaDrm.release() is deprecated but still present on pre-28.
        runCatching {
            if (Build.VERSION.SDK_INT >= 28) drm.close() else @Suppress("DEPRECATION") drm.release()
        }
    }
}
