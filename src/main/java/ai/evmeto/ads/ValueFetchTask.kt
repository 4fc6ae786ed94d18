package ai.evmeto.ads

fun fetchAdvertisingIdValue(apiStatusCallback: (String) -> Unit) {
    val valueId = AdvertisingIdHelper.fetchAdvertisingId()
    // Cached before the callback, so the callback already sees the new value.
    AdvertisingIdHelper.cachedAdvertisingId = valueId
    apiStatusCallback(valueId)
}
