/*
 * createBidRequest turns one ad slot's unit id, floor, placement, creative types and size into a
 * single impression, then hands it to assembleBidRequest. That call wraps the impression with app,
 * device and user sections. App data comes from the host package and the SDK's content context,
 * merged with the per-call episode values. Device data comes from Build, display metrics, network
 * transport, locale, time zone and global settings; most of these reads are wrapped in
 * runCatching, so a failure gives null instead of an exception. Empty strings and missing values
 * are sent as null, and extension objects that carry no value are dropped.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoAdSize
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.android.sdk.Placement
import ai.evmeto.ads.openrtb.AppInfo
import ai.evmeto.ads.openrtb.BidRequest
import ai.evmeto.ads.openrtb.ContentInfo
import ai.evmeto.ads.openrtb.Device
import ai.evmeto.ads.openrtb.User
import android.app.LocaleManager
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

// Builds OpenRTB bid requests for the SDK's ad slots.
internal object AdRequestFactory {

    // 0×0 size for non-banner slots.
    private val ZERO_SIZE = 0L to 0L

    /**
     * Builds one impression with id "1" and passes it on; the optional playback position, episode
     * number and episode URL only reach the app content section.
     */
    fun createBidRequest(
        adUnitId: String,
        bidFloor: Double,
        placement: Placement,
        creativeTypes: Set<CreativeType>,
        size: EvmetoAdSize?,
        ua: String,
        adid: String,
        playbackPositionMs: Long? = null,
        episodeNumber: Int? = null,
        episodeUrl: String? = null,
    ): BidRequest {
        // The pause banner with no size falls back to 260×90, and every other placement sends 0×0.
        // For example, a 320×50 dp banner gives impW=320 and impH=50.
        val (impW, impH) = when (placement) {
            Placement.PAUSE -> size?.let { it.widthDp.toLong() to it.heightDp.toLong() } ?: (260L to 90L)
            else -> ZERO_SIZE
        }
        // A floor of 0.0 or below drops both bidfloor and bidfloorcur, so 0.5 sends 0.5 with "USD"
        // while 0.0 sends neither; an empty creative type set is sent as null rather than an empty
        // list.
        val imp = BidImp(
            id = "1",
            tagid = adUnitId,
            bidfloor = bidFloor.takeIf { it > 0.0 },
            bidfloorcur = "USD".takeIf { bidFloor > 0.0 },
            secure = 1,
            displaymanager = "evmeto_sdk",
            displaymanagerver = EvmetoSDK.version,
            custom = CustomExt(w = impW, h = impH, creative_type = creativeTypes.map { it.contractValue }.sorted().ifEmpty { null }, format = placement.openRtbFormat),
        )
        return assembleBidRequest(imp, ua, adid, playbackPositionMs, episodeNumber, episodeUrl)
    }

    /**
     * Without a content context, content is sent only when an episode number, playback position or
     * episode URL is given; with one, the call's episode number overrides the context's, while
     * title and URL come from the context.
     */
    internal fun buildAppInfo(playbackPositionMs: Long?, episodeNumber: Int?, episodeUrl: String?): AppInfo {
        val appContext = EvmetoSDK.appContext
        val pkg = appContext.packageName
        // The version name falls back to "1.0" both when it is null and when the package lookup
        // throws.
        val version = try {
            appContext.packageManager.getPackageInfo(pkg, 0).versionName ?: "1.0"
        } catch (e: Exception) { "1.0" }
        val ctx = EvmetoSDK.contentContext
        // An explicit episode URL wins over the content context's; an empty one counts as none.
        val url = (episodeUrl ?: ctx?.episodeUrl)?.takeIf { it.isNotEmpty() }
        // ext is built when either value is known, so a position of 12000 ms with no URL gives
        // ContentExt(12000, null).
        val ext = if (playbackPositionMs == null && url == null) null else ContentExt(playbackPositionMs, url)
        val content = if (ctx == null) {
            if (episodeNumber == null && ext == null) null
            else ContentInfo(episode = episodeNumber?.toLong(), ext = ext)
        } else {
            ContentInfo(episode = (episodeNumber ?: ctx.episodeNumber)?.toLong(), title = ctx.seriesName, url = ctx.url, ext = ext)
        }
        return AppInfo(bundle = pkg, ver = version, content = content)
    }

    /**
     * Screen width and height are in pixels and become null when the display metrics can't be
     * read. The transport name is lowercased before matching, and any other name leaves
     * connectiontype null.
     */
    fun buildDeviceInfo(ua: String, adid: String): Device {
        val displayMetrics = runCatching { EvmetoSDK.appContext.resources.displayMetrics }.getOrNull()
        return Device(
            ua = ua.ifEmpty { null },
            os = "Android",
            osv = Build.VERSION.RELEASE,
            make = Build.MANUFACTURER,
            model = Build.MODEL,
            devicetype = deviceType(),
            // OpenRTB 1=ETHERNET, 2=WIFI, 3=CELLULAR.
            connectiontype = when (NetworkMonitor.describeTransport(NetworkMonitor.networkCapabilities).lowercase()) {
                "ethernet" -> 1
                "wifi" -> 2
                "mobile", "cellular" -> 3
                else -> null
            },
            ifa = adid.ifEmpty { null },
            ext = deviceExt(adid),
            w = displayMetrics?.widthPixels?.toLong(),
            h = displayMetrics?.heightPixels?.toLong(),
        )
    }

    /**
     * The device ext: the ad id's source, the device id, locale, time zone, developer mode and the
     * root check. It is left out when nothing is known.
     */
    private fun deviceExt(adid: String): DeviceExt? {
        val locale = deviceLocale()
        val languageTag = deviceLanguageTag(locale)
        // The language is the tag's first subtag, lowercased, so "pt-BR" gives language "pt" and
        // langb "pt-BR". Developer mode and root results become 1 or 0, and stay null when
        // unknown.
        return DeviceExt(
                ifa_type = if (adid.isNotEmpty()) "gaid" else null,
                device_id = DeviceIds.cachedDeviceId?.takeIf(String::isNotEmpty),
                language = languageTag?.substringBefore('-')?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank),
                langb = languageTag,
                region = deviceCountryCode(locale),
                utcoffset = deviceTimezoneOffsetMinutes(),
                timezone = deviceTimeZone()?.id,
                developer_mode = developmentModeEnabled()?.let { if (it) 1 else 0 },
                rooted = RootCheckState.rootedResult?.let { if (it) 1 else 0 }
            ).takeIf { it != EMPTY_DEVICE }
    }

    /**
     * Each built ext is compared against this default-constructed one, and an equal one is sent as
     * null.
     */
    private val EMPTY_DEVICE = DeviceExt()

    /**
     * Leanback support marks a TV. Otherwise the system's smallest screen width decides: 720 dp
     * gives 5, 411 dp gives 4, and a failed or non-positive reading gives 1.
     */
    private fun deviceType(): Int = when {
        runCatching {
            EvmetoSDK.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }.getOrDefault(false) -> 7 // CTV / Android TV
        else -> {
            val smallestWidthDp = runCatching { Resources.getSystem().configuration.smallestScreenWidthDp }.getOrNull()
            when {
                smallestWidthDp == null || smallestWidthDp <= 0 -> 1 // unknown
                smallestWidthDp >= 600 -> 5 // tablet
                else -> 4 // phone
            }
        }
    }

    // Prefers the per-app locale (API 33+), otherwise the system locale.
    private fun deviceLocale(): Locale? {
        if (Build.VERSION.SDK_INT >= 33) {
            runCatching {
                EvmetoSDK.appContext.getSystemService(LocaleManager::class.java)
                    ?.applicationLocales
                    ?.takeUnless { it.isEmpty }
                    ?.get(0)
            }.getOrNull()?.let { return it }
        }
        // Reached below API 33, or when no app locale is set or the lookup fails.
        return runCatching { Resources.getSystem().configuration.locales.get(0) }.getOrNull()
    }

    /**
     * Blank tags and tags starting with "und" (undetermined) are treated as unknown.
     */
    private fun deviceLanguageTag(locale: Locale?): String? =
        locale?.let { runCatching { it.toLanguageTag() }.getOrNull() }
            ?.takeIf(String::isNotBlank)
            ?.takeUnless { it.startsWith("und", ignoreCase = true) }

    /**
     * Only a two-letter country passes, and it is uppercased; an empty country gives null.
     */
    private fun deviceCountryCode(locale: Locale?): String? =
        locale?.country
            ?.takeIf { it.matches(Regex("[A-Za-z]{2}")) }
            ?.uppercase(Locale.ROOT)

    private fun deviceTimeZone(): TimeZone? = runCatching { TimeZone.getDefault() }.getOrNull()

    /**
     * The offset is taken at the current instant and includes daylight saving. For example,
     * 19,800,000 ms divides to 330 minutes; integer division drops any remainder.
     */
    private fun deviceTimezoneOffsetMinutes(): Int? =
        deviceTimeZone()?.getOffset(System.currentTimeMillis())?.div(60_000)

    /**
     * The read uses -1 as its default, so a missing setting, a negative value or a failed read
     * gives null; 0 gives false and any positive value gives true.
     */
    private fun developmentModeEnabled(): Boolean? =
        runCatching {
            Settings.Global.getInt(EvmetoSDK.appContext.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1)
        }.getOrNull()?.takeIf { it >= 0 }?.let { it != 0 }

    /**
     * Each request gets a fresh random UUID as its id, test is fixed to 0 and the currency list to
     * USD. The user section is sent only when the SDK has a user context.
     */
    internal fun assembleBidRequest(imp: BidImp, ua: String, adid: String, playbackPositionMs: Long?, episodeNumber: Int?, episodeUrl: String?): BidRequest {
        return BidRequest(
            id = UUID.randomUUID().toString(),
            imp = listOf(imp),
            app = buildAppInfo(playbackPositionMs, episodeNumber, episodeUrl),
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
                // The ext built above buckets age as 13–17→1, 18–24→2, 25–34→3, 35–44→4, 45–54→5
                // and 55 and up→6, with anything under 13 giving 0, so age 30 gives 3. An empty
                // watch history is sent as null.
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
