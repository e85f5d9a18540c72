package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.messagelist

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem
import org.joda.time.format.DateTimeFormat

/**
 * Shows one row per SmsMessageItem. Its folder type doubles as the view type, and 99 is reserved
 * for the loading row.
 */
class MessageListAdapter(
    private val messageListener: ContactEventSender
) : RecyclerView.Adapter<MessageListAdapter.MessageViewHolder>() {

    private var inflater: LayoutInflater? = null
    fun getMessageListener(): ContactEventSender {return messageListener;}

    private val messages = mutableListOf<SmsMessageItem>()

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int)
    {
        holder.bind(messages[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        this.inflater = LayoutInflater.from(parent.context)
        // Any folder type other than 99 uses the message layout.
        return when (viewType) {
            // 99 marks the loading placeholder row
            99 ->
                MessageViewHolder(
                    this.inflater!!.inflate(R.layout.item_sms_list_is_loading, parent, false)
                )
            else -> {
                MessageViewHolder(
                    this.inflater!!.inflate(R.layout.item_sms_messages, parent, false)
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return if (messages.isEmpty()) 0 else messages.size
    }

    override fun getItemViewType(position: Int): Int {
        return messages[position].folderType
    }

    fun setMessages(list: List<SmsMessageItem>) {
        messages.clear()
        messages.addAll(list)
        notifyDataSetChanged()
    }

    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

         fun bind(message: SmsMessageItem) {
             // Placeholder rows are not bound, so their layout keeps its inflated content.
             if (message.folderType != 99)
             {

                 itemView.findViewById<TextView>(R.id.message_from_phone_text).text = message.body
                 // The pattern gives 24-hour time, then month, day and two-digit year. getDate()
                 // must not be null here, or bind throws.
                 val formatter = DateTimeFormat.forPattern("HH:mm MM/dd/yy")
                 itemView.findViewById<TextView>(R.id.message_from_phone_date).text =
                     formatter.print(message.date!!)
                 // The address is written on every bind, so a reused row never keeps an earlier
                 // contact name when this message has none.
                 itemView.findViewById<TextView>(R.id.message_from_phone_number).text = message.address
                 // a known contact name replaces the raw address
                 if (!message.personName.isNullOrEmpty()) {
                     itemView.findViewById<TextView>(R.id.message_from_phone_number).text =
                         message.personName
                 }
                 // Type 1 gets the ic_drop_rec_sms icon and type 2 the ic_drop_send_sms icon.
                 // Other types set no icon.
                 if (message.type == 1) {
                     itemView.findViewById<ImageView>(R.id.message_from_phone_type_icon)
                         .setImageResource(R.drawable.ic_drop_rec_sms_black_24dp)
                 } else if (message.type == 2) {
                     itemView.findViewById<ImageView>(R.id.message_from_phone_type_icon)
                         .setImageResource(R.drawable.ic_drop_send_sms_black_24dp)
                 }
                 // Counts child messages, so three children show " Всего: 3".
                 itemView.findViewById<TextView>(R.id.message_from_phone_count_message).text =
                     " " + "Всего: " + message.children.size
                 // The click is attached to the container layout, and it passes the row's own
                 // message to the sender.
                 itemView.findViewById<LinearLayout>(R.id.message_item_container).setOnClickListener {
                     getMessageListener().dispatchContactEvent(message)
                 }

                 // unread messages are shown in bold
                 if (!message.read) {
                     itemView.findViewById<TextView>(R.id.message_from_phone_text)
                         .setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                     itemView.findViewById<TextView>(R.id.message_from_phone_date)
                         .setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                     itemView.findViewById<TextView>(R.id.message_from_phone_number)
                         .setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                 } else {
                     // Normal weight is set explicitly. Otherwise a reused row would stay bold
                     // from an earlier unread message.
                     itemView.findViewById<TextView>(R.id.message_from_phone_text)
                         .setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                     itemView.findViewById<TextView>(R.id.message_from_phone_date)
                         .setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                     itemView.findViewById<TextView>(R.id.message_from_phone_number)
                         .setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                 }
             }
        }
    }
}
