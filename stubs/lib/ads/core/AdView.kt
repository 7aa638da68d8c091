// Stand-in for the ad service's ad view: a plain placeholder with the word "Ad" that serves no ads.
package lib.ads.core

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var state = "created"

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
    }

    /** Destroy. */
    fun a() {
        state = "destroyed"
    }

    /** Pause. */
    fun c() {
        state = "paused"
    }

    /** Resume. */
    fun d() {
        state = "resumed"
    }
}
