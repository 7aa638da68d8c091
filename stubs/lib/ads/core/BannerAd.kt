// Stand-in for the ad service's banner: holds a placeholder ad view and serves no ads.
package lib.ads.core

import android.app.Activity

class BannerAd(activity: Activity, @Suppress("UNUSED_PARAMETER") b: Boolean) {
    val adView = AdView(activity)
}
