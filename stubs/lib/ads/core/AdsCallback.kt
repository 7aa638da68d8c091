// Stand-in for the ad service's callback interface: the ad service is not rebuilt here.
package lib.ads.core

interface AdsCallback {
    fun exitApp()
    fun onAdShown()
    fun onAdDismissed()
    fun onAdClicked()
}
