/*
 * Stand-in for the Google Mobile Ads SDK, which is not rebuilt. Only the members that AdMobManager
 * calls: an ad loads at once, and when shown it reports itself shown, the reward earned (rewarded
 * ads) and itself dismissed, through the same callbacks the SDK uses, on the main thread.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: Any)
}

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete("ready")
}

/** Shows a full-screen ad: shown, then [reward] if any, then dismissed, posted to the main thread. */
internal fun showFullScreen(callback: FullScreenContentCallback?, reward: (() -> Unit)?) {
    Handler(Looper.getMainLooper()).post {
        callback?.onAdShowedFullScreenContent()
        reward?.invoke()
        callback?.onAdDismissedFullScreenContent()
    }
}
