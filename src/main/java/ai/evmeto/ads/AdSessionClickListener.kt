package ai.evmeto.ads

/**
 * The click handler of a session's creative, `(action, url, x, y)`: opens the URL the creative
 * names, or else the ad's click URL (adm.clicktrack), in the browser. The action ("cta", "image",
 * "video", "background", or the H5 click's payload) and the tap position are not sent.
 */
internal class AdSessionClickListener(private val session: AdSession) : (String, String?, Int, Int) -> Unit {
    override fun invoke(action: String, url: String?, x: Int, y: Int) {
        session.clickPipeline.openInBrowser(action, url ?: session.material.ctaUrl)
    }
}
