// Stand-in for AdMob, an ad service: it never reaches a network and shows no ad. loadAd marks the ad
// loaded at once, and show() on a loaded ad reports it closed at once.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}

open class AdListener {
    open fun onAdLoaded() {}

    /**
     * This stub never calls onAdFailedToLoad, because loadAd always succeeds. AdMob calls it when
     * a request fails.
     */
    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdClosed() {}
}

// No ad is fetched, so a request carries nothing.
class AdRequest private constructor() {
    class Builder {
        fun setRequestAgent(requestAgent: String) = this

        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context) {
    private var listener: AdListener? = null

    var isLoaded = false
        private set

    // No ad is fetched, so the unit id is not used.
    fun setAdUnitId(adUnitId: String) {
    }

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        isLoaded = true
        listener?.onAdLoaded()
    }

    fun show() {
        if (isLoaded) {
            isLoaded = false
            listener?.onAdClosed()
        }
    }
}
