/*
 * Feeds a RecyclerView from an internal list that setContacts replaces as a whole, redrawing every
 * row. Each item's view type chooses the layout in onCreateViewHolder and the branch in bind: type
 * 1 shows name and number and reports taps to the listener, while any other type gets the loading
 * layout.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R

class ContactListAdapter(
    private val selectListener: ContactEventListener
) : RecyclerView.Adapter<ContactListAdapter.ContactViewHolder>() {

    fun getSelectListener(): ContactEventListener {return selectListener;}



    private var inflater: LayoutInflater? = null
    private val contacts = mutableListOf<ContactItem>()

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int)
    {
        holder.bind(contacts[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        // The inflater is taken again from the parent's context on each call, and the !! below
        // depends on this assignment.
        inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            1 ->
                {
                    val view = inflater!!.inflate(R.layout.item_contact_list_contact, parent, false)
                    ContactViewHolder(
                        view
                    )
                }
            else -> {
                val view = inflater!!.inflate(R.layout.item_contact_list_contacts_is_loading, parent, false)
                ContactViewHolder(
                    view
                )
            }
        }
    }

    override fun getItemCount(): Int {
        // An empty list gives 0 rows and no placeholder is added here, so a loading row appears
        // only if the list holds a type 2 item.
        return if (contacts.isEmpty()) 0 else contacts.size
    }

    override fun getItemViewType(position: Int): Int {
        return contacts[position].getViewType()
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list have
     * no effect until setContacts is called again.
     */
    fun setContacts(list: List<ContactItem>) {
        contacts.clear()
        contacts.addAll(list)
        notifyDataSetChanged()
    }


    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(contact: ContactItem) {
            if (contact.getViewType() == 1)
            {

                itemView.findViewById<TextView>(R.id.item_contact_list_contact_name).text = contact.getDisplayName()
                itemView.findViewById<TextView>(R.id.item_contact_list_contact_number).text = contact.getDisplayNumber()

                // The click handler is replaced on every bind, so a recycled view reports the
                // contact it was bound to last.
                itemView.setOnClickListener {
                    getSelectListener().onContactEvent(contact)
                }
            }
            else if (contact.getViewType() == 2)
            {
                // Only type 2 sets this text; other non-1 types get the loading layout with no
                // text set.
                itemView.findViewById<TextView>(R.id.item_contact_list_contact_loading_txtv_info).text = "КОНТАКТЫ В ПРОЦЕССЕ ЗАГРУЗКИ..."

            }
        }
    }
}
