/*
 * Shows the saved chat links in a list and keeps that list current while the screen is in front,
 * and also hosts a banner ad and menu actions for rating, sharing and the policy page. Each
 * refresh goes through updateList. It reads the links from LinkRepository, and a one-shot observer
 * passes the first list it gets to showItems, which swaps in a new NamesAdapter. UpdateReceiver is
 * registered in onResume and unregistered in onPause, so local broadcasts reload the list or show
 * a duplicate warning only while the activity is resumed.
 */
package com.alpha.chatlinkgenerator

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alpha.chatlinkgenerator.db.ChatLink
import com.alpha.chatlinkgenerator.db.LinkRepository
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class HomeActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    /**
     * Kept as a field so that the instance registered in onResume is the same one unregistered in
     * onPause. It is created on the first resume and reused after that.
     */
    lateinit var updateReceiver: UpdateReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        listView = findViewById(R.id.list_custom)
        findViewById<View>(R.id.buttonAdd).setOnClickListener {
            ShareDialog().show(supportFragmentManager, "ShareDialog")
        }

        // First load of the list. onResume loads it again each time the activity returns to the
        // foreground.
        updateList()

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) {
            // Initialization complete
        }

        // The banner ad request is built with default settings and loaded into the layout's
        // AdView.
        val mAdView = findViewById<AdView>(R.id.adViewFilter)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)


    }

    private fun rateApp() {
        // Tries the store app's market scheme first. If no activity handles that URI, the
        // ActivityNotFoundException branch opens the web store page for the same package id
        // instead.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }

    }

    private fun shareApp() {
        // The store link in this text names the package directly, while rateApp builds its link
        // from packageName.
        val msg =
            "Chatlink Generator for WhatsApp\n\nhttps://play.google.com/store/apps/details?id=com.alpha.chatlinkgenerator"
        ShareCompat.IntentBuilder(this)
            .setType("text/plain")
            .setChooserTitle("Share Via")
            .setText(msg).startChooser()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {

            // Each handled item returns true to mark the selection as consumed. Any unknown id
            // falls through to the superclass.
            R.id.action_rate -> {
                rateApp()
                true
            }
            R.id.action_share -> {
                shareApp()
                true
            }
            R.id.action_policy -> {
                startActivity(Intent(this, Policy::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * It is an inner class so it can call the enclosing activity's updateList. A change broadcast
     * reloads the list, while a duplicate-insert broadcast only shows a toast and leaves the list
     * as it is.
     */
    inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Utils.CHATLINK_UPDATED) {
                Log.i(Utils.TAG, "CHATLINK_UPDATED broadcast")
                updateList()
            } else if (intent.action == Utils.INSERT_DUPLICATE) {
                Toast.makeText(context, "Contact is already in list!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The guard stops a lateinit access error if the receiver was never created.
        if (::updateReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(updateReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!::updateReceiver.isInitialized) {
            updateReceiver = UpdateReceiver()
        }
        // The filter holds exactly the two actions that onReceive tests for.
        val filter = IntentFilter(Utils.CHATLINK_UPDATED)
        filter.addAction(Utils.INSERT_DUPLICATE)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateReceiver, filter)
        // Broadcasts sent while paused were never received, so the list is reloaded on every
        // resume.
        updateList()
    }

    fun showItems(chatLinks: List<ChatLink>) {
        Log.i(Utils.TAG, "showItems: ${chatLinks.size}")
        // Setting a new adapter resets the scroll position, so the top visible row is saved first.
        // For example, if row 7 was at the top, setSelection(7) brings it back after the swap.
        val top = listView.firstVisiblePosition
        listView.adapter = NamesAdapter(this, chatLinks)
        listView.setSelection(top)
    }

    fun updateList() {
        val links = LinkRepository.allLinks(this)
        // The observer removes itself after the first value. Each updateList call therefore causes
        // exactly one refresh, and repeated calls do not pile up observers tied to this activity's
        // lifecycle.
        links.observe(this, object : Observer<List<ChatLink>> {
            override fun onChanged(value: List<ChatLink>) {
                showItems(value)
                links.removeObserver(this)
            }
        })
    }

}
