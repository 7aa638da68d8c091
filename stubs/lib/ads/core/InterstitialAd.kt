// Stand-in for the ad service's interstitial ad: showing it opens a plain dialog with the word "Ad".
package lib.ads.core

import android.app.Activity
import android.app.AlertDialog

class InterstitialAd {
    /** Shows the ad over the activity. */
    fun show(activity: Activity) {
        AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton("Close", null).show()
    }

    companion object {
        /** Loads an ad: the stand-in hands a ready one back at once. */
        fun load(onLoaded: (InterstitialAd) -> Unit) = onLoaded(InterstitialAd())
    }
}
