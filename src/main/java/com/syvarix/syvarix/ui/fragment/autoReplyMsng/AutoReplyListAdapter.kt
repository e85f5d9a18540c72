/*
 * Shows auto-reply rules in a RecyclerView and filters them by text. firstLoad fetches the rules
 * through FetchRepliesFunction and fills the shared `items` list. When the fetch is empty, it
 * fills the list with one mode 0 placeholder instead. The filter replaces `items` with matches
 * drawn from MultiReplyUtils.defaultReplies. Each item's `mode` selects the view type and layout
 * in onCreateViewHolder. ViewHolder.bind fills only mode 1 rows: it wires the click and
 * active-switch handlers, the file-presence hint and the collapse toggle for long replies. Events
 * go back to the host through AutoReplyListView.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2 as MDAutoReplyMsg
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Observable
import java.io.File
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * showFileStatus and showEmptyHint are read only in bind. There, while they are false, bind calls
 * onFilesChecked and onNoVariants each time a matching row is bound.
 */
class AutoReplyListAdapter(
        val listener: AutoReplyListView,
        val showFileStatus: Boolean,
        val showEmptyHint: Boolean
) : RecyclerView.Adapter<AutoReplyListAdapter.ViewHolder>(), Filterable {

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android's Filter runs this off the main thread, so it reads MultiReplyUtils rather
             * than touching `items`.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                var newItems: List<MDAutoReplyMsg>? = null
                if (constraint.isEmpty()) {
                    // No constraint, we return all the list
                    newItems = MultiReplyUtils.getInstance().defaultReplies ?: mutableListOf()
                } else {
                    // The input is lowercased, but filterReplies compares ignoring case anyway, so
                    // "HI" and "hi" give the same matches.
                    newItems = filterReplies(constraint.toString().lowercase())
                }

                var results = FilterResults()
                results.values = newItems
                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Replaces the whole list rather than merging with it, then redraws every row. Any
                // placeholder or reversed order set by firstLoad is lost.
                items = results.values as MutableList<MDAutoReplyMsg>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Keeps a reply if either its incoming or outgoing text contains the constraint, ignoring
     * case. A null text counts as "". For example, "hi" matches incoming "Hi there". Null
     * defaultReplies gives an empty list, and an empty constraint would match every reply.
     */
    protected fun filterReplies(constraint: String): List<MDAutoReplyMsg> {
        var newItems = arrayListOf<MDAutoReplyMsg>()
        MultiReplyUtils.getInstance().defaultReplies?.forEach {
            var incomingText: String = it.incomingText ?: ""
            var outgoingText: String = it.outgoingText ?: ""
            if (incomingText.contains(constraint, true) || outgoingText.contains(constraint, true)) {
                AppLog.logger.error(
                        "SearchTest",
                        " - Найдено - constraint = $constraint - "
                )
                newItems.add(it)
            }
        }
        return newItems
    }

    /**
     * Callbacks to the host screen; every call comes from firstLoad or from binding and clicking
     * rows.
     */
    interface AutoReplyListView {
        fun onItemClick(item: MDAutoReplyMsg)
        fun onEmptyList()
        fun onFilesChecked()
        fun onLoaded()
        fun onMessageCollapsed(messageIndex: Int)
        fun onNoVariants()

    }


    val tag = "AutoReplyMsngrAdapter"
    /**
     * The single source for item count, view type and binding. firstLoad and publishResults
     * replace it, and firstLoad's empty branch mutates it in place.
     */
    var items = mutableListOf<MDAutoReplyMsg>()

    fun firstLoad() {
        AppLog.logger.error(
                "MultiReplyUtils",
                " - AutoReplyMsngrAdapter - firstLoad - "
        )

        // The emitted "" is ignored by FetchRepliesFunction. Because flatMap follows observeOn,
        // its apply is called on the main thread.
        Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(FetchRepliesFunction)
                .subscribe(
                        { result ->
                            if (!result.isNullOrEmpty()) {
                                var repliesTemp: MutableList<MDAutoReplyMsg>
                                repliesTemp = result
                                // Reverses in place. This is allowed because FetchRepliesFunction
                                // hands over a fresh mutable copy. Example: fetched [A, B, C] is
                                // shown as C, B, A.
                                repliesTemp.reverse()
                                items = repliesTemp

                            } else {
                                items.clear()
                                // A single mode 0 item makes onCreateViewHolder inflate
                                // item_autoreply_empty, and bind leaves that row as inflated.
                                var noVariants = MDAutoReplyMsg()
                                noVariants.mode = 0
                                items.add(noVariants)
                                listener.onEmptyList()
                            }
                            notifyDataSetChanged()
                            listener.onLoaded()
                            AppLog.logger.error(
                                "MultiReplyUtils",
                                " - AutoReplyMsngrAdapter - firstLoad subs - "
                            )

                            // Runs only after the list is set and redrawn, so MultiReplyUtils
                            // callbacks see the adapter already filled.
                            MultiReplyUtils.getInstance().notifyCallback()
                        },
                        {
                            it?.printStackTrace()
                            var errorReporter = ErrorReporter
                            // Errors are reported under the "AutoReplyMsngrAdapter.update" key,
                            // built from `tag`.
                            errorReporter.report("$tag.update", it)
                        }
                )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        if (!items.isNullOrEmpty()) {
            // The item's mode is the view type. super's default of 0 is reached only with an empty
            // list, where getItemCount is 0 anyway.
            return items.get(position).mode
        }
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: AutoReplyListAdapter.ViewHolder, position: Int) {

        if (!items.isNullOrEmpty()) {
            holder.bind(items[position], position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoReplyListAdapter.ViewHolder {
        var view: View
        when (viewType) {
            // Mode 0 maps to the empty-hint layout. Mode 1 and any other value map to the normal
            // row; for example, mode 2 falls through to else.
            0 -> view = LayoutInflater.from(parent.context).inflate(R.layout.item_autoreply_empty, parent, false)
            1 -> view = LayoutInflater.from(parent.context).inflate(R.layout.item_rcclv_autoreplymsg_list, parent, false)
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_rcclv_autoreplymsg_list, parent, false)
            }
        }

        return ViewHolder(view)
    }

    inner class ViewHolder(private var viewIsHolder: View) : RecyclerView.ViewHolder(viewIsHolder) {
        /**
         * The lookups are nullable because the empty-hint layout may lack these ids, so a single
         * holder class serves both layouts.
         */
        private val titleView: TextView? = viewIsHolder.findViewById<TextView>(R.id.autoreplyTitle)
        val textView: TextView? = viewIsHolder.findViewById<TextView>(R.id.autoreplyText)
        val showMoreView: TextView? = viewIsHolder.findViewById<TextView>(R.id.autoreplyShowMore)
        val switchView: Switch? = viewIsHolder.findViewById<Switch>(R.id.autoreplySwitch)

        fun bind(item: MDAutoReplyMsg, position: Int) {
            // Only mode 1 rows are filled. A placeholder row keeps its layout's static content.
            if (item.mode == 1) {
                // sendConditionType 0 and 3 show fixed string resources as the title. Any other
                // type shows the incoming text.
                if (item.sendConditionType == 0) {
                    titleView?.text = viewIsHolder.context.getString(R.string.create_autoreply_type_welcome)
                } else if (item.sendConditionType == 3) {
                    titleView?.text = viewIsHolder.context.getString(R.string.create_autoreply_type_specialregex)
                } else {
                    titleView?.text = item.incomingText
                }
                textView?.text = item.outgoingText

                switchView?.isChecked = item.isActive
                // Listeners are set again on every bind, so a recycled row acts on its current
                // item, not the one it showed before.
                itemView.setOnClickListener {
                    listener.onItemClick(item)
                }
                switchView?.setOnClickListener {
                    // Copies the switch state into the item and saves it. The save result is
                    // ignored and failures are only printed.
                    item.isActive = switchView?.isChecked == true
                    AutoReplyMsgUtils.getInstance().saveReply(item)
                        .subscribe(ReplySaveSuccessConsumer, ReplySaveErrorConsumer)
                }
                var variants = item.variants
                if (variants?.isNotEmpty() == true && !showEmptyHint) { listener.onNoVariants() }

                if (item.hasFile) {
                    var haveAllFiles = true
                    // The have-file icon is looked up without a null check. That works only while
                    // the row layout has this id.
                    viewIsHolder.findViewById<ImageView>(R.id.item_autoreply_list_have_file).visibility = View.VISIBLE
                    val mdFiles = item.mdFiles
                    // A null mdFiles skips the check, so haveAllFiles stays true and the hint
                    // stays hidden. With two files and one path missing on disk, the hint is
                    // shown.
                    mdFiles?.let {
                        for (mdFile in it) {
                            val file = File(mdFile.getFilePathAbsValue())
                            if (!file.exists()) {
                                haveAllFiles = false
                            }
                        }
                    }

                    viewIsHolder.findViewById<TextView>(R.id.autoreplyFileHint)?.visibility = if (haveAllFiles) View.GONE else View.VISIBLE

                    if (!showFileStatus) { listener.onFilesChecked() }
                } else {
                    // Both views are hidden explicitly because a recycled row may still show them
                    // from a previous item with files.
                    viewIsHolder.findViewById<TextView>(R.id.autoreplyFileHint)?.visibility = View.GONE
                    viewIsHolder.findViewById<ImageView>(R.id.item_autoreply_list_have_file).visibility = View.GONE
                }
                val totalLength = item.outgoingText?.length ?: 0
                // lines() splits on line breaks, so "a\nb" counts as 2. A reply of 6 lines is
                // collapsed, while 5 lines show in full.
                val linesCount = item.outgoingText?.lines()?.size ?: 0
                val currentLinesCount = textView?.lineCount
                val currentMaxLines = textView?.maxLines
                val shortMaxLines = 3
                // This flag is local to one bind, so a rebind returns a long reply to the
                // collapsed state.
                var expanded = false

                // Long messages are collapsed to a few lines with a toggle
                if (linesCount > 5) {
                    textView?.maxLines = shortMaxLines
                    showMoreView?.text = itemView.context.getString(R.string.show_full)

                    showMoreView?.visibility = View.VISIBLE
                    showMoreView?.setOnClickListener {
                        if (!expanded) {
                            expanded = true
                            showMoreView?.text = itemView.context.getString(R.string.hide)
                            textView?.maxLines = Int.MAX_VALUE
                        } else {
                            expanded = false
                            showMoreView?.text = itemView.context.getString(R.string.show_full)
                            textView?.maxLines = shortMaxLines
                            // Passes the position captured at bind time. If the list changed since
                            // then without a rebind, it can differ from the row's current place.
                            listener.onMessageCollapsed(position)
                        }
                    }
                } else {
                    // maxLines is reset and the toggle hidden because the recycled view may keep
                    // the collapsed settings from a long reply.
                    textView?.maxLines = Int.MAX_VALUE
                    showMoreView?.visibility = View.GONE
                }
            }
        }
    }

    fun update() {
        AppLog.logger.error(
                "MultiReplyUtils",
                " - AutoReplyMsngrAdapter - update - "
        )
        // Redraws the current `items` only. Nothing is fetched again.
        notifyDataSetChanged()
    }

}
