/*
 * Resolves a device id and passes it to a callback, keeping the result in the shared DeviceIds
 * cache. A non-empty GAID is hashed; otherwise a MediaDrm id, queried at most once, is hashed;
 * failing both, an empty string is returned.
 */
package ai.evmeto.ads

internal class DeviceIdFetcher(
    private val onResult: (String) -> Unit,
    private val gaid: String,
) {

    fun fetch() {
        // Locking on DeviceIds makes the cache check, the MediaDrm query and the cache write one
        // step, so concurrent fetches cannot query twice.
        val deviceId = synchronized(DeviceIds) {
            // 1. Return cached result if already resolved
            DeviceIds.cachedDeviceId?.let { return@synchronized it }

            // 2. Resolve from the GAID, falling back to the MediaDrm id
            val result = when {
                // Once a hash is cached, a different GAID passed later is ignored by the early
                // return above.
                gaid.isNotEmpty() -> {
                    Log.d("device_id resolved from GAID")
                    DeviceIds.md5Hex(gaid)
                }
                else -> {
                    // The flag is set before querying, so a null result is remembered too and
                    // later fetches skip the query.
                    val mediaDrmId = if (!DeviceIds.mediaDrmQueried) {
                        DeviceIds.mediaDrmQueried = true
                        DeviceIds.getWidevineDeviceId().also { DeviceIds.cachedMediaDrmId = it }
                    } else {
                        DeviceIds.cachedMediaDrmId
                    }
                    if (mediaDrmId != null) {
                        Log.d("device_id fell back to MediaDrm")
                        DeviceIds.md5Hex(mediaDrmId)
                    } else {
                        Log.d("device_id unavailable (no GAID, no MediaDrm)")
                        ""
                    }
                }
            }

            // Empty results are not cached, so a later fetch given a GAID can still resolve.
            if (result.isNotEmpty()) {
                DeviceIds.cachedDeviceId = result
            }
            result
        }
        // The callback runs outside the lock
        onResult(deviceId)
    }
}
