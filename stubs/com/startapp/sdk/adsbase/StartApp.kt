/*
 * Stand-in for the Start.io (StartApp) ads SDK, which is not rebuilt. Only the members that
 * AdMobManager calls: an ad loads at once, and when shown it reports itself displayed, the video
 * completed (rewarded mode) and itself hidden, through the SDK's listeners, on the main thread.
 */
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.adlisteners.VideoListener

open class Ad

class StartAppAd(context: Context) : Ad() {
    enum class AdMode { AUTOMATIC, REWARDED_VIDEO }

    private var mode: AdMode? = null
    private var videoListener: VideoListener? = null

    fun loadAd(mode: AdMode, listener: AdEventListener) {
        this.mode = mode
        listener.onReceiveAd(this)
    }

    fun setVideoListener(listener: VideoListener) {
        videoListener = listener
    }

    fun showAd(listener: AdDisplayListener): Boolean {
        if (mode == null) return false
        Handler(Looper.getMainLooper()).post {
            listener.adDisplayed(this)
            if (mode == AdMode.REWARDED_VIDEO) videoListener?.onVideoCompleted()
            listener.adHidden(this)
        }
        return true
    }
}

object StartAppSDK {
    class InitParams internal constructor() {
        private var callback: (() -> Unit)? = null
        fun setReturnAdsEnabled(enabled: Boolean) = this
        fun setCallback(callback: () -> Unit) = apply { this.callback = callback }
        fun init() {
            callback?.let { Handler(Looper.getMainLooper()).post(it) }
        }
    }

    fun initParams(context: Context, appId: String) = InitParams()

    fun setTestAdsEnabled(enabled: Boolean) {}
}
