/*
 * RecyclerView adapter for a searchable blacklist that merges two sources into one list.
 * reloadNumbers fetches blacklisted numbers as status 1 records, and only after they arrive does
 * it call loadAllNumbers, which appends each ignored auto-reply rule wrapped in a status 2 record.
 * allItems holds everything loaded and filteredItems holds what is shown, and the Filter narrows
 * filteredItems as queries are typed. Each row opens a popup whose delete action undoes the
 * blacklisting through the store that matches the row's status. The same action drops the row from
 * both lists at once.
 */
package com.syvarix.syvarix.adapter

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallRecord
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.base.BlackListSyncManager
import com.syvarix.syvarix.ui.fragment.base.FragmentMarker
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BlackListAdapter(private val blackView: FragmentMarker) : RecyclerView.Adapter<BlackListAdapter.ViewHolder>(), Filterable {
    private val logTag = "BlackListAdapter"

    /**
     * Rows currently displayed; getItemCount and binding read only this list.
     */
    var filteredItems: MutableList<CallRecord> = ArrayList()
    /**
     * Every loaded row regardless of the search, used as the starting point when the query shrinks
     * or empties.
     */
    var allItems: MutableList<CallRecord> = ArrayList()

    private var loaded: Boolean = false
    private var previousQueryLength: Int = 0

    /**
     * Appends rather than replaces, so it has to run after reloadNumbers has set allItems;
     * otherwise the rule rows would be overwritten by the number list.
     */
    private fun loadAllNumbers() {
        BlackListUtil.getInstance().getIgnoredAutoReplies()
                .subscribe(Consumer<List<AutoReplyRule>> { autoReplyRule ->
                    for (rule in autoReplyRule) {
                        val ii = CallRecord()
                        ii.status = 2
                        ii.instrument = rule
                        allItems.add(ii)
                    }
                    // After this both fields point to the same list object, so a change made
                    // through either name is seen through the other until a filter publishes a new
                    // list.
                    filteredItems = allItems
                    notifyDataSetChanged()
                    this@BlackListAdapter.loaded = true
                }, Consumer<Throwable> { error ->
                    error?.printStackTrace()

                    ErrorReporter.report("$logTag.update", error)
                })
    }

    /**
     * Search is incremental: a longer query scans only the rows left by the previous one, and a
     * shorter query starts over from allItems. For example, typing "5" then "55" scans only the
     * "5" matches for "55", while deleting back to "5" rescans every row.
     */
    private fun filterNumbers(query: String): MutableList<CallRecord> {
        val filteredList = ArrayList<CallRecord>()
        if (query.length < this.previousQueryLength) {
            filteredItems = allItems
        }
        this.previousQueryLength = query.length

        for (blackNumber in filteredItems) {
            // A row matches if any of four fields contains the query, ignoring case. Null fields
            // count as empty strings, so they never match a non-empty query.
            val number = blackNumber.recordKeyText ?: ""
            val label = blackNumber.labelText ?: ""
            val message = blackNumber?.instrument?.contactNumber ?: ""
            val messageShort = blackNumber?.instrument?.contactName ?: ""
            if (number.contains(query, ignoreCase = true) or label.contains(query, ignoreCase = true) or message.contains(query, ignoreCase = true) or messageShort.contains(query, ignoreCase = true)) {
                filteredList.add(blackNumber)
            }
        }
        return filteredList
    }

    private inner class BlackNumbersFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            var objectsFiltered: MutableList<CallRecord> = ArrayList()
            // An empty constraint returns allItems itself, not a copy, so every row is shown.
            if (constraint.length == 0) {
                objectsFiltered = allItems
            } else {
                objectsFiltered = filterNumbers(constraint.toString().lowercase())
            }
            val filterResults = Filter.FilterResults()
            filterResults.values = objectsFiltered
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // performFiltering always stores a MutableList<CallRecord> in values.
            filteredItems = results.values as MutableList<CallRecord>
            // Filter delivers publishResults on the main thread, which is why the adapter is
            // notified here and not in performFiltering.
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter {
        // Each call builds a new filter, but all of them share this adapter's lists and
        // previousQueryLength.
        return BlackNumbersFilter()
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(filteredItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_blacknumber, parent, false)
        return ViewHolder(v)
    }

    fun reloadNumbers() {
		// The fetched list becomes allItems, or an empty list when null, and the rule rows are
		// appended only in this success callback. On error neither list changes.
		BlackListUtil.getInstance().getBlackNumbers()
                .subscribe(Consumer<MutableList<CallRecord>> { blackNumbers ->
                    allItems = blackNumbers ?: ArrayList<CallRecord>()
                    filteredItems = allItems
                    notifyDataSetChanged()
                    loadAllNumbers()
                }, Consumer<Throwable> { error ->
                    error?.printStackTrace()

                    ErrorReporter.report("$logTag.update", error)
                })
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(blackNumber: CallRecord) {
            // Status 1 is a stored number shown by its label and key text. Status 2 is an
            // auto-reply rule shown by the rule's contact name and number with the rule icon. Any
            // other value shows placeholder text.
            if (blackNumber.status == 1) {
                itemView?.findViewById<TextView>(R.id.titleText)?.text = blackNumber.labelText

                itemView?.findViewById<TextView>(R.id.subtitleText)?.text = blackNumber.recordKeyText

                itemView?.findViewById<ImageView>(R.id.ruleIcon)?.visibility = View.GONE
            } else if (blackNumber.status == 2) {

                itemView?.findViewById<TextView>(R.id.titleText)?.text = blackNumber?.instrument?.contactName
                itemView?.findViewById<TextView>(R.id.subtitleText)?.text = blackNumber?.instrument?.contactNumber

                itemView?.findViewById<ImageView>(R.id.ruleIcon)?.visibility = View.VISIBLE
            } else {

                itemView?.findViewById<TextView>(R.id.titleText)?.text = "Error"

                itemView?.findViewById<TextView>(R.id.subtitleText)?.text = "Error"

                itemView?.findViewById<ImageView>(R.id.ruleIcon)?.visibility = View.GONE
            }

            // The listener captures this bound record, so each rebind installs a listener that
            // acts on the new row.
            itemView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val popupMenu = PopupMenu(itemView.context, itemView)
                    popupMenu.inflate(R.menu.menu_black_items)

                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            when (item.itemId) {
                                R.id.menu_black_item_delete -> {
                                    if (blackNumber.status == 1) {
                                        // A blacklisted number is passed to saveBlackNumber, and
                                        // only on success is the ignore list uploaded through a
                                        // new BlackListSyncManager.
                                        BlackListUtil.getInstance().saveBlackNumber(blackNumber)
                                                .subscribe(Consumer<Boolean> { isInserted ->
                                                    val blackListSyncManager = BlackListSyncManager()
                                                    blackListSyncManager.uploadIgnoreList()
                                                }, Consumer<Throwable> { error ->
                                                    error?.printStackTrace()

                                                    ErrorReporter.report("$logTag.delete", error)
                                                })
                                    } else if (blackNumber.status == 2) {
                                        val mInstrument = blackNumber.instrument
                                        // A rule leaves the blacklist when its isInBlackList flag
                                        // is cleared and the rule is saved. The save runs on the
                                        // computation scheduler, its result is observed on the
                                        // main thread, and success does nothing further.
                                        mInstrument?.isInBlackList = false
                                        if (mInstrument != null) {
                                            AutoReplyContactInfoUtils.getInstance().updateRule(mInstrument)
                                                    .subscribeOn(Schedulers.computation())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(Consumer<Boolean> { inserted ->
                                                    }, Consumer<Throwable> { error ->
                                                        error?.printStackTrace()

                                                        ErrorReporter.report("$logTag.update", error)
                                                    })
                                        }
                                    }
                                    // The row leaves the shown list and allItems at once, without
                                    // waiting for either save.
                                    filteredItems.remove(blackNumber)
                                    // With no search active both names hold the same list, so this
                                    // second remove finds nothing. During a search it keeps the
                                    // row from reappearing once the query is cleared.
                                    allItems.remove(blackNumber)
                                    notifyDataSetChanged()
                                    // Returning true marks the delete click as handled; any other
                                    // menu item returns false.
                                    return true
                                }

                                else -> return false
                            }
                        }
                    })
                    popupMenu.show()
                }
            })
        }
    }
}
