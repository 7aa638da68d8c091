/*
 * Drives the tracing screen under Robolectric with native graphics, so strokes can be read back as
 * real pixels. Each test reaches the screen as a user does: it opens the menu, clicks a mode
 * button and starts the intent the menu fired. Drawables are then checked through their shadows'
 * resource ids, speech through the TextToSpeech shadow and ad views through their state strings.
 * Every helper uses the same application instance, so its counter, sound and premium fields carry
 * over between openings within one test.
 */
package com.belveren.kidslettertracing

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

/**
 * Native graphics mode makes drawing into a Bitmap produce pixels that getPixel can read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * A getter, so each access fetches the current test's application; the cast requires the
     * application class to be MainTTSApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication

    /** Starts the tracing screen as the menu button with that id does, and waits for the first target. */
    private fun open(buttonId: Int = R.id.iv_capital): ActivityController<MainActivity> {
        val menu = Robolectric.buildActivity(MainMenu::class.java).setup().get()
        menu.findViewById<View>(buttonId).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // idleFor advances the paused main looper by 300 ms, so posts delayed up to that time run,
        // including the display of the first target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return controller
    }

    /**
     * Reads which resource id the view's drawable was created from, so tests compare ids rather
     * than pixels.
     */
    private fun image(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /** A horizontal finger stroke across the drawing at y = 100. */
    private fun stroke(a: MainActivity) {
        val t = SystemClock.uptimeMillis()
        // All three events share the down time and event time t, and x goes 50, 150, 250 at y =
        // 100, so column x = 150 lies in the middle of the stroke.
        listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 250f)
            .forEach { (action, x) -> a.drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100f, 0)) }
    }

    /**
     * Renders the drawing view into a fresh bitmap of its own size, which holds the committed
     * strokes plus any path still in progress.
     */
    private fun drawn(a: MainActivity) = Bitmap.createBitmap(a.drawing.width, a.drawing.height, Bitmap.Config.ARGB_8888)
        .also { a.drawing.draw(Canvas(it)) }

    /** How many pixels of the column under the stroke are painted. */
    private fun strokeWidth(a: MainActivity) = drawn(a).let { b -> (0 until b.height).count { Color.alpha(b.getPixel(150, it)) != 0 } }

    @Test
    fun eachModeShowsItsTitleAndTargetsAndWordsUseTheLargeBrush() {
        // Each triple is the menu button, the title drawable it should produce and the drawable of
        // its first target.
        val modes = listOf(
            Triple(R.id.iv_capital, R.drawable.ic_capital_normal, R.drawable.ic_trac_cap_a),
            Triple(R.id.iv_small, R.drawable.ic_small_normal, R.drawable.ic_trac_small_a),
            Triple(R.id.iv_number, R.drawable.ic_number_normal, R.drawable.ic_trac_num_0),
            Triple(R.id.iv_three_letters, R.drawable.ic_3letters_normal, R.drawable.ic_word_cat))
        // Each mode opens a fresh screen and draws the same stroke, then keeps the MODE extra the
        // menu put in the intent and the painted column height.
        val opened = modes.map { (button, title, first) ->
            val a = open(button).get()
            assertEquals(title, image(a.ivTitle))
            assertEquals(first, image(a.ivCover))
            stroke(a)
            a.intent.getStringExtra("MODE") to strokeWidth(a)
        }
        assertEquals(listOf("CAPITAL", "SMALL", "NUMBER", "3LETTERS"), opened.map { it.first })
        val widths = opened.map { it.second }
        // Comparing the set of the first three widths with a one-element set checks that capitals,
        // small letters and numbers share one brush width; the word mode's width must be larger.
        assertEquals(setOf(widths[0]), widths.take(3).toSet())
        assertTrue("word brush ${widths[3]} > ${widths[0]}", widths[3] > widths[0])
    }

    @Test
    fun nextWrapsPrevStopsAndTargetsAreSpokenOnlyWithSoundOn() {
        // English must be available and init must report success before speech is ready, so the
        // listener is fired by hand before the screen opens.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        shadowOf(app.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val a = open().get()
        val tts = shadowOf(app.tts)
        assertEquals("A", tts.lastSpokenText)
        // Starting from A, 25 clicks reach Z, the last of 26 capitals; one more click wraps back
        // to A.
        repeat(25) { a.btnNext.performClick() }
        assertEquals("Z", tts.lastSpokenText)
        assertEquals(R.drawable.ic_trac_cap_z, image(a.ivCover))
        a.btnNext.performClick()
        assertEquals("A", tts.lastSpokenText)
        assertEquals(R.drawable.ic_trac_cap_a, image(a.ivCover))
        // Prev at index 0 keeps the index at 0 rather than wrapping to Z.
        a.btnPrev.performClick()
        assertEquals(0, a.currIndex)
        assertEquals(R.drawable.ic_trac_cap_a, image(a.ivCover))

        // With sound off the target still advances but nothing is spoken; clearing the last spoken
        // text first means the null check covers only this click.
        app.soundEnabled = false
        tts.clearLastSpokenText()
        a.btnNext.performClick()
        assertEquals(R.drawable.ic_trac_cap_b, image(a.ivCover))
        assertNull(tts.lastSpokenText)
    }

    @Test
    fun strokesStayInTheCurrentColourUntilTheTargetChanges() {
        val a = open().get()
        stroke(a)
        shadowOf(Looper.getMainLooper()).idle()
        // The first target is drawn in red, and Next clears the drawing, so the same pixel becomes
        // transparent.
        assertEquals(Color.RED, drawn(a).getPixel(150, 100))
        a.btnNext.performClick()
        assertEquals(Color.TRANSPARENT, drawn(a).getPixel(150, 100))
    }

    @Test
    fun pickingASwatchSetsAnOpaqueBrushAndMovesTheHighlight() {
        val a = open().get()
        val colours = a.findViewById<LinearLayout>(R.id.paint_colors)
        val first = colours.getChildAt(0)
        val second = colours.getChildAt(1)
        assertEquals(R.drawable.toolbar_back, shadowOf(first.background).createdFromResId)
        // Erase mode and 30 percent opacity (alpha 30 * 255 / 100 = 76) are set first, so the
        // check proves that picking a swatch turns erasing off and restores full opacity.
        a.drawing.setErase(true)
        a.drawing.setPaintAlpha(30)
        a.paintClicked(second)
        stroke(a)
        // The swatch's tag holds its colour string, and the stroke pixel must match it exactly.
        assertEquals(Color.parseColor(second.tag.toString()), drawn(a).getPixel(150, 100))
        assertEquals(R.drawable.toolbar_back, shadowOf(second.background).createdFromResId)
        assertNull(first.background)
    }

    @Test
    fun backAndMenuAskBeforeLeaving() {
        val a = open().get()
        a.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The exit dialog shows the exitApp text and holds the close dialog's ad view as the first
        // child of its ads container.
        assertEquals(a.getString(R.string.exitApp), dialog.findViewById<TextView>(R.id.tv_title).text)
        assertSame(a.dlgClose.adView, dialog.findViewById<LinearLayout>(R.id.ll_ads).getChildAt(0))
        // Negative dismisses the dialog and keeps the screen; Positive, reached through the menu
        // button, finishes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(a.isFinishing)

        a.btnMenu.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun adsShowABannerAndAnInterstitialEverySecondOpening() {
        // The first opening sets the counter to 1 and adds a banner; the state strings of both ad
        // views follow the activity's pause, resume and destroy.
        val first = open()
        val a = first.get()
        assertSame(a.bannerAd!!.adView, a.llAds.getChildAt(0))
        assertEquals(1, app.counter)
        first.pause()
        assertEquals("paused", a.bannerAd!!.adView.state)
        assertEquals("paused", a.dlgClose.adView.state)
        first.resume()
        assertEquals("resumed", a.bannerAd!!.adView.state)
        first.pause().stop().destroy()
        assertEquals("destroyed", a.bannerAd!!.adView.state)
        assertEquals("destroyed", a.dlgClose.adView.state)

        // Over four openings the counter goes 1, 0, 1, 0; the second opening only leaves an
        // interstitial loaded, and the fourth shows it as the dialog whose message is Ad.
        open()
        assertEquals(0, app.counter)
        assertNotNull(app.interstitial!!.interstitialAd)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        open()
        open()
        assertEquals(0, app.counter)
        assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // With premiumUnlocked false, even a screen started directly with a MODE extra adds no
        // banner and leaves the counter at 0.
        app.premiumUnlocked = false
        val b = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("MODE", "SMALL")).setup().get()
        assertNull(b.bannerAd)
        assertEquals(0, b.llAds.childCount)
        assertEquals(0, app.counter)
    }
}
