/*
 * Drives the Evmeto mediation adapter the way a Google Mobile Ads host would, in a Robolectric
 * test against a StubAdServer. The SDK is initialized directly and the adapter is created by class
 * name. An interstitial and then a rewarded ad are loaded, and each one that arrives is shown.
 * load hands the adapter a MediationAdLoadCallback and pumps the main looper until it answers.
 * show builds the ad's web view activity from the recorded intent and plays a click and a close
 * through the page's JavaScript interface.
 */
package ai.evmeto.example

import ai.evmeto.ads.WebViewBridge
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Google Mobile Ads host's part (its stand-in, stubs/gms) with the Evmeto mediation adapter, run
 * under Robolectric against the stand-in ad server:
 * mvn -q test -Dtest=MediationExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class MediationExampleHost {
    @Test
    fun run(): Unit = StubAdServer().use { server ->
        // The app starts the Evmeto SDK itself; the adapter's initialize does not.
        val app = RuntimeEnvironment.getApplication()
        val started = CountDownLatch(1)
        // The last positional argument is onComplete. The latch counts down when initialize calls
        // it.
        EvmetoSDK.initialize(app, "example-app", server.url, "example-key", { started.countDown() })
        // The boolean from await is ignored, so after 10 s the run continues whether or not
        // initialize finished.
        started.await(10, TimeUnit.SECONDS)

        // The host creates the adapter by its class name and initializes it.
        val adapter = Class.forName("ai.evmeto.android.sdk.mediation.EvmetoMediationAdapter")
            .getDeclaredConstructor().newInstance() as Adapter
        // The adapter is built by reflection just above, so it needs a no-arg constructor and
        // fails the cast if it does not implement Adapter. initialize gets an empty configuration
        // list, and its callback is not awaited.
        adapter.initialize(app, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() = println("mediation: onInitializationSucceeded")
        }, emptyList())
        // The adapter's version triple is printed as major.minor.micro.
        adapter.versionInfo.run { println("mediation: adapter version $majorVersion.$minorVersion.$microVersion") }
        // Each ad unit goes into a Bundle under the key "parameter". That Bundle is the first
        // argument of each ad configuration built below.
        val parameter = { unit: String -> Bundle().apply { putString("parameter", unit) } }

        // The type arguments fix what load returns, the interstitial ad or null. The object is the
        // show-time callback that onSuccess hands back to the adapter.
        val interstitial = load<MediationInterstitialAd, MediationInterstitialAdCallback>(object : MediationInterstitialAdCallback {
            override fun onAdOpened() = println("mediation: interstitial onAdOpened")
            override fun reportAdImpression() = println("mediation: interstitial reportAdImpression")
            override fun reportAdClicked() = println("mediation: interstitial reportAdClicked")
            override fun onAdLeftApplication() = println("mediation: interstitial onAdLeftApplication")
            override fun onAdClosed() = println("mediation: interstitial onAdClosed")
            override fun onAdFailedToShow(adError: AdError) = println("mediation: interstitial onAdFailedToShow(${adError.code}, ${adError.message})")
        }) { adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(parameter("example-interstitial"), Bundle(), true), it) }
        // A null result covers both onFailure and a load that never answered, and in either case
        // nothing is shown.
        if (interstitial != null) show { interstitial.showAd(it) }

        // Same as the interstitial load, with the rewarded callback, which also prints
        // onUserEarnedReward.
        val rewarded = load<MediationRewardedAd, MediationRewardedAdCallback>(object : MediationRewardedAdCallback {
            override fun onAdOpened() = println("mediation: rewarded onAdOpened")
            override fun reportAdImpression() = println("mediation: rewarded reportAdImpression")
            override fun reportAdClicked() = println("mediation: rewarded reportAdClicked")
            override fun onUserEarnedReward(rewardItem: RewardItem) = println("mediation: rewarded onUserEarnedReward(${rewardItem.amount} ${rewardItem.type})")
            override fun onAdClosed() = println("mediation: rewarded onAdClosed")
            override fun onAdFailedToShow(adError: AdError) = println("mediation: rewarded onAdFailedToShow(${adError.code}, ${adError.message})")
        }) { adapter.loadRewardedAd(MediationRewardedAdConfiguration(parameter("example-rewarded"), Bundle(), true), it) }
        // The rewarded ad is shown only if its own load returned an ad.
        if (rewarded != null) show { rewarded.showAd(it) }
    }

    /** Asks for an ad through [request] and waits for onSuccess (the ad) or onFailure (null). */
    private fun <A, C> load(adCallback: C, request: (MediationAdLoadCallback<A, C>) -> Unit): A? {
        // answered marks that a reply came at all, because ad stays null after a failure as well
        // as while waiting.
        var answered = false
        var ad: A? = null
        request(object : MediationAdLoadCallback<A, C> {
            // Returning adCallback gives the adapter the caller's object, which it uses to report
            // the ad's later events.
            override fun onSuccess(mediationAd: A): C { println("mediation: onSuccess($mediationAd)"); ad = mediationAd; answered = true; return adCallback }
            override fun onFailure(adError: AdError) { println("mediation: onFailure(${adError.code}, ${adError.message})"); answered = true }
        })
        val deadline = System.currentTimeMillis() + 10_000
        // Same bounded pump as the main test: the looper runs queued callbacks every 10 ms until
        // an answer comes or 10 s pass.
        while (!answered && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return ad
    }

    /** Shows from the host's activity. Robolectric starts the ad's web view but runs no page: the page's click and close are played here. */
    private fun show(showAd: (Context) -> Unit) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        showAd(activity)
        // showAd only records the started intent. nextStartedActivity builds the web view activity
        // from it so the activity gets the ad's extras.
        val screen = Robolectric.buildActivity(EvmetoWebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Runs queued main-thread work before the page's interface is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The cast throws if nothing is registered under "evmeto" or the object is not a
        // WebViewBridge.
        val page = shadowOf(screen.webView).getJavascriptInterface("evmeto") as WebViewBridge
        // The click is played before the close, in the order a page would send them.
        page.click()
        page.close()
    }
}
