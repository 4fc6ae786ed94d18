/*
 * Supplies the device advertising ID. A cached value goes straight back to the caller; otherwise
 * the lookup starts on an IO coroutine scope. The blocking fetchAdvertisingId returns an empty
 * string when ad tracking is limited, the ID is null or the lookup throws.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Helper for fetching AAID/GAID implemented in Kotlin.
 */
internal object AdvertisingIdHelper {
    @Volatile
    var cachedAdvertisingId: String? = null

    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun getAdvertisingId(completion: (String) -> Unit) {
        // With a cached ID the completion runs on the caller's thread and no coroutine is started.
        cachedAdvertisingId?.let {
            completion(it)
            return
        }

        ioScope.launch {
            fetchAdvertisingIdValue(completion)
        }
    }

    fun fetchAdvertisingId(): String {
        return try {
            val ctx = EvmetoSDK.appContext
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
            if (adInfo.isLimitAdTrackingEnabled) {
                ""
            } else {
                adInfo.id ?: ""
            }
        } catch (e: Exception) {
            println("Failed to fetch Advertising ID: ${e.message}")
            ""
        }
    }
}
