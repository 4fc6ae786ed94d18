package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK
import java.io.File

/** The folder [FeedAdZipCache] keeps unpacked zip creatives in, resolved on first use. */
internal object CreativeCache {
    @JvmField
    val cacheRoot: Lazy<File> = lazy { File(EvmetoSDK.appContext.cacheDir, "evmeto_feed_zip_cache") }
}
