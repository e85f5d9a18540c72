/*
 * Shows a list of PhoneRecord entries and passes taps back to the OnCallActionListener given by
 * the owner. setCalls replaces the whole list and redraws every row. Each row is inflated from
 * item_push_call, and CallViewHolder.bind fills in its time, name, number and status and attaches
 * three click handlers.
 */
package com.syvarix.syvarix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.PhoneRecord
import kotlinx.android.synthetic.main.item_push_call.view.*
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class CallsAdapter(private val listener: OnCallActionListener) : RecyclerView.Adapter<CallsAdapter.CallViewHolder>() {

    private var calls = mutableListOf<PhoneRecord>()

    inner class CallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(callData: PhoneRecord) = with(itemView) {
            // Processed records format dateValue as given and prefix the name. Other records scale
            // dateValue to milliseconds first, so 90 becomes 90000.
            if(callData.isProcessedValue){
                timeTitle.text = DateTimeFormat.forPattern("HH:mm dd MMMM yyyy").print(callData.dateValue)
                // The prefix resource and the name are joined with no separator, so any spacing
                // has to come from the resource.
                val callbackName = "${context.getString(R.string.autoreply_gen_callback_name)}${callData.nameValue}"
                name.text = callbackName
            } else {
                // unprocessed records keep the date in seconds
                timeTitle.text = DateTime(callData.dateValue*1000L).toString("EE dd MMMM yyyy HH:mm")
                name.text = callData.nameValue
            }
            phoneNumber.text = callData.phoneValue

            // isReadValue alone picks the status: complete in green, or needs a call in red.
            if (callData.isReadValue) {
                status.text = context.getString(R.string.push_call_status_item_complete)
                status.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))

            } else {
                status.text = context.getString(R.string.push_call_status_item_need_call)
                status.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
            }

            // Handlers are set again on every bind, so a recycled row reports the record it shows
            // now, not an earlier one.
            itemLayout.setOnClickListener { listener.onItemClick(callData) }
            primaryActionButton.setOnClickListener { listener.onPrimaryAction(callData) }
            secondaryActionButton.setOnClickListener { listener.onSecondaryAction(callData) }
        }
    }

    interface OnCallActionListener {
        fun onItemClick(record: PhoneRecord)
        fun onPrimaryAction(record: PhoneRecord)
        fun onSecondaryAction(record: PhoneRecord)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val callView = inflater.inflate(R.layout.item_push_call, parent, false)

        return CallViewHolder(callView)
    }

    override fun onBindViewHolder(holder: CallViewHolder, position: Int) {
        holder.bind(calls[position])
    }

    override fun getItemCount() = calls.size

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * are not shown. An empty list clears every row.
     */
    fun setCalls(list: List<PhoneRecord>) {
        calls.clear()
        calls.addAll(list)

        notifyDataSetChanged()
    }
}
