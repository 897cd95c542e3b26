/*
 * Robolectric tests that launch HomeActivity from the app's launcher intent and drive its
 * features: the add dialog, the rows of the saved-link list, and the toolbar's rate, share and
 * policy items. Each test checks the intents the activity starts, the toasts it shows and the
 * names the list adapter holds. start() sets the controller that every helper reads, and
 * tearDown() ends that activity, so each test calls start() first. Links needed at launch are
 * inserted through LinkRepository before start().
 */
package com.alpha.chatlinkgenerator

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alpha.chatlinkgenerator.db.ChatLink
import com.alpha.chatlinkgenerator.db.LinkRepository
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Each feature of the app driven from HomeActivity, started by its launcher intent. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned only in start(); tearDown() would throw on this lateinit if a test never called
     * start().
     */
    private lateinit var controller: ActivityController<HomeActivity>
    /**
     * Re-read on each access, so helpers always reach the activity of the current controller.
     */
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<ListView>(R.id.list_custom)

    @After
    fun tearDown() {
        // Drives the activity through the rest of its lifecycle so that none outlives its test.
        controller.pause().stop().destroy()
    }

    private fun start() {
        // The !! makes the test fail if the package declares no launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume and makes the activity visible, so its views and
        // menu exist when the test body runs.
        controller = Robolectric.buildActivity(HomeActivity::class.java, launch).setup()
    }

    /** Idles the main looper until [check] holds: inserts and queries run on other threads. */
    private fun waitUntil(check: () -> Boolean) {
        // Gives up after 300 rounds of idle, check and a 10 ms sleep, which is at least about
        // three seconds.
        repeat(300) {
            // Runs the tasks posted to the main thread, where the results of background work reach
            // the views.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * A missing adapter counts as an empty list; each item must be a ChatLink or the cast throws.
     */
    private fun names() = (0 until (list.adapter?.count ?: 0)).map { (list.adapter.getItem(it) as ChatLink).name }

    private fun row(name: String): View {
        waitUntil { name in names() }
        // A null convertView makes the adapter inflate a new row, whose buttons the tests then
        // click.
        return list.adapter.getView(names().indexOf(name), null, list)
    }

    private fun openDialog(): View {
        activity.findViewById<View>(R.id.buttonAdd).performClick()
        // Lets the dialog's fragment transaction commit before the lookup by tag; requireView()
        // throws if the dialog's view was never created.
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentByTag("ShareDialog") as ShareDialog).requireView()
    }

    /** Types [number] into a newly opened dialog; returns the dialog and the field's formatted text. */
    private fun typeNumber(number: String): Pair<View, String> {
        val dialog = openDialog()
        dialog.findViewById<EditText>(R.id.phoneId).setText(number)
        // Read back after setText because the field may reformat the number; tests use this text
        // as the name of the saved row.
        return dialog to dialog.findViewById<EditText>(R.id.phoneId).text.toString()
    }

    /**
     * A share goes out wrapped in a chooser, so the text sits in the inner intent under
     * EXTRA_INTENT; the result is null if nothing was started.
     */
    private fun startedText(): String? =
        shadowOf(activity).nextStartedActivity?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun startShowsSavedLinksMenuAndAd() {
        // Inserted before launch so the list's first load can find it; row() still waits, since
        // the insert may finish later.
        LinkRepository.insertNewLink(ChatLink("Alice", "+49 30 1234"), app)
        start()
        row("Alice")
        assertNotNull(activity.findViewById<AdView>(R.id.adViewFilter))
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_policy))
    }

    @Test
    fun typedNumberOpensChatSavesAndCloses() {
        start()
        // Expected link: the digits 00442079460018 with leading zeros removed give 442079460018.
        val (dialog, name) = typeNumber("0044 20 7946 0018")
        dialog.findViewById<View>(R.id.buttonShareWhatsapp).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://wa.me/442079460018", opened.dataString)
        row(name)
        // Opening the chat also dismisses the dialog.
        assertNull(activity.supportFragmentManager.findFragmentByTag("ShareDialog"))
    }

    @Test
    fun emptyOrNonPhoneFieldOnlyWarns() {
        start()
        val dialog = openDialog()
        // Both inputs must give the same toast and start nothing; nextStartedActivity removes what
        // it returns, so each round sees only its own clicks.
        for (text in listOf("", "not a number")) {
            dialog.findViewById<EditText>(R.id.phoneId).setText(text)
            dialog.findViewById<View>(R.id.buttonShareWhatsapp).performClick()
            dialog.findViewById<View>(R.id.buttonShareAll).performClick()
            assertEquals("Enter valid phone number!", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun typedNumberSharesLink() {
        start()
        val (dialog, name) = typeNumber("5550100")
        dialog.findViewById<View>(R.id.buttonShareAll).performClick()
        // Share text is "Click to chat with " plus the name, a blank line, then the link built
        // from the digits.
        assertEquals("Click to chat with $name\n\nhttps://wa.me/5550100", startedText())
        row(name)
    }

    @Test
    fun pasteTakesOnlyPhoneNumbers() {
        start()
        val dialog = openDialog()
        val phone = dialog.findViewById<EditText>(R.id.phoneId)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("n", "+15550101"))
        dialog.findViewById<View>(R.id.imageButtonPaste).performClick()
        val pasted = phone.text.toString()
        // Only digits are compared, since the field may add formatting; "+15550101" keeps
        // 15550101.
        assertEquals("15550101", pasted.filter { it.isDigit() })
        clipboard.setPrimaryClip(ClipData.newPlainText("n", "hello"))
        dialog.findViewById<View>(R.id.imageButtonPaste).performClick()
        // Pasting text with no number leaves the field as it was.
        assertEquals(pasted, phone.text.toString())
    }

    /** The device's contacts provider, which answers the picked URI with one contact. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, projection, selection and sort, and always answers one row: Bob with
         * number "+1 555 0102".
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
                .apply { addRow(arrayOf("Bob", "+1 555 0102")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun pickedContactIsSavedAndShared() {
        Robolectric.buildContentProvider(Contacts::class.java).create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        start()
        val dialog = openDialog()
        dialog.findViewById<View>(R.id.button_pick_contact).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.type)
        // Delivers the pick result as if the user chose a contact; the provider ignores which data
        // row the URI names.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        row("Bob")
        // "+1 555 0102" reduces to the digits 15550102, which also form the shared link below.
        assertEquals("15550102", dialog.findViewById<TextView>(R.id.phoneId).text.toString().filter { it.isDigit() })
        dialog.findViewById<View>(R.id.buttonShareAll).performClick()
        assertEquals("Click to chat with Bob\n\nhttps://wa.me/15550102", startedText())
    }

    @Test
    fun duplicateWarnsAndKeepsOneRow() {
        start()
        lateinit var name: String
        // Adds the same number twice through the dialog; the second add must be refused.
        repeat(2) {
            val typed = typeNumber("5550103")
            name = typed.second
            typed.first.findViewById<View>(R.id.buttonShareWhatsapp).performClick()
            row(name)
        }
        // The duplicate warning may only come after background work, so the test polls for it
        // instead of reading it once.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Contact is already in list!" }
        // The refused add must not create a second row with the same name.
        assertEquals(1, names().count { it == name })
    }

    @Test
    fun rowOpensChat() {
        LinkRepository.insertNewLink(ChatLink("Carol", "0 555 0104"), app)
        start()
        row("Carol").findViewById<View>(R.id.whatsapp).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // "0 555 0104" loses its spaces and leading zero, which gives 5550104.
        assertEquals("https://wa.me/5550104", opened.dataString)
    }

    @Test
    fun rowSharesLink() {
        LinkRepository.insertNewLink(ChatLink("Dave", "5550105"), app)
        start()
        row("Dave").findViewById<View>(R.id.share).performClick()
        assertEquals("Click to chat with Dave\n\nhttps://wa.me/5550105", startedText())
    }

    @Test
    fun rowDeletes() {
        LinkRepository.insertNewLink(ChatLink("Erin", "5550106"), app)
        start()
        row("Erin").findViewById<View>(R.id.delete).performClick()
        // Deletion finishes off the main thread, so the test waits for the name to leave the list.
        waitUntil { "Erin" !in names() }
    }

    @Test
    fun rateOpensStoreAppOrWebPage() {
        start()
        // With activity checking on, starting an intent that no activity resolves throws, so only
        // registered intents can be started.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        // Only the web page resolves at this point, so rating must fall back to it.
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo())
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        // Once the store URI resolves, it is the one that rating starts.
        assertEquals(market.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun shareAppOpensChooser() {
        start()
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        // The app's share item wraps its text in a chooser titled "Share Via".
        assertEquals("Share Via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.endsWith("details?id=com.alpha.chatlinkgenerator"))
    }

    @Test
    fun policyLoadsBundledPageAndToastsErrors() {
        start()
        shadowOf(activity).clickMenuItem(R.id.action_policy)
        // Builds the policy screen from the intent that the menu item started.
        val policy = Robolectric.buildActivity(Policy::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The WebView is expected to be the only content child, set as the content view directly.
        val web = policy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/privacy_cg.html", shadowOf(web).lastLoadedUrl)
        assertTrue(policy.assets.open("privacy_cg.html").reader().readText().contains("wa.me"))
        // Simulates a load failure; the page's client must show the error description in a toast.
        shadowOf(web).webViewClient.onReceivedError(web, -2, "net::ERR_FAILED", shadowOf(web).lastLoadedUrl)
        assertEquals("net::ERR_FAILED", ShadowToast.getTextOfLatestToast())
    }
}
