/*
 * Shows a dialogue-sized grid of other applications and opens the store link of a tapped item.
 * onCreate joins key parts from the application object into an AES key and decrypts the stored
 * Base64 value with it. It passes the plain text, or null if decryption fails, to
 * LoadMoreAppsTask. That task runs in a coroutine started on the main dispatcher. The adapter
 * shares the moreApplicationItems list, which starts empty, and onDestroy cancels the load so
 * results are not delivered after teardown.
 */
package com.belveren.kidslettertracing

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.DisplayMetrics
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import java.nio.charset.StandardCharsets
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoreApplicationsDialogue : AppCompatActivity(), AdapterView.OnItemClickListener {
    lateinit var moreAppsAdapter: MoreApplicationsAdapter
    lateinit var gvMoreAppsGV: GridView

    /**
     * Holds the decrypted text, or null when any step of decryption throws; it stays an empty
     * string until onCreate runs.
     */
    var decryptedKey: String? = ""
    val moreApplicationItems = arrayListOf<MoreApplicationImgItm>()
    //Encrypted Key saved in the project (converted to base64 string).
    var encryptedData = "sHkPlLLiGfSPY7C1Z0wknsxCYdaDPXwYHNlieVGc4TvkDW8QjyjA9tfrzQquJvK9kNVgQYKtDjtUftOrurY+aQ=="
    /**
     * Starts as true and is replaced from the OFFLINE intent extra, which also falls back to true
     * when the extra is absent.
     */
    var offline = true
    /**
     * Kept so onDestroy can cancel the loading coroutine.
     */
    private var loadJob: Job? = null

    //Interface Buttons
    lateinit var exitButton: Button
    lateinit var cancelButton: Button

    /**
     * Turns a button index into a result code: 0 sets 555 and 1 sets 556, each with an empty
     * intent, before finishing, so the caller can tell the exit button from the cancel button.
     */
    private inner class ResultClickListener constructor(private val buttonIndex: Int,
                                         private val dialogue: MoreApplicationsDialogue) : View.OnClickListener {
        override fun onClick(view: View) {
            when (buttonIndex) {
                0 -> {
                    val resultIntent = Intent()
                    dialogue.setResult(555, resultIntent)
                    dialogue.finish()
                }
                1 -> {
                    val resultIntent = Intent()
                    dialogue.setResult(556, resultIntent)
                    dialogue.finish()
                }
                else -> throw NullPointerException()
            }
        }
    }

    lateinit var appObject: MainTTSApplication
    var seedTail = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moreapplications_main)
        appObject = applicationContext as MainTTSApplication
        // Concatenates the parts in this fixed order and uses the UTF-8 bytes of the result as the
        // AES key. The combined length must be a valid AES key size, 16, 24 or 32 bytes, or init
        // throws and decryptedKey becomes null.
        val keyAssembly = appObject.keyPart10+appObject.keyPart6+appObject.keyPart9+appObject.keyPart11+appObject.keyPart8 +
                appObject.keyPart2+appObject.keyPart14+appObject.keyPart3+appObject.keyPart4+appObject.keyPart16 +
                appObject.keyPart7+appObject.keyPart12+appObject.keyPart5+appObject.keyPart13+appObject.keyPart1 +
                appObject.keyPart15
        decryptedKey = try {
            val key: Key = SecretKeySpec(keyAssembly.toByteArray(StandardCharsets.UTF_8), "AES")
            // Plain "AES" leaves the mode and padding to the provider's defaults.
            val c = Cipher.getInstance("AES")
            c.init(Cipher.DECRYPT_MODE, key)
            String(c.doFinal(Base64.decode(encryptedData, Base64.DEFAULT)), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            null
        }

        //Obtain whether the app will run online or offline
        offline = intent.getBooleanExtra("OFFLINE", true)
        //Set the grid view and its adapter; the item list starts empty.
        gvMoreAppsGV = findViewById(R.id.MoreAppsGV)
        moreAppsAdapter = MoreApplicationsAdapter(this@MoreApplicationsDialogue, R.layout.moreapplications_items,
                moreApplicationItems)
        gvMoreAppsGV.adapter = moreAppsAdapter
        gvMoreAppsGV.onItemClickListener = this

        //Get the interface Buttons
        exitButton = findViewById(R.id.btnExit)
        exitButton.setOnClickListener(ResultClickListener(0, this))
        cancelButton = findViewById(R.id.btnCancel)
        cancelButton.setOnClickListener(ResultClickListener(1, this))

        //Make this alert dialogue box 95% width and 90% height of the current screen.
        val dimensionDisplayMetrics: DisplayMetrics = this.resources.displayMetrics
        val displayHeight: Int = dimensionDisplayMetrics.heightPixels
        val displayWidth: Int = dimensionDisplayMetrics.widthPixels
        // On a 1080 x 1920 display this gives 1026 x 1728 pixels; toInt drops any fraction.
        window.setLayout((displayWidth * 0.95).toInt(), (displayHeight * 0.90).toInt())

        val task = LoadMoreAppsTask(this@MoreApplicationsDialogue, decryptedKey)
        // A task may only be started once.
        if (task.status != CoroutineTask.Status.PENDING) {
            when (task.status) {
                CoroutineTask.Status.RUNNING -> throw IllegalStateException("Task is already running.")
                CoroutineTask.Status.FINISHED -> throw IllegalStateException("Task has already been executed")
                else -> {}
            }
        }
        task.status = CoroutineTask.Status.RUNNING
        // Work runs on the background dispatcher, results are delivered on the main thread,
        // unless the dialogue has been destroyed first.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            task.onPreExecute()
            val result = withContext(Dispatchers.Default) { task.doInBackground() }
            task.status = CoroutineTask.Status.FINISHED
            task.onPostExecute(result)
        }
    }

    override fun onDestroy() {
        // GlobalScope is not tied to the activity, so this cancel is what stops results from
        // reaching a destroyed dialogue.
        loadJob?.cancel()
        super.onDestroy()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int,
                             id: Long) {
        // The store link opens only when isNetworkAvailable reports a connection; otherwise a
        // non-cancelable alert with a single OK button appears.
        if (appObject.isNetworkAvailable()) {
            // Reads the item back through the adapter at the tapped position and uses its
            // moreApplicationPlayStore string as the URI of an ACTION_VIEW intent.
            val moreAppItem = gvMoreAppsGV.adapter.getItem(position) as MoreApplicationImgItm
            val storeIntent = Intent(Intent.ACTION_VIEW)
            storeIntent.data = Uri.parse(moreAppItem.moreApplicationPlayStore)
            startActivity(storeIntent)
        } else {
            val noInternetAlert = AlertDialog.Builder(this)
            noInternetAlert.setTitle("No Internet!")
            noInternetAlert.setIcon(R.drawable.nointernet)
            noInternetAlert.setMessage("You are not connected to internet.")
            noInternetAlert.setPositiveButton("OK", null)
            noInternetAlert.setCancelable(false)
            noInternetAlert.create().show()
        }
    }
    
    /**
     * The body is empty and super is not called, so the back key does not close the dialogue; in
     * this code the dialogue finishes through the two buttons.
     */
    override fun onBackPressed() {
    }
}
