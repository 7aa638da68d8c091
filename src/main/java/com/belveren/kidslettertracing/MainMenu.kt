/*
 * Runs the app's start menu. onCreate binds nine image buttons to the single onClick handler,
 * restores the sound and premium flags from the application's shared preferences, connects billing
 * when the premium flag is set, and may show the rating dialog. onClick either launches
 * MainActivity with a MODE extra for the four letter buttons or does a side action such as
 * sharing, opening a store page, toggling sound or starting a purchase. Purchase callbacks from
 * the billing helper update the application's premium flag, persist it and show or hide the
 * remove-ads button. Back opens MoreApplicationsDialogue, and a result code of 555 from it closes
 * this menu.
 */
package com.belveren.kidslettertracing

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity

import app.billing.support.BillingHelper
import app.billing.support.BillingListener

class MainMenu : AppCompatActivity(), BillingListener, View.OnClickListener {
    /**
     * Null when the premium flag is false or the BillingHelper constructor throws; every later use
     * goes through ?., so those cases just skip billing calls.
     */
    private var billingClient: BillingHelper? = null
    private lateinit var application: MainTTSApplication
    /**
     * Preference key shared by the read in onCreate and the write in savePremiumState.
     */
    private val premiumKey = "PremiumKey"

    private lateinit var btnSound: ImageView
    private lateinit var btnShare: ImageView
    private lateinit var btnRemoveAds: ImageView
    private lateinit var btnMoreApps: ImageView
    private lateinit var btnRate: ImageView
    private lateinit var btnCapital: ImageView
    private lateinit var btnSmall: ImageView
    private lateinit var btnNumber: ImageView
    private lateinit var btn3Letter: ImageView

    /**
     * Registered in onCreate, before the activity starts, as the Activity Result API requires;
     * only onBackPressed launches through it.
     */
    private lateinit var activityLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // All state shared with other screens (preferences, flags, purchase manager) lives on the
        // application object, not on this activity.
        application = applicationContext as MainTTSApplication

        btnSound = findViewById(R.id.iv_sound)
        btnShare = findViewById(R.id.iv_shareme)
        btnRemoveAds = findViewById(R.id.iv_removeads)
        btnMoreApps = findViewById(R.id.iv_moreapps)
        btnRate = findViewById(R.id.iv_rateme)
        btnCapital = findViewById(R.id.iv_capital)
        btnSmall = findViewById(R.id.iv_small)
        btnNumber = findViewById(R.id.iv_number)
        btn3Letter = findViewById(R.id.iv_three_letters)

        // All nine buttons share one listener; onClick tells them apart by view id.
        btnSound.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        btnRemoveAds.setOnClickListener(this)
        btnMoreApps.setOnClickListener(this)
        btnRate.setOnClickListener(this)
        btnCapital.setOnClickListener(this)
        btnSmall.setOnClickListener(this)
        btnNumber.setOnClickListener(this)
        btn3Letter.setOnClickListener(this)

        // Load the Sound setting
        val prefApp = application.sharedPreferences
        // Defaults to on when the preference has never been written.
        application.soundEnabled = prefApp.getBoolean("TTSSound", true)
        btnSound.setImageResource(if(application.soundEnabled)R.drawable.button_sound_on_normal else R.drawable.button_sound_off_normal)

