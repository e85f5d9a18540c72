/*
 * Shows a list of AutoReplyEntry variants in a RecyclerView, using each entry's priority as its
 * view type: 0 is an "empty, add a variant" placeholder, 1 is a real variant, and 2 is a blank
 * spacer row at the bottom. loadVariants replaces the whole list and refreshes the view. Taps on
 * real variants and their remove buttons are passed on to MultiReplyListener. The placeholder row
 * also triggers onVariantsChanged when the loaded list is empty.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.multileveledit

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyEntry
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Single

class MultiReplyAdapter (
    val context: Context,
    var listener: MultiReplyListener
) : RecyclerView.Adapter<MultiReplyAdapter.VariantViewHolder>() {

    val tag = "AdptrMultiLvlRepDetail"
    var variants: MutableList<AutoReplyEntry> = mutableListOf()

    override fun getItemCount(): Int {
        return variants.size
    }

    /**
     * The priority is returned as the view type, so onCreateViewHolder picks the layout from it
     * and the RecyclerView keeps separate recycling pools for placeholder, variant and spacer
     * rows.
     */
    override fun getItemViewType(position: Int): Int {
        return if (variants.isNotEmpty()) {
            variants[position].priority
        } else
            super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: VariantViewHolder, position: Int) {
        if (variants.isNotEmpty()) {
            holder.bind(variants[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VariantViewHolder {

        val viewHolder: VariantViewHolder
        val view: View

        // Priorities 0, 1 and any unknown value share the variant row layout. Only 2 inflates the
        // blank bottom layout.
        when(viewType) {
            0, 1 -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_rcclv_multi_variants, parent, false)
                viewHolder = VariantViewHolder(view)
            }
            2 -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_empty_place_bottom, parent, false)
                viewHolder = VariantViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_rcclv_multi_variants, parent, false)
                viewHolder = VariantViewHolder(view)
            }
        }
        return viewHolder
    }

    fun loadVariants(mtbVariantList: List<AutoReplyEntry>) {
        // Single.just with no scheduler emits as soon as it is subscribed, so the list is swapped
        // and notifyDataSetChanged runs on the calling thread before loadVariants returns.
        Single.just(mtbVariantList)
            .subscribe({ list->
                if (list.isNotEmpty()) {
                    variants.clear()
                    variants.addAll(list)
                    // type 2 is the empty spacer row at the bottom of the list
                    val variantEmptyPlace = AutoReplyEntry()
                    variantEmptyPlace.varText = ""
                    variantEmptyPlace.priority = 2
                    variants.add(variantEmptyPlace)
                } else {
                    // An empty input leaves exactly one row, the priority-0 placeholder holding
                    // the hint text.
                    variants.clear()
                    val variant = AutoReplyEntry()
                    variant.varText = context.getString(R.string.reply_variants_empty_add_variant)
                        ?: "Пусто, добавьте варианты ответа"
                    variant.priority = 0
                    variants.add(variant)
                    // onVariantsChanged is called only here, for an empty list, and not when
                    // variants are present.
                    listener.onVariantsChanged()
                    AppLog.logger.e(tag," - generateMultiReply - ")
                }
                // A full refresh is used because the whole backing list has been replaced.
                notifyDataSetChanged()
            }, {error ->
                error?.printStackTrace()
                // The error is reported under the adapter tag with ".update" appended.
                ErrorReporter.report("$tag.update", error)
            })
    }

    /**
     * Implemented by the screen that owns this adapter. The adapter calls onVariantSelected and
     * onVariantRemoved only for priority-1 rows.
     */
    interface MultiReplyListener {
        fun onVariantSelected(variant: AutoReplyEntry,)
        fun onVariantsChanged()
        fun onVariantRemoved(variant: AutoReplyEntry)
    }

    /**
     * Declared inner so that bind can reach the adapter's listener.
     */
    inner class VariantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: AutoReplyEntry) {
            val type = item.priority

            // Spacer rows (priority 2) and any other values fall through without binding, which
            // leaves their layout as inflated.
            if (type == 0 || type == 1) {
                val txtCommand: TextView = itemView.findViewById<TextView>(R.id.item_multi_txtv_textvariant)
                txtCommand.text = item.varText
                val mainLayout: CardView = itemView.findViewById<CardView>(R.id.item_multi_cardview)
                mainLayout.setOnClickListener {
                    // Tapping the placeholder card does nothing. Only real variants reach
                    // onVariantSelected.
                    if (item.priority == 1) {
                        listener.onVariantSelected(item)
                    }
                }

                val deleteButton = itemView.findViewById<ImageButton>(R.id.item_multi_btn_remove)

                // The placeholder hides the remove button. Because priority is also the view type,
                // a holder built for a placeholder is reused only for placeholders, so the hidden
                // button does not carry over to a real variant row.
                if (type == 0) {
                    deleteButton?.visibility = View.GONE
                } else {
                    deleteButton?.setOnClickListener {
                        if (item.priority == 1) {
                            listener.onVariantRemoved(item)
                        }
                    }
                }
            }
        }
    }
}
