/*
 * Edits the extra conditions of one auto-reply rule, which it takes from
 * AutoReplyMsgUtils.getMdForEditMsg(). These cover the tag name, the send limit, who may edit the
 * text, the report recipients and action, the ignore period, the ignored and included replies, and
 * the wrong-variant limit. onCreate loads the rule and subscribes to the list of all replies,
 * which feeds the ignore dialogs and the included-reply block. It then wires spinners, a seek bar,
 * a checkbox and buttons, and fills the fields from the rule. Spinner, checkbox, seek bar and
 * dialog callbacks write into editedReply at once, but text fields are read only when the save
 * button is pressed. That handler checks each section in turn and finishes the activity only if
 * none of them failed.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRef
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.TestTags

import io.realm.RealmList

import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/**
 * Implements CreateEditAutoReplyFragment2.CreateEditAutoReplyListener, so results from the ignore
 * dialogs opened here come back through onReplySelected and onIgnoreListSaved.
 */
class ActivityExtraConditionAutoReply : AppCompatActivity(),
    CreateEditAutoReplyFragment2.CreateEditAutoReplyListener {

    /**
     * The rule under edit. Every access uses a safe call, so with a null rule the screen shows
     * defaults and the handlers write nothing.
     */
    private var editedReply: AutoReplyRule2? = null
    /**
     * Stays null until the observable subscribed in onCreate emits. It is passed to the ignore
     * dialogs and searched by updateIncludedInfo.
     */
    private var replyList: List<AutoReplyRule2>? = null
    /**
     * The tag name the rule had when the screen opened, or empty if it had none. validateTagName
     * skips it, so a rule can keep its own name without being reported as a duplicate.
     */
    private var originalName: String = ""
    /**
     * Stays null until the first validateTagName call starts loadTagNames. After that it holds the
     * tag names of patterns and replies, and only this class can replace it.
     */
    var tagNames: MutableList<String>? = null
        private set

    /**
     * Mirrors the seek bar as progress + 1, so moving the bar gives 1 to 10. The save handler
     * copies it into limitVariantNoCorrect.
     */
    private var vnclLimit: Int = 0

    /**
     * Only the id is kept, as ignoreReplyId. updateIncludedInfo then redraws the included-reply
     * block from replyList.
     */
    override fun onReplySelected(sId: String, itemMDAutoReplyMsg: AutoReplyRule2) {
        editedReply?.ignoreReplyId = sId
        updateIncludedInfo()
    }

    /**
     * Replaces the ignore list instead of merging into it. The list is created or cleared, then
     * gets one AutoReplyRef per map value; keys are not stored. Example: a map with 3 entries
     * leaves 3 refs, and the counter shows "3".
     */
    override fun onIgnoreListSaved(mtbkvIgnorId: MutableMap<String, String>) {
        editedReply?.let { mdForIgnor ->
            if (mdForIgnor.getIgnoreReplies() == null) {
                // Creating the RealmList here gives the add calls in the loop below a target;
                // otherwise getIgnoreReplies() would stay null and every add would be skipped.
                mdForIgnor.ignoreReplies = RealmList()
            } else {
                val mdForIgnoreList = mdForIgnor.getIgnoreReplies()
                mdForIgnoreList?.clear()
            }

            for ((key, value) in mtbkvIgnorId) {
                val mdForIgnore = AutoReplyRef()
                mdForIgnore.autoReplyId = value

                mdForIgnor.getIgnoreReplies()?.add(mdForIgnore)
            }

            // The counter shows the map size, which equals the number of refs just added.
            val ignoreCount: Int = mtbkvIgnorId.size
            findViewById<TextView>(R.id.create_autoreply_extra_txtvcoundignor)
                .text = "$ignoreCount"
        }
    }

    /**
     * Starts at 1, then becomes 0 when the loaded reply list is empty and 2 otherwise. It is
     * passed as the last argument to CreateEditAutoReplyFragment2.create.
     */
    var dialogMode = 1

    /**
     * Holds the most recent help dialog so onPause can dismiss it; each showMessageDialog call
     * overwrites the reference.
     */
    private var helpDialog: AlertDialog? = null

    private fun showMessageDialog(sTextHelp: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(sTextHelp)
            .setPositiveButton(
                R.string.ok
            ) { di, _ -> di.dismiss() }

        helpDialog = builder.create()
        helpDialog?.show()
    }

    /**
     * Assigns an empty list before subscribing, so tagNames is non-null as soon as this returns.
     * It is filled only when zip has one emission from each source: pattern tag names first, then
     * reply tag names, with duplicates kept.
     */
    private fun loadTagNames() {
        tagNames = arrayListOf<String>()

        // The identity map only fixes the element type so zipWith gets a List<String> stream.
        PatternUtil.getInstanceLazy().getTagNames()
            .map(Function<List<String>, List<String>> { list -> list })
            ?.zipWith(
                AutoReplyMsgUtils.getInstance().getTagNames(),
                BiFunction<List<String>, List<String>, List<String>> { list1, list2 ->
                    java.util.ArrayList<String>().apply {
                        addAll(list1)
                        addAll(list2)
                    }
                })?.subscribe(
                Consumer<List<String>>{ list1: List<String> ->
                    tagNames?.clear()
                    tagNames?.addAll(list1)
                })
    }

    /**
     * Returns true when the name is free, or empty, or equal to originalName ignoring case.
     * Example: originalName "Promo", tagNames ["promo","sale"], input "Sale": "promo" is skipped
     * as the original, "sale" matches, so the field turns red, the hint changes and the method
     * returns false. bFromBack true stops a load from starting here.
     */
    fun validateTagName(sName: String, bFromBack: Boolean = false): Boolean {
        //отмечаем, если имя содержится в существующих, чтобы сделать выводы
        var bIs = true
        // No names loaded yet: only empty or unchanged names pass, the field colours are left as
        // they are, and a load is started for later calls.
        if (tagNames == null)
        {
            bIs = sName.isEmpty() || (sName.equals(originalName,ignoreCase = true))
            if (!bFromBack) { loadTagNames() }
        } else {
            // Spaces become underscores to match how names are stored, because the save handler
            // applies the same replacement. "my tag" is compared as "my_tag".
            val newName = sName.replace(" ","_")
            bIs = tagNames?.filter {
                !it.equals(originalName, ignoreCase = true) &&
                        (it.equals(newName, ignoreCase = true))
            }?.isEmpty() ?: true

            // An empty name also counts as valid and resets the normal colour and hint.
            if (sName.isEmpty() || bIs) {
                findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_integra_tagname)
                    .setTextColor(this.applicationContext.resources.getColor(R.color.colorBlack))
                findViewById<TextInputLayout>(R.id.crt_reply_extra_cond_txtinput_integra_tagname)
                    .hint = getString(R.string.frg_editptrn_hint_edtprn_tagptrn)
                bIs = true
            } else {
                findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_integra_tagname)
                    .setTextColor(this.applicationContext.resources.getColor(R.color.colorRed))
                findViewById<TextInputLayout>(R.id.crt_reply_extra_cond_txtinput_integra_tagname)
                    .hint = getString(R.string.frg_editptrn_hint_edtprn_tagptrn_is_have)
            }
        }
        return bIs
    }

    /**
     * Labels from getReportLabels and values from getVariantTypes are parallel lists: the spinner
     * position picked in one is used as an index into the other, so they must keep the same length
     * and order.
     */
    fun setupActionSpinner() {


        val lws = MultiReplyOptions(applicationContext).getReportLabels()
        val lis = MultiReplyOptions(applicationContext).getVariantTypes()

        val adapter = ArrayAdapter(applicationContext, android.R.layout.simple_spinner_item, lws)

        // адаптер выпадающими элементами
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // setam adapter to spinner
        findViewById<Spinner>(R.id.actv_extcond_spinnerliter_maction)?.adapter = adapter

        // A null multiLevelAction is looked up as 0. If the value is not in the list, indexOf
        // gives -1.
        var indexOf = lis.indexOf(editedReply?.multiLevelAction ?: 0)

        findViewById<Spinner>(R.id.actv_extcond_spinnerliter_maction)?.setSelection(indexOf)
        findViewById<Spinner>(R.id.actv_extcond_spinnerliter_maction)
            ?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The chosen value goes straight into the rule; the save handler reads
                // multiLevelAction back when it checks report recipients.
                val mode =  lis[position]

                val cnds = editedReply

                cnds?.multiLevelAction = mode

                AppLog.logger.info(
                    TAG,
                    " SPINNER ACTION SELECTED "
                )
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.logger.info(
                    TAG,
                    " SPINNER ACTION onNothingSelected "
                )
            }

        }

    }

    /**
     * Titles and integer values come from two resource arrays used in parallel by position, so
     * both arrays must list periods in the same order.
     */
    fun setupPeriodSpinner() {
        val rest = this.applicationContext.resources.getStringArray(R.array.spinner_title_period_ignorautorep)
        val restvals = this.applicationContext.resources.getIntArray(R.array.spinner_values_period_ignorautorep)
        val adapter = ArrayAdapter<Any>(applicationContext, android.R.layout.simple_spinner_item, rest)

        // адаптер выпадающими элементами
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // setam adapter to spinner
        findViewById<Spinner>(R.id.actv_extcond_spinn_autoreplperiod)?.adapter = adapter

        // Preselects by value: if ignorePeriod equals the third entry of the values array,
        // position 2 is shown.
        var indexOf = restvals.indexOf(editedReply?.ignorePeriod ?: 0)

        findViewById<Spinner>(R.id.actv_extcond_spinn_autoreplperiod)?.setSelection(indexOf)
        findViewById<Spinner>(R.id.actv_extcond_spinn_autoreplperiod)
            ?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Writes the integer behind the chosen title into ignorePeriod at once, not on
                // save.
                val mode =  restvals[position]

                val cnds = editedReply

                cnds?.ignorePeriod = mode

                AppLog.logger.info(
                    TAG,
                    " SPINNER SELECTED "
                )
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.logger.info(
                    TAG,
                    " SPINNER onNothingSelected "
                )
            }

        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        val TAG: String = "ActvExtCnditionAutoRepl"
    }

    /**
     * Order matters: the layout must be set before any findViewById call, and editedReply must be
     * loaded before the spinners and fields read their starting values from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extra_condition_auto_reply)
        editedReply = AutoReplyMsgUtils.getInstance().getMdForEditMsg()

        // When the reply list arrives it is kept for the dialogs, dialogMode is set from it and
        // the included-reply block is redrawn, since the first draw may happen before the list
        // exists. Errors are only logged.
        MultiReplyUtils.getInstance()
            .getAllRepliesObservable().subscribe(
                Consumer<List<AutoReplyRule2>> { it0 ->
                    replyList = it0
                    dialogMode = if (it0.isEmpty()) {0} else {2}
                    updateIncludedInfo()
                },
                Consumer<Throwable> { e ->
                    e.printStackTrace()
                    ErrorReporter.logError(TAG + "getAutorepList", e)
                } )


        // Shows 0 first and then overwrites it with the stored ignore list size when that list
        // exists.
        findViewById<TextView>(R.id.create_autoreply_extra_txtvcoundignor).text = "0"
        editedReply?.getIgnoreReplies()?.apply {
            findViewById<TextView>(R.id.create_autoreply_extra_txtvcoundignor).text = "$size"
        }



        AppLog.logger.info("TestActExtra", " - activity EXTRA COND - mdForEditMsg?.id = ${editedReply?.getUuid()}")



        // Save runs the sections in a fixed order: tag name, limit text, limit, editor numbers,
        // tag check, report numbers, variant settings. Each section clears eok on failure, but the
        // values already written to editedReply stay there.
        findViewById<Button>(R.id.actv_filtremsg_button_save).apply {
            setOnClickListener {

                val sTagName = this@ActivityExtraConditionAutoReply.findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_integra_tagname)
                    .text.toString()
                // The tag name is written before it is checked. Step three overwrites it with the
                // same underscored value only when the check passes.
                editedReply?.tagName = sTagName.replace(" ","_")

                val sTextIfLimitReached = this@ActivityExtraConditionAutoReply.findViewById<TextInputEditText>(R.id.actv_extcond_edt_textiflimitreached)
                    ?.text?.toString() ?: ""
                editedReply?.textIfLimitReached = sTextIfLimitReached

                var eok = true

                try {
                    val sLimit = this@ActivityExtraConditionAutoReply.findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxtlimitcount).text.toString()
                    // An empty field saves 0; "abc", or a number too large for Int, throws inside
                    // toInt and is caught below.
                    val ilimit = if (sLimit.isNotEmpty()) {sLimit.toInt()} else {0}
                    editedReply?.limit = ilimit
                } catch (ex : Exception) {
                    applicationContext?.longToast(R.string.insert_correct_limit)
                    eok = false
                }


                try {
                    val seditNum = this@ActivityExtraConditionAutoReply.findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_numberforedit).text.toString()
                    // Splits on commas without trimming. Example: "+1555,8555" gives two items,
                    // and the second is normalised if isMobileWithConfig rejects it.
                    val listNum = seditNum.split(",")
                    val listwowhitespace = arrayListOf<String>()
                    var newSedNum = ""
                    var i = 1

                    val salt = ConfigUtil.getInstanceLazy().getConfig()
                    val country = salt?.getCountry()
                    listNum.forEach {
                        if (PrefixUtil.getInstanceLazy().isMobileWithConfig(it, country)) {
                            listwowhitespace.add(it)
                            // Counter i starts at 1, so a comma follows every item but the last.
                            // With three items, i = 1 and 2 append "x," and i = 3 appends just
                            // "x".
                            newSedNum += if (listNum.size > 1 && i < listNum.size) {"$it,"} else {it}
                        } else {
                            //если не валидный то пытасемся тоже его преобразовать
                            val num = PrefixUtil.getInstanceLazy().normalizeNumberWith(it, country)
                            listwowhitespace.add(num)
                            newSedNum += if (listNum.size > 1 && i < listNum.size) {"$num,"} else {num}
                        }
                        i++
                    }
                    editedReply?.editorNumbers = newSedNum
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    applicationContext.longToast(R.string.error_convert_number_whocanedit)
                    eok = false
                }

                try {

                    val sNameTagCurrent =  this@ActivityExtraConditionAutoReply.findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_integra_tagname)
                        .text.toString()

                    // With bFromBack false this can start loadTagNames, and it recolours the field
                    // as a side effect.
                    val bOk = validateTagName(sNameTagCurrent, false)

                    // The tag result only counts when the earlier sections passed, so its toast
                    // appears only if no earlier section failed.
                    if (eok) {
                        if (!bOk) {
                            applicationContext.longToast(R.string.toast_need_uninameptrn)
                        } else {
                            editedReply?.tagName = sNameTagCurrent.replace(" ","_")
                        }
                        eok = bOk
                    }
                } catch (ex: Exception) {
                    applicationContext.longToast(R.string.error_check_tagname)
                    eok = false
                }


                try {
                    val reportnumbers = arrayListOf<String>()
                    //1 - получаем номера
                    val sinput = this@ActivityExtraConditionAutoReply.findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_numberforreport)
                        .text.toString()
                        .replace(" ", "")

                    //2 - валидируем
                    var mod = 0// 0 - очистить получателей, 1 - установить как получателей, 2 и 3 - ошибка, 4 - нужен хотя бы один номер
                    var recipientlist = editedReply?.reportRecipients


                    // The field is prefilled with the bare prefix when there are no recipients, so
                    // input equal to the prefix counts as empty. It is an error (mod 4) only when
                    // the action is typeReportSend; otherwise the recipients are cleared (mod 0).
                    if (
                        sinput.isEmpty()
                        || (sinput.equals(PrefixUtil.getInstanceLazy().getPrefix(), ignoreCase = true))
                    ) {
                        //если получатели не указаны, а действие - "отправить отчет", то это ошибка
                        mod = if ((editedReply?.multiLevelAction ?: MultiReplyOptions
                                .typeNothing) == MultiReplyOptions
                                .typeReportSend
                        ) {
                            4
                        } else {
                            0
                        }
                    } else {

                        // The existing RealmList is reused and cleared, or a new one is attached
                        // to the rule, before the new numbers are added.
                        if (recipientlist == null) {
                            recipientlist = RealmList<String>()
                            editedReply?.reportRecipients = recipientlist
                        } else {
                            recipientlist.clear()
                        }

                        // Spaces were already removed, so "+1555, +1666" splits into "+1555" and
                        // "+1666". Each is normalised and queued for the recipients.
                        val listsinput = sinput.split(",")
                        val listwowhitespace = arrayListOf<String>()
                        val country = ConfigUtil.getInstanceLazy().getConfig()?.getCountry()
                        listsinput.forEach {
                            AppLog.logger.info(TestTags.getCheckNumberTag()," - номер валидный = true - ")
                            val newNumber = PrefixUtil.getInstanceLazy().normalizeNumber(it)
                            AppLog.logger.info(TestTags.getCheckNumberTag()," -  новый номер = $newNumber - ")
                            AppLog.logger.info(TestTags.getCheckNumberTag()," - новый номер валидный = true - ")
                            reportnumbers.add(newNumber)
                            // Any parsed number moves mod from 0 or 1 to 1, which means "set these
                            // as recipients".
                            mod = when (mod) {
                                0, 1 -> 1
                                2 -> 3
                                else -> mod
                            }
                        }
                    }

                    when(mod) {
                        0 -> {
                            // Clears recipients only if the rule already had a list; a null list
                            // stays null.
                            recipientlist?.clear()
                        }
                        1 -> {
                            // Adds the normalised numbers to the list that was cleared or created
                            // above.
                            recipientlist?.addAll(reportnumbers)
                        }
                        2 -> {
                            //если номера указаны, но не преобразованы - показываем ошибку
                            eok = false
                            applicationContext?.also {
                                it.toast(it.getString(R.string.error_transform_number_for_report) ?: "Ошибка преобразования номеров для отчета.")
                            }
                        }
                        3 -> {
                            eok = false
                            applicationContext?.also {
                                it.toast(it.getString(R.string.error_transform_any_number_for_report) ?: "Ошибка преобразования некоторых номеров для отчета.")
                            }
                        }
                        // Sending a report without any recipient blocks saving.
                        4 -> {
                            //если нужно выполнить действие должен быть хотя бы один номер
                            eok = false
                            applicationContext?.also {
                                it.longToast(it.getString(R.string.for_send_report_need_number) ?: "Добавить в отчет, требует добавить минимум один номер!")
                            }
                        }
                        else -> {
                            //возвращаем ошибку
                            eok = false
                            applicationContext?.also {
                                it.toast(it.getString(R.string.error_transform_any_number_for_report) ?: "Ошибка преобразования некоторых номеров для отчета.")
                            }
                        }
                    }

                } catch (ex : Exception) {
                    ex.printStackTrace()
                    applicationContext?.also {
                        it.toast(it.getString(R.string.error_transform_number_for_report) ?: "Ошибка преобразования номеров для отчета.")
                    }
                    eok = false
                }

                // A stored limit of 0 is saved as 2. Any position of the seek bar gives 1 to 10,
                // which is kept as is.
                val anslimit = getVnclLimit()
                editedReply?.getVariantLimit()?.limitVariantNoCorrect = if (anslimit != 0) {anslimit} else {2}
                // An empty exit text falls back to the reply_navigation_action_you_exit_from_menu
                // string, matching the default shown in onCreate.
                var variexit = this@ActivityExtraConditionAutoReply.findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_text_when_vncl).text.toString()
                if (variexit.isEmpty()) {
                    variexit = applicationContext?.getString(R.string.reply_navigation_action_you_exit_from_menu) ?: "Вы вышли из меню."
                }
                editedReply?.getVariantLimit()?.textIfVariantNotCorrectLimit = variexit
                editedReply?.textIfNoVariants = this@ActivityExtraConditionAutoReply.findViewById<TextInputEditText>(R.id.actv_extcond_edt_textifalldisableanswer)?.text.toString()


                // The activity closes only when every section passed. Otherwise it stays open with
                // the toasts shown.
                if (eok) {finish()}
            }
        }

        // Opens the ignore-list dialog with the current ignore list and all replies; its third
        // argument is 1 here and 0 for the delete button.
        findViewById<Button>(R.id.actv_extcond_button_addtoignor).apply {
            setOnClickListener {
                val frgRfIgnList = CreateEditAutoReplyFragment2.create(
                    editedReply?.getIgnoreReplies(),
                    replyList,
                    1,
                    dialogMode
                )
                val fragmentManager = supportFragmentManager
                frgRfIgnList.show(fragmentManager, "dialog")
            }
        }
        // установить обработчик удаления кнопки
        findViewById<Button>(R.id.actv_extcond_button_ignoredelete).apply {
            setOnClickListener {

                    // Same dialog with third argument 0. Either dialog reports back through
                    // onIgnoreListSaved or onReplySelected.
                    val frgRfIgnList = CreateEditAutoReplyFragment2.create(editedReply?.getIgnoreReplies(),
                        replyList,                        0, dialogMode)
                    val fragmentManager = supportFragmentManager
                    frgRfIgnList.show(fragmentManager, "dialog")
            }
        }
        // установить обработчик кнопки сброса включенного шаблона
        findViewById<Button>(R.id.actv_extcond_button_includedvalueremove).apply {
            setOnClickListener {
                // Removing the id makes updateIncludedInfo show the "not set" text and hide the
                // reply details.
                editedReply?.ignoreReplyId = null
                updateIncludedInfo()
            }
        }
        // May run before replyList has loaded. The subscription above draws the block again once
        // the list arrives.
        updateIncludedInfo()

        // The spinners are built after editedReply is loaded because each one preselects the
        // rule's stored value.
        setupPeriodSpinner()
        setupActionSpinner()
        setupVnclSpinner()

        findViewById<Button>(R.id.actv_extcond_button_clearignorlist).apply {
            setOnClickListener {
                // Empties the existing list in place and does not null it, so later adds still
                // have a target, then resets the counter to 0.
                editedReply?.let { mdltem ->
                    if (mdltem.getIgnoreReplies() != null) {
                        val mdForIgnoreList = mdltem.getIgnoreReplies()
                        mdForIgnoreList?.clear()
                    }
                    val ignoreCount: Int = 0
                    this@ActivityExtraConditionAutoReply.findViewById<TextView>(R.id.create_autoreply_extra_txtvcoundignor).text = "$ignoreCount"
                }
            }
        }

        // originalName is taken from the stored tag, so validateTagName treats the rule's own name
        // as free.
        editedReply?.let {
            val sTag = it.tagName
            if (sTag != null) {
                findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_integra_tagname)
                    .setText(sTag)

                originalName = sTag
            }
        }

        editedReply?.let {
            val sTextIfLimitReached = it.textIfLimitReached
            if (sTextIfLimitReached != null) {
                findViewById<TextInputEditText>(R.id.actv_extcond_edt_textiflimitreached)
                    ?.setText(sTextIfLimitReached)
            }
        }
        // A limit of 0 is shown as an empty field, and the save handler turns an empty field back
        // into 0, so an unset limit survives a round trip.
        editedReply?.let {
            val ilimit = it.limit
            findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxtlimitcount)
                .setText(if (ilimit != 0) {ilimit.toString()} else {""})
        }
        // The clear icons only empty their fields; the rule changes when save is pressed.
        findViewById<ImageView>(R.id.actv_extcond_img_clearlimit)
            ?.setOnClickListener {
                findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxtlimitcount)
                    .setText("")
            }
        findViewById<ImageView>(R.id.actv_extcond_img_cleartextiflimitreached)
            ?.setOnClickListener {
                findViewById<TextInputEditText>(R.id.actv_extcond_edt_textiflimitreached)
                    ?.setText("")
            }
        editedReply?.let {
            val editornumbers = it.editorNumbers
            if (editornumbers != null) {
                findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_numberforedit)
                    .setText(editornumbers)
            }
        }
        findViewById<ImageView>(R.id.actv_extcond_img_clearwhocaneditmessage)
            ?.setOnClickListener {
                findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_numberforedit)
                    .setText("")
            }




        // The watcher is added after the tag field is prefilled, so the setText above does not run
        // validation or start a name load.
        findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_integra_tagname)
            .addTextChangedListener(object: TextWatcher{
                override fun afterTextChanged(p0: Editable?) {
                    AppLog.logger.info("TextChangeTest", " - afterTextChanged - p0 = $p0")
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    AppLog.logger.info("TextChangeTest", " - beforeTextChanged - p0 = $p0 - p1 = $p1 - p2 = $p2 - p3 = $p3 - ")
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    AppLog.logger.info("TextChangeTest", " - onTextChanged - p0 = $p0 - p1 = $p1 - p2 = $p2 - p3 = $p3 - ")

                    // Every edit re-runs the uniqueness check, which recolours the field and
                    // changes its hint as the user types.
                    validateTagName(p0.toString(), false)


                }
            })

        // Both sections depend on SendLimitChecker flags evaluated once at creation; the screen
        // does not update if those flags change later.
        if (SendLimitChecker.isSpecialModeAllowed()) {
            findViewById<LinearLayout>(R.id.actv_extcond_ll_opersub)?.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.actv_extcond_ll_opersub)?.visibility = View.GONE
        }

        if (SendLimitChecker.isTariffActive()) {
            findViewById<TextView>(R.id.actv_extcond_tv_nofixlatetomorrow)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.actv_extcond_tv_nofixlatetomorrow)?.visibility = View.VISIBLE
        }



        editedReply?.whereUsing?.size?.toString()


        val cbOnlyIncompany = findViewById<CheckBox>(R.id.crt_reply_extra_cond_chckbx_work_onlycompany)
        cbOnlyIncompany.text = applicationContext.getString(R.string.autoreply_only_in_company)
        // A missing rule or flag shows the box unchecked.
        cbOnlyIncompany.isChecked = editedReply?.isWorkOnlyInCompany ?: false



        // Recipients are joined with ", ". Example: ["+1555","+1666"] gives "+1555, +1666", and
        // save strips the spaces again before splitting.
        val numbers = editedReply?.reportRecipients?.let { mtbkv ->
            var numbers1 : String = ""
            mtbkv.forEachIndexed { index, value ->

                if (index == 0) {
                    numbers1 += "$value"
                } else {
                    numbers1 += ", $value"
                }
            }
            numbers1
        } ?: ""
        // With no recipients the field shows the bare prefix, which the save handler treats as
        // empty.
        val finalnumbers = if (numbers.isEmpty()) {
            PrefixUtil.getInstanceLazy().getPrefix()
        } else {numbers}

         findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_numberforreport)?.setText(finalnumbers)


        findViewById<CheckBox>(R.id.crt_reply_extra_cond_chckbx_work_onlycompany).setOnClickListener {
            // Toggles from the model's value rather than the checkbox state, so the two stay in
            // step only while nothing else changes workOnlyInCompany.
            val newvalue = !(editedReply?.isWorkOnlyInCompany ?: false)
            editedReply?.workOnlyInCompany = newvalue

        }

        // SeekBar.setMin exists only from API 26, so the call is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<AppCompatSeekBar>(R.id.actv_extcond_sb_vantocl)
                ?.setMin(1)
        }


        // Defaults to 1 when the rule has no variant limit, which puts the bar at progress 0.
        vnclLimit = editedReply?.getVariantLimit()?.limitVariantNoCorrect ?: 1
        findViewById<TextView>(R.id.crt_reply_extra_cond_txtv_when_vncl_limit).text = vnclLimit.toString()

        findViewById<AppCompatSeekBar>(R.id.actv_extcond_sb_vantocl)?.apply {
            setMax(9)
            // Progress is the limit minus 1. Example: a stored limit of 3 sets progress 2, and max
            // 9 gives a top limit of 10.
            setProgress(vnclLimit-1)
            setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                    // Progress p1 maps back to p1 + 1. Example: progress 4 gives a limit of 5,
                    // shown in the label at once.
                    setVnclLimit(p1+1)
                    this@ActivityExtraConditionAutoReply.findViewById<TextView>(R.id.crt_reply_extra_cond_txtv_when_vncl_limit).text = getVnclLimit().toString()
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {

                }

                override fun onStopTrackingTouch(p0: SeekBar?) {
                    val vincl = getVnclLimit()
                    this@ActivityExtraConditionAutoReply.findViewById<TextView>(R.id.crt_reply_extra_cond_txtv_when_vncl_limit).text = vincl.toString()
                }




            })

        }
        // A null or empty stored exit text falls back to the same default string the save handler
        // uses.
        val sExitAns = editedReply?.getVariantLimit()?.textIfVariantNotCorrectLimit.let {
            if (it.isNullOrEmpty()) {
                applicationContext?.getString(R.string.reply_navigation_action_you_exit_from_menu) ?: "Вы вышли из меню."
            } else {
                it
            }
        }
        findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_text_when_vncl)?.setText(sExitAns)

        // Each info button opens a help message through showMessageDialog, so onPause can dismiss
        // it.
        findViewById<ImageButton?>(R.id.ib_extcon_info_usageid)?.setOnClickListener {
            showMessageDialog(applicationContext?.getString(R.string.reply_example_number_without_space) ?: "Пример (без пробела): +79990000001,+79990000002")
        }
        findViewById<ImageButton?>(R.id.ib_extcon_info_editnumbers)?.setOnClickListener {
            showMessageDialog(applicationContext?.getString(R.string.reply_extra_help_who_canedit) ?: "Пример (без пробела): +79990000001,+79990000002\n" +
                    "\n" +
                    "Для редактирование текста шаблона удаленно с другого номера WhatsApp, отправьте в чат-бот WhatsApp текст:\n" +
                    "@название_шаблона; новый текст")
        }
        findViewById<ImageButton?>(R.id.ib_extcon_info_action)?.setOnClickListener {
            showMessageDialog(getString(R.string.help_select_action_nothing_addrep_sendreport))
        }
        // Sharing copies the current field text, not the saved tag name.
        findViewById<AppCompatButton?>(R.id.ib_extcon_share_nameforopen)?.setOnClickListener { shareTagName() }
        findViewById<AppCompatButton?>(R.id.ib_extcon_open_googledocs)?.setOnClickListener {
            // Opens the document in whatever app handles ACTION_VIEW for that URI.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit"))
            startActivity(browserIntent)
        }


        // A stored text is shown only if it is non-empty; otherwise the
        // please_select_variant_from_list string is prefilled, and save stores whatever the field
        // then holds.
        val sTextIfNoVariants = editedReply?.textIfNoVariants
            .takeIf { it.isNullOrEmpty().not() }
            .run {
                this ?: applicationContext?.getString(R.string.please_select_variant_from_list)
            }
        findViewById<TextInputEditText?>(R.id.actv_extcond_edt_textifalldisableanswer)
            ?.setText(Editable.Factory.getInstance().newEditable(sTextIfNoVariants))


    }

    /**
     * Same parallel-list pattern as the action spinner, using getReplyLabels and getModeTypes, but
     * it writes into the rule's variant limit object. Nothing is written if getVariantLimit()
     * returns null.
     */
    fun setupVnclSpinner() {


        val lws = MultiReplyOptions(applicationContext).getReplyLabels()
        val lis = MultiReplyOptions(applicationContext).getModeTypes()

        val adapter = ArrayAdapter(applicationContext, android.R.layout.simple_spinner_item, lws)

        // адаптер выпадающими элементами
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // setam adapter to spinner
        findViewById<Spinner>(R.id.actv_extcon_spinnerliter_vtoptendelse)?.adapter = adapter

        // A missing action is looked up as 0 in the mode list.
        var indexOf = lis.indexOf(editedReply?.getVariantLimit()?.actionIfVariantNoCorLimit ?: 0)

        findViewById<Spinner>(R.id.actv_extcon_spinnerliter_vtoptendelse)?.setSelection(indexOf)
        findViewById<Spinner>(R.id.actv_extcon_spinnerliter_vtoptendelse)
            ?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val mode =  lis[position]

                val cnds = editedReply
                cnds?.getVariantLimit()?.actionIfVariantNoCorLimit = mode

                AppLog.logger.info(
                    TAG,
                    " SPINNER ACTION SELECTED "
                )
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.logger.info(
                    TAG,
                    " SPINNER ACTION onNothingSelected "
                )
            }

        }

    }

    /**
     * Redraws the included-reply block from ignoreReplyId: with no id it shows the "not set" text;
     * otherwise it finds the reply in replyList by UUID.
     */
    fun updateIncludedInfo() {
        val idIncl = editedReply?.ignoreReplyId

        if (idIncl.isNullOrEmpty()) {
            findViewById<TextView>(R.id.create_autoreply_extra_included_txtv_notautorep).visibility = View.VISIBLE
            findViewById<View>(R.id.create_autoreply_extra_included_autorepinf).visibility = View.GONE
        } else {
            // Observable.just with no scheduler runs the map and the consumer synchronously on the
            // calling thread, so the views are updated before this method returns.
            Observable.just(idIncl)
                .map(object : Function<String, AutoReplyRule2?>{
                    override fun apply(t: String): AutoReplyRule2? {
                        // Matches by getUuid(); if replyList is null or has no match, the result
                        // is null.
                        return replyList?.firstOrNull { it.getUuid() == t }
                    }
                })
                .subscribe(
                    Consumer<AutoReplyRule2?> { reply ->
                        if (reply != null) {
                            findViewById<TextView>(R.id.create_autoreply_extra_included_txtv_notautorep).visibility = View.GONE
                            findViewById<View>(R.id.create_autoreply_extra_included_autorepinf).setVisibility(View.VISIBLE)
                            findViewById<View>(R.id.create_autoreply_extra_included_autorepinf).findViewById<TextView>(R.id.item_bottom_autoreplyignore_textview_inctext)
                                .apply {
                                     text = reply.incomingText

                                    // Conditions of type 0 and 3 show fixed strings instead of the
                                    // incoming text; every other type shows incomingText.
                                    if (reply.sendConditionType == 0) {
                                        text = applicationContext.getString(R.string.create_autoreply_type_welcome)
                                    } else if (reply.sendConditionType == 3) {
                                        text = applicationContext.getString(R.string.create_autoreply_type_specialregex)
                                    } else {
                                        text = reply.incomingText
                                    }
                                }
                            // The outgoing text is shown for every type.
                            findViewById<View>(R.id.create_autoreply_extra_included_autorepinf).findViewById<TextView>(R.id.item_bottom_autoreplyignore_textview_outtext)
                                .text = reply.outgoingText
                        } else {
                            findViewById<TextView>(R.id.create_autoreply_extra_included_txtv_notautorep).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.create_autoreply_extra_included_txtv_notautorep).text = applicationContext?.getString(R.string.pattern_not_found)  ?: "Шаблон не найден."
                            findViewById<View>(R.id.create_autoreply_extra_included_autorepinf).visibility = View.GONE
                        }
                    },
                    Consumer<Throwable> { err ->
                        findViewById<TextView>(R.id.create_autoreply_extra_included_txtv_notautorep).visibility = View.VISIBLE
                        // On error the details are hidden and a message about a possibly deleted
                        // reply is shown, then the error is logged.
                        findViewById<TextView>(R.id.create_autoreply_extra_included_txtv_notautorep).text = applicationContext?.getString(R.string.error_when_loading_reply_maby_deleted) ?: "Ошибка при загрузке шаблона, возможно шаблон удален"
                        findViewById<View>(R.id.create_autoreply_extra_included_autorepinf).visibility = View.GONE

                        err.printStackTrace()
                        ErrorReporter.logError(
                            TAG + "setAutoRepInfo",
                            err
                        )
                    }
                )

        }
    }



    fun setViewFrg(view: View?) {

    }

    //устанавливает переменную в количество которое получилось в результате работы нашего seekbar-а
    fun setVnclLimit(lim: Int) {
        // Called from the seek bar listener with progress + 1.
        vnclLimit = lim
    }

    fun getVnclLimit() = vnclLimit

    // копирует название шаблона в буфер обмена и предлагает поделиться им
    private fun shareTagName() {

        // An empty name only shows a toast. Otherwise the name is checked, copied to the clipboard
        // and offered through a share chooser.
        val sName = findViewById<TextInputEditText>(R.id.crt_reply_extra_cond_edtxt_integra_tagname).text.toString()
        if (sName.isEmpty()) {
            applicationContext.longToast(R.string.toast_share_name_pattern_needinsert)
        } else {
            if (!validateTagName(sName)) {
                applicationContext.longToast(R.string.toast_need_uninameptrn)
            }

            // An ACTION_SEND intent of type text/plain with the name as EXTRA_TEXT, wrapped in a
            // chooser below.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.data = Uri.parse("mailto:")
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, sName)

            val clipboard = applicationContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clipboard gets a plain-text copy of the name with the label "text".
            clipboard.setPrimaryClip(ClipData.newPlainText("text", sName))

            startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.fragment_copy_reply_name)))
            applicationContext?.toast(R.string.toast_reply_key_iscopyied)
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismissing the dialog on pause stops it from outliving the activity's window.
        helpDialog?.dismiss()
    }




}