        // Enable, disable ads only
        application.premiumUnlocked = application.sharedPreferences.getBoolean(premiumKey, true)
        // The premium flag defaults to true when unset, so on a first launch billing is set up and
        // the remove-ads button stays visible; only a stored false hides the button.
        if (application.premiumUnlocked) {
            // When premium unlocked
            application.purchaseManager?.init()
            // Billing failures are printed and swallowed so the menu still opens; if connect
            // throws after construction, billingClient stays set and is still released in
            // onDestroy.
            try {
                billingClient = BillingHelper(this, this, "com.example.tracingapp")
                billingClient!!.connect()
            } catch (e: Exception) {
                println("Billing Library Init:${e.message}")
            }
        } else {
            btnRemoveAds.visibility = View.GONE
        }
        // The rating dialog must not break startup, so any exception from it is only printed.
        try {
            showRateDialogIfDue()
        } catch (e: Exception) {
            println("Rate Library:${e.message}")
        }
        // Result code 555 from the screen started in onBackPressed closes this menu as well; any
        // other result leaves it open.
        activityLauncher = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 555) {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Does nothing when billing was never created.
            billingClient?.release()
        } catch (e: Exception) {
            println("Billing Library Destroy:${e.message}")
        }
    }

    // Make provision for rate dialog
    private fun showRateDialogIfDue() {
        // OPENCOUNT counts menu launches, with 99999 as a sentinel for a rating given. The dialog
        // needs a network and a stored count above 2: stored 0, 1 and 2 are only incremented, so
        // the first prompt comes on the fourth launch, when count reads 3.
        var count = application.sharedPreferences.getInt("OPENCOUNT", 0)
        if (application.isNetworkAvailable() && count != 99999 && count > 2) {
            var rating = 0
            val dialog = Dialog(this, R.style.FullScreenDialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.rate_us_dlg)
            val window = dialog.window
            // On a 1080 px wide screen this gives a 972 x 972 window.
            if (window != null) {
                // Both sides are sized from the screen width
                window.setLayout(
                    (resources.displayMetrics.widthPixels.toDouble() * 0.9).toInt(),
                    (resources.displayMetrics.widthPixels.toDouble() * 0.9).toInt()
                )
            }
            val star1: ImageView = dialog.findViewById(R.id.ivStar1)
            val star2: ImageView = dialog.findViewById(R.id.ivStar2)
            val star3: ImageView = dialog.findViewById(R.id.ivStar3)
            val star4: ImageView = dialog.findViewById(R.id.ivStar4)
            val star5: ImageView = dialog.findViewById(R.id.ivStar5)

            // Marks the tapped star and all stars before it
            fun selectStars(index: Int) {
                // rating is read later by the Exit handler; tapping the third star (index 2) gives
                // rating 3 and selects stars 1 to 3, and a later tap on a lower star deselects
                // those above it.
                rating = index + 1
                star1.isSelected = index >= 0
                star2.isSelected = index >= 1
                star3.isSelected = index >= 2
                star4.isSelected = index >= 3
                star5.isSelected = index >= 4
            }

            star1.setOnClickListener { selectStars(0) }
            star2.setOnClickListener { selectStars(1) }
            star3.setOnClickListener { selectStars(2) }
            star4.setOnClickListener { selectStars(3) }
            star5.setOnClickListener { selectStars(4) }

            val btnExit: Button = dialog.findViewById(R.id.btnExit)
            btnExit.setOnClickListener {
                // Stop asking once a rating was given
                if (rating > 0) {
                    // This click runs after the save at the end of the method, so 99999 overwrites
                    // the incremented count; Exit with no star tapped keeps the count, and the
                    // prompt returns next launch.
                    application.sharedPreferencesEditor.putInt("OPENCOUNT", 99999).apply()
                }
                dialog.dismiss()
            }
            val btnCancel: Button = dialog.findViewById(R.id.btnCancel)
            // Cancel never writes the sentinel, so the dialog comes back on the next launch while
            // the other conditions still hold.
            btnCancel.setOnClickListener {
                dialog.dismiss()
            }
            // show() returns at once, so the count below is saved before any dialog button is
            // tapped.
            dialog.show()
        }
        // Once at 99999 the count is frozen, so the dialog never shows again.
        if (count != 99999) count += 1

        // Save the settings
        application.sharedPreferencesEditor.putInt("OPENCOUNT", count).apply()
    }

    // Store the premium mode
    private fun savePremiumState() {
        // Writes through the application's single shared editor with commit, which writes
        // synchronously, so any other pending puts on that editor are saved too.
        application.sharedPreferencesEditor.putBoolean(premiumKey,application.premiumUnlocked)
        application.sharedPreferencesEditor.commit()
    }

    /**
     * Sets the premium flag, persists it at once and shows the remove-ads button, matching the
     * onCreate branch for a stored true.
     */
    override fun onPurchaseGranted() {
        application.premiumUnlocked = true
        savePremiumState()
        btnRemoveAds.visibility = View.VISIBLE
    }

    /**
     * Clears the flag, persists it and hides the button, matching the onCreate branch for a stored
     * false.
     */
    override fun onPurchaseRevoked() {
        application.premiumUnlocked = false
        savePremiumState()
        btnRemoveAds.visibility = View.GONE
    }

    override fun onClick(v: View) {
        // Only the four letter buttons set a mode and leave showLetterActivity true; every other
        // branch clears it, so MainActivity is started only with CAPITAL, SMALL, NUMBER or
        // 3LETTERS, never with the empty mode.
        var mode = ""
        var showLetterActivity = true
        when (v.id) {
            R.id.iv_capital -> {
                mode = "CAPITAL"
            }
            R.id.iv_small -> {
                mode = "SMALL"
            }
            R.id.iv_number -> {
                mode = "NUMBER"
            }
            R.id.iv_three_letters -> {
                mode = "3LETTERS"
            }
            R.id.iv_removeads -> {
                try {
                    // When billingClient is null the tap does nothing.
                    billingClient?.purchase()
                } catch (e: Exception) {
                    println("Billing Library Purchase:${e.message}")
                }
                showLetterActivity = false
            }
            R.id.iv_shareme -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                val shareSub = resources.getString(R.string.app_name)
                val shareBody = resources.getString(R.string.app_name) + " -> https://play.google.com/store/apps/details?id=com.example.tracingapp"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(shareIntent, ""))
                showLetterActivity = false
            }
            R.id.iv_moreapps -> {
                val myAppsIntent = Intent(Intent.ACTION_VIEW)
                myAppsIntent.data = Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")
                startActivity(myAppsIntent)
                showLetterActivity = false
            }
            R.id.iv_rateme -> {
                val rateIntent = Intent(Intent.ACTION_VIEW)
                rateIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.tracingapp")
                startActivity(rateIntent)
                showLetterActivity = false
            }
            R.id.iv_sound -> {
                // Toggles the flag, persists it synchronously and refreshes the icon with the same
                // expression used in onCreate.
                application.soundEnabled = !application.soundEnabled
                application.sharedPreferencesEditor.putBoolean("TTSSound", application.soundEnabled)
                application.sharedPreferencesEditor.commit()
                btnSound.setImageResource(if(application.soundEnabled)R.drawable.button_sound_on_normal else R.drawable.button_sound_off_normal)
                showLetterActivity = false
            }
            else -> {
                showLetterActivity = false
            }
        }
        if (showLetterActivity) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("MODE", mode)
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        // Does not call super, so Back never closes the menu directly. OFFLINE is true when no
        // supported network is found, and starting through activityLauncher lets a 555 result
        // close this menu.
        val intent = Intent(this, MoreApplicationsDialogue::class.java)
        intent.putExtra("OFFLINE", !application.isNetworkAvailable())
        activityLauncher.launch(intent)
    }
}
