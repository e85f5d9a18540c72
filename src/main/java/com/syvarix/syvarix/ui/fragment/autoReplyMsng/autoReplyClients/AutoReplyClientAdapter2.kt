/*
 * Shows one contact's auto-reply history as rows, each with the incoming message, the outgoing
 * reply and the time the record was created. loadHistory asks the AutoReplyHistoryMsgUtils
 * singleton for the history of a contact id and replaces the whole list with the result in
 * reversed order before redrawing. Errors are printed and reported instead. Binding reads only
 * from items, so rows change only after loadHistory fills it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyHistoryMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.utils.ErrorReporter

import org.joda.time.DateTime

class AutoReplyClientAdapter2(private var listener: ClientListener) : RecyclerView.Adapter<AutoReplyClientAdapter2.ViewHolder>() {

    interface ClientListener

    val items: MutableList<AutoReplyMessage> = mutableListOf()
    val logTag = "AutoReplyClientListAdapter"

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val _item = items[position]
        holder.incomingMessage.text = _item.textIncomingMsg
        holder.outgoingMessage.text = _item.textOutMsg
        // The Joda pattern prints a two-digit day, the full month name, a four-digit year and
        // 24-hour time.
        holder.timeCreated.text = DateTime(_item.timeCreate).toString("dd MMMM yyyy HH:mm")
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_autoreply_contact_history, parent, false)
        )
    }

    /**
     * The subscribe sets no scheduler, so notifyDataSetChanged runs on whatever thread
     * getHistory's Observable delivers on.
     */
    fun loadHistory(sidContact : String ){
        AutoReplyHistoryMsgUtils.SharedInstance.getInstance().getHistory(sidContact).map { list -> list }
            .subscribe({ result ->
                if (items.isNotEmpty()) {
                    // Clearing first makes a repeated load replace the rows instead of adding
                    // duplicates.
                    items.clear()
                }
                items.addAll(result)
                // Reversal is in place, so a result of [a, b, c] is shown as c, b, a.
                items.reverse()
                notifyDataSetChanged()
            }) { error ->
                error?.printStackTrace()
                // Failures are reported under "AutoReplyClientListAdapter.update", and the current
                // rows stay as they were.
                ErrorReporter.report("$logTag.update", error)
            }
    }

    /**
     * The three TextViews are looked up once per inflated row and then reused on every bind.
     */
    inner class ViewHolder(private var viewIsHolder: View) : RecyclerView.ViewHolder(viewIsHolder) {
        val incomingMessage: TextView = viewIsHolder.findViewById(R.id.item_autorepconthis_incmsg)
        val outgoingMessage: TextView = viewIsHolder.findViewById(R.id.item_autorepconthis_sendmsg)
        val timeCreated: TextView = viewIsHolder.findViewById(R.id.item_autorepconthis_timecreate)
    }
}
