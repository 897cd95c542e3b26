/*
 * Binds a fixed list of ChatLink items to rows that show a name and three image buttons. The
 * adapter itself is the click listener for every view in a row. Each view's tag holds its row
 * position, and onClick uses that position to pick the ChatLink and then opens its link, shares it
 * as text, or asks LinkRepository to delete it. The list is never changed here; HomeActivity
 * builds a new adapter whenever it reloads the data.
 */
package com.alpha.chatlinkgenerator

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView

import com.alpha.chatlinkgenerator.db.ChatLink
import com.alpha.chatlinkgenerator.db.LinkRepository

class NamesAdapter(private val context: Context, private val chatLinks: List<ChatLink>) :
    BaseAdapter(), View.OnClickListener {
    /**
     * The id is just the position, so ids are not stable across list changes.
     */
    override fun getItemId(n: Int): Long {
        return n.toLong()
    }

    override fun getItem(n: Int): ChatLink {
        return chatLinks[n]
    }

    override fun getCount(): Int {
        return chatLinks.size
    }

    /**
     * A recycled convertView reuses its cached ViewHolder. Only a fresh row is inflated, with
     * attachToRoot false so the ListView can attach it itself.
     */
    override fun getView(pos: Int, convertView: View?, viewGroup: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view: View? = null
        val holder: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.content_custom_list, viewGroup, false)
            holder = ViewHolder()
            holder.name = view.findViewById(R.id.title)
            holder.whatsapp = view.findViewById(R.id.whatsapp)
            holder.share = view.findViewById(R.id.share)
            holder.delete = view.findViewById(R.id.delete)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // Listeners and tags are set on every bind, not only on inflation, because a recycled row
        // can show a different position. Without the new tags, a click would act on the link of
        // the row that last used these views.
        holder.name.setOnClickListener(this)
        holder.whatsapp.setOnClickListener(this)
        holder.share.setOnClickListener(this)
        holder.delete.setOnClickListener(this)

        holder.name.tag = pos
        holder.whatsapp.tag = pos
        holder.share.tag = pos
        holder.delete.tag = pos

        holder.name.text = chatLinks[pos].name

        // Returns the recycled view when there is one, otherwise the newly inflated one.
        return convertView ?: view!!
    }

    override fun onClick(view: View) {
        // The position comes from the tag set in getView. A tap on the name text view falls to the
        // else branch, which only prints.
        val pos = view.tag as Int
        when (view.id) {
            R.id.whatsapp -> shareWhatsApp(chatLinks[pos])
            R.id.share -> shareAll(chatLinks[pos])
            R.id.delete -> delete(chatLinks[pos])
            else -> print("clicked id not implemented")
        }
    }

    private fun shareWhatsApp(chatLink: ChatLink) {
        // Opens the stored link with ACTION_VIEW in whichever app handles that URI.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(chatLink.link))
        this.context.startActivity(intent)
    }

    private fun shareAll(chatLink: ChatLink) {
        val shareInt = Intent()
        shareInt.action = Intent.ACTION_SEND
        shareInt.putExtra(
            Intent.EXTRA_TEXT,
            "Click to chat with ${chatLink.name}\n\n${chatLink.link}"
        )
        shareInt.type = "text/plain"
        // The chooser has a null title, so the system's default title is used.
        this.context.startActivity(Intent.createChooser(shareInt, null))
    }

    private fun delete(chatLink: ChatLink) {
        Log.i(Utils.TAG, "delete: ${chatLink.name}")
        // Only the repository is told to delete. The row stays on screen until the activity
        // rebuilds the adapter with a fresh list.
        LinkRepository.deleteLink(chatLink, context)
    }

    // ViewHolder caches the row's view references
    private class ViewHolder {
        lateinit var name: TextView
        lateinit var whatsapp: ImageButton
        lateinit var share: ImageButton
        lateinit var delete: ImageButton
    }
}
