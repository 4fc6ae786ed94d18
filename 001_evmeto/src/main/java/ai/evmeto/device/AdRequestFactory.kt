/*
 * Builds a bid request for one ad slot from the ad unit, floor price, placement and device, app
 * and user state. createRequest turns the placement and size into a single impression.
 * assembleRequest then adds app, device and user sections, which come from EvmetoSDK context,
 * EvmetoConsent and AppBootstrap. Most platform reads are wrapped in runCatching or try, so a
 * failing read gives a null field instead of an exception. Optional sections are set to null when
 * they would carry no data.
 */
package ai.evmeto.device

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoAdSize
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.android.sdk.Placement
import android.app.LocaleManager
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal object AdRequestFactory {

    fun createRequest(
        adUnitId: String,
        price: Double,
        placement: Placement,
        creativeTypes: Set<CreativeType>,
        size: EvmetoAdSize?,
        ua: String,
        adid: String,
        deviceId: String,
        episodeNumber: Long? = null,
        unlockAfterEpisode: Int? = null,
        episodeUrl: String? = null
    ): BidRequest {
        // Only banners send dimensions. A banner with no size defaults to 260x90, and every other
        // placement sends 0x0.
        val (w, h) = when (placement) {
            Placement.BANNER -> size?.let { it.widthDp.toLong() to it.heightDp.toLong() } ?: (260L to 90L)
            else -> 0L to 0L
        }

        // The impression id is fixed at "1" because each request carries exactly one impression. A
        // price of zero or below drops both floor and currency, so 0.0 yields two nulls. Creative
        // type values are sorted for a stable order, and an empty set becomes null.
        val imp = ImpressionData(
            id = "1",
            ad_unit_id = adUnitId,
            bidfloor = if (price > 0) price else null,
            bidfloorcur = if (price > 0) "USD" else null,
            secure = 1,
            sdk_name = "evmeto_sdk",
            sdk_version = EvmetoSDK.version,
            ext = AdFormat(
                width = w,
                height = h,
                creative_types = creativeTypes
                    .map { it.contractValue }
                    .sorted()
                    .takeIf { it.isNotEmpty() },
                rtb_format = placement.openRtbFormat
            )
        )

        return assembleRequest(imp, ua, adid, deviceId, episodeNumber, unlockAfterEpisode, episodeUrl)
    }

    fun assembleRequest(
        imp: ImpressionData,
        ua: String,
        adid: String,
        deviceId: String,
        episodeNumber: Long?,
        unlockAfterEpisode: Int?,
        episodeUrl: String?
    ): BidRequest {
        // Every call draws a fresh random UUID as the request id. The user section exists only
        // when the SDK has a user context. Its profile ext is nulled when all five profile fields
        // are null.
        return BidRequest(
            id = UUID.randomUUID().toString(),
            imp = listOf(imp),
            app = buildAppInfo(episodeNumber, unlockAfterEpisode, episodeUrl),
            device = buildDeviceInfo(ua, adid, deviceId),
            user = EvmetoSDK.getUserContext()?.let { ctx ->
                UserInfo(
                    id = ctx.userId,
                    gender = ctx.gender,
                    ext = UserProfile(
                        hashed_email = ctx.hashedEmail,
                        is_paid_user = ctx.isPaidUser,
                        age_range = ctx.age?.toInt()?.let { age ->
                            when {
                                // age is truncated by toInt before bucketing, so 34.9 becomes 34
                                // and maps to 3. Any age of 55 or more maps to 6.
                                age < 13 -> 0
                                age < 18 -> 1
                                age < 25 -> 2
                                age < 35 -> 3
                                age < 45 -> 4
                                age < 55 -> 5
                                else -> 6
                            }
                        },
                        maximum_ads_in_one_drama = ctx.maximumAdsInOneDrama,
                        drama_watch_history = ctx.dramaWatchHistory
                            ?.map { WatchHistoryEntry(it.dramaTitle, it.seriesId, it.lastWatchedEpisode, it.unlockedEpisode) }
                            ?.takeIf { it.isNotEmpty() }
                    ).takeIf { profile ->
                        profile.hashed_email != null || profile.is_paid_user != null ||
                            profile.age_range != null || profile.maximum_ads_in_one_drama != null ||
                            profile.drama_watch_history != null
                    }
                )
            },
            test = 0,
            cur = listOf("USD")
        )
    }

    /**
     * Reads the package version and the SDK content context on each call.
     */
    fun buildAppInfo(
        episodeNumber: Long?,
        unlockAfterEpisode: Int?,
        episodeUrl: String?
    ): AppInfo {
        val context = EvmetoSDK.appContext
        // Falls back to "1.0" when the version name cannot be read.
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {
            null
        } ?: "1.0"
        val contentContext = EvmetoSDK.getContentContext()

        // An explicit episodeUrl takes priority over the one in the content context.
        val resolvedUrl = episodeUrl ?: contentContext?.episodeUrl
        // An empty URL counts as absent, so the ext is built only for a non-null episode number or
        // a non-empty URL.
        val contentExt = if (episodeNumber != null || !resolvedUrl.isNullOrEmpty()) {
            ContentExt(unlock_after_episode = episodeNumber, url = resolvedUrl?.takeIf(String::isNotEmpty))
        } else {
            null
        }

        // With a content context, series and url come from that context. Without one, a Content is
        // still built when the call itself supplies data.
        val content = if (contentContext != null) {
            Content(
                series = contentContext.seriesName,
                season = (unlockAfterEpisode ?: contentContext.episodeNumber)?.toLong(),
                url = contentContext.url,
                ext = contentExt
            )
        } else if (unlockAfterEpisode != null || contentExt != null) {
            Content(season = unlockAfterEpisode?.toLong(), ext = contentExt)
        } else {
            null
        }

        return AppInfo(
            bundle = context.packageName,
            ver = versionName,
            content = content
        )
    }

    /**
     * Screen width and height are physical pixels and become null if the display metrics cannot be
     * read.
     */
    fun buildDeviceInfo(ua: String, adid: String, deviceId: String): DeviceInfo {
        val screenWidth = runCatching { EvmetoSDK.appContext.resources.displayMetrics.widthPixels.toLong() }.getOrNull()
        val screenHeight = runCatching { EvmetoSDK.appContext.resources.displayMetrics.heightPixels.toLong() }.getOrNull()
        val locale = deviceLocale()
        val languageTag = deviceLanguageTag(locale)

        // language keeps only the primary subtag of the tag, lowercased, so "pt-BR" gives "pt".
        // The whole ext is nulled when it equals a default-constructed DeviceExt.
        return DeviceInfo(
            ua = ua.takeIf(String::isNotEmpty),
            os = "Android",
            os_version = Build.VERSION.RELEASE,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            device_type = deviceType(),
            connection_type = connectionType(),
            ifa = adid.takeIf(String::isNotEmpty),
            h = screenHeight,
            w = screenWidth,
            ext = DeviceExt(
                id_source = if (adid.isNotEmpty()) "gaid" else null,
                hardware_id = deviceId.takeIf(String::isNotEmpty),
                language = languageTag?.substringBefore('-')?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank),
                language_code = languageTag,
                country = deviceCountryCode(locale),
                timezone_offset_minutes = deviceTimezoneOffsetMinutes(),
                timezone_name = deviceTimeZone()?.id,
                dev_mode = developmentModeEnabled()?.let { if (it) 1 else 0 },
                gdpr_applies = EvmetoConsent.gdprApplies?.let { if (it) 1 else 0 }
            ).takeIf { it != EMPTY_DEVICE }
        )
    }

    /**
     * Reference instance that a built DeviceExt is compared against to detect that no field was
     * filled.
     */
    private val EMPTY_DEVICE = DeviceExt()

    /**
     * The leanback check runs first, so a TV reports 7 whatever its screen width. A failing check
     * counts as no feature.
     */
    private fun deviceType(): Int = when {
        runCatching {
            EvmetoSDK.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }.getOrDefault(false) -> 7 // CTV / Android TV
        else -> {
            // The smallest width comes from the system Resources, and 600dp or more counts as a
            // tablet.
            val smallestWidthDp = runCatching { Resources.getSystem().configuration.smallestScreenWidthDp }.getOrNull()
            when {
                smallestWidthDp == null || smallestWidthDp <= 0 -> 1 // unknown
                smallestWidthDp >= 600 -> 5 // tablet
                else -> 4 // phone
            }
        }
    }

    /**
     * The network type string is matched in lowercase. An unrecognized value gives null, which
     * leaves connection_type unset.
     */
    private fun connectionType(): Int? = when (AppBootstrap.networkType(AppBootstrap.connectionKey).lowercase()) {
        "wifi" -> 2
        "mobile", "cellular" -> 3
        "ethernet" -> 1
        else -> null
    }

    // Prefers the per-app locale (API 33+), otherwise the system locale.
    private fun deviceLocale(): Locale? {
        // The per-app locale is used only when its list is non-empty. Otherwise the code falls
        // through to the system locale.
        if (Build.VERSION.SDK_INT >= 33) {
            runCatching {
                EvmetoSDK.appContext.getSystemService(LocaleManager::class.java)
                    ?.applicationLocales
                    ?.takeUnless { it.isEmpty }
                    ?.get(0)
            }.getOrNull()?.let { return it }
        }
        return runCatching { Resources.getSystem().configuration.locales.get(0) }.getOrNull()
    }

    /**
     * Rejects blank tags and the BCP 47 "und" (undetermined) tag, so a root locale gives null.
     */
    private fun deviceLanguageTag(locale: Locale?): String? =
        locale?.let { runCatching { it.toLanguageTag() }.getOrNull() }
            ?.takeIf(String::isNotBlank)
            ?.takeUnless { it.startsWith("und", ignoreCase = true) }

    /**
     * Only two-letter region codes are kept, so a numeric region such as "419" gives null.
     */
    private fun deviceCountryCode(locale: Locale?): String? =
        locale?.country
            ?.takeIf { it.matches(Regex("[A-Za-z]{2}")) }
            ?.uppercase(Locale.ROOT)

    private fun deviceTimeZone(): TimeZone? = runCatching { TimeZone.getDefault() }.getOrNull()

    /**
     * The offset is taken at the current instant, so daylight saving is included. Integer division
     * makes +5:30 into 330.
     */
    private fun deviceTimezoneOffsetMinutes(): Int? =
        deviceTimeZone()?.getOffset(System.currentTimeMillis())?.div(60_000)

    private fun developmentModeEnabled(): Boolean? =
        runCatching {
            // A default of -1 marks a missing setting, which maps to null. Then 0 means false and
            // any other value means true.
            Settings.Global.getInt(EvmetoSDK.appContext.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1)
        }.getOrNull()?.takeIf { it >= 0 }?.let { it != 0 }
}
