/*
 * Shows auto-reply rules as list rows, each with a name, a number or group label, and status icons
 * driven by the rule's flags. loadStatistics fetches rules for a list of numbers and maps them
 * through ContactListMapper into a pair. It then replaces items with the rules in reverse order
 * and redraws the list. The listener gets onListUpdated when a load ends, and onItemClick when a
 * non-group row is tapped. items is the state shared by getItemCount, onBindViewHolder and
 * loadStatistics.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.chatbotcontacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.functions.Consumer

import org.jetbrains.anko.toast

/**
 * listener is a var and is read when a click happens, so a listener assigned later receives clicks
 * on rows that are already bound.
 */
class ChatBotContactAdapter(var listener: ChatBotListener) : RecyclerView.Adapter<ChatBotContactAdapter.ViewHolder>() {

    interface ChatBotListener {
        fun onItemClick(rule: AutoReplyRule)
        fun onListUpdated()
    }

    val logTag = "AdapterNumberListChatBotStatistic"
    /**
     * Holds the last list passed to loadStatistics, which is only handed on to fetchRules.
     */
    private var numbers = arrayListOf<String>()
    /**
     * loadStatistics clears and refills this same list rather than assigning a new one.
     */
    var items = mutableListOf<AutoReplyRule>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rule = items[position]
        holder.nameView.text = rule.name

        // The status row is shown only when at least one status icon is visible
        var hasAtLeastOne = false

        // Each flag sets its icon to VISIBLE or to GONE, because a recycled holder keeps the
        // visibility left by the row it showed before.
        if (rule.sendStarted) {
            holder.calledIcon.visibility = View.VISIBLE
            hasAtLeastOne = true
        } else {
            holder.calledIcon.visibility = View.GONE
        }

        if (rule.active) {
            holder.callbackIcon.visibility = View.VISIBLE
            hasAtLeastOne = true
        } else {
            holder.callbackIcon.visibility = View.GONE
        }

        if (rule.isInBlackList) {
            holder.blacklistIcon.visibility = View.VISIBLE
            hasAtLeastOne = true
        } else {
            holder.blacklistIcon.visibility = View.GONE
        }

        // Group rows show a resource label in place of the number, and they count toward showing
        // the status row.
        if (rule.isGroup) {
            holder.numberView.text = holder.itemView.context.getString(R.string.reply_contact_this_group) ?: "Группа"
            hasAtLeastOne = true
            holder.groupIcon.visibility = View.VISIBLE
        } else {
            holder.numberView.text = rule.number
            holder.groupIcon.visibility = View.GONE
        }

        if (rule.isContactSaved) {
            hasAtLeastOne = true
            holder.contactIcon.visibility = View.VISIBLE
        } else {
            holder.contactIcon.visibility = View.GONE
        }

        if (rule.openWhatsApp) {
            hasAtLeastOne = true
            holder.whatsappIcon.visibility = View.VISIBLE
        } else {
            holder.whatsappIcon.visibility = View.GONE
        }

        // A new listener is set on each bind so the click captures this row's rule, and group rows
        // get a toast instead of reaching onItemClick.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (rule.isGroup) {
                    holder.itemView.context.toast(holder.itemView.context.getString(R.string.group_action_not_availaable)
                            ?: "Группа, действия невозможны.")
                } else {
                    listener.onItemClick(rule)
                }
            }
        })

        // Exactly one of statusLayout and emptyView is visible. For example, a saved, non-group
        // contact with no other flags shows statusLayout with only contactIcon.
        if (hasAtLeastOne) {
            holder.statusLayout.visibility = View.VISIBLE
            holder.emptyView.visibility = View.GONE
        } else {
            holder.statusLayout.visibility = View.GONE
            holder.emptyView.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rcclv_contact_chat_bot, parent, false)
        return ViewHolder(v)
    }

    /**
     * If fetchRules returns null, the safe calls skip both map and subscribe, so onListUpdated is
     * not called.
     */
    fun loadStatistics(arrayNumber: ArrayList<String>) {
        numbers = arrayNumber
        AutoReplyContactInfoUtils.instance.fetchRules(numbers)
                ?.map(ContactListMapper.INSTANCE)
                ?.subscribe(object : Consumer<Pair<Int, MutableList<AutoReplyRule>>> {
                    override fun accept(pair: Pair<Int, MutableList<AutoReplyRule>>) {
                        // ContactListMapper sets first to 1 for every input, so with this mapper
                        // the branch runs on each emission.
                        if (pair.first == 1) {
                            if (!items.isEmpty()) {
                                items.clear()
                            }
                            // Rows appear in reverse fetch order, so fetched rules [A, B, C] show
                            // as C, B, A.
                            items.addAll(pair.second?.asReversed() ?: listOf())
                            notifyDataSetChanged()
                        }
                        // This call sits outside the if, so the host is told even when first is
                        // not 1.
                        listener.onListUpdated()
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        e.printStackTrace()
                        ErrorReporter.logError("$logTag.update", e)
                        // The error path also calls onListUpdated, so the host hears back whether
                        // or not the load succeeds.
                        listener.onListUpdated()
                    }
                })
    }

    /**
     * Each view is looked up once when the holder is created, so a bind only sets text, visibility
     * and the click listener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.item_contact_chatbot_name)
        val numberView: TextView = itemView.findViewById(R.id.item_contact_chatbot_number)
        val statusLayout: LinearLayout = itemView.findViewById(R.id.item_contact_chatbot_lnr_status)

        val emptyView: View = itemView.findViewById(R.id.item_contact_chatbot_empty_view)
        val calledIcon: ImageView = itemView.findViewById(R.id.item_contact_chatbot_imgv_status_called)
        val callbackIcon: ImageView = itemView.findViewById(R.id.item_contact_chatbot_imgv_status_callback_called)
        val blacklistIcon: ImageView = itemView.findViewById(R.id.item_contact_chatbot_imgv_status_blacklist)
        val groupIcon: ImageView = itemView.findViewById(R.id.item_contact_chatbot_imgv_status_group)
        val contactIcon: ImageView = itemView.findViewById(R.id.item_contact_chatbot_imgv_status_contact)
        val whatsappIcon: ImageView = itemView.findViewById(R.id.item_contact_chatbot_imgv_status_send_whatsapp)
    }

}
