/*
 * Fetches the advertising ID, caches it, then hands it synchronously to completion.
 */
package ai.evmeto.ads

fun fetchAdvertisingIdValue(completion: (String) -> Unit) {
    val advertisingId = AdvertisingIdHelper.fetchAdvertisingId()
    AdvertisingIdHelper.cachedAdvertisingId = advertisingId
    completion(advertisingId)
}
