package ai.evmeto.ads

import android.graphics.Bitmap
import android.graphics.Color
import android.webkit.WebChromeClient

/**
 * Supplies a transparent 1x1 bitmap as the default video poster.
 */
internal class VideoPosterChromeClient : WebChromeClient() {
    /**
     * A new 1x1 bitmap is created on every call.
     */
    override fun getDefaultVideoPoster(): Bitmap {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Colour 0 makes the single pixel fully transparent.
        bitmap.eraseColor(Color.TRANSPARENT)
        return bitmap
    }
}
