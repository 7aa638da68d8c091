/*
 * Runs a tracing screen where a child traces a shown letter, number or short word on a drawing
 * layer laid over its picture, and hears it spoken. The "MODE" extra picks a pair of parallel
 * arrays, one of images and one of spoken strings, and the shared index currIndex selects the same
 * entry from both. The prev and next buttons move that index, and showTracingTarget swaps the
 * picture, wipes the traced strokes and speaks the entry. Colour swatches change the brush.
 * Lifecycle callbacks forward pause, resume and destroy to the banner and exit-dialog ad views,
 * and the back and menu buttons both open the exit dialog.
 */
package com.belveren.kidslettertracing

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.AutoSizeableTextView

import lib.ads.core.AdsCallback
import lib.ads.core.BannerAd
import lib.ads.core.ExitDialog

class MainActivity : AppCompatActivity(), View.OnClickListener, AdsCallback {

    lateinit var appObject: MainTTSApplication
    lateinit var llAds: LinearLayout
    lateinit var ivCover: ImageView
    lateinit var ivTitle: ImageView
    lateinit var btnPrev: Button
    lateinit var btnMenu: Button
    lateinit var btnNext: Button
    lateinit var drawing: TracingView
    lateinit var currPaint: ImageView
    lateinit var ivLastColor: ImageView

    var screenWidth = 0

