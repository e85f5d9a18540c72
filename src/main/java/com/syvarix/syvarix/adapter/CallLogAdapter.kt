/*
 * Shows call-log entries in a RecyclerView and lets the user mark them for selection. The public
 * callLogs list is the only data source. Each bind reads one CallLogItem, sets the SIM, direction
 * and checkbox icons plus name, number and time, and attaches a click handler that flips that
 * item's own selected flag. getSelectedItems later reads those flags, so selection state lives in
 * the items rather than in the views.
 */
package com.syvarix.syvarix.adapter

import android.os.Build
import android.provider.CallLog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.SimSettingsHelper
import com.syvarix.syvarix.utils.SimUtils
import io.reactivex.Observable
import org.joda.time.format.DateTimeFormat

class CallLogAdapter() : RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder>() {
    /**
     * Assigning a new list does not notify the adapter, so whoever replaces it must call a notify
     * method for the RecyclerView to redraw.
     */
    var callLogs: List<CallLogItem> = ArrayList()

    /**
     * The filter runs inside map, so callLogs is read when a subscriber subscribes, not when this
     * method is called. It emits one list of the items whose selected flag is set at that moment,
     * which may be empty.
     */
    fun getSelectedItems(): Observable<List<CallLogItem>> {
        return Observable.just(1).map {
            callLogs.filter { it.selected }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallLogViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_calls, parent, false)
        return CallLogViewHolder(view)
    }

    override fun onBindViewHolder(holder: CallLogViewHolder, position: Int) {
        holder.bind(callLogs[position])
    }

    override fun getItemCount(): Int {
        return callLogs.size
    }

    inner class CallLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(call: CallLogItem) {
            // The SIM badge is touched only on API 22 and up; on older versions it keeps the
            // visibility set in the layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // With one SIM or none the badge is hidden. With two or more, fromSim is matched
                // against the first and second SIM ids, and any other value gets the red icon.
                if (SimUtils.getSimCount(itemView.context) > 1) {
                    // The inverse icon setting swaps the colours of the two SIMs
                    itemView.findViewById<ImageView>(R.id.sim_image)?.apply {
                        setImageResource(
                            when (call.fromSim) {
                                SimSettingsHelper.firstSimId() -> {
                                    if (PrefHelper.instance.isInverseIcon)
                                        R.drawable.sim_green
                                    else
                                        R.drawable.sim_blue
                                }
                                SimSettingsHelper.secondSimId() -> {
                                    if (PrefHelper.instance.isInverseIcon)
                                        R.drawable.sim_blue
                                    else
                                        R.drawable.sim_green
                                }
                                else -> R.drawable.sim_red
                            })
                    }
                    itemView.findViewById<ImageView>(R.id.sim_image)?.visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.sim_image)?.visibility = View.GONE
                }
            }

            // CallLogItem.code gets the same outgoing icon as OUTGOING_TYPE. A type that matches
            // none of these branches leaves the icon as it was.
            when (call.type) {
                CallLog.Calls.INCOMING_TYPE -> {
                    itemView.findViewById<ImageView>(R.id.inOutIcons)?.setImageResource(R.drawable.ic_inc_p)
                }
                CallLog.Calls.MISSED_TYPE -> {
                    itemView.findViewById<ImageView>(R.id.inOutIcons)?.setImageResource(R.drawable.ic_inc_n)
                }
                CallLog.Calls.OUTGOING_TYPE -> {
                    itemView.findViewById<ImageView>(R.id.inOutIcons)?.setImageResource(R.drawable.ic_out_p)
                }
                CallLogItem.code -> {
                    itemView.findViewById<ImageView>(R.id.inOutIcons)?.setImageResource(R.drawable.ic_out_p)
                }
            }
            itemView.findViewById<ImageView>(R.id.cbIcons)?.setImageResource(if (call.selected) R.drawable.ic_checkbox_active else R.drawable.ic_checkbox_inactive)
            itemView.findViewById<TextView>(R.id.callname)?.text = call.contactName
            itemView.findViewById<TextView>(R.id.callnumber)?.text = call.number
            // The pattern gives a two-digit 24-hour hour and minute, then month/day and a
            // two-digit year.
            itemView.findViewById<TextView>(R.id.calltime)?.text = DateTimeFormat.forPattern("HH:mm MM/dd/yy").print(call.timestamp)
            // The listener is replaced on every bind, so after recycling it toggles the item that
            // is now bound. It updates the checkbox directly instead of notifying the adapter.
            itemView.setOnClickListener {
                call.selected = !call.selected
                itemView.findViewById<ImageView>(R.id.cbIcons)?.setImageResource(if (call.selected) R.drawable.ic_checkbox_active else R.drawable.ic_checkbox_inactive)
            }
        }
    }
}
