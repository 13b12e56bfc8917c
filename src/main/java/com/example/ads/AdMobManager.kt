/*
 * Loads and shows rewarded and interstitial ads from two networks, with Start.io tried first and
 * AdMob as backup. initialize must run first; it starts both SDKs and begins loading. Loaded ads
 * live in nullable fields plus loaded flags, and readiness and a status text are published through
 * StateFlows. The show methods try Start.io, then AdMob, then hand control back through a
 * callback, and their paths that consume or fail an ad mark it unloaded and start a reload.
 */
package com.example.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AdMobManager(private val context: Context) {

    /**
     * Each StartAppAd is stored only after its load succeeds; the paired flag below must also be
     * true before it is shown.
     */
    private var startIoInterstitial: StartAppAd? = null
    private var startIoRewarded: StartAppAd? = null

    private var startIoInterstitialLoaded = false
    private var startIoRewardedLoaded = false

    // Backup AdMob ads (Google test ad unit IDs)
    private var admobInterstitialAd: InterstitialAd? = null
    private var admobRewardedAd: RewardedAd? = null

    /**
     * Guards initialize so repeated calls do not re-init the SDKs or start duplicate loads.
     */
    private var isInitialized = false

    /**
     * True when either network has a rewarded ad; recomputed by updateReadyFlag from
     * startIoRewardedLoaded and admobRewardedAd.
     */
    private val _rewardedReady = MutableStateFlow(false)
    val rewardedReady: StateFlow<Boolean> = _rewardedReady.asStateFlow()

    private val _interstitialReady = MutableStateFlow(false)
    /**
     * Set to true by either network's interstitial load; a shown or failed interstitial leaves it
     * true only while the other network still has one.
     */
    val interstitialReady: StateFlow<Boolean> = _interstitialReady.asStateFlow()

    private val _statusMessage = MutableStateFlow("Initializing Start.io (ID: ${AdConfig.STARTIO_APP_ID})...")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    fun initialize() {
        if (isInitialized) return
        isInitialized = true

        // Initialize Start.io SDK
        try {
            // Return ads are disabled; the callback updates the status text and loads ads again.
            StartAppSDK.initParams(context, AdConfig.STARTIO_APP_ID)
                .setReturnAdsEnabled(false)
                .setCallback {
                    _statusMessage.value = "Start.io SDK Ready (App ID: ${AdConfig.STARTIO_APP_ID})"
                    loadStartIoAds()
                }
                .init()
            
            // Explicitly configure Start.io SDK for testing mode
            if (AdConfig.STARTIO_TEST_ADS_ENABLED) {
                StartAppSDK.setTestAdsEnabled(true)
            }
            
            // Loading here as well as in the callback means two load rounds can run; an exception
            // from the Start.io calls lands in the catch, leaving the AdMob backup.
            loadStartIoAds()
        } catch (e: Exception) {
            _statusMessage.value = "Start.io offline/sandbox mode; test fallback ready"
        }

        // Initialize AdMob SDK, then load the backup ads
        try {
            // AdMob ads are requested only from the initialization callback.
            MobileAds.initialize(context) {
                loadAdMobRewardedAd()
                loadAdMobInterstitialAd()
            }
        } catch (e: Exception) {
            // Ignore initialization errors
        }
    }

    /**
     * Creates fresh StartAppAd objects on each call and assigns them to the fields only from
     * onReceiveAd, so a pending load never replaces a ready ad with an unloaded one.
     */
    private fun loadStartIoAds() {
        try {
            // Load Start.io rewarded video
            val rAd = StartAppAd(context)
            rAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, object : AdEventListener {
                override fun onReceiveAd(ad: Ad) {
                    startIoRewarded = rAd
                    startIoRewardedLoaded = true
                    _rewardedReady.value = true
                    _statusMessage.value = "Start.io Rewarded Ad Ready! (ID: ${AdConfig.STARTIO_APP_ID})"
                }

                // A failed Start.io load leaves rewarded readiness to the AdMob backup via
                // updateReadyFlag.
                override fun onFailedToReceiveAd(ad: Ad?) {
                    startIoRewardedLoaded = false
                    updateReadyFlag()
                }
            })

            // Load Start.io interstitial full-screen ad
            val iAd = StartAppAd(context)
            iAd.loadAd(StartAppAd.AdMode.AUTOMATIC, object : AdEventListener {
                override fun onReceiveAd(ad: Ad) {
                    startIoInterstitial = iAd
                    startIoInterstitialLoaded = true
                    _interstitialReady.value = true
                }

                override fun onFailedToReceiveAd(ad: Ad?) {
                    startIoInterstitialLoaded = false
                }
            })
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Reloads both Start.io ads, not only the rewarded one, plus the AdMob rewarded ad.
     */
    fun loadRewardedAd() {
        loadStartIoAds()
        loadAdMobRewardedAd()
    }

    fun loadInterstitialAd() {
        loadStartIoAds()
        loadAdMobInterstitialAd()
    }

    private fun updateReadyFlag() {
        // Example: Start.io failed but AdMob loaded gives true; both absent gives false.
        _rewardedReady.value = startIoRewardedLoaded || (admobRewardedAd != null)
    }

    // --- GOOGLE ADMOB BACKUP / FALLBACK LAYER ---
    private fun loadAdMobRewardedAd() {
        try {
            // Google Rewarded Test Ad Unit ID
            val testRewardedAdUnit = "ca-app-pub-3940256099942544/5224354917"
            val adRequest = AdRequest.Builder().build()

            // The callback writes admobRewardedAd asynchronously, then updateReadyFlag republishes
            // readiness from both networks.
            RewardedAd.load(context, testRewardedAdUnit, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    admobRewardedAd = ad
                    updateReadyFlag()
                    // The status text only switches to the backup message while Start.io has no
                    // rewarded ad.
                    if (!startIoRewardedLoaded) {
                        _statusMessage.value = "Backup AdMob Test Ad Ready (Start.io ID: ${AdConfig.STARTIO_APP_ID})"
                    }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    admobRewardedAd = null
                    updateReadyFlag()
                }
            })
        } catch (e: Exception) {
            // Ignore
        }
    }

    private fun loadAdMobInterstitialAd() {
        try {
            val testInterstitialAdUnit = "ca-app-pub-3940256099942544/1033173712"
            val adRequest = AdRequest.Builder().build()

            InterstitialAd.load(context, testInterstitialAdUnit, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    admobInterstitialAd = ad
                    _interstitialReady.value = true
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    admobInterstitialAd = null
                }
            })
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Shows a rewarded ad. Tries to show Start.io Rewarded first, then AdMob, then fails back.
     */
    fun showRewardedAd(
        activity: Activity?,
        onRewardEarned: () -> Unit,
        onFallbackRequired: () -> Unit
    ) {
        // Start.io needs its ad object, its loaded flag and a non-null activity; otherwise control
        // goes straight to AdMob.
        if (startIoRewarded != null && startIoRewardedLoaded && activity != null) {
            // Set by the video listener; the reward callback fires on hide only if this became
            // true, so a hide without that listener call grants nothing.
            var rewarded = false
            startIoRewarded?.setVideoListener { rewarded = true }

            val showedSIO = startIoRewarded?.showAd(object : AdDisplayListener {
                override fun adHidden(ad: Ad) {
                    // A shown ad is dropped and a new one requested, whether it was hidden or not
                    // displayed.
                    startIoRewardedLoaded = false
                    startIoRewarded = null
                    loadStartIoAds()
                    if (rewarded) {
                        onRewardEarned()
                    }
                }
                override fun adDisplayed(ad: Ad) {}
                override fun adClicked(ad: Ad) {}
                override fun adNotDisplayed(ad: Ad) {
                    startIoRewardedLoaded = false
                    startIoRewarded = null
                    loadStartIoAds()
                    // attempt AdMob backup
                    showAdMobOrFallback(activity, onRewardEarned, onFallbackRequired)
                }
            }) ?: false

            // A false or null showAd result falls through to the AdMob attempt below.
            if (showedSIO) return
        }

        // Fallback to AdMob
        showAdMobOrFallback(activity, onRewardEarned, onFallbackRequired)
    }

    /**
     * Used by the Start.io not-displayed path and the direct path; onFallbackRequired tells the
     * caller that no ad reward was delivered.
     */
    private fun showAdMobOrFallback(
        activity: Activity?,
        onRewardEarned: () -> Unit,
        onFallbackRequired: () -> Unit
    ) {
        if (admobRewardedAd != null && activity != null) {
            // Flipped by the show reward listener and checked on dismissal, so the reward is
            // reported only after the ad closes.
            var rewarded = false
            admobRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    admobRewardedAd = null
                    updateReadyFlag()
                    // loadRewardedAd also reloads Start.io, so dismissing the backup refreshes
                    // both networks.
                    loadRewardedAd() // auto reload backup
                    if (rewarded) {
                        onRewardEarned()
                    }
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    admobRewardedAd = null
                    updateReadyFlag()
                    loadRewardedAd()
                    onFallbackRequired()
                }
            }

            admobRewardedAd?.show(activity) { rewarded = true }
        } else {
            // No ad loaded: reload and hand over to the fallback
            loadRewardedAd()
            // Reached when no AdMob ad is loaded or activity is null; in the latter case a loaded
            // ad is kept and a reload is still requested before the fallback.
            onFallbackRequired()
        }
    }

    /**
     * Shows an interstitial full-screen ad. Tries Start.io first, then AdMob, then skips.
     */
    fun showInterstitialAd(
        activity: Activity?,
        onDone: () -> Unit
    ) {
        // Same three checks as the rewarded path before Start.io is tried.
        if (startIoInterstitial != null && startIoInterstitialLoaded && activity != null) {
            val showedSIO = startIoInterstitial?.showAd(object : AdDisplayListener {
                override fun adHidden(ad: Ad) {
                    startIoInterstitialLoaded = false
                    startIoInterstitial = null
                    _interstitialReady.value = admobInterstitialAd != null
                    loadStartIoAds()
                    onDone()
                }
                override fun adDisplayed(ad: Ad) {}
                override fun adClicked(ad: Ad) {}
                // Unlike adHidden, this keeps the startIoInterstitial object but clears its flag,
                // so it is not shown again until a later load succeeds and replaces it.
                override fun adNotDisplayed(ad: Ad) {
                    startIoInterstitialLoaded = false
                    _interstitialReady.value = admobInterstitialAd != null
                    loadStartIoAds()
                    onDone()
                }
            }) ?: false

            // A false or null showAd result falls through to AdMob.
            if (showedSIO) return
        }

        // Dismissal and show failure both just reload and continue, since an interstitial carries
        // no reward.
        if (admobInterstitialAd != null && activity != null) {
            admobInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    admobInterstitialAd = null
                    _interstitialReady.value = startIoInterstitialLoaded
                    loadAdMobInterstitialAd()
                    onDone()
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    admobInterstitialAd = null
                    _interstitialReady.value = startIoInterstitialLoaded
                    loadAdMobInterstitialAd()
                    onDone()
                }
            }
            admobInterstitialAd?.show(activity)
        } else {
            // Nothing loaded: reload and continue
            loadInterstitialAd()
            // onDone is called even when no ad could be shown, so the caller's flow still
            // continues.
            onDone()
        }
    }
}
