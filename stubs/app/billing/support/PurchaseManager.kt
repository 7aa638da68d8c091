// Stand-in for the billing service's purchase manager: there is nothing to set up.
package app.billing.support

import android.content.Context

class PurchaseManager(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun init() {}
}
