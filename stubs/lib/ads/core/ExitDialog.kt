// Stand-in for the ad service's exit dialog helper: the activity it serves and a placeholder ad view.
package lib.ads.core

import android.app.Activity
import android.content.Context

class ExitDialog(
    activity: Activity,
    @Suppress("UNUSED_PARAMETER") callback: AdsCallback,
    @Suppress("UNUSED_PARAMETER") b: Boolean,
    val showAds: Boolean
) {
    val context: Context = activity
    val adView = AdView(activity)
}
