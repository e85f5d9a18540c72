/*
 * Lists chat messages loaded from the default Realm, kept in ascending id order and windowed at
 * the high end of the id range. Construction loads the newest 20 records. reloadMessages reloads
 * while keeping at least the current count, and prependMessages inserts a page of records at the
 * top for earlier history. Each row is drawn as one side or the other depending on whether its
 * type is 1.
 */
package com.syvarix.syvarix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.MessageRecord
import io.realm.Realm
import org.joda.time.DateTime

class MessageAdapter : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {
    private var messages: MutableList<MessageRecord>

    /**
     * Returns the id of the first list item, which after sorting is the lowest id held, or -1 when
     * the list is empty.
     */
    val lastMessageId: Int
        get() {
            return if (messages.firstOrNull() != null) {
                messages.firstOrNull()!!.id
            } else {
                -1
            }
        }

    /**
     * This is -1 when the list is empty.
     */
    val lastIndex: Int
        get() {
            return messages.size - 1
        }

    init {
        messages = ArrayList()
        // copyFromRealm detaches the records, so they stay readable after use closes the Realm
        // instance.
        messages = Realm.getDefaultInstance().use { r ->
            val all = r.where(MessageRecord::class.java).findAll()?.let { query ->
                r.copyFromRealm(query)
            } ?: listOf<MessageRecord>()
            // Sorting by ascending id and then calling takeLast keeps the 20 highest ids, oldest
            // first, or fewer if the table holds fewer.
            all.sortedWith(MessageIdComparatorA()).takeLast(20).toMutableList()
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(messages[position])
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(msg: MessageRecord) {
            // Type 1 fills the from views and blanks the to views, and any other type does the
            // reverse. INVISIBLE keeps the layout space, and clearing the text stops a recycled
            // row from showing old content.
            itemView.findViewById<TextView>(R.id.date_from)?.setVisibility(if (msg.type == 1) View.VISIBLE else View.INVISIBLE)
            itemView.findViewById<TextView>(R.id.chat_time_from)?.setVisibility(if (msg.type == 1) View.VISIBLE else View.INVISIBLE)
            itemView.findViewById<TextView>(R.id.date_to)?.setVisibility(if (msg.type != 1) View.VISIBLE else View.INVISIBLE)
            itemView.findViewById<TextView>(R.id.chat_time_to)?.setVisibility(if (msg.type == 1) View.INVISIBLE else View.VISIBLE)
            itemView.findViewById<TextView>(R.id.date_from)?.setText(if (msg.type == 1) msg.message + "\n" else "")
            itemView.findViewById<TextView>(R.id.chat_time_from)
                ?.setText(if (msg.type == 1) DateTime(msg.timestamp).toString("dd MMM. HH:mm") else "")
            itemView.findViewById<TextView>(R.id.date_to)?.setText(if (msg.type != 1) msg.message + "\n" else "")
            itemView.findViewById<TextView>(R.id.chat_time_to)
                ?.setText(if (msg.type != 1) DateTime(msg.timestamp).toString("dd MMM. HH:mm") else "")
        }
    }

    fun reloadMessages() {
        messages = Realm.getDefaultInstance().use { r ->
            val all = r.where(MessageRecord::class.java).findAll()?.let { query ->
                r.copyFromRealm(query)
            } ?: listOf<MessageRecord>()
            // The window never shrinks: with 35 rows shown after prepends it takes the last 35,
            // and with 12 it takes 20.
            all.sortedWith(MessageIdComparatorB()).takeLast(
                if (messages.size > 20) messages.size else 20
            ).toMutableList()
        }
        notifyDataSetChanged()
    }

    fun prependMessages(new_messages: List<MessageRecord>) {
        // To keep the list ascending by id, new_messages should be in ascending order and below
        // the current first id. The adapter reports positions 0 to new_messages.size - 1 as
        // inserted.
        messages.addAll(0, new_messages)
        notifyItemRangeInserted(0, new_messages.size)
    }
}
