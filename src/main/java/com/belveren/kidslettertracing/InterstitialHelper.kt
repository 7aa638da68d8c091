package com.belveren.kidslettertracing

import lib.ads.core.InterstitialAd

/**
 * Holds the interstitial ad that the tracing screen shows. Nothing loads until the screen asks.
 */
class InterstitialHelper(val app: MainTTSApplication) {
    var interstitialAd: InterstitialAd? = null

    fun loadInterstitial() {
        InterstitialAd.load { interstitialAd = it }
    }
}
