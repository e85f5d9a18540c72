/*
 * Shows auto-reply rules in a bottom sheet, either for picking one rule (mode 0) or for ticking
 * rules into an ignore set (mode 1). create puts the lists, mode, state and an optional listener
 * on a new instance, onAttach finds a listener if none was given, and onViewCreated builds the
 * adapter, fills ignoredIds from autoReplies and wires the confirm button. The inner adapter and
 * holder read the fragment's state, mode, listener and ignoredIds directly, so changing those
 * fields changes what the next bind shows. setMessages moves state to 2 and redraws; results go
 * back through onReplySelected or onIgnoreListSaved, followed by dismissal.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRef
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog

import io.realm.RealmList

class CreateEditAutoReplyFragment2() : BottomSheetDialogFragment() {
    private var adapter: IgnoreListAdapter? = null

    private var listener: CreateEditAutoReplyListener? = null
    var messages: List<AutoReplyRule2>? = null
    /**
     * Starts at -1, which no branch in onBindViewHolder handles, so a row bound before state
     * becomes 0, 1 or 2 keeps its inflated look; setMessages and setItems both set it to 2.
     */
    var state: Int = -1
    /**
     * 0 hides the checkboxes and makes a card click return that rule; 1 shows checkboxes that edit
     * ignoredIds.
     */
    var mode: Int = 0
    var autoReplies: RealmList<AutoReplyRef>? = null
    private var isReadOnly: Boolean = false
    /**
     * A key's presence marks a rule as ignored; key and value are always the same id. The map
     * itself, not a copy, is handed to onIgnoreListSaved, so later ticks change what the listener
     * holds.
     */
    var ignoredIds = mutableMapOf<String, String>()

    companion object {
        // The listener field is set only for a non-null argument, so a null one leaves onAttach to
        // look for one.
        fun create(autoReplies: RealmList<AutoReplyRef>?, messages: List<AutoReplyRule2>?, mode: Int, state: Int, listener: CreateEditAutoReplyListener? = null, isReadOnly: Boolean = false): CreateEditAutoReplyFragment2 {
            val fragment = CreateEditAutoReplyFragment2()
            fragment.autoReplies = autoReplies
            fragment.messages = messages
            fragment.mode = mode
            fragment.state = state
            fragment.isReadOnly = isReadOnly
            listener?.let {
                fragment.listener = listener
            }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_autoreplyignore_list_dialog, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener passed to create is kept. Otherwise the result of getParentFragment() is used when it is not
        // null, and the context when it is; one that does not implement CreateEditAutoReplyListener
        // leaves the listener null.
        listener = if (listener == null) {
            if (getParentFragment() != null) getParentFragment() as? CreateEditAutoReplyListener
            else context as? CreateEditAutoReplyListener
        } else listener!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lists, mode and listener live only on the instance that create built, so a dialog
        // that the system recreates closes instead of showing an empty list.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onDetach() {
        // Clearing it here means a later onAttach looks the listener up again from the parent
        // fragment or context, so a listener passed to create does not survive a detach.
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(getContext())

        adapter = IgnoreListAdapter(messages)
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter

        // Cleared first so a rebuilt view starts from autoReplies, not from ticks made in an
        // earlier view. Refs with ids "a" and null give {"a": "a", "": ""}.
        ignoredIds.clear()
        autoReplies?.forEach {
            ignoredIds[it.autoReplyId ?: ""] = it.autoReplyId ?: ""
        }

        // Only the label changes: in mode 0 the button still sends ignoredIds to a set listener
        // before closing.
        if (mode == 0) {
            view.findViewById<Button>(R.id.confirmButton).setText(R.string.cancel)
        }

        view.findViewById<Button>(R.id.confirmButton).setOnClickListener {
            listener?.let {
                it.onIgnoreListSaved(ignoredIds)
                dismiss()
            }
            dismiss()
        }
    }


    /**
     * The JvmName keeps this from clashing on the JVM with the setter generated for the messages
     * property. Setting state to 2 makes the adapter draw rule rows instead of a notice.
     */
    @JvmName("setMessagesFun") fun setMessages(mtb: List<AutoReplyRule2>) {
        state = 2
        messages = mtb
        adapter?.setItems(mtb)
    }

    interface CreateEditAutoReplyListener {
        fun onReplySelected(str: String, autoreplyMsg: AutoReplyRule2)

        fun onIgnoreListSaved(ignoredIds: MutableMap<String, String>)
    }

    inner class IgnoreListAdapter(private var items: List<AutoReplyRule2>?) : RecyclerView.Adapter<ItemViewHolder>() {
        fun setItems(items: List<AutoReplyRule2>?) {
            // state here is the outer fragment's field, since the adapter is an inner class.
            state = 2
            this.items = items
            notifyDataSetChanged()
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(LayoutInflater.from(parent.context), parent)
        }

        /**
         * Never below 1, so a single notice row can show: null or empty items give 1, three rules
         * give 3.
         */
        override fun getItemCount(): Int {
            return items?.let {
                if (!it.isNullOrEmpty()) it.size
                else 1
            } ?: run {
                1
            }
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            when (state) {
                0 -> {
                    // The literal is used only when getContext() returns null, that is when the
                    // fragment is not attached.
                    holder.loadingText.setText(getContext()?.getString(R.string.empty_create_autoreply) ?: "Пусто, создайте автоответы.")
                    holder.loadingText.visibility = View.VISIBLE
                    holder.layout.visibility = View.GONE
                }

                1 -> {
                    holder.loadingText.setText(getContext()?.getString(R.string.prosto_loading) ?: "Загрузка...")
                    holder.loadingText.visibility = View.VISIBLE
                    holder.layout.visibility = View.GONE
                }

                2 -> {
                    // With state 2 and null items nothing is set, so a reused holder keeps
                    // whatever it showed before.
                    if (items != null) {
                        if (items?.isNotEmpty() == true) {
                            holder.loadingText.visibility = View.GONE
                            holder.layout.visibility = View.VISIBLE
                            items?.get(position)?.apply {
                                // Types 0 and 3 show a fixed label instead of the rule's
                                // incomingText.
                                when (sendConditionType) {
                                    0 -> {
                                        // WELCOME
                                        holder.inText.setText(holder.itemView.context.getString(R.string.create_autoreply_type_welcome))
                                    }

                                    3 -> {
                                        // SPECIAL_PATTERN
                                        holder.inText.setText(holder.itemView.context.getString(R.string.create_autoreply_type_specialregex))
                                    }

                                    else -> {
                                        // other types: show the incoming text
                                        holder.inText.setText(incomingText)
                                    }
                                }

                                holder.outText.setText(outgoingText)

                                when (mode) {
                                    0 -> {
                                        // select
                                        holder.checkBox.visibility = View.GONE
                                        // This replaces the card listener set in the holder's
                                        // init. With no listener the click does nothing and the
                                        // sheet stays open.
                                        holder.cardView.setOnClickListener {
                                            listener?.let {
                                                it.onReplySelected(uuid, this@apply)
                                                dismiss()
                                            }
                                        }
                                    }

                                    1 -> {
                                        // ignore list
                                        holder.checkBox.visibility = View.VISIBLE

                                        // The tick is read from ignoredIds on every bind because
                                        // holders are reused; otherwise a row would show the tick
                                        // of the row it last displayed.
                                        val bAutoRepIsIgnored = ignoredIds[uuid] != null
                                        holder.checkBox.isChecked = bAutoRepIsIgnored
                                        AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - bAutoRepIsIgnored = " + bAutoRepIsIgnored + " - mtbOnlyIdIgnoredReply.size 1 = " + ignoredIds.size + " - ")

                                        // By the time this runs the checkbox has already toggled
                                        // itself, so isChecked is the new state the user chose.
                                        holder.checkBox.setOnClickListener {
                                            if (holder.checkBox.isChecked) {
                                                // Add to list
                                                val mdAutoRep = items?.get(position)
                                                // position is the one captured at bind time; if the
                                                // item is missing the id falls back to "".
                                                val idAutoRep = mdAutoRep?.uuid ?: ""

                                                AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - add to list - id = " + idAutoRep + " - mtbOnlyIdIgnoredReply.size 1 = " + ignoredIds.size + " - ")
                                                ignoredIds[idAutoRep] = idAutoRep

                                                AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - mtbOnlyIdIgnoredReply.size 2 = " + ignoredIds.size + " - ")
                                            } else {
                                                // Remove from list
                                                val mdAutoRep = items?.get(position)
                                                val idAutoRep = mdAutoRep?.uuid ?: ""

                                                AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - remove from list - id = " + idAutoRep + " - mtbOnlyIdIgnoredReply.size 1 = " + ignoredIds.size)
                                                ignoredIds.remove(idAutoRep)

                                                AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - mtbOnlyIdIgnoredReply.size 2 = " + ignoredIds.size + " - ")
                                            }
                                        }
                                        // A card click does not toggle the checkbox on its own, so
                                        // it flips it by hand and then makes the same add or
                                        // remove as a checkbox click.
                                        holder.cardView.setOnClickListener {
                                            AppLog.logger.info("TestIgnorAutoRep", " - Click pos = " + position + " - mdAutoRepa.id = " + uuid + " - ")

                                            holder.checkBox.isChecked = !holder.checkBox.isChecked

                                            if (holder.checkBox.isChecked) {
                                                // Add to list
                                                val mdAutoRep = items?.get(position)
                                                val idAutoRep = mdAutoRep?.uuid ?: ""

                                                AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - add to list - id = " + idAutoRep + " - mtbOnlyIdIgnoredReply.size 1 = " + ignoredIds.size + " - ")
                                                ignoredIds[idAutoRep] = idAutoRep

                                                AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - mtbOnlyIdIgnoredReply.size 2 = " + ignoredIds.size + " - ")
                                            } else {
                                                // Remove from list
                                                val mdAutoRep = items?.get(position)
                                                val idAutoRep = mdAutoRep?.uuid ?: ""

                                                AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - remove from list - id = " + idAutoRep + " - mtbOnlyIdIgnoredReply.size 1 = " + ignoredIds.size)
                                                ignoredIds.remove(idAutoRep)

                                                AppLog.logger.info("TestIgnorAutoRep", " - pos = " + position + " - mtbOnlyIdIgnoredReply.size 2 = " + ignoredIds.size + " - ")
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // An empty list in state 2 shows the loading text, not the empty
                            // notice that state 0 shows.
                            holder.loadingText.setText(getContext()?.getString(R.string.prosto_loading) ?: "Загрузка")
                            holder.loadingText.visibility = View.VISIBLE
                            holder.layout.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    inner class ItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_bottom_autoreplyignore_list_dialog, parent, false)) {
        val cardView: CardView = itemView.findViewById<CardView>(R.id.itemCard)
        val layout: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.itemMainLayout) // main layout
        val loadingText: TextView = itemView.findViewById<TextView>(R.id.itemLoadingText) // text loading
        val inText: TextView = itemView.findViewById<TextView>(R.id.itemInText) // incoming text
        val outText: TextView = itemView.findViewById<TextView>(R.id.itemOutText) // outgoing text
        val checkBox: CheckBox = itemView.findViewById<CheckBox>(R.id.itemCheckBox) // checkbox

        init {
            // For every mode except 1, a card click saves ignoredIds and closes. In mode 0,
            // binding a rule row in state 2 then replaces this with the select listener, so it
            // stays in effect only on notice rows.
            if (mode != 1) {
                cardView.setOnClickListener {
                    listener?.let {
                        it.onIgnoreListSaved(ignoredIds)
                        dismiss()
                    }
                }
            }
        }

    }

}
