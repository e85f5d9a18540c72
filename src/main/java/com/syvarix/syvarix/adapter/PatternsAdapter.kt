/*
 * Shows one page of SMS patterns as cards and lets the user switch, delete, copy and open them,
 * with actions forwarded to an optional PatternFragmentPresenter. loadPatterns fetches the page as
 * soon as the adapter is built, and again after each successful switch save; it replaces the
 * patterns list and redraws every row. bind adapts each card to the readOnly flag, the promotion
 * preference, the pattern's category and its attachments. getItemCount also tells the presenter
 * whether there are any items.
 */
package com.syvarix.syvarix.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.patterns.PatternFragmentPresenter
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PatternUtil
import kotlinx.android.synthetic.main.item_pattern_list_new.view.*
import org.jetbrains.anko.toast
import java.io.File

/**
 * pageNumber and pageSize pick the slice that loadPatterns requests, and readOnly hides the
 * editing controls on every card. listener may be null, and every call to it is null-safe.
 */
class PatternsAdapter(
        val listener: PatternFragmentPresenter?,
        private val pageNumber: Int,
        private val pageSize: Int,
        val readOnly: Boolean = false
)
    : RecyclerView.Adapter<PatternsAdapter.PatternViewHolder>(){

    /**
     * Used as the prefix for log lines and for error report keys such as PatternsAdapter.update.
     */
    private val tag = "PatternsAdapter"

    var patterns: MutableList<SmsPattern> = mutableListOf()

    init {
        loadPatterns()
    }

    inner class PatternViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

        fun bind(pattern: SmsPattern) {
            val context = itemView!!.context
            val patternCard = itemView as CardView
            var text = pattern.getText()
            // The promotion text is added only to the displayed text; the copy button still copies
            // pattern.getText() without it.
            val needPromo = PrefHelper.getInstance().isPromotion
            if (needPromo) {
                val pModel = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_PROMOTION_URL)
                if (!pModel.isNullOrEmpty()) {
                    text = "${pattern.getText()}\n${pModel}"
                }
            }

            patternCard.pattern_textview.text = text
            // Clearing the old listener first keeps the isChecked assignment on a recycled card
            // from firing a save for the previous pattern.
            patternCard.switchPattern.setOnCheckedChangeListener(null)
            patternCard.switchPattern.isChecked = pattern.isDefaultPattern
            patternCard.setCardBackgroundColor(if (pattern.isDefaultPattern) Color.WHITE else Color.LTGRAY)
            patternCard.pattern_edit_btn.setOnClickListener { listener?.selectPattern(pattern) }

            // In read-only mode the switch keeps the null listener set above, so the edit button
            // is the only control that stays active.
            if (readOnly) {
                patternCard.pattern_delete_btn.visibility = View.GONE
                patternCard.pattern_copy_btn.visibility = View.GONE
                patternCard.switchPattern.visibility = View.GONE
            } else {
                // A toggle saves the pattern and reloads the page on success, and failures are
                // printed and reported. syncPatterns starts right after subscribing, without
                // waiting for the save.
                patternCard.switchPattern.setOnCheckedChangeListener { buttonView, isChecked ->
                    AppLog.log("switch pattern", "ID: ${pattern.patternId} \n Default: ${pattern.isDefaultPattern}")
                    PatternUtil.getInstance().savePatternObservable(pattern)
                            .subscribe({ loadPatterns() }, {
                                it?.printStackTrace()
                                ErrorReporter.report("${tag}.switchActivatePattern", it)
                            })
                    PatternUtil.getInstance().syncPatterns()
                }

                patternCard.pattern_delete_btn.setOnClickListener {
                    // The dialog receives this adapter along with the pattern id.
                    AlertDialogUtils.showPatternDeleteDialog(this@PatternsAdapter, context, pattern.patternId)
                }

                patternCard.pattern_copy_btn.setOnClickListener {
                    val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", pattern.getText())
                    clipboard.setPrimaryClip(clip)
                    context.toast(R.string.pattern_coped)
                    // Puts the plain pattern text on the clipboard, shows a toast, then asks the
                    // presenter to duplicate the pattern.
                    listener?.duplicatePattern(pattern)
                }
            }

            // SMS patterns hide both attachment buttons and the file label. Any other category
            // shows the buttons, at full opacity 255 when the attachment is present and dimmed to
            // 50 when it is not.
            if (pattern.category == PatternUtil.PatternCategory.SMS.value) {
                patternCard.pattern_files_added_btn.visibility = View.GONE
                patternCard.pattern_vcard_added_btn.visibility = View.GONE
                patternCard.txtv_file_name_in_item_pattern.visibility = View.GONE
            } else {
                patternCard.pattern_files_added_btn.visibility = View.VISIBLE
                patternCard.pattern_vcard_added_btn.visibility = View.VISIBLE
                // Files count as present only when isFileHave is true and mdFileList has at least
                // one entry. A true flag with a null or empty list is drawn dimmed.
                if (pattern.isFileHave) {
                    if (!pattern.mdFileList.isNullOrEmpty()) {
                        patternCard.pattern_files_added_btn.imageAlpha = 255
                        var allFilesExist = true
                        // Every listed path is checked on disk; a single missing file, such as one
                        // of three, sets allFilesExist to false.
                        pattern.mdFileList?.forEach { attFile ->
                            if (!File(attFile.filePathAbsValue).exists()) allFilesExist = false
                        }
                        // the file label is shown only when an attached file is missing on disk
                        if (allFilesExist) {
                            patternCard.txtv_file_name_in_item_pattern.visibility = View.GONE
                        } else {
                            patternCard.txtv_file_name_in_item_pattern.visibility = View.VISIBLE
                        }
                    } else {
                        patternCard.pattern_files_added_btn.imageAlpha = 50
                        patternCard.txtv_file_name_in_item_pattern.visibility = View.GONE
                    }
                } else {
                    patternCard.pattern_files_added_btn.imageAlpha = 50
                    patternCard.txtv_file_name_in_item_pattern.visibility = View.GONE
                }

                if (pattern.needSendVCard) patternCard.pattern_vcard_added_btn.imageAlpha = 255
                else patternCard.pattern_vcard_added_btn.imageAlpha = 50

                patternCard.pattern_vcard_added_btn.setOnClickListener { listener?.selectPattern(pattern) }
                patternCard.pattern_files_added_btn.setOnClickListener { listener?.selectPattern(pattern) }
                patternCard.pattern_textview.setOnClickListener { listener?.selectPattern(pattern) }
            }
        }
    }



    override fun onBindViewHolder(holder: PatternViewHolder, position: Int) {
        holder.bind(patterns[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatternViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val insurView = inflater.inflate(R.layout.item_pattern_list_new, parent, false)

        return PatternViewHolder(insurView)
    }

    override fun getItemCount(): Int {
        // Runs on every count query: it passes true to setEmptyState when there are patterns and
        // false when the list is empty.
        if (patterns.isNotEmpty()) listener?.setEmptyState(true) else listener?.setEmptyState(false)
        return patterns.size
    }

    /**
     * The success callback swaps in the emitted list by reference, cast to MutableList. Errors are
     * logged, printed and reported, and they leave the current list in place.
     */
    fun loadPatterns(){
        PatternUtil
                .getInstance()
                .loadSortedPatterns(pageSize, pageNumber)
                .subscribe({ listPatterns -> patterns = listPatterns as MutableList<SmsPattern> }, {
                    AppLog.e(tag, " - Get CashBack Pattern error = ${it.message} - ")
                    it?.printStackTrace()
                    ErrorReporter.report("$tag.update", it)
                })
        notifyDataSetChanged()
    }

}
