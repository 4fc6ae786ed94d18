/*
 * Renders a video creative from a precached local file. createView builds a container holding a
 * full-size TextureView and a hidden centered spinner. bind then adds the optional promo card and
 * builds an ExoPlayer on that file; if the file is missing, it reports an error and fails the
 * render instead. whenReady holds its callback until prepared is set, and show and hide start or
 * stop playback and report page pause and resume once armed. destroy releases the player and
 * clears the views and playback flags, while updateLayout keeps the texture at the video's aspect
 * ratio.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

/**
 * Video: an ExoPlayer driving a `TextureView`, with a delayed loading spinner
 * and an optional promo card along the bottom edge. In transparent mode the
 * container has no background and the texture is non-opaque.
 */
internal class VideoRenderer : CreativeRenderer, PageVisibilityAware, AudioRenderer {

    override val type: CreativeType = CreativeType.VIDEO
    override var muted = false
        private set
    var container: FrameLayout? = null
    var textureView: TextureView? = null
    var spinner: ProgressBar? = null
    var showSpinnerRunnable: Runnable? = null
    /**
     * Created on first post or removal; it is bound to the main looper, so the spinner runnable
     * runs on the UI thread.
     */
    @JvmField val mainHandler: Lazy<Handler> = lazy { Handler(Looper.getMainLooper()) }
    var promoView: PromoCardView? = null
    @JvmField var player: ExoPlayer? = null
    var renderContext: RenderContext? = null
    var videoWidth = 0
    var videoHeight = 0
    var transparent = false
    var prepared = false
    var pendingOnReady: (() -> Unit)? = null
    var failed = false
    @JvmField var lastQuartileSent = 0
    var paused = false
    // Once set, hiding no longer reports a page pause.
    var finished = false
    // Page pause events are only reported once this is armed.
    var canPauseWhenNotVisible = false
    @JvmField var delayedTask: ProgressTicker? = null

    /** Fires a video event; [oneShot] is [fireEvent]'s one-shot flag. */
    fun sendEvent(name: String, oneShot: Boolean) = fireEvent(name, oneShot)

    /**
     * Goes through applyMuted, so a mute event fires only when the state actually changes.
     */
    override fun setMuted(muted: Boolean) = applyMuted(muted)

