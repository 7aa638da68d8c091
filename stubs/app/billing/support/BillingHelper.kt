// Stand-in for the billing service's client. Nothing is ever paid: it grants only a product that a
// test's own call has put in owned, and otherwise answers nothing, so an unpaid purchase changes nothing.
package app.billing.support

import android.app.Activity

class BillingHelper(
    @Suppress("UNUSED_PARAMETER") activity: Activity,
    private val listener: BillingListener,
    private val productId: String
) {
    fun connect() = grantIfOwned()

    fun purchase() = grantIfOwned()

    fun release() {}

    private fun grantIfOwned() {
        if (productId in owned) listener.onPurchaseGranted()
    }

    companion object {
        /** Products paid for: empty, and filled only by a test. */
        val owned = mutableSetOf<String>()
    }
}
