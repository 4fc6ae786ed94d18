/*
 * Looks up the device advertising ID through Google Play Services and uses a fixed placeholder
 * string when tracking is limited or the lookup throws. getAdvertisingId blocks its caller and
 * ignores the cache. fetchAdvertisingId answers from the volatile cache when it is filled;
 * otherwise it runs the lookup on an IO scope and stores the result before calling back.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Background tasks coroutine scope
 */
private val BackgroundTasks = CoroutineScope(Dispatchers.IO + SupervisorJob())

/**
 * Cached advertising ID
 */
@Volatile
private var advertisingId: String? = null

/**
 * Fetch the advertising identifier from Google Play Services (synchronous)
 */
internal fun getAdvertisingId(): String {
    // Blocks while Play Services answers, so it belongs off the main thread; any exception yields
    // the placeholder.
    return try {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(EvmetoSDK.appContext)

        val isLimitTracking = adInfo.isLimitAdTrackingEnabled
        if (isLimitTracking) {
            "00000000-0000-0000-0000-000000000000"
        } else {
            adInfo.id ?: "00000000-0000-0000-0000-000000000000"
        }
    } catch (ex: Exception) {
        "00000000-0000-0000-0000-000000000000"
    }
}

/**
 * Fetch the advertising identifier from Google Play Services
 */
internal fun fetchAdvertisingId(completion: (String) -> Unit) {
    // Read once into a local, so the check and the use see the same value of the volatile field.
    val cachedId = advertisingId
    if (cachedId != null) {
        completion(cachedId)
        return
    }

    // Calls made before the cache fills each launch their own lookup; SupervisorJob keeps one
    // failing task from cancelling the others.
    BackgroundTasks.launch {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(EvmetoSDK.appContext)

            val isLimitTracking = adInfo.isLimitAdTrackingEnabled
            advertisingId = if (isLimitTracking) {
                "00000000-0000-0000-0000-000000000000"
            } else {
                adInfo.id
            }

            advertisingId?.let { completion(it) }

        } catch (ex: Exception) {
            advertisingId = "00000000-0000-0000-0000-000000000000"
            advertisingId?.let { completion(it) }
        }
    }
}