    override fun createView(context: Context): FrameLayout {
        val layout = FrameLayout(context)
        // A transparent flag set before createView takes effect here; enableTransparency covers
        // the case where it is set later.
        layout.setBackgroundColor(if (transparent) Color.TRANSPARENT else Color.BLACK)
        val view = TextureView(context)
        textureView = view
        view.isOpaque = !transparent
        layout.addView(view, FrameLayout.LayoutParams(-1, -1))
        // The container is 0x0 before its first layout and updateLayout returns early then, so
        // each layout pass re-fits the texture.
        layout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateLayout() }
        // Reports the click with the view's width and height and the CTA URL; it does nothing
        // before bind or after destroy, when renderContext is null.
        layout.bindClick { w, h ->
            renderContext?.let { it.onClick("video", it.ctaUrl, w, h) }
        }
        // Indeterminate; only made visible after a 400ms delay (see setSpinnerVisible).
        val bar = ProgressBar(context).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        layout.addView(
            bar,
            FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER },
        )
        spinner = bar
        container = layout
        return layout
    }

    fun setSpinnerVisible(visible: Boolean) {
        val bar = spinner ?: return
        // Any pending show is cancelled first, so a hide always wins. A repeated show restarts the
        // delay: a show at 0ms and another at 300ms make the spinner visible at 700ms.
        showSpinnerRunnable?.let { mainHandler.removeCallbacks(it) }
        showSpinnerRunnable = null
        if (!visible) {
            bar.visibility = View.GONE
            return
        }
        if (bar.visibility != View.VISIBLE) {
            // Reads spinner when it runs, so a runnable that fires after destroy does nothing.
            val runnable = Runnable { spinner?.visibility = View.VISIBLE }
            showSpinnerRunnable = runnable
            mainHandler.postDelayed(runnable, 400L)
        }
    }

    // The precached file may never have been delivered or may have been purged since.
    fun playableUri(ctx: RenderContext): String? {
        val file = ctx.videoFile
        // A zero-length file counts as missing, the same as no file.
        if (file != null && file.isFile && file.length() > 0L) {
            return Uri.fromFile(file).toString()
        }
        return null
    }

    fun failRender(reason: String) {
        // Only the first failure invokes onRenderFailed; destroy resets the flag.
        if (failed) return
        failed = true
        renderContext?.onRenderFailed?.invoke()
    }

    override fun bind(ctx: RenderContext) {
        renderContext = ctx
        val promo = ctx.promoCard
        // addPromoCard also ignores a second call, so binding twice never stacks cards.
        if (!ctx.hostManagesPromoCard && promo != null) {
            addPromoCard(promo, ctx)
        }
        val uri = playableUri(ctx)
        if (uri == null) {
            setSpinnerVisible(false)
            ErrorReporter.report(
                "video_error",
                "play",
                "precached video file unavailable at bind",
                ctx.tracking?.bidId,
                adUnitId = ctx.tracking?.adUnitId,
            )
            failRender("no playable source at bind")
            return
        }
        // Without createView there is no container, so no player is built and whenReady then runs
        // its callback at once.
        val context = container?.context ?: return
        val renderersFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        player = ExoPlayer.Builder(context, renderersFactory).build().apply {
            // The true argument asks ExoPlayer to handle audio focus itself.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
            repeatMode = if (ctx.videoLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            // A mute state set before bind carries over into the new player.
            volume = if (muted) 0f else 1f
            setVideoTextureView(textureView)
            setMediaItem(MediaItem.fromUri(uri))
            // The player prepares but does not start; playback begins only when show sets
            // playWhenReady.
            playWhenReady = false
            addListener(VideoPlayerListener(this@VideoRenderer, ctx))
            prepare()
        }
    }

    override fun whenReady(onReady: () -> Unit) {
        // Only one callback is held; a second call before preparation replaces the first. With no
        // player (unbound or failed) the callback runs immediately.
        if (!prepared && player != null) {
            pendingOnReady = onReady
            return
        }
        onReady()
    }

    fun applyMuted(on: Boolean) {
        // For example, applyMuted(true) twice fires video_mute once, though the volume is set to 0
        // both times.
        val changed = muted != on
        muted = on
        player?.volume = if (on) 0f else 1f
        if (changed) {
            fireEvent(if (on) "video_mute" else "video_unmute", false)
        }
    }

    fun fireEvent(name: String, oneShot: Boolean) {
        val tracker = renderContext?.tracking ?: return
        val exo = player
        // A duration that is still unknown (not positive) becomes a null {duration} value.
        val duration = exo?.duration?.takeIf { it > 0L }
        tracker.fireEvent(
            name,
            mapOf(
                "{duration}" to duration?.toString(),
                "{view_time}" to (exo?.currentPosition?.coerceAtLeast(0L) ?: 0L).toString(),
            ),
            oneShot,
        )
    }

    override fun show() {
        player?.playWhenReady = true
        // Playback always resumes, but a resume event fires only if a page pause was reported.
        if (!paused) return
        paused = false
        fireEvent("video_page_resume", false)
    }

    override fun hide() {
        player?.playWhenReady = false
        // Playback always stops. The pause event fires once per pause, only after
        // canPauseWhenNotVisible is armed and never after markFinished.
        if (!finished && !paused && canPauseWhenNotVisible) {
            paused = true
            fireEvent("video_page_pause", false)
        }
    }

    override fun setPageVisible(visible: Boolean) {
        if (visible) show() else hide()
    }

    override fun markFinished() {
        finished = true
    }

    override fun destroy() {
        // Treated as a Runnable on the main handler, so it is removed from there before the player
        // is released.
        delayedTask?.let { mainHandler.removeCallbacks(it) }
        delayedTask = null
        player?.release()
        player = null
        container?.apply {
            setOnTouchListener(null)
            setOnClickListener(null)
        }
        promoView = null
        textureView = null
        showSpinnerRunnable?.let { mainHandler.removeCallbacks(it) }
        showSpinnerRunnable = null
        spinner = null
        container = null
        renderContext = null
        prepared = false
        pendingOnReady = null
        failed = false
        lastQuartileSent = 0
        paused = false
        finished = false
        canPauseWhenNotVisible = false
        videoWidth = 0
        videoHeight = 0
    }

    fun addPromoCard(promo: PromoCard, ctx: RenderContext) {
        val c = container ?: return
        if (promoView != null) return
        val density = c.resources.displayMetrics.density
        val card = PromoCardView(c.context)
        // The card is 76dp tall with 20dp side margins. With density 2.0 and a 10dp inset, that
        // gives a height of 152px, sides of 40px and a bottom margin of (10+12)*2 = 44px.
        val params = FrameLayout.LayoutParams(-1, (76 * density).toInt()).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            val side = (20 * density).toInt()
            leftMargin = side
            rightMargin = side
            bottomMargin = ((ctx.promoCardBottomInsetDp + 12) * density).toInt()
        }
        c.addView(card, params)
        // A failed icon download is reported as an asset error on the tracking object.
        card.bind(promo, ctx.onClick) { url ->
            ctx.tracking?.reportAssetError(url, "promo icon download failed")
        }
        promoView = card
    }

    override fun enableTransparency() {
        transparent = true
        container?.setBackgroundColor(Color.TRANSPARENT)
        textureView?.isOpaque = !transparent
        updateLayout()
    }

    fun updateLayout() {
        val c = container ?: return
        val tv = textureView ?: return
        val vw = videoWidth
        val vh = videoHeight
        var cw = c.width
        var ch = c.height
        // Nothing is done until both the video size and the container size are known.
        if (vw <= 0 || vh <= 0 || cw == 0 || ch == 0) return
        val va = vw.toFloat() / vh
        val ca = cw.toFloat() / ch
        // For example, a 1920x1080 video (ratio 1.78) in a 1080x1080 container (ratio 1.0). When
        // opaque, va > ca, so the texture becomes 1080x607, letterboxed. When transparent, it
        // becomes 1920x1080, centered and cropped at the sides.
        if (if (transparent) va < ca else va > ca) {
            // fit by width (letterboxed, or cropped vertically when transparent)
            ch = (cw / va).toInt()
        } else {
            // fit by height (side bars, or cropped horizontally when transparent)
            cw = (ch * va).toInt()
        }
        tv.layoutParams = FrameLayout.LayoutParams(cw, ch).apply { gravity = Gravity.CENTER }
    }
}

// The main handler is held as its Lazy (ProgressTicker reads mainHandler.getValue()).
private fun Lazy<Handler>.removeCallbacks(r: Runnable) = value.removeCallbacks(r)
/**
 * Both helpers force the lazy handler on first use.
 */
private fun Lazy<Handler>.postDelayed(r: Runnable, delayMs: Long) = value.postDelayed(r, delayMs)
