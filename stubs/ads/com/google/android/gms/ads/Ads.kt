// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt here): only the members the app
// calls. A load succeeds, on the main thread, when the device has a network; an interstitial has
// nothing to show, so show() opens and closes it.
package com.google.android.gms.ads

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class LoadAdError(val code: Int)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

private fun load(context: Context, listener: AdListener?, loaded: () -> Unit) {
    Handler(Looper.getMainLooper()).post {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.activeNetworkInfo?.isConnected == true) {
            loaded()
            listener?.onAdLoaded()
        } else {
            val error = LoadAdError(2)
            listener?.onAdFailedToLoad(error)
            listener?.onAdFailedToLoad(error.code)
        }
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = load(context, adListener) {}
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var loaded = false

    fun isLoaded() = loaded

    fun loadAd(request: AdRequest) = load(context, adListener) { loaded = true }

    fun show() {
        if (!loaded) return
        loaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}
