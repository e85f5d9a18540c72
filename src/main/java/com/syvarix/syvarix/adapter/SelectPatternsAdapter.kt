/*
 * Lists the SMS patterns of one group and type for picking, and posts the tapped pattern as a send
 * request. The patterns are loaded once, from the init block, through PatternUtil's sorted loader.
 * The success callback replaces the patterns list, and a failure is printed and reported under the
 * adapter's tag. Each row shows the pattern text and a background color that marks default
 * patterns. Patterns with files also list the attached file names, with a not-found note for
 * missing files. A click posts the pattern's text, file data, separation setting and vCard flag,
 * together with groupId and selectedId, to the EventBus.
 */
package com.syvarix.syvarix.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PatternUtil
import java.io.File

/**
 * type and groupId choose which patterns are loaded; selectedId is only passed on with the send
 * event and may be null.
 */
internal class SelectPatternsAdapter(private val type: Int,
                                     val groupId: Int,
                                     val selectedId: Int?) : RecyclerView.Adapter<SelectPatternsAdapter.PatternViewHolder>() {
    /**
     * Starts empty, so getItemCount returns 0 until the loader's success callback assigns a list.
     */
    private var patterns: MutableList<SmsPattern> = mutableListOf()
    private val tag = "SelectPatternsAdapter"

    init {
        loadPatterns()
    }

    private fun loadPatterns() {
        PatternUtil.getInstanceLazy().loadSortedPatterns(groupId, type)
                .subscribe({ patterns ->
                    this@SelectPatternsAdapter.patterns = patterns as MutableList<SmsPattern>
                }, { throwable ->
                    throwable?.printStackTrace()
                    // The report key is the tag plus ".update", which gives
                    // "SelectPatternsAdapter.update".
                    ErrorReporter.report("$tag.update", throwable)
                })

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return patterns.size
    }

    override fun onBindViewHolder(holder: PatternViewHolder, position: Int) {
        holder.bind(patterns[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatternViewHolder {
        return PatternViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_select_pattern, parent, false))
    }

    internal inner class PatternViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(pattern: SmsPattern) {
            itemView.findViewById<TextView>(R.id.txtv_ptrn_text_sel_item)?.text = pattern.text
            // Both branches set a color, so a recycled row view never keeps the previous pattern's
            // background.
            if (pattern.isDefaultPattern) {
                itemView.setBackgroundColor(Color.WHITE)
            } else {
                itemView.setBackgroundColor(Color.LTGRAY)
            }
            if (pattern.isFileHave) {
                // Only the icon and the name view are made visible here;
                // txtv_file_info_in_sel_item is only ever hidden in this holder.
                itemView.findViewById<ImageView>(R.id.imgv_have_file_in_ptrn_sel_item).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.txtv_file_name_in_sel_item).visibility = View.VISIBLE
                val listFiles = pattern.mdFileList
                if (listFiles != null && listFiles.isNotEmpty()) {

                    var text = ""
                    // Names are joined by newlines, and the not-found text in parentheses follows
                    // any file whose absolute path does not exist. For files "a" (present) and "b"
                    // (missing), the result is "a", a newline, then "b(" + not-found text + ")".
                    for ((i, item) in listFiles.withIndex()) {
                        val file = File(item.filePathAbsValue)
                        text += if (i == 0) {
                            item.nameValue + (if (file.exists()) "" else "(" + itemView.context.getString(R.string.item_patterns_list_frg_file_notfind) + ")")
                        } else {
                            "\n" + item.nameValue + (if (file.exists()) "" else "(" + itemView.context.getString(R.string.item_patterns_list_frg_file_notfind) + ")")
                        }
                    }

                    itemView.findViewById<TextView>(R.id.txtv_file_name_in_sel_item).text = text
                } else {
                    // no attached files: hide the file views
                    itemView.findViewById<ImageView>(R.id.imgv_have_file_in_ptrn_sel_item).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.txtv_file_name_in_sel_item).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.txtv_file_info_in_sel_item)?.visibility = View.GONE
                }
            } else {
                // A pattern without files, like one with a null or empty file list, hides all the
                // file views, so a recycled row does not show a previous pattern's files.
                itemView.findViewById<ImageView>(R.id.imgv_have_file_in_ptrn_sel_item).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txtv_file_name_in_sel_item).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txtv_file_info_in_sel_item)?.visibility = View.GONE
            }

            // The listener captures the bound pattern and reads its fields only when the row is
            // tapped.
            itemView.setOnClickListener {
                val filesJson = pattern.filesJson
                EventBus.getInstanceLazy()
                        .postSendMessage(pattern.text, groupId, selectedId, pattern.fileLocation, pattern.fileName, pattern.getSeparate(), pattern.needSendVCard, filesJson)
            }
        }
    }
}
