package ai.evmeto.android.sdk.Internal

import ai.evmeto.ads.BrowserChromeClient
import ai.evmeto.ads.BrowserWebViewClient
import ai.evmeto.ads.CloseIconDrawable

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * The SDK's in-app browser: the page (the intent's data URL) under a bar with a ✕ and the page
 * title. EvmetoWebViewActivity opens links here when in-app browsing is asked for
 * ("use_default_browser" = false) and no browser on the device offers Custom Tabs. Only http and
 * https load in place; other schemes go to the app that handles them (BrowserWebViewClient).
 */
@SuppressLint("SetJavaScriptEnabled")
class EvmetoBrowserActivity : AppCompatActivity() {

    internal lateinit var titleView: TextView
    internal lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.dataString
        if (url == null) { finish(); return }

        val density = resources.displayMetrics.density
        val barHeight = (48 * density).toInt()
        val close = ImageView(this).apply {
            setImageDrawable(CloseIconDrawable(Color.DKGRAY, density))
            scaleType = ImageView.ScaleType.CENTER
            setOnClickListener { finish() }
        }
        titleView = TextView(this).apply {
            textSize = 16f
            setTextColor(Color.BLACK)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
        }
        val bar = LinearLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(close, LinearLayout.LayoutParams(barHeight, barHeight))
            addView(titleView, LinearLayout.LayoutParams(0, barHeight, 1f))
        }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = BrowserWebViewClient(this@EvmetoBrowserActivity)
            webChromeClient = BrowserChromeClient(this@EvmetoBrowserActivity)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
