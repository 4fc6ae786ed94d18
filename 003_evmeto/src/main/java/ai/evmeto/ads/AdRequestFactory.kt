package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoAdSize
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.android.sdk.Placement
import android.os.Build
import java.util.UUID

// Builds OpenRTB bid requests for the SDK's ad slots.
internal object AdRequestFactory {

    // 0×0 size for non-banner slots.
    private val ZERO_SIZE = 0L to 0L

    fun createBidRequest(
        adUnitId: String,
        bidFloor: Double,
        placement: Placement,
        creativeTypes: Set<CreativeType>,
        size: EvmetoAdSize?,
        ua: String,
        adid: String,
        episodeId: Long? = null,
        episodeNumber: Int? = null,
        episodeUrl: String? = null,
    ): BidRequest {
        // A banner with no size falls back to 260×90, and every other placement sends 0×0. For
        // example, a 320×50 dp banner gives impW=320 and impH=50.
        val (impW, impH) = when (placement) {
            Placement.BANNER -> size?.let { it.widthDp.toLong() to it.heightDp.toLong() } ?: (260L to 90L)
            else -> ZERO_SIZE
        }
        // A floor of zero or below leaves out both bidfloor and bidfloorcur. Creative types are
        // sorted so the order is stable, and an empty set is sent as null.
        val imp = BidImp(
            id = "1",
            tagid = adUnitId,
            bidfloor = bidFloor.takeIf { it > 0.0 },
            bidfloorcur = "USD".takeIf { bidFloor > 0.0 },
            instl = 1,
            displaymanager = "evmeto_sdk",
            displaymanagerver = EvmetoSDK.version,
            ext = CustomExt(impW = impW, impH = impH, ct = creativeTypes.map { it.contractValue }.sorted().ifEmpty { null }, vf = placement.openRtbFormat),
        )
        return assembleBidRequest(imp, ua, adid, episodeId, episodeNumber, episodeUrl)
    }

    /**
     * If versionName is null or the package lookup throws, the version is reported as "1.0".
     */
    private fun buildAppInfo(episodeId: Long?, episodeNumber: Int?, episodeUrl: String?): AppInfo {
        val appContext = EvmetoSDK.appContext
        val pkg = appContext.packageName
        val version = try {
            appContext.packageManager.getPackageInfo(pkg, 0).versionName ?: "1.0"
        } catch (e: Exception) { "1.0" }
        val ctx = EvmetoSDK.contentContext
        // An explicit episode URL wins over the content context's; an empty one counts as none.
        val url = (episodeUrl ?: ctx?.episodeUrl)?.takeIf { it.isNotEmpty() }
        // The content extension is left out when neither an episode id nor a non-empty URL is
        // present.
        val ext = if (episodeId == null && url == null) null else ContentExt(episodeId, url)
        // Without a content context, content is sent only if it would hold an episode number or an
        // extension.
        val content = if (ctx == null) {
            if (episodeNumber == null && ext == null) null
            else ContentInfo(episode = episodeNumber?.toLong(), ext = ext)
        } else {
            // An explicit episode number wins over the context's. Title and url always come from
            // the context.
            ContentInfo(episode = (episodeNumber ?: ctx.episodeNumber)?.toLong(), title = ctx.seriesName, url = ctx.url, ext = ext)
        }
        return AppInfo(bundle = pkg, ver = version, content = content)
    }

    fun buildDeviceInfo(ua: String, adid: String): Device {
        // If the display metrics can't be read, w and h are sent as null instead of failing the
        // request.
        val displayMetrics = runCatching { EvmetoSDK.appContext.resources.displayMetrics }.getOrNull()
        return Device(
            ua = ua.ifEmpty { null },
            os = "Android",
            osv = Build.VERSION.RELEASE,
            make = Build.MANUFACTURER,
            model = Build.MODEL,
            devicetype = 1,
            // OpenRTB 1=ETHERNET, 2=WIFI, 3=CELLULAR.
            connectiontype = when (NetworkMonitor.describeTransport(NetworkMonitor.lastCapabilities).lowercase()) {
                "ethernet" -> 1
                "wifi" -> 2
                "mobile", "cellular" -> 3
                else -> null
            },
            ifa = adid.ifEmpty { null },
            ext = if (adid.isNotEmpty()) DeviceExt(idSource = "gaid") else null,
            w = displayMetrics?.widthPixels?.toLong(),
            h = displayMetrics?.heightPixels?.toLong(),
        )
    }

    /**
     * Each request gets a fresh random id. Age maps to buckets 1–6, for example 30 → 3, 60 → 6,
     * and 12 → 0. A null age sends no bucket.
     */
    private fun assembleBidRequest(imp: BidImp, ua: String, adid: String, episodeId: Long?, episodeNumber: Int?, episodeUrl: String?): BidRequest {
        return BidRequest(
            id = UUID.randomUUID().toString(),
            imp = listOf(imp),
            app = buildAppInfo(episodeId, episodeNumber, episodeUrl),
            device = buildDeviceInfo(ua, adid),
            user = EvmetoSDK.userContext?.let { u ->
                val userExt = UserExt(
                    hashed_email = u.hashedEmail,
                    is_paid_user = u.isPaidUser,
                    age_range = u.age?.toInt()?.let { a ->
                        when { a in 13..17 -> 1; a in 18..24 -> 2; a in 25..34 -> 3; a in 35..44 -> 4; a in 45..54 -> 5; a >= 55 -> 6; else -> 0 }
                    },
                    maximum_ads_in_one_drama = u.maximumAdsInOneDrama,
                    drama_watch_history = u.dramaWatchHistory
                        ?.map { DramaWatchRecord(it.dramaTitle, it.seriesId, it.lastWatchedEpisode, it.unlockedEpisode) }
                        ?.ifEmpty { null },
                )
                User(
                    id = u.userId,
                    gender = u.gender,
                    // An extension without any value is left out.
                    ext = userExt.takeUnless {
                        it.hashed_email == null && it.is_paid_user == null && it.age_range == null &&
                            it.maximum_ads_in_one_drama == null && it.drama_watch_history == null
                    },
                )
            },
            test = 0,
            cur = listOf("USD"),
        )
    }
}
