package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AdvertisingId {

    /**
     * Volatile, so a value written on one thread is visible to readers on others.
     */
    @Volatile
    var cachedId: String? = null

    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Blocking, like [fetchAdvertisingId], and caches the result in [cachedId].
     */
    fun fetch(): String = fetchAdvertisingId().also { cachedId = it }

    /**
     * With a cached value, completion runs at once on the caller's thread; otherwise it runs
     * from an IO coroutine once the id is fetched.
     */
    fun getAdvertisingId(completion: (String) -> Unit) {
        cachedId?.let {
            completion(it)
            return
        }
        scope.launch { completion(fetch()) }
    }

    /**
     * Blocking Play services call. It returns "" when ad tracking is limited or the id is null.
     */
    fun fetchAdvertisingId(): String {
        return try {
            val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(EvmetoSDK.appContext)
            if (idInfo.isLimitAdTrackingEnabled) "" else idInfo.id ?: ""
        } catch (e: Exception) {
            // Any failure yields an empty id.
            ""
        }
    }

}
