/*
 * Holds process-wide state: preferences with one shared editor, the sound and premium flags, the
 * purchase manager, the text-to-speech engine and an interstitial helper, all created in onCreate
 * before any activity runs. Text-to-speech starts asynchronously, and ttsReady turns true only
 * once its init callback succeeds and English is usable. isNetworkAvailable reports whether the
 * active network uses a supported transport; the menu uses it to gate the rating dialog and to set
 * the OFFLINE flag.
 */
package com.belveren.kidslettertracing

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log

import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager

import app.billing.support.PurchaseManager
import i.e.b.a.a.n

import java.util.Locale

class MainTTSApplication: MultiDexApplication() {
    lateinit var tts: TextToSpeech
    /**
     * False until the asynchronous onInit succeeds, and also after a failed init or unusable
     * English.
     */
    var ttsReady = false
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Created once in onCreate and reused by every writer, so puts from different callers pile up
     * on the same editor until apply or commit.
     */
    lateinit var sharedPreferencesEditor: SharedPreferences.Editor
    var purchaseManager: PurchaseManager? = null
    var soundEnabled = true
    var premiumUnlocked = true
    var counter = 0
    var interstitial: InterstitialHelper? = null
    var keyPart1 = "KEY_PART"
    var keyPart2 = "KEY_PART"
    var keyPart3 = "KEY_PART"
    var keyPart4 = "KEY_PART"
    var keyPart5 = "KEY_PART"
    var keyPart6 = "KEY_PART"
    var keyPart7 = "KEY_PART"
    var keyPart8 = "KEY_PART"
    var keyPart9 = "KEY_PART"
    var keyPart10 = "KEY_PART"
    var keyPart11 = "KEY_PART"
    var keyPart12 = "KEY_PART"
    var keyPart13 = "KEY_PART"
    var keyPart14 = "KEY_PART"
    var keyPart15 = "KEY_PART"
    var keyPart16 = "KEY_PART"

    fun initBilling() {
        n.l(this)
        // purchaseManager stays null until this runs; callers reach it through ?..
        purchaseManager = PurchaseManager(this)
    }

    fun initTts() {
        tts = TextToSpeech(this, object : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                Log.v("TTSService", "oninit")
                if (status == TextToSpeech.SUCCESS) {
                    val languageStatus = tts.setLanguage(Locale.ENGLISH)
                    // Any other result, such as LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE, counts
                    // as ready.
                    if (languageStatus == TextToSpeech.LANG_MISSING_DATA || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                        ttsReady = false
                        Log.v("TTSService", "Language is not available.")
                    } else {
                        ttsReady = true
                    }
                } else {
                    ttsReady = false
                    Log.v("TTSService", "Could not initialize TextToSpeech.")
                }
            }
        })
    }

    fun isNetworkAvailable(): Boolean {
        val connManager = baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // API 23 and later accept cellular, Wi-Fi or ethernet transports on the active network;
        // the older branch accepts only mobile or Wi-Fi types, so ethernet counts as offline
        // there. No active network returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connManager.getNetworkCapabilities(connManager.activeNetwork)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            }
        } else {
            val networkInfo = connManager.activeNetworkInfo
            if (networkInfo != null && (networkInfo.type == ConnectivityManager.TYPE_MOBILE || networkInfo.type == ConnectivityManager.TYPE_WIFI)) {
                return true
            }
        }
        return false
    }


    override fun onCreate() {
        super.onCreate()
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.baseContext)
        sharedPreferencesEditor = sharedPreferences.edit()
        initBilling()
        initTts()
        interstitial = InterstitialHelper(this)
    }

    override fun onTerminate() {
        // tts is lateinit, so this relies on initTts having run in onCreate.
        tts.stop()
        tts.shutdown()
        ttsReady = false
        super.onTerminate()
    }
}
