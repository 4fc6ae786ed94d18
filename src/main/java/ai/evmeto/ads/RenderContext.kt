package ai.evmeto.ads

import java.io.File

/**
 * Единый snapshot всех данных, которые нужны adapter'у для рендера ad'а.
 *
 * Отдельные callback'и (`onClick`, `onImpression`, `onRenderFailed`,
 * `onRequestClose`, `onUseCustomClose`) — UI-события adapter'а наверх.
 */
internal data class RenderContext(
    // === UI / client callbacks ===
    val ctaUrl: String?,
    val onClick: (
        action: String,
        url: String?,
        x: Int,
        y: Int,
    ) -> Unit,
    val onImpression: () -> Unit,
    val onLogInteraction: ((String) -> Unit)? = null,
    val onRequestClose: (() -> Unit)?,
    val onUseCustomClose: ((Boolean) -> Unit)?,
    val onRenderFailed: (() -> Unit)?,

    // === image creatives ===
    val imageBitmap: android.graphics.Bitmap?,
    val imageUrl: String?,

    // === zip creatives ===
    val zipUrl: String?,

    // === video creatives ===
    val videoUrl: String?,
    val videoFile: File?,

    // === remote creative ===
    val remoteUrl: String?,

    // Распакованная директория bundle.
    val bundleDir: java.io.File?,
    val markupJson: String? = null,

    val customCard: CustomCardData?,
    val promoCard: PromoCard?,
    /** Отступ promoCard снизу в dp. */
    val promoCardBottomInsetDp: Int,
    /** true = host сам рисует promoCard вне rendered-слоя. */
    val hostManagesPromoCard: Boolean,
    // Позиция remote-креатива.
    val positionGravity: String?,
    val positionOffsetYDp: Int,
    // true = CTA поверх контента.
    val overlayCta: Boolean,
    val videoLoop: Boolean,

    // === tracking ===
    val tracking: Tracking?,
) {
    /** StoryAdHost's names for the three host callbacks it routes to itself. */
    fun copy(onClose: (() -> Unit)?, onUseCustomClose: ((Boolean) -> Unit)?, onAdFailed: (() -> Unit)?) =
        copy(onRequestClose = onClose, onUseCustomClose = onUseCustomClose, onRenderFailed = onAdFailed)
}
