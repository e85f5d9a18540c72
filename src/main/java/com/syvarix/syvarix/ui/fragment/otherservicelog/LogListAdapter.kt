/*
 * Shows log entries in a RecyclerView, newest first, one row per entry with its formatted time and
 * uuid. setLogs sorts the given list, keeps it as the backing list and redraws every row, and each
 * bind reads from that list by position.
 */
package com.syvarix.syvarix.ui.fragment.otherservicelog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.utils.LogEntry
import org.joda.time.DateTime

class LogListAdapter() : RecyclerView.Adapter<LogListAdapter.LogViewHolder>() {

    private var logs = mutableListOf<LogEntry>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        return LogViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_other_service_log, parent, false))
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        holder.bind(logs[position])
    }

    /**
     * The caller's list is sorted in place and then kept by reference, so later changes to it
     * appear only after another call here.
     */
    fun setLogs(logs: MutableList<LogEntry>) {
        if (logs.size > 1) {
            logs.sortWith(LogTimeComparator())
        }
        this.logs = logs
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return logs.size
    }

    inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(mdLog: LogEntry) {
            // The month is written as a full name in the default locale.
            val dt = DateTime(mdLog.timestamp).toString("HH:mm:ss dd MMMM yyyy")
            itemView.findViewById<TextView?>(R.id.txtLogDate)?.text = dt
            itemView.findViewById<TextView?>(R.id.txtLogUuid)?.text = mdLog.uuid
        }
    }

    // Orders entries newest first
    class LogTimeComparator : Comparator<LogEntry> {

        override fun compare(o1: LogEntry?, o2: LogEntry?): Int {
            // Passing o2 before o1 reverses the natural order, and because compareValues ranks
            // null below any value, entries with a null timestamp end up last.
            return compareValues(o2?.timestamp, o1?.timestamp)
        }
    }
}
