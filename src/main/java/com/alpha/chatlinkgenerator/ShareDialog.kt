/*
 * A bottom sheet that turns a phone number into a wa.me chat link and shares it, either with
 * WhatsApp directly or through the system share chooser. The number can be typed, pasted from the
 * clipboard or picked from contacts, and it ends up in phoneView. chatLink holds the ChatLink in
 * use: a contact pick sets it, and otherwise setChatLink builds it from the field text at share
 * time. Each new ChatLink is queued for storage with LinkRepository. phoneView is only assigned in
 * onViewCreated, so clicks and pick results depend on that having run first.
 */
package com.alpha.chatlinkgenerator

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.alpha.chatlinkgenerator.db.ChatLink
import com.alpha.chatlinkgenerator.db.LinkRepository
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ShareDialog : BottomSheetDialogFragment(), View.OnClickListener {
    /**
     * Opens the contact picker limited to phone entries through the Phone content type, so the
     * returned Uri names a phone data row and the callback can read its NUMBER column; a cancelled
     * pick or a missing intent yields null.
     */
    class PickContact : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return if (resultCode != Activity.RESULT_OK || intent == null) null else intent.data
        }
    }

    /**
     * Registered as a property initialiser, that is while the fragment is constructed, which is
     * before it is started as registerForActivityResult requires; only the first row of the picked
     * Uri is read.
     */
    private val mPickContact: ActivityResultLauncher<Void?> = registerForActivityResult(PickContact()) { uri: Uri? ->
        // Handle the returned Uri
        if (uri != null) {
            // If the fragment has no activity when the result arrives, c stays null and the pick
            // is dropped.
            val c: Cursor? = if (activity != null && activity!!.contentResolver != null) {
                requireActivity().contentResolver.query(uri, null, null, null, null)
            } else {
                null
            }
            try {
                if (c != null && c.moveToFirst()) {
                    val name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))
                    val number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    Log.d(Utils.TAG, "onActivityResult: $name")
                    saveNewName(name, number)
                }
            } finally {
                // The finally block closes the cursor even when reading a column throws.
                c?.close()
            }
        }
    }

    lateinit var phoneView: EditText
    /**
     * Once non-null, this value makes setChatLink keep it instead of rebuilding from the field, so
     * a picked contact is what gets shared.
     */
    var chatLink: ChatLink? = null

    /**
     * Queues the insert and returns at once; a pair of number and name that is already stored is
     * reported only by the INSERT_DUPLICATE broadcast.
     */
    private fun saveNewName(name: String, number: String) {
        Log.i(Utils.TAG, "onActivityResult: $number")
        chatLink = ChatLink(name, number)
        context?.let { LinkRepository.insertNewLink(chatLink!!, it) }
        phoneView.setText(number)
    }

    private fun addItem() {
        // Cleared before picking, so a cancelled pick leaves the next share to build the link from
        // the typed text.
        chatLink = null
        mPickContact.launch(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.share_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        phoneView = view.findViewById(R.id.phoneId)
        // The watcher adds separators as the user types; ChatLink keeps only digits when building
        // the link, so the formatting never reaches the URL.
        phoneView.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        view.findViewById<View>(R.id.imageButtonPaste)
            .setOnClickListener(this)
        view.findViewById<View>(R.id.button_pick_contact)
            .setOnClickListener(this)
        view.findViewById<View>(R.id.buttonShareWhatsapp)
            .setOnClickListener(this)
        view.findViewById<View>(R.id.buttonShareAll)
            .setOnClickListener(this)
    }

    /**
     * matches() requires the whole text to fit the pattern, so a clip that has words around a
     * number is rejected.
     */
    private fun isValidMobile(phone: CharSequence): Boolean {
        return Patterns.PHONE.matcher(phone).matches()
    }

    private fun paste() {
        try {
            val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only plain-text clips are considered; any other clip, or a clip that fails the phone
            // check, leaves the field unchanged without telling the user.
            if (clipboard.hasPrimaryClip() && clipboard.primaryClipDescription!!
                            .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
            ) {
                val item = clipboard.primaryClip!!.getItemAt(0)
                val pasteData = item.text
                if (pasteData != null && isValidMobile(pasteData)) {
                    Log.i(Utils.TAG, "Paste $pasteData")
                    phoneView.setText(pasteData)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The field text serves as both name and number, so the shared message reads "Click to chat
     * with" followed by the number. Empty or non-matching text leaves chatLink null, and the
     * callers show a toast for that.
     */
    private fun setChatLink() {
        if (chatLink == null) {
            if (!TextUtils.isEmpty(phoneView.text)) {
                if (Patterns.PHONE.matcher(phoneView.text).matches()) {
                    chatLink = ChatLink(phoneView.text.toString(), phoneView.text.toString())
                    context?.let { LinkRepository.insertNewLink(chatLink!!, it) }
                }
            }
        }
    }

    private fun shareWhatsApp() {
        setChatLink()
        if (chatLink != null) {
            // The URL comes from the link getter, so it always reflects the current number;
            // dismiss only runs if startActivity returns without throwing.
            val sharePrivateWhatsApp = Intent(Intent.ACTION_VIEW, Uri.parse(chatLink!!.link))
            startActivity(sharePrivateWhatsApp)
            dismiss()
        }else{
            Toast.makeText(context,"Enter valid phone number!",Toast.LENGTH_LONG).show()
        }
    }

    private fun shareAll() {
        setChatLink()
        if (chatLink != null) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            // The message is the name, a blank line, then the link.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Click to chat with " + chatLink!!.name + "\n\n" + chatLink!!.link)
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, null))
            dismiss()
        }else{
            Toast.makeText(context,"Enter valid phone number!",Toast.LENGTH_LONG).show()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonShareWhatsapp -> shareWhatsApp()
            R.id.button_pick_contact -> addItem()
            R.id.buttonShareAll -> shareAll()
            R.id.imageButtonPaste -> paste()
            else -> System.out.print("clicked id not implemented")
        }
    }
}
