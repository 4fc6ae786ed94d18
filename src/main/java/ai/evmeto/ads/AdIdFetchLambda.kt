package ai.evmeto.ads

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that fetches the advertising ID, caches it in [AdvertisingId.cachedId]
 * and passes it to [callback].
 */
internal class AdIdFetchLambda(
    private val callback: (String?) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val id: String? = AdvertisingId.fetchAdvertisingId()
        // Cached before the callback runs, so the callback can read it. A null result also
        // overwrites any earlier value.
        AdvertisingId.cachedId = id

        this.callback.invoke(id)
    }
}
