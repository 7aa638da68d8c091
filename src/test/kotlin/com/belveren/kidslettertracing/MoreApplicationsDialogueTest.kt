/*
 * Checks the more-apps dialogue started as Back on the menu starts it: the grid filled by the
 * background load, taps that open a store link only while online, a load dropped when the screen
 * is destroyed, and the result codes of its buttons. The list loads off the main thread, so open
 * polls until items arrive or ten seconds pass.
 */
package com.belveren.kidslettertracing

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MoreApplicationsDialogueTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication

    /** Opens the dialogue as Back on the menu does and waits until its list is loaded. */
    private fun open(): MoreApplicationsDialogue {
        val menu = Robolectric.buildActivity(MainMenu::class.java).setup().get()
        menu.onBackPressed()
        val intent = shadowOf(menu).nextStartedActivityForResult.intent
        assertFalse(intent.getBooleanExtra("OFFLINE", true))
        val dialogue = Robolectric.buildActivity(MoreApplicationsDialogue::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Each pass sleeps 10 ms for the background work, then idles the main looper so the result
        // can be posted into the list; after the deadline the loop stops, and the test's
        // assertions fail instead of hanging.
        while (dialogue.moreApplicationItems.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Clears the intents started during setup, so nextStartedActivity later returns only the
        // one a tap starts.
        shadowOf(dialogue).clearNextStartedActivities()
        return dialogue
    }

    private fun tap(dialogue: MoreApplicationsDialogue, position: Int) = dialogue.gvMoreAppsGV.let {
        // Builds a fresh cell through the adapter and passes it to performItemClick, which runs
        // the grid's item-click listener for that position.
        it.performItemClick(it.adapter.getView(position, null, it), position, 0)
    }

    @Test
    fun gridFillsFromTheShippedListAndTapsOpenTheStoreOnlyOnline() {
        val dialogue = open()
        // The shipped arrays give the grid two items.
        assertEquals(2, dialogue.gvMoreAppsGV.count)
        tap(dialogue, 1)
        val store = shadowOf(dialogue).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/dev?id=1234567890123456789", store.dataString)

        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        tap(dialogue, 0)
        assertNull(shadowOf(dialogue).nextStartedActivity)
        assertEquals("No Internet!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun closingWhileTheListLoadsDropsTheLoad() {
        // The screen is created and destroyed at once; 50 passes of about 10 ms give any pending
        // load time to post, and the list must still be empty.
        val controller = Robolectric.buildActivity(MoreApplicationsDialogue::class.java).create()
        controller.destroy()
        repeat(50) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(controller.get().moreApplicationItems.isEmpty())
    }

    @Test
    fun exitAndCancelSetTheirResultsAndBackDoesNothing() {
        val dialogue = open()
        // Back is ignored; Cancel sets 556 and Exit sets 555, and each finishes its screen.
        dialogue.onBackPressed()
        assertFalse(dialogue.isFinishing)
        dialogue.findViewById<View>(R.id.btnCancel).performClick()
        assertEquals(556, shadowOf(dialogue).resultCode)
        assertTrue(dialogue.isFinishing)
        val other = open()
        other.findViewById<View>(R.id.btnExit).performClick()
        assertEquals(555, shadowOf(other).resultCode)
        assertTrue(other.isFinishing)
    }
}
