/*
 * Shows an SMS conversation in a RecyclerView, picking one of three row layouts from each item's
 * folderType. updateList replaces the shown items, always appends a blank trailing item of
 * folderType 100, and then rebinds everything. Binding fills the body, date and SIM text. A long
 * press on the text flips the shared isSelectionMode flag, reports it through messageListener and
 * rebinds all rows, so the checkboxes appear or hide. In selection mode each item's seen flag
 * doubles as its checkbox state, flipped by CheckBoxClickListener or CheckBoxClickListenerI, and
 * unread folderType 1 items are drawn bold and passed to SmsProviderWriter.markMessageRead when
 * bound.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsProviderWriter
import com.syvarix.syvarix.utils.AppLog

import org.joda.time.format.DateTimeFormat

/**
 * messageListener receives each selection-mode toggle together with the long-pressed message.
 */
class MessagesAdapter(val messageListener: SendMessageCallback) : RecyclerView.Adapter<MessagesAdapter.SmsViewHolder>() {
    /**
     * Backs every position; after updateList its last element is the folderType 100 trailer, so
     * callers reading items also see that extra entry.
     */
    val items: MutableList<SmsMessageItem> = mutableListOf()
    /**
     * Shared by all rows: true shows the checkboxes and false hides them; only a long press flips
     * it here.
     */
    var isSelectionMode: Boolean = false
    /**
     * Refreshed from the parent's context on every onCreateViewHolder call before it is
     * dereferenced.
     */
    private var inflater: LayoutInflater? = null
    private val tag: String = "SmsChatAdapter"

    /**
     * Equals items.size, since items is never null; an empty list gives 0, and updateList with an
     * empty list gives 1 for the trailer alone.
     */
    override fun getItemCount(): Int {
        items.isNullOrEmpty()
        return if (items.isNullOrEmpty()) {
            0
        } else if (items.isNotEmpty()) {
            items.size}
        else 0
    }

    /**
     * The item's folderType is the view type, so 1, 100 and any other value each get their own
     * layout in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].folderType
    }

    override fun onBindViewHolder(holder: SmsViewHolder, position: Int) {
        AppLog.logger.info(this.tag, " - onBindViewHolder - ")
        return holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SmsViewHolder {
        inflater = LayoutInflater.from(parent.context)
        AppLog.logger.info(this.tag, " - onCreateViewHolder - ")
        // Example: folderType 2 falls to the else branch and inflates item_sms_chat_i, whose views
        // carry the _i ids that bind reads.
        return when (viewType) {
            1 -> {
                val view = inflater!!.inflate(R.layout.item_sms_chat, parent, false)
                SmsViewHolder(view)
            }
            100 -> {
                val view = inflater!!.inflate(R.layout.item_sms_chat_empty_for_last, parent, false)
                SmsViewHolder(view)
            }
            else -> {
                val view = inflater!!.inflate(R.layout.item_sms_chat_i, parent, false)
                SmsViewHolder(view)
            }
        }
    }

    /**
     * For a list of 3 messages, items ends up with 4 entries and getItemCount returns 4.
     */
    fun updateList(list: List<SmsMessageItem>) {
        AppLog.logger.info(this.tag, " - update 1 - ")
        items.clear()
        items.addAll(list)
        // Empty trailing item rendered with the "empty for last" layout
        val emptySmsChat =  SmsMessageItem()
        emptySmsChat.folderType = 100

        items.add(emptySmsChat)
        // Rebinds every row, since the whole content was replaced.
        notifyDataSetChanged()
        AppLog.logger.info(this.tag, " - update 2 - ")
    }

