package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoSDK
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * MaterialResolver — [AdMarkup] asset prefetch.
 *
 * When the markup arrives, this resolves whatever asset the ad type needs before it is rendered:
 *   - VIDEO → [VideoFileCache] pre-downloads to a local file.
 *   - IMAGE → [ImageDownloader] pre-downloads the banner bitmap.
 *   - H5_ZIP → [FeedAdZipCache] downloads and extracts the bundle.
 *   - H5 → no prefetch (loaded from `creative_url` at render time).
 *
 * VIDEO prefetch runs under a 30-second budget: when it elapses, the result settles with whatever
 * has landed by then.
 */
internal object MaterialResolver {

    /** Prefetch budget for the VIDEO prefetch step. */
    private const val PREFETCH_BUDGET_MS = 30_000L

    /** Main-thread handler for the prefetch budget timeout, created on first use. */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Download any remote assets [adm] needs for [creativeType], then deliver the result through
     * [onReady], or a reason through [onError]. [realtime] selects between fetching the assets now
     * and handing back their URLs for a preload. Secondary asset misses are reported through
     * [onAssetWarning] without failing the ad.
     */
    fun resolve(
        adm: AdMarkup,
        creativeType: CreativeType,
        realtime: Boolean,
        onReady: (ResolvedMaterial) -> Unit,
        onError: (String) -> Unit,
        onAssetWarning: (url: String, error: String) -> Unit
    ) {
        // Each branch ends in exactly one onReady or onError, except where a shared counter or
        // timeout decides which one fires first.
        when (creativeType) {
            CreativeType.VIDEO -> {
                // orEmpty folds a missing asset and a missing URL into the same "missing" error.
                val videoUrl = adm.asset?.creative_url.orEmpty()
                if (videoUrl.isEmpty()) {
                    onError("video creative_url missing")
                    return
                }
                // VIDEO is preload-only.
                if (!realtime) {
                    onError("VIDEO is preload-only (not available to realtime PAUSE)")
                    return
                }
                val ctaUrl = adm.clicktrack

                // iconPrefetched reports whether the icon precache step ran.
                fun buildPromoCard(iconBitmap: Bitmap?, iconPrefetched: Boolean): PromoCard =
                    PromoCard(
                        iconBitmap,
                        adm.product?.icon_url?.takeIf { it.isNotEmpty() },
                        iconPrefetched,
                        adm.product?.product_name,
                        adm.cta_text,
                        ctaUrl
                    )

                // iconPrefetched is always true here, even when the icon download missed or had no
                // URL. The reported size is the video file's length only.
                val onVideoReady: (file: File, iconBitmap: Bitmap?) -> Unit = { file, iconBitmap ->
                    onReady(
                        ResolvedMaterial(
                            ctaUrl, null, videoUrl, file, null, null, null, null, null,
                            buildPromoCard(iconBitmap, true), null, 0, file.length()
                        )
                    )
                }
                // These refs are shared between the main-thread timeout and the download
                // callbacks, so every read and write goes through atomics.
                val errorRef = AtomicReference<String?>(null)
                val videoRef = AtomicReference<File?>(null)
                val iconRef = AtomicReference<Bitmap?>(null)
                val timeoutRef = AtomicReference<Runnable?>(null)

                // Settle when every in-flight download has reported (video always; promo icon only
                // when the markup has one).
                val totalCount = if (adm.product?.icon_url.isNullOrEmpty()) 1 else 2
                // Settling removes the pending timeout so it cannot fire afterwards. A null video
                // file becomes an error carrying the first recorded reason.
                val counter = CompletionCounter(totalCount) {
                    timeoutRef.get()?.let { mainHandler.removeCallbacks(it) }
                    val file = videoRef.get()
                    if (file == null) {
                        onError(errorRef.get() ?: "video precache produced no file")
                    } else {
                        onVideoReady(file, iconRef.get())
                    }
                }

                // Budget: whatever prefetched in time is used; a missing video settles as an error.
                timeoutRef.set(Runnable {
                    Logger.w("MaterialResolver: ${PREFETCH_BUDGET_MS}ms prefetch budget elapsed, settling with what landed (video=${videoRef.get() != null})")
                    // compareAndSet keeps an earlier failure reason, such as a video download
                    // error, instead of overwriting it with the timeout message.
                    errorRef.compareAndSet(null, "video precache timeout after ${PREFETCH_BUDGET_MS}ms")
                    // Direct done-guard (same lock as the counter) so the result settles only once.
                    val settle = synchronized(counter.lock) {
                        if (counter.done) {
                            false
                        } else {
                            counter.done = true
                            true
                        }
                    }
                    // onAll runs outside the lock, so the result callbacks are never invoked while
                    // holding counter.lock.
                    if (settle) counter.onAll()
                })
                // The timeout is posted before any download starts, so onAll's removeCallbacks can
                // always find it.
                timeoutRef.get()?.let { mainHandler.postDelayed(it, PREFETCH_BUDGET_MS) }

                UserAgent.withUserAgent { ua ->
                    VideoFileCache.fetch(EvmetoSDK.appContext, videoUrl, ua) { file, error ->
                        if (file == null) {
                            // A failed video settles without waiting for the icon, so the icon's
                            // later result does not reach this ad.
                            Logger.w("MaterialResolver: video precache failed ($error), no fill: $videoUrl")
                            errorRef.set("video precache failed: $error")
                            videoRef.set(null)
                            // A failed video settles at once, guarded like the timeout path.
                            val settle = synchronized(counter.lock) {
                                if (counter.done) {
                                    false
                                } else {
                                    counter.done = true
                                    true
                                }
                            }
                            if (settle) counter.onAll()
                        } else {
                            // The file must be stored before countDown, because the final
                            // countDown may run onAll, which reads videoRef.
                            videoRef.set(file)
                            counter.countDown()
                        }
                    }
                }
                // Promo icon precache.
                adm.product?.icon_url?.takeIf { it.isNotEmpty() }?.let { iconUrl ->
                    ImageDownloader.downloadImage(iconUrl) { bitmap ->
                        if (bitmap == null) {
                            Logger.w("MaterialResolver: promo icon precache miss $iconUrl")
                            onAssetWarning(iconUrl, "promo icon download failed")
                        }
                        // A null bitmap is stored too. The card then carries only the icon URL,
                        // and the counter still advances.
                        iconRef.set(bitmap)
                        counter.countDown()
                    }
                }
            }
            CreativeType.IMAGE -> {
                val imageUrl = adm.asset?.creative_url.orEmpty()
                if (imageUrl.isEmpty()) {
                    onError("image creative_url missing")
                    return
                }
                val ctaUrl = adm.clicktrack
                // Same promo card mapping as VIDEO.
                fun buildPromoCard(iconBitmap: Bitmap?, iconPrefetched: Boolean): PromoCard =
                    PromoCard(
                        iconBitmap,
                        adm.product?.icon_url?.takeIf { it.isNotEmpty() },
                        iconPrefetched,
                        adm.product?.product_name,
                        adm.cta_text,
                        ctaUrl
                    )

                // The image URL fills the seventh slot, and both size and bitmap are empty until
                // render.
                if (!realtime) {
                    // PreLoad hands back the image URL only — no download.
                    onReady(
                        ResolvedMaterial(
                            ctaUrl, null, null, null, null, null, imageUrl, null, null,
                            buildPromoCard(null, false), null, 0, 0L
                        )
                    )
                    return
                }

                // REALTIME: one download hands back the decoded bitmap and its byte size; the
                // result settles once every download has reported.
                var heroBitmap: Bitmap? = null
                // These fields are written by the download callbacks and read only inside the
                // counter's onAll.
                var totalSize = 0L
                var promoIcon: Bitmap? = null
                // Unlike VIDEO, there is no time budget here. Settling waits for every started
                // download to report back.
                val counter = CompletionCounter(if (adm.product?.icon_url.isNullOrEmpty()) 1 else 2) {
                    val hero = heroBitmap
                    if (hero == null) {
                        // Only the hero image is mandatory. A missing promo icon was already
                        // reported as a warning.
                        onError("hero image download failed")
                    } else {
                        onReady(
                            ResolvedMaterial(
                                ctaUrl, hero, null, null, null, null, null, null, null,
                                buildPromoCard(promoIcon, true), null, 0, totalSize
                            )
                        )
                    }
                }
                // The reported size covers the hero image only, not the promo icon.
                ImageDownloader.startDownload(imageUrl) { bitmap, size ->
                    heroBitmap = bitmap
                    totalSize = size
                    counter.countDown()
                }
                // Promo icon precache.
                adm.product?.icon_url?.takeIf { it.isNotEmpty() }?.let { iconUrl ->
                    ImageDownloader.downloadImage(iconUrl) { bitmap ->
                        if (bitmap == null) {
                            Logger.w("MaterialResolver: promo icon precache miss $iconUrl")
                            onAssetWarning(iconUrl, "promo icon download failed")
                        }
                        promoIcon = bitmap
                        counter.countDown()
                    }
                }
            }
            CreativeType.H5 -> {
                // H5 loads straight from `creative_url` at render time — no prefetch needed.
                val h5Url = adm.asset?.creative_url
                // A null or empty URL is rejected here. Anything else is passed through unchanged,
                // with size 0.
                if (h5Url.isNullOrEmpty()) {
                    onError("h5 creative_url missing")
                    return
                }
                onReady(
                    ResolvedMaterial(
                        adm.clicktrack, null, null, null, h5Url, null, null, null, null,
                        null, null, 0, 0L
                    )
                )
            }
            CreativeType.CUSTOM -> {
                // Background resolution follows `background_material_type` (video / image).
                // Asset misses fail open and are reported through [onAssetWarning].
                val asset = adm.asset ?: run {
                    onError("custom asset missing")
                    return
                }
                // The type is lowercased, so "VIDEO" and "Image" match the comparisons below.
                val backgroundType = asset.background_material_type?.lowercase()
                // An empty URL counts as no background, which sends the branch to the no-fetch
                // path.
                val backgroundUrl = asset.background_material_url?.takeIf { it.isNotEmpty() }
                // The title falls back to the product name when the asset has none.
                val cardTitle = asset.title ?: adm.product?.product_name
                // The product icon takes precedence. The asset's image_url is used only when the
                // icon is null or empty.
                val thumbnailUrl = adm.product?.icon_url?.takeIf { it.isNotEmpty() }
                    ?: asset.image_url?.takeIf { it.isNotEmpty() }
                val cta = adm.cta_text
                val adDescription = asset.description
                val rating = asset.rate_points
                val ratingLabel = asset.rate_desc

                // The card carries URLs only, and a background of an unknown type is dropped from
                // both slots.
                if (!realtime) {
                    // PreLoad — the markup's media URLs pass through untouched.
                    val card = CustomCardData(
                        backgroundVideoUrl = if (backgroundType == "video") backgroundUrl else null,
                        thumbnailUrl = thumbnailUrl,
                        backgroundImageUrl = if (backgroundType == "image") backgroundUrl else null,
                        title = cardTitle,
                        adDescription = adDescription,
                        currentPrice = asset.price,
                        originalPrice = asset.original_price,
                        rating = rating,
                        ratingLabel = ratingLabel,
                        ctaText = cta,
                        ctaUrl = adm.clicktrack
                    )
                    // A missing vertical offset defaults to 0.
                    onReady(
                        ResolvedMaterial(
                            adm.clicktrack, null, null, null, null, null, null, null, card,
                            null, asset.position_gravity, asset.position_offset_y_dp ?: 0, 0L
                        )
                    )
                    return
                }
                // REALTIME → the card is built from the downloaded thumbnail and background.
                val onCustomReady: (
                    productBitmap: Bitmap?,
                    bgBitmap: Bitmap?,
                    bgVideoUrl: String?
                ) -> Unit = { productBitmap, bgBitmap, bgVideoUrl ->
                    val card = CustomCardData(
                        productThumbnail = productBitmap,
                        backgroundBitmap = bgBitmap,
                        backgroundVideoUrl = bgVideoUrl,
                        title = cardTitle,
                        adDescription = adDescription,
                        currentPrice = asset.price,
                        originalPrice = asset.original_price,
                        rating = rating,
                        ratingLabel = ratingLabel,
                        ctaText = cta,
                        ctaUrl = adm.clicktrack
                    )
                    onReady(
                        ResolvedMaterial(
                            adm.clicktrack, null, null, null, null, null, null, null, card,
                            null, asset.position_gravity, asset.position_offset_y_dp ?: 0, 0L
                        )
                    )
                }

                /** Resolves the background once the product thumbnail has been fetched. */
                val onProductReady: (productBitmap: Bitmap?) -> Unit = { productBitmap ->
                    val onBackgroundReady: (bgBitmap: Bitmap?) -> Unit = { bgBitmap ->
                        onCustomReady(productBitmap, bgBitmap, null)
                    }
                    when {
                        // Downloads run one after another: the thumbnail first, then the
                        // background image. Total latency is therefore the sum of both.
                        backgroundType == "video" && backgroundUrl != null -> {
                            // No download — the video URL travels with the card.
                            onCustomReady(productBitmap, null, backgroundUrl)
                        }
                        // The URL is non-null here, because an empty string was mapped to null
                        // above.
                        backgroundType == "image" && backgroundUrl != null -> {
                            // A miss still renders the card, without the background image.
                            ImageDownloader.downloadImage(backgroundUrl) { bgBitmap ->
                                if (bgBitmap == null) {
                                    onAssetWarning(backgroundUrl, "custom background image download failed")
                                }
                                onBackgroundReady(bgBitmap)
                            }
                        }
                        else -> {
                            // No background OR unknown type — skip network fetch entirely.
                            onBackgroundReady(null)
                        }
                    }
                }
                // With no thumbnail URL, the download is skipped and the background step runs
                // straight away.
                if (thumbnailUrl.isNullOrEmpty()) {
                    onProductReady(null)
                } else {
                    ImageDownloader.downloadImage(thumbnailUrl) { productBitmap ->
                        // A missing thumbnail still renders the card, without the image.
                        if (productBitmap == null) {
                            onAssetWarning(thumbnailUrl, "product thumbnail download failed")
                        }
                        onProductReady(productBitmap)
                    }
                }
            }
            CreativeType.H5_ZIP -> {
                val zipUrl = adm.asset?.creative_url.orEmpty()
                if (zipUrl.isEmpty()) {
                    onError("h5_zip creative_url missing")
                    return
                }
                val ctaUrl = adm.clicktrack

                // The zip URL fills the eighth slot, and no download or extraction happens until
                // render.
                if (!realtime) {
                    // PreLoad hands back the zip URL only — no download.
                    onReady(
                        ResolvedMaterial(
                            ctaUrl, null, null, null, null, null, null, zipUrl, null,
                            null, null, 0, 0L
                        )
                    )
                    return
                }

                // REALTIME → download zip, extract, hand the host the extracted directory.
                UserAgent.withUserAgent { ua ->
                    FeedAdZipCache.fetchZip(EvmetoSDK.appContext, zipUrl, ua) { assetDir ->
                        if (assetDir == null) {
                            // Download and extraction failures arrive as the same null and cannot
                            // be told apart here.
                            onError("h5_zip download or extraction failed")
                            // This return leaves only the callback, so onReady is not reached.
                            return@fetchZip
                        }
                        // The size is measured on the extracted directory, not on the downloaded
                        // zip.
                        onReady(
                            ResolvedMaterial(
                                ctaUrl, null, null, null, null, assetDir, null, null, null,
                                null, null, 0, FeedAdZipCache.directorySizeOf(assetDir)
                            )
                        )
                    }
                }
            }
            // AUDIO has no rendering path; it is reported as an error.
            CreativeType.AUDIO -> {
                // This always fails, whatever realtime is, without touching the markup.
                onError("AUDIO is not rendered in this release")
            }
        }
    }
}
