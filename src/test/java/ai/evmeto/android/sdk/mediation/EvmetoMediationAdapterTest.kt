/*
 * Exercises EvmetoMediationAdapter through the Google Mobile Ads mediation interfaces, with the
 * test acting as the host. It passes configuration bundles whose parameter key holds the ad unit,
 * and load callbacks that keep the returned ad and hand back a recording ad callback. After a
 * successful load, showAd from an activity starts EvmetoWebViewActivity; the test builds that
 * activity from the captured Intent and calls the bridge's click and close as a page would. Every
 * host callback appends to one events list, so each test checks the exact order from load to
 * close.
 */
package ai.evmeto.android.sdk.mediation

import ai.evmeto.ads.WebViewBridge
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.android.sdk.idleMainUntil
import ai.evmeto.android.sdk.initializeSdk
import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The mediation adapter driven as the Google Mobile Ads host drives it (stubs/gms), against the stand-in ad server. */
@RunWith(RobolectricTestRunner::class)
class EvmetoMediationAdapterTest {
    private val server = StubAdServer()
    private val adapter = EvmetoMediationAdapter()
    /**
     * A list that can be read while other threads append to it, since callbacks may come from
     * network threads.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * The ad handed to onSuccess; each test casts it to the interstitial or rewarded type it
     * loaded.
     */
    private var loaded: Any? = null

    private val interstitialCallback = object : MediationInterstitialAdCallback {
        override fun onAdOpened() { events += "opened" }
        override fun reportAdImpression() { events += "impression" }
        override fun onAdClosed() { events += "closed" }
        override fun reportAdClicked() { events += "clicked" }
        override fun onAdLeftApplication() { events += "left" }
        override fun onAdFailedToShow(adError: AdError) { events += "notShown:${adError.code} ${adError.message}" }
    }
    private val rewardedCallback = object : MediationRewardedAdCallback {
        override fun onAdOpened() { events += "opened" }
        override fun reportAdImpression() { events += "impression" }
        override fun onAdClosed() { events += "closed" }
        override fun reportAdClicked() { events += "clicked" }
        override fun onAdFailedToShow(adError: AdError) { events += "notShown:${adError.code} ${adError.message}" }
        override fun onUserEarnedReward(rewardItem: RewardItem) { events += "reward:${rewardItem.amount} ${rewardItem.type}" }
    }

    /** The host's load callback: keeps the ad it is handed and gives back [adCallback]. */
    private fun <A, C> host(adCallback: C) = object : MediationAdLoadCallback<A, C> {
        override fun onSuccess(mediationAd: A): C { loaded = mediationAd; events += "success"; return adCallback }
        // Records the code, message and domain, so the failure strings below check all three.
        override fun onFailure(adError: AdError) { events += "failure:${adError.code} ${adError.message} ${adError.domain}" }
    }

    /**
     * The adapter reads the ad unit from the parameter key.
     */
    private fun parameter(unit: String) = Bundle().apply { putString("parameter", unit) }
    private fun interstitial(unit: String) = adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(parameter(unit), Bundle(), true), host(interstitialCallback))
    private fun rewarded(params: Bundle) = adapter.loadRewardedAd(MediationRewardedAdConfiguration(params, Bundle(), true), host(rewardedCallback))

    @Before
    fun start() {
        // An advertising id is set, since Robolectric provides none.
        initializeSdk(server, advertisingId = "adid-1")
    }

    @After
    fun close() = server.close()

    /**
     * With a null step, each round runs only what is due, without moving the looper clock.
     */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(null, { "events=$events" }, done)

    private fun imp() = Json.parseToJsonElement(server.await("/bid").body).jsonObject["imp"]!!.jsonArray[0].jsonObject
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The host shows the loaded ad from its activity; the web view it asks for opens, and its page clicks and closes. */
    private fun showClickAndClose(show: (Activity) -> Unit) {
        val activity = activity()
        show(activity)
        val screen = Robolectric.buildActivity(EvmetoWebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Waits until the web view has been given a URL before using its bridge.
        idleUntil { shadowOf(screen.webView).lastLoadedUrl != null }
        val page = shadowOf(screen.webView).getJavascriptInterface("evmeto") as WebViewBridge
        page.click()
        page.close()
    }

    @Test
    fun interstitialLoadsThroughTheAdapterShowsAndReportsToTheHost() {
        interstitial("inter-unit")
        idleUntil { events.isNotEmpty() }
        assertEquals("inter-unit", imp()["tagid"]!!.jsonPrimitive.content)
        // The imp has an interstitial object; the rewarded test looks for a rewarded one instead.
        assertTrue("interstitial" in imp())
        showClickAndClose { (loaded as MediationInterstitialAd).showAd(it) }
        // A click reports both clicked and left; close reports closed last.
        assertEquals(listOf("success", "opened", "impression", "clicked", "left", "closed"), events)
    }

    @Test
    fun rewardedLoadsThroughTheAdapterShowsAndHandsTheRewardToTheHost() {
        rewarded(parameter("rewarded-unit"))
        idleUntil { events.isNotEmpty() }
        assertTrue("rewarded" in imp())
        showClickAndClose { (loaded as MediationRewardedAd).showAd(it) }
        // For a rewarded ad the reward, amount 1 and type reward, comes after clicked and before
        // closed, and no left is reported.
        assertEquals(listOf("success", "opened", "impression", "clicked", "reward:1 reward", "closed"), events)
    }

    @Test
    fun initializeSucceedsTheVersionIsTheSdksAndAnEmptyOrFailedLoadEndsInOnFailure() {
        adapter.initialize(RuntimeEnvironment.getApplication(), object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() { events += "initialized" }
        }, emptyList())
        fun VersionInfo.text() = "$majorVersion.$minorVersion.$microVersion"
        // Both version infos are EvmetoSDK.version split into its major, minor and micro parts.
        assertEquals(EvmetoSDK.version, adapter.sdkVersionInfo.text())
        assertEquals(EvmetoSDK.version, adapter.versionInfo.text())

        // No ad unit (an empty "parameter", or none): onFailure at once, and no bid request.
        interstitial("")
        rewarded(Bundle())
        val missing = "failure:0 Missing Ad Unit ID EvmetoSDK"
        // A missing unit fails at once, with code 0 and domain EvmetoSDK, before any idling or
        // bid.
        assertEquals(listOf("initialized", missing, missing), events)
        // A load that gets no bid: code 2 with the SDK's message.
        server.noFill = true
        interstitial("unit")
        idleUntil { events.size == 4 }
        assertEquals("failure:2 NoData EvmetoSDK", events[3])
        // Only the noFill load reached the server; the two loads with no unit sent no bid.
        assertEquals(1, server.requests("/bid").size)
    }

    @Test
    fun showAdNeedsAnActivityAndAnAdNotShownYet() {
        interstitial("unit")
        idleUntil { events.isNotEmpty() }
        val ad = loaded as MediationInterstitialAd
        // The application context is no activity: nothing opens, and the ad stays loaded.
        val app = RuntimeEnvironment.getApplication()
        // The application context cannot show the full-screen activity, so nothing starts and no
        // event is recorded.
        ad.showAd(app)
        assertNull(shadowOf(app).nextStartedActivity)
        val activity = activity()
        ad.showAd(activity)
        assertNotNull(shadowOf(activity).nextStartedActivity)
        // Shown once: a second show fails with code 1.
        ad.showAd(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The successful show only starts an activity that the test never builds, so opened is
        // never recorded; only the repeat show adds notShown with code 1.
        assertEquals(listOf("success", "notShown:1 Ad not ready"), events)
    }
}