    /**
     * Shared position into both arrayToUse and strSpelltoUse, kept between 0 and arrayToUse.size -
     * 1 by onClick.
     */
    var currIndex = 0
    var alphabet = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
        "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    /**
     * Holds 26 strings, one for each of the 26 entries in numberImages, so the same index yields
     * the matching picture and spoken text.
     */
    var numbers = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
        "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
        "21", "22", "23", "24", "25")
    /**
     * Holds 18 words in the same order as the 18 drawables in wordImages; adding a word means
     * adding its image at the same position.
     */
    var words3Letters = arrayOf("Cat", "Dog", "Fry", "Hen", "Kit", "Map", "Net", "Out",
        "Pay", "Pin", "Run", "Van", "Sun", "Zip", "Ant", "Bat", "Bow", "Egg")
    var capitalImages = intArrayOf(R.drawable.ic_trac_cap_a, R.drawable.ic_trac_cap_b, R.drawable.ic_trac_cap_c, R.drawable.ic_trac_cap_d,
        R.drawable.ic_trac_cap_e, R.drawable.ic_trac_cap_f, R.drawable.ic_trac_cap_g, R.drawable.ic_trac_cap_h,
        R.drawable.ic_trac_cap_i, R.drawable.ic_trac_cap_j, R.drawable.ic_trac_cap_k, R.drawable.ic_trac_cap_l,
        R.drawable.ic_trac_cap_m, R.drawable.ic_trac_cap_n, R.drawable.ic_trac_cap_o,
        R.drawable.ic_trac_cap_p, R.drawable.ic_trac_cap_q, R.drawable.ic_trac_cap_r,
        R.drawable.ic_trac_cap_s, R.drawable.ic_trac_cap_t, R.drawable.ic_trac_cap_u,
        R.drawable.ic_trac_cap_v, R.drawable.ic_trac_cap_w, R.drawable.ic_trac_cap_x,
        R.drawable.ic_trac_cap_y, R.drawable.ic_trac_cap_z)
    var smallImages = intArrayOf(R.drawable.ic_trac_small_a, R.drawable.ic_trac_small_b, R.drawable.ic_trac_small_c, R.drawable.ic_trac_small_d,
        R.drawable.ic_trac_small_e, R.drawable.ic_trac_small_f, R.drawable.ic_trac_small_g, R.drawable.ic_trac_small_h,
        R.drawable.ic_trac_small_i, R.drawable.ic_trac_small_j, R.drawable.ic_trac_small_k, R.drawable.ic_trac_small_l,
        R.drawable.ic_trac_small_m, R.drawable.ic_trac_small_n, R.drawable.ic_trac_small_o,
        R.drawable.ic_trac_small_p, R.drawable.ic_trac_small_q, R.drawable.ic_trac_small_r,
        R.drawable.ic_trac_small_s, R.drawable.ic_trac_small_t, R.drawable.ic_trac_small_u,
        R.drawable.ic_trac_small_v, R.drawable.ic_trac_small_w, R.drawable.ic_trac_small_x,
        R.drawable.ic_trac_small_y, R.drawable.ic_trac_small_z)
    var numberImages = intArrayOf(R.drawable.ic_trac_num_0, R.drawable.ic_trac_num_1, R.drawable.ic_trac_num_2, R.drawable.ic_trac_num_3,
        R.drawable.ic_trac_num_4, R.drawable.ic_trac_num_5, R.drawable.ic_trac_num_6, R.drawable.ic_trac_num_7,
        R.drawable.ic_trac_num_8, R.drawable.ic_trac_num_9, R.drawable.ic_trac_num_10,
        R.drawable.ic_trac_num_11, R.drawable.ic_trac_num_12, R.drawable.ic_trac_num_13,
        R.drawable.ic_trac_num_14, R.drawable.ic_trac_num_15, R.drawable.ic_trac_num_16,
        R.drawable.ic_trac_num_17, R.drawable.ic_trac_num_18, R.drawable.ic_trac_num_19,
        R.drawable.ic_trac_num_20, R.drawable.ic_trac_num_21, R.drawable.ic_trac_num_22,
        R.drawable.ic_trac_num_23, R.drawable.ic_trac_num_24, R.drawable.ic_trac_num_25)
    var wordImages = intArrayOf(R.drawable.ic_word_cat, R.drawable.ic_word_dog, R.drawable.ic_word_fry, R.drawable.ic_word_hen,
        R.drawable.ic_word_kit, R.drawable.ic_word_map, R.drawable.ic_word_net,
        R.drawable.ic_word_out, R.drawable.ic_word_pay, R.drawable.ic_word_pin,
        R.drawable.ic_word_run, R.drawable.ic_word_van, R.drawable.ic_word_sun,
        R.drawable.ic_word_zip, R.drawable.ic_word_ant, R.drawable.ic_word_bat,
        R.drawable.ic_word_bow, R.drawable.ic_word_egg)
    /**
     * Both are assigned only in the MODE switch in onCreate and are read by showTracingTarget and
     * onClick, so they must be set before either runs.
     */
    lateinit var arrayToUse: IntArray
    lateinit var strSpelltoUse: Array<String>
    var mode: String? = null

    var bannerAd: BannerAd? = null
    lateinit var dlgClose: ExitDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        appObject = applicationContext as MainTTSApplication

        // Set up the darn Layouts to fit every device
        screenWidth = resources.displayMetrics.widthPixels

        // Show an interstitial every second time when ads are enabled
        appObject.interstitial?.let { interstitialHelper ->
            val app = interstitialHelper.app
            // The counter is pre-incremented on each creation, so from 0 the first pass reaches 1
            // and is skipped, and the second reaches 2 and triggers. It is then reset to 0 whether
            // or not an ad was ready to show.
            if (app.premiumUnlocked && ++app.counter >= 2) {
                val interstitialAd = interstitialHelper.interstitialAd
                if (interstitialAd != null) {
                    interstitialAd.show(this)
                } else {
                    // With no loaded ad nothing is shown on this pass; a load is only requested.
                    interstitialHelper.loadInterstitial()
                }
                interstitialHelper.app.counter = 0
            }
        }
        llAds = findViewById(R.id.ll_ads)
        ivTitle = findViewById(R.id.iv_title)
        ivCover = findViewById(R.id.iv_cover)
        drawing = findViewById(R.id.drawing)

        btnPrev = findViewById(R.id.btn_prev)
        btnMenu = findViewById(R.id.btn_menu)
        btnNext = findViewById(R.id.btn_next)
        btnPrev.setOnClickListener(this)
        btnMenu.setOnClickListener(this)
        btnNext.setOnClickListener(this)

        mode = intent.getStringExtra("MODE")

        // Only "CAPITAL", "SMALL", "NUMBER" and "3LETTERS" assign the arrays. A missing or
        // different extra leaves them unset.
        mode?.let {
            when(it) {
                "CAPITAL" -> {
                    arrayToUse = capitalImages
                    strSpelltoUse = alphabet
                    ivTitle.setImageResource(R.drawable.ic_capital_normal)
                }
                "SMALL" -> {
                    arrayToUse = smallImages
                    strSpelltoUse = alphabet
                    ivTitle.setImageResource(R.drawable.ic_small_normal)
                }
                "NUMBER" -> {
                    arrayToUse = numberImages
                    strSpelltoUse = numbers
                    ivTitle.setImageResource(R.drawable.ic_number_normal)
                }
                "3LETTERS" -> {
                    arrayToUse = wordImages
                    strSpelltoUse = words3Letters
                    ivTitle.setImageResource(R.drawable.ic_3letters_normal)
                    // Only word mode changes the brush size, using the large_size integer
                    // resource. The other modes keep whatever size TracingView starts with.
                    drawing.setBrushSize(resources.getInteger(R.integer.large_size).toFloat())
                }
            }

        }

        // region All paint colors, get the 1st and create a pointer of it to
        // call it currPaint and ivLastColor as 1st. We do all of this since we
        // will change toolbar background, to which we click when painting with
        // new color and we change color picker (currPaint) as well when user make a new color choice

        val paintLayout = findViewById<LinearLayout>(R.id.paint_colors)
        // The first child of the palette is taken as the starting colour. Its tag string is passed
        // to setColor, so each swatch's tag must hold a colour value that TracingView accepts.
        currPaint = paintLayout.getChildAt(0) as ImageView
        currPaint.setBackgroundResource(R.drawable.toolbar_back)
        // Both pointers start at the same swatch, so paintClicked can clear the old highlight
        // through ivLastColor.
        ivLastColor = currPaint
        val tagCurrentPaint = currPaint.tag.toString()
        drawing.setColor(tagCurrentPaint)
        // endregion

        // DIALOG CLOSE
        dlgClose = ExitDialog(this, this, false, appObject.premiumUnlocked)

        // BANNER ADS
        if (appObject.premiumUnlocked) {
            bannerAd = BannerAd(this, false)
            llAds.addView(bannerAd!!.adView)
        }

        // The cover image and the drawing view both get one square screenWidth by screenWidth
        // LayoutParams, centred, so the traced strokes line up with the picture. The first target
        // is shown only when this runs, about 200 ms after onCreate.
        Handler(Looper.getMainLooper())
            .postDelayed(
                {
                    // region Resize for every Device
                    val rlLayoutParams = RelativeLayout.LayoutParams(
                        screenWidth,
                        screenWidth
                    )
                    rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    ivCover.layoutParams = rlLayoutParams
                    drawing.layoutParams = rlLayoutParams
                    showTracingTarget()
                    // endregion
                },
                200
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAd?.adView?.destroy()
        // Unlike bannerAd, dlgClose is always initialised, so its ad view is handled without a
        // safe call.
        dlgClose.adView.destroy()
    }

    override fun onPause() {
        super.onPause()
        bannerAd?.adView?.pause()
        dlgClose.adView.pause()
    }

    override fun onResume() {
        super.onResume()
        bannerAd?.adView?.resume()
        dlgClose.adView.resume()
    }

    override fun onBackPressed() {
        showExitDialog()
    }

    override fun exitApp() {
        finish()
    }

    override fun onAdShown() {
    }

    override fun onAdDismissed() {
    }

    override fun onAdClicked() {
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_prev -> {
                // Going back stops at the first entry: from 0 it stays at 0 and does not wrap.
                currIndex--
                if (currIndex < 0) {
                    currIndex = 0
                }
                showTracingTarget()
            }
            R.id.btn_next -> {
                // Going forward wraps: in word mode size is 18, so from index 17 the value 18
                // exceeds 17 and resets to 0.
                currIndex++
                if (currIndex > arrayToUse.size - 1) {
                    currIndex = 0
                }
                showTracingTarget()
            }
            R.id.btn_menu -> {
                showExitDialog()
            }
        }
    }

    /**
     * Any swatch tap turns erase off and sets alpha to 100 before the colour check, so tapping the
     * current colour still restores normal drawing.
     */
    fun paintClicked(view: View) {
        // use the selected view
        drawing.setErase(false)
        drawing.setPaintAlpha(100)

        if (view !== currPaint) {
            val imgView = view as ImageView
            val color = view.tag.toString()
            drawing.setColor(color)

            // update UI
            imgView.setBackgroundResource(R.drawable.toolbar_back)
            currPaint.setBackgroundResource(R.drawable.toolbar_back)
            // new currPaint since we select a new color
            currPaint = imgView
            // reset last color background for Toolbar Back
            ivLastColor.setBackgroundResource(0)
            ivLastColor = currPaint
        }
    }

    fun showTracingTarget() {
        ivCover.setImageResource(arrayToUse[currIndex])
        // PorterDuff CLEAR wipes every pixel of the drawing canvas to transparent, removing the
        // previous strokes. invalidate then makes the view redraw the empty layer over the new
        // cover.
        drawing.drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        drawing.invalidate()
        val str = strSpelltoUse[currIndex]
        // Speak the shown target when text to speech is available
        if (appObject.ttsReady && appObject.soundEnabled) {
            // API 21 and later use the speak overload that takes a Bundle and an utterance id.
            // Older versions pass the id through a HashMap of parameters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appObject.tts.speak(str, TextToSpeech.QUEUE_FLUSH, null, "id")
            } else {
                val params = HashMap<String, String>()
                params["utteranceId"] = "MessageId"
                appObject.tts.speak(str, TextToSpeech.QUEUE_FLUSH, params)
            }
        }
    }

    fun showExitDialog() {
        // msgType is fixed to "EXIT", so the Yes button always calls exitApp and the title always
        // uses the exitApp string.
        val msgType = "EXIT"
        dlgClose.adView.resume()
        val builder = AlertDialog.Builder(dlgClose.context)
        // Back cannot dismiss the dialog, so it closes only through Yes, which finishes the
        // activity, or No, which dismisses it.
        builder.setCancelable(false)
        builder.setPositiveButton("Yes") { _, _ ->
            if (msgType == "EXIT") {
                exitApp()
            }
        }
        builder.setNegativeButton("No") { dialog, _ ->
            dialog.dismiss()
        }
        val inflater = dlgClose.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dlg_bannerads_exit_app, null)
        builder.setView(dialogView)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = if (msgType == "EXIT") dlgClose.context.resources.getString(R.string.exitApp) else ""
        // API 27 and later call auto-size on TextView directly. Older versions go through the
        // AutoSizeableTextView interface when the view implements it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            tvTitle.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        } else if (tvTitle is AutoSizeableTextView) {
            (tvTitle as AutoSizeableTextView).setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        }
        // Move the shared banner into the dialog
        if (dlgClose.showAds) {
            val dialogAds = dialogView.findViewById<LinearLayout>(R.id.ll_ads)
            // A view can have only one parent, so the ad view is detached from its earlier
            // container first. removeAllViews clears every child of that parent, not only the ad
            // view.
            if (dlgClose.adView.parent != null) {
                (dlgClose.adView.parent as ViewGroup).removeAllViews()
            }
            // The dialog's own container is emptied before the shared ad view is added, so it ends
            // up holding just that view.
            dialogAds.removeAllViews()
            dialogAds.addView(dlgClose.adView)
        }
        builder.create().show()
    }
}
