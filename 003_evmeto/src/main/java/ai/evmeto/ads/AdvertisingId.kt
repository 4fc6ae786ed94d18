package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AdvertisingId {

    /**
     * Volatile, so a value written on one thread is visible to readers on others.
     */
    @Volatile
    var advertisingId: String? = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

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
