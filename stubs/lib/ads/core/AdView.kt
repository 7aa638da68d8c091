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

    fun destroy() {
        state = "destroyed"
    }

    fun pause() {
        state = "paused"
    }

    fun resume() {
        state = "resumed"
    }
}