    /**
     * Inner, so bind and its listeners can read and flip the adapter's isSelectionMode and call
     * notifyDataSetChanged.
     */
    inner class SmsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(message: SmsMessageItem) {
            // The trailer row has nothing to bind.
            if (message.folderType==100) {

            }else {
                AppLog.logger.info(tag, " - setzet 1 - ")
                if (message.folderType == 1) {
                    // The listener is set again on each bind, so a recycled view always toggles
                    // the item it currently shows.
                    if (isSelectionMode){
                        itemView.findViewById<CheckBox>(R.id.itemt_sms_chat_check_box).visibility = View.VISIBLE
                        itemView.findViewById<CheckBox>(R.id.itemt_sms_chat_check_box).isChecked = message.seen
                        itemView.findViewById<CheckBox>(R.id.itemt_sms_chat_check_box).setOnClickListener(CheckBoxClickListener(message))
                    }else itemView.findViewById<CheckBox>(R.id.itemt_sms_chat_check_box).visibility = View.GONE

                     itemView.findViewById<TextView>(R.id.item_sms_chat_text).setOnLongClickListener(object :
                        View.OnLongClickListener {
                        override fun onLongClick(view: View): Boolean {
                            // A second long press on any row leaves selection mode. The pressed
                            // message is then marked seen, so when selection mode is entered it
                            // starts checked.
                            isSelectionMode = !isSelectionMode
                            messageListener?.onMessageSent(message, isSelectionMode)
                            message.seen = true
                            // Rebinds all rows so each one shows or hides its checkbox for the new
                            // mode.
                            notifyDataSetChanged()
                            return true
                        }
                    })

                    itemView.findViewById<ImageView>(R.id.item_sms_chat_avatar).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.item_sms_chat_text).text = message.body
                    // Needs a non-null date; a null date throws here.
                    itemView.findViewById<TextView>(R.id.item_sms_chat_date).text =
                            DateTimeFormat.forPattern("HH:mm MM/dd/yy").print(message.date!!)
                    // A slot name of "99" leaves the SIM label empty.
                    if (message.simSlotName != "99") {
                        val simSlotText: String  = message.simSlotName + " Sim"
                        itemView.findViewById<TextView>(R.id.item_sms_chat_sim).text = simSlotText
                    } else {
                        itemView.findViewById<TextView>(R.id.item_sms_chat_sim).text = ""
                    }
                    // message.read is not changed here, so each rebind of this item while it stays
                    // unread repeats the bold style and the markMessageRead call.
                    if (!message.read){
                        itemView.findViewById<TextView>(R.id.item_sms_chat_text).setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                        itemView.findViewById<TextView>(R.id.item_sms_chat_date).setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                        val smsProviderWriter: SmsProviderWriter = SmsProviderWriter(itemView.context)
                        smsProviderWriter.markMessageRead(itemView.context,message.address!!,message.body)
                    }else{
                        itemView.findViewById<TextView>(R.id.item_sms_chat_text).setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                        itemView.findViewById<TextView>(R.id.item_sms_chat_date).setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    }
                } else {
                    // Same selection handling as above, but on the _i views of the other layout.
                    if (isSelectionMode){
                        itemView.findViewById<CheckBox>(R.id.itemt_sms_chat_check_box_i).visibility = View.VISIBLE
                        itemView.findViewById<CheckBox>(R.id.itemt_sms_chat_check_box_i).isChecked = message.seen
                        itemView.findViewById<CheckBox>(R.id.itemt_sms_chat_check_box_i).setOnClickListener(CheckBoxClickListenerI(message))
                    }else itemView.findViewById<CheckBox>(R.id.itemt_sms_chat_check_box_i).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.item_sms_chat_text_i).setOnLongClickListener(object :
                                        View.OnLongClickListener {
                                    override fun onLongClick(view: View): Boolean {
                                        isSelectionMode = !isSelectionMode
                                        messageListener?.onMessageSent(message, isSelectionMode)
                                        message.seen = true
                                        notifyDataSetChanged()
                                        return true
                                    }
                                })
                    itemView.findViewById<TextView>(R.id.item_sms_chat_text_i).text = message.body

                // Month comes before day here too. date must be non-null as well.
                val fool = DateTimeFormat.forPattern("HH:mm MM/dd/yy").print(message.date!!)
                // Unlike the other layout, the SIM label is joined into the date view: slot "2"
                // gives "<formatted date> | 2 Sim", while "99" leaves only the formatted date.
                if (message.simSlotName == "99") {

                    itemView.findViewById<TextView>(R.id.item_sms_chat_date_i).text = fool
                } else {
                    itemView.findViewById<TextView>(R.id.item_sms_chat_date_i).text =
                        "$fool | ${message.simSlotName} Sim"
                }
                    if (message.folderType == 2) {
                    }
                }
                AppLog.logger.info(tag, " - setzet 2 - ")
            }
            }


        }

}
