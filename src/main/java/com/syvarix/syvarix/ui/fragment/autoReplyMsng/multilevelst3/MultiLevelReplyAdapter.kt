/*
 * Shows auto-reply rules in a RecyclerView and filters them by a search string. The list starts
 * from the MultiReplyUtils cache and is replaced by loadReplies, by published filter results or by
 * replaceData, and each of these notifies the adapter. When loading returns nothing, a single
 * placeholder rule with mode 0 stands in. A row's mode picks its layout, and only mode 1 rows are
 * bound. Searches scan the cached companyReplies when that is non-null, not the currently shown
 * subset. The holder fills in the rule card, greys out inactive rules and can fold long answers to
 * three lines.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MultiLevelReplyAdapter(
        val context: Context,
        val listener: ReplyActionListener
) :
        RecyclerView.Adapter<MultiLevelReplyAdapter.ReplyViewHolder>(), Filterable {

    /**
     * Used as the prefix in log lines and as the key under which load errors are reported.
     */
    val tag = "AdapterMultiLevelReplySt3"

    /**
     * Tells the hosting screen about finished loads, empty results, taps on a rule and collapses
     * of an expanded answer.
     */
    interface ReplyActionListener {

        fun onDataLoaded()

        fun onEmpty()

        fun onReplyClick(rule: AutoReplyRule2)

        fun onCollapse(positon: Int)
    }

    /**
     * Filled from the shared cache so the list can draw before loadReplies finishes; the whole
     * list object is later swapped, not merged.
     */
    var items: MutableList<AutoReplyRule2> = (MultiReplyUtils.getInstance().companyReplies ?: mutableListOf<AutoReplyRule2>())

    fun loadReplies() {

        AppLog.info("MultiReplyUtils", " - $tag - firstLoadData start  - ")

        // The empty string only triggers the chain; because observeOn comes before flatMap,
        // ReplyLoadFunction is invoked on the main thread.
        Observable.just("").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(ReplyLoadFunction)
                .subscribe(object : Consumer<MutableList<AutoReplyRule2>> {

                    override fun accept(it: MutableList<AutoReplyRule2>) {

                        if (!it.isEmpty()) {
                            // Reversed in place, so a loaded [A, B, C] is shown as C, B, A.
                            it.reverse()
                            items = it
                        } else {
                            // The mode 0 placeholder makes getItemViewType return 0, so the
                            // empty-state layout is inflated and bind leaves it untouched.
                            items.clear()
                            items.add(AutoReplyRule2().apply { mode = 0 })
                            listener.onEmpty()
                        }

                        // The adapter is notified before onDataLoaded, so the listener already
                        // sees the new item count.
                        notifyDataSetChanged()
                        listener.onDataLoaded()

                        AppLog.info("MultiReplyUtils", " - $tag - firstLoad subs - it.size = ${it.size} - ")
                        AppLog.info("MultiReplyUtils", " - $tag - firstLoadData subs - ")

                    }
                }, object : Consumer<Throwable> {

                    // Errors are printed and then reported under the key tag + ".update"; the list
                    // is left unchanged.
                    override fun accept(t1: Throwable?) {
                        t1?.printStackTrace()
                        ErrorReporter.report("" + tag + ".update", t1!!)
                    }
                })
    }

    /**
     * A rule matches when its incoming or outgoing text contains the constraint, ignoring case; a
     * null text counts as empty. For example, "pri" matches an incoming "Price?".
     */
    protected fun filterReplies(constraint: String): List<AutoReplyRule2> {

        val results = mutableListOf<AutoReplyRule2>()

        AppLog.info("MultiReplyUtils", " - $tag - getFilteredResults - constraint.length != 0 -  mtbCompanyReply = ${items.size} -")

        (MultiReplyUtils.getInstance().companyReplies ?: items).forEach {
            val inMsg = it.incomingText ?: ""
            val outMsg = it.outgoingText ?: ""

            // Because ignoreCase is true, the lowercasing done in performFiltering does not change
            // which rules match; `or` evaluates both sides.
            if (inMsg.contains(constraint, true) or outMsg.contains(constraint, true)) {
                AppLog.info("SearchTest", " - Найдено - constraint = $constraint - ")
                results.add(it)
            }
        }

        AppLog.info("MultiReplyUtils", " - $tag - getFilteredResults - constraint.length != 0 -  mtbCompanyReply = ${items.size} - results.size - ${results.size} -")

        return results
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            /**
             * Android runs this on the filter's worker thread; an empty constraint restores the
             * full cached list, or an empty list when there is no cache.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filteredResults: List<AutoReplyRule2>?
                if (constraint.length == 0) {
                    filteredResults = MultiReplyUtils.getInstance().companyReplies ?: mutableListOf<AutoReplyRule2>()
                    AppLog.info("MultiReplyUtils", " - $tag - performFiltering - constraint.length == 0 -  mtbCompanyReply = ${items.size} - filteredResults = ${filteredResults?.size}")
                } else {
                    filteredResults = filterReplies(constraint.toString().lowercase())
                    AppLog.info("MultiReplyUtils", " - $tag - performFiltering - constraint.length != 0 -  mtbCompanyReply = ${items.size} - filteredResults = ${filteredResults.size}")
                }

                val results = FilterResults()
                results.values = filteredResults
                return results
            }

            /**
             * Runs on the UI thread, so swapping items and notifying here is allowed.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {

                AppLog.info("MultiReplyUtils", " - $tag - publishResults - 1 -  mtbCompanyReply = ${items.size} - results.count = ${results.count}")

                // Published results become items; later non-empty searches still run over the
                // full set.
                items = results.values as MutableList<AutoReplyRule2>

                AppLog.info("MultiReplyUtils", " - $tag - publishResults - 2 -  mtbCompanyReply = ${items.size} - results.count = ${results.count}")

                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A rule's mode doubles as the view type: 0 means the empty-state row and 1 the rule card.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!items.isEmpty())
            items[position].mode
        else
            super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: ReplyViewHolder, position: Int) {

        if (!items.isEmpty())
            holder.bind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyViewHolder {

        // Any view type other than 0 falls back to the rule card, the same as 1.
        return ReplyViewHolder(when (viewType) {
            0 -> LayoutInflater.from(parent.context).inflate(R.layout.item_autoreply_empty, parent, false)
            1 -> LayoutInflater.from(parent.context).inflate(R.layout.item_multi_level_st3, parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.item_multi_level_st3, parent, false)
        })
    }

    /**
     * A null or empty list is ignored, so the current rows, including a placeholder, stay as they
     * are.
     */
    fun replaceData(mtbNewList: MutableList<AutoReplyRule2>?) {
        AppLog.info("MultiReplyUtils", " - $tag - replaceData  - mtbNewList.size = ${mtbNewList?.size} - mtbCompanyReply.size = ${items.size} - ")
        if (mtbNewList != null && !mtbNewList.isEmpty()) {
            items = mtbNewList
            notifyDataSetChanged()
        }
    }

    /**
     * Re-binds the visible rows without changing the list.
     */
    fun refresh() {
        AppLog.info("MultiReplyUtils", " - $tag - update  - ")
        notifyDataSetChanged()
    }

    /**
     * The same holder wraps both layouts, so each view is looked up once and kept nullable:
     * findViewById returns null for an id the inflated layout lacks.
     */
    inner class ReplyViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val titleView: TextView? = itemView.findViewById<TextView>(R.id.itemReplyTitle)
        val bodyView: TextView? = itemView.findViewById<TextView>(R.id.itemReplyBody)
        private val variantsView: TextView? = itemView.findViewById<TextView>(R.id.itemReplyVariantsCount)
        private val variantsTextView: TextView? = itemView.findViewById<TextView>(R.id.itemReplyVariantsText)
        private val cardView: CardView? = itemView.findViewById<CardView>(R.id.itemReplyCard)
        val expandButton: TextView? = itemView.findViewById<TextView>(R.id.itemReplyExpand)

        fun bind(item: AutoReplyRule2, position: Int) {

            // Only real rules are filled in; placeholder rows keep their inflated content.
            if (item.mode == 1) {
                titleView?.text = item.incomingText
                bodyView?.text = item.outgoingText
                // If variants is null, the count is formatted as the text "null".
                variantsView?.text = context.getString(R.string.reply_variants_size, "${item.variants?.size}")
                        ?: "Варианты ответов: ${item.variants?.size.toString()}"
                rootView.setOnClickListener {
                    listener.onReplyClick(item)
                }

                // Variant texts are joined with newlines and no trailing break, so ["Hi", "Hello"]
                // becomes "Hi\nHello".
                var variantsTextS = ""
                item.variants?.forEach {
                    if (variantsTextS.length > 0) {
                        variantsTextS = "$variantsTextS\n"
                    }

                    variantsTextS += it.varText
                }

                variantsTextView?.text = variantsTextS

                cardView?.setOnClickListener {
                    listener.onReplyClick(item)
                }

                // This must come after the count is set above, because inactive rules overwrite
                // that text with the not-active message.
                if (!item.isCompany) {
                    cardView?.setBackgroundColor(0xFFCCCCCC.toInt())
                    variantsView?.text = context.getString(R.string.reply_variants_not_active) ?: "Варианты ответов НЕ активны!"
                } else {
                    cardView?.setBackgroundColor(0xFFFFFFFF.toInt())
                }

                // The expanded state lives only in this bind call, so every rebind starts
                // collapsed with a fresh click listener.
                var expanded = false
                // lines() splits on line breaks, so "a\nb" counts as 2 and a null answer as 0.
                val oneLines = item.outgoingText?.lines()?.size ?: 0

                // Answers of more than five lines are cut to three; an answer of exactly five
                // lines is shown in full without the button.
                if (oneLines > 5) {
                    bodyView?.maxLines = 3
                    expandButton?.text = context.getString(R.string.show_full)
                    expandButton?.visibility = View.VISIBLE

                    expandButton?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {

                            if (!expanded) {
                                expanded = true

                                expandButton?.text = context.getString(R.string.hide) ?: "Скрыть"
                                bodyView?.maxLines = Int.MAX_VALUE
                            } else {
                                // The listener gets the position captured when the row was bound,
                                // before the row folds back to three lines.
                                listener.onCollapse(position)

                                expanded = false
                                expandButton?.text = context.getString(R.string.show_full) ?: "Показать полностью"
                                bodyView?.maxLines = 3
                            }
                        }
                    })

                } else {
                    // Both values are reset because holders are recycled: a holder that last
                    // showed a folded answer must not stay folded or keep its button.
                    expandButton?.visibility = View.GONE
                    bodyView?.maxLines = Int.MAX_VALUE
                }
            }
        }
    }

}
