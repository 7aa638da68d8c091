/*
 * Checks the menu screen under Robolectric: launcher resolution, the open count and rate prompt
 * kept in shared preferences, text-to-speech readiness, the sound toggle, share and store intents,
 * billing callbacks and the Back flow to the more-apps dialogue. Preferences written through prefs
 * are read by the next launch, so a test sets state and then launches again. offline clears the
 * active network, which the rate prompt and the dialogue's OFFLINE extra depend on.
 */
package com.belveren.kidslettertracing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication

    /**
     * Writes each pair with putInt for Int values and putBoolean for all others, so any other type
     * fails the Boolean cast; commit writes synchronously, so the next launch sees the values.
     */
    private fun prefs(vararg values: Pair<String, Any>) = app.sharedPreferences.edit().apply {
        values.forEach { (k, v) -> if (v is Int) putInt(k, v) else putBoolean(k, v as Boolean) }
    }.commit()

    /** Starts the menu as the launcher does. */
    private fun launch(): MainMenu {
        // Resolves the launcher activity from the manifest and asserts that it is MainMenu before
        // starting it with that same intent.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(MainMenu::class.java.name, name)
        return Robolectric.buildActivity(MainMenu::class.java, intent.setClassName(app, name)).setup().get()
    }

    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /**
     * Clears the active network in the connectivity shadow, which the offline cases below rely on.
     */
    private fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(null)

    @Test
    fun appStartShowsTheMenuAndCountsTheStart() {
        val menu = launch()
        // Launching creates the purchase manager and the app's TextToSpeech, which must be the
        // last instance created.
        assertTrue(app.purchaseManager != null)
        assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance() === app.tts)
        val ids = listOf(R.id.iv_sound, R.id.iv_shareme, R.id.iv_removeads, R.id.iv_moreapps, R.id.iv_rateme,
            R.id.iv_capital, R.id.iv_small, R.id.iv_number, R.id.iv_three_letters)
        ids.forEach { assertEquals(View.VISIBLE, menu.findViewById<View>(it).visibility) }
        assertEquals(R.drawable.button_sound_on_normal, icon(menu.findViewById(R.id.iv_sound)))
        // Each launch raises OPENCOUNT by one: from 0 to 1 here and to 2 on the launch below.
        assertEquals(1, app.sharedPreferences.getInt("OPENCOUNT", 0))

        // A saved TTSSound of false must show the off icon and switch soundEnabled off on the next
        // launch.
        prefs("TTSSound" to false)
        assertEquals(R.drawable.button_sound_off_normal, icon(launch().findViewById(R.id.iv_sound)))
        assertFalse(app.soundEnabled)
        assertEquals(2, app.sharedPreferences.getInt("OPENCOUNT", 0))
    }

    @Test
    fun speechIsReadyOnlyAfterASuccessfulInitWithEnglish() {
        // The init listener is called by hand: success without English, and an error with English
        // available, both leave speech not ready; only success with English makes it ready.
        val listener = shadowOf(app.tts).onInitListener
        listener.onInit(TextToSpeech.SUCCESS)
        assertFalse("English not supported", app.ttsReady)
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        listener.onInit(TextToSpeech.ERROR)
        assertFalse("init error", app.ttsReady)
        listener.onInit(TextToSpeech.SUCCESS)
        assertTrue(app.ttsReady)
    }

    @Test
    fun soundButtonFlipsSavesAndSwapsTheIcon() {
        val sound = launch().findViewById<ImageView>(R.id.iv_sound)
        // Each click flips soundEnabled, saves it as TTSSound and swaps the icon; getBoolean gets
        // the opposite default, so a missing key fails the assertion.
        sound.performClick()
        assertFalse(app.soundEnabled)
        assertFalse(app.sharedPreferences.getBoolean("TTSSound", true))
        assertEquals(R.drawable.button_sound_off_normal, icon(sound))
        sound.performClick()
        assertTrue(app.sharedPreferences.getBoolean("TTSSound", false))
        assertEquals(R.drawable.button_sound_on_normal, icon(sound))
    }

    @Test
    fun ratePromptAfterTheThirdStartUntilARatingIsGiven() {
        // With OPENCOUNT preset to 3, this launch must show the rate dialog.
        prefs("OPENCOUNT" to 3)
        launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Tapping the third star selects stars one to three only.
        dialog.findViewById<View>(R.id.ivStar3).performClick()
        val stars = listOf(R.id.ivStar1, R.id.ivStar2, R.id.ivStar3, R.id.ivStar4, R.id.ivStar5)
        assertEquals(listOf(true, true, true, false, false), stars.map { dialog.findViewById<View>(it).isSelected })
        // Exit after a rating sets OPENCOUNT to 99999; the next launch then shows no dialog and
        // leaves the count at 99999.
        dialog.findViewById<View>(R.id.btnExit).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(99999, app.sharedPreferences.getInt("OPENCOUNT", 0))

        // Resetting clears the latest dialog, so a null after the launch means no dialog was
        // shown.
        ShadowDialog.reset()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(99999, app.sharedPreferences.getInt("OPENCOUNT", 0))
    }

    @Test
    fun ratePromptExitWithoutARatingOrCancelOnlyClosesAndOfflineShowsNone() {
        prefs("OPENCOUNT" to 3)
        launch()
        // Exit with no star chosen, and Cancel, only close the dialog, and each launch still adds
        // one, giving 4 and 5.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnExit).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(4, app.sharedPreferences.getInt("OPENCOUNT", 0))
        launch()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(5, app.sharedPreferences.getInt("OPENCOUNT", 0))

        ShadowDialog.reset()
        // Offline, the count still rises to 6, but no rate prompt appears.
        offline()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(6, app.sharedPreferences.getInt("OPENCOUNT", 0))
    }

    @Test
    fun shareSendsTheAppNameAndStoreLink() {
        val menu = launch()
        menu.findViewById<View>(R.id.iv_shareme).performClick()
        // Share starts a chooser that wraps an ACTION_SEND plain-text intent, with the app name as
        // subject and the name, an arrow and the store link as text.
        val chooser = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The single-argument getParcelableExtra is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        val name = menu.getString(R.string.app_name)
        assertEquals(name, share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("$name -> https://play.google.com/store/apps/details?id=com.example.tracingapp",
            share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rateMeAndMyAppsOpenTheStorePages() {
        val menu = launch()
        // Rate me and my apps each start ACTION_VIEW on a different store link.
        menu.findViewById<View>(R.id.iv_rateme).performClick()
        val rate = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tracingapp", rate.dataString)
        menu.findViewById<View>(R.id.iv_moreapps).performClick()
        val mine = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mine.action)
        assertEquals("https://play.google.com/store/apps/dev?id=1234567890123456789", mine.dataString)
    }

    @Test
    fun removeAdsStaysUnpaidAndTheBillingAnswersSetThePremiumFlag() {
        val menu = launch()
        val removeAds = menu.findViewById<View>(R.id.iv_removeads)
        // With nothing owned the click grants nothing, so premiumUnlocked stays true, PremiumKey
        // is never written and the button stays visible.
        removeAds.performClick()
        assertTrue(app.premiumUnlocked)
        assertFalse(app.sharedPreferences.contains("PremiumKey"))
        assertEquals(View.VISIBLE, removeAds.visibility)

        // onPurchaseRevoked writes PremiumKey false and hides the button; onPurchaseGranted writes
        // true and shows it again.
        menu.onPurchaseRevoked()
        assertFalse(app.sharedPreferences.getBoolean("PremiumKey", true))
        assertEquals(View.GONE, removeAds.visibility)
        menu.onPurchaseGranted()
        assertTrue(app.sharedPreferences.getBoolean("PremiumKey", false))
        assertEquals(View.VISIBLE, removeAds.visibility)

        // A saved PremiumKey of false hides the button on the next launch and sets premiumUnlocked
        // false.
        prefs("PremiumKey" to false)
        assertEquals(View.GONE, launch().findViewById<View>(R.id.iv_removeads).visibility)
        assertFalse(app.premiumUnlocked)
    }

    @Test
    fun backOpensMoreAppsAndOnlyExitClosesTheMenu() {
        val menu = launch()
        // Back starts the more-apps dialogue for a result, with OFFLINE false while a network is
        // present.
        menu.onBackPressed()
        val started = shadowOf(menu).nextStartedActivityForResult.intent
        assertEquals(MoreApplicationsDialogue::class.java.name, started.component!!.className)
        assertFalse(started.getBooleanExtra("OFFLINE", true))
        // Result code 556, the one Cancel sets, keeps the menu open; 555, the one Exit sets,
        // finishes it.
        shadowOf(menu).receiveResult(started, 556, Intent())
        assertFalse(menu.isFinishing)

        offline()
        menu.onBackPressed()
        val again = shadowOf(menu).nextStartedActivityForResult.intent
        assertTrue(again.getBooleanExtra("OFFLINE", false))
        shadowOf(menu).receiveResult(again, 555, Intent())
        assertTrue(menu.isFinishing)
    }
}
