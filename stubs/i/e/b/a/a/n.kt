// Stand-in for the SDK set-up that MainTTSApplication.initBilling calls: there is nothing to set up.
package i.e.b.a.a

import android.content.Context

object n {
    fun l(@Suppress("UNUSED_PARAMETER") context: Context) {}
}
