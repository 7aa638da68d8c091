// Stand-in for the billing service's listener interface: the billing service is not rebuilt here.
package app.billing.support

interface BillingListener {
    fun onPurchaseGranted()
    fun onPurchaseRevoked()
}
