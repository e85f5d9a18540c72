/*
 * Shows one multi-level auto-reply rule (its incoming and outgoing text, an active switch,
 * attached-file status) and lists its variants, each of which links to another reply by uuid.
 * Tapping a variant opens another instance of this fragment for the linked reply, looked up first
 * in the MultiReplyUtils cache and then loaded through AutoReplyMsgUtils. Adding a variant runs
 * through a dialog that can open the CreateEditAutoReplyFragment2 picker, whose onReplySelected
 * callback fills the fields and sets editedReply before fCreateVariants saves. Removal goes
 * through AutoReplyRemoveUtils. Every path changes the shared mdAutoReply in place and then
 * reloads the adapter with a new list of its variants.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.multileveledit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRemoveUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyEntry as AutoReplyVariant
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.CreateEditAutoReplyFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.CreateEditAutoReplyFragment2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AppLogger
import com.syvarix.syvarix.utils.LogTag
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.Observable
import java.io.File
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

/**
 * Receives the adapter's variant callbacks and the picker's reply callback; all of them act on
 * mdAutoReply, which newInstance sets or onCreate reloads.
 */
class MultiReplyDetailFragment : Fragment(), MultiReplyAdapter.MultiReplyListener, CreateEditAutoReplyFragment2.CreateEditAutoReplyListener {
    private var mainActivity: MainActivity2? = null
    /**
     * The rule on screen. The adapter always gets a new list holding the same variant objects, so
     * this list stays the one that add and remove change.
     */
    private var mdAutoReply: AutoReplyRule2? = null
    private var variantsRecycler : RecyclerView? = null
    private var rootView: View? = null
    private var variantsAdapter: MultiReplyAdapter? = null
    var outText : TextView? = null
    private var cardView : CardView? = null
    var stateSwitch : Switch? = null
    private var deleteDialog: AlertDialog? = null
    var addVariantDialog: AlertDialog? = null
    private var addVariantView: View? = null
    var createEditListener: CreateEditAutoReplyFragment2? = null
    private var variantEdit: TextInputEditText? = null
    var replyEdit: TextInputEditText? = null
    /**
     * Set only by onReplySelected and never cleared, so a later add dialog still compares against
     * the last picked reply unless another one is picked.
     */
    private var editedReply: AutoReplyRule2? = null
    /**
     * Passed as the mode argument when the reply picker is created.
     */
    val mode: Int = 1

    /**
     * Each call dismisses the previous dialog and inflates a new view, so variantEdit and
     * replyEdit always point at the fields of the dialog now shown.
     */
    private fun showAddVariantDialog() {
        addVariantDialog?.dismiss()
        val builder = AlertDialog.Builder(activity!!)
        addVariantView = activity?.layoutInflater?.inflate(R.layout.alert_add_variant_multireply, null)
        builder.setView(addVariantView)
        addVariantDialog = builder.create()
        addVariantView?.findViewById<Button>(R.id.btnCancel)?.setOnClickListener {
            addVariantDialog?.dismiss()
        }
        addVariantView?.findViewById<Button>(R.id.btnSelectReply)?.setOnClickListener {
            // The picker first opens with the cached replies; each later emission of the
            // observable sets its state to 2 and replaces its list.
            createEditListener = CreateEditAutoReplyFragment2.create(
                null, MultiReplyUtils.requireInstance().getAllRepliesNonNull(), 0, mode, this, true)
            createEditListener?.show(fragmentManager!!, "dialog")
            MultiReplyUtils.requireInstance().getAllRepliesObservable().subscribe {
                createEditListener?.state = 2
                createEditListener?.setMessages(it)
            }
        }
        variantEdit = addVariantView?.findViewById(R.id.editVariant)
        replyEdit = addVariantView?.findViewById(R.id.editReply)
        addVariantView?.findViewById<ImageButton>(R.id.btnClearVariant)?.setOnClickListener {
            variantEdit?.setText("")
        }
        addVariantView?.findViewById<ImageButton>(R.id.btnClearReply)?.setOnClickListener {
            replyEdit?.setText("")
        }
        addVariantView?.findViewById<Button>(R.id.btnSave)?.setOnClickListener {
            // Both fields must be non-empty; whitespace such as "  " passes this check.
            if (variantEdit?.text.toString().isNotEmpty() && replyEdit?.text.toString().isNotEmpty()) {
                fCreateVariants()
                addVariantDialog?.dismiss()
            } else {
                context?.toast(context?.getString(R.string.insert_text) ?: "Введите текст")
            }
        }
        addVariantDialog?.show()
    }

    /**
     * Example: the picked reply's outgoing text is "Hi". Saving with "Hi" links the variant to
     * that reply, while "Hi!" builds a new reply whose incoming text is the variant text.
     */
    private fun fCreateVariants() {
        val variantText = variantEdit?.text.toString()
        val replyText = replyEdit?.text.toString()
        val editedText = editedReply?.outgoingText
        val variant = AutoReplyVariant()
        variant.varText = variantText
        // a changed reply text creates a new reply for the variant
        val isNewReply = replyText != editedText
        var newReply: AutoReplyRule2? = null
        // Matching is exact, so a text that differs only in letter case creates a new reply. An
        // unchanged text reuses the picked reply: the variant then points at that reply's uuid,
        // and the reply is re-parented under the reply shown here. With no picked reply,
        // editedText is null and any text counts as new.
        if (!isNewReply) {
            variant.autoReplyId = editedReply?.uuid
            // addReplyId records the shown reply's uuid on the child, which is why the child is
            // saved again below.
            editedReply?.addReplyId(mdAutoReply?.uuid!!)
        } else {
            newReply = AutoReplyRule2()
            newReply.incomingText = variantText
            newReply.outgoingText = replyText
            newReply.isWorkOnlyInCompany = true
            newReply.addReplyId(mdAutoReply?.uuid!!)
            variant.autoReplyId = newReply.uuid
        }
        // The variant is added to the in-memory list before any save result arrives, so the reload
        // below shows it at once; a save error removes it again.
        mdAutoReply?.variants?.add(variant)
        if (mdAutoReply != null) {
            // The flag is raised before the save starts and is not cleared here when the save
            // fails.
            PrefHelper.instance().putBoolean(PrefHelper.Key.KEY_AUTOREPLY_IS_EDIT_NEED_UPLOAD, true)
            mdAutoReply?.let {
                // The second argument is never null here: the reuse branch runs only when
                // editedReply has outgoing text equal to the non-empty field. saveReplyEdits
                // therefore saves the child first and then the parent.
                saveReplyEdits(it, true, if (isNewReply) newReply else editedReply)
                    .subscribe({
                        // A false result only shows a toast, and the variant stays in the list;
                        // only the error path takes it out again.
                        if (it) {
                            context?.toast(context?.getString(R.string.variant_added) ?: "Вариант добавлен")
                        } else {
                            context?.toast(context?.getString(R.string.error_variant_add) ?: "Ошибка при добавлении варианта")
                        }
                    }, {
                        it.printStackTrace()
                        mdAutoReply?.variants?.remove(variant)
                        mdAutoReply?.variants?.let { variantsAdapter?.loadVariants(it.toMutableList()) }
                        context?.toast(context?.getString(R.string.error_variant_add) ?: "Ошибка при добавлении варианта")
                        AppLogger.log(TAG + "_fCreateVariants", it)
                    })
            }
        }
        mdAutoReply?.variants?.let {
            variantsAdapter?.loadVariants(it.toMutableList())
        }
    }

    /**
     * If bNeedSavenew is set, the child is saved first and replyEdits only after the child
     * succeeds. A false from the child skips the parent and emits false, and a null child emits
     * false without saving anything. Without the flag, only replyEdits is saved.
     */
    private fun saveReplyEdits(replyEdits: AutoReplyRule2, bNeedSavenew: Boolean, mdNewAutoReply: AutoReplyRule2?): Observable<Boolean> {
        if (bNeedSavenew) {
            return if (mdNewAutoReply != null) {
                AutoReplyMsgUtils.instance().saveReply(mdNewAutoReply)
                    .flatMap { it: Boolean ->
                        if (it) AutoReplyMsgUtils.instance().saveReply(replyEdits) else Observable.just(it)
                    }
            } else {
                Observable.just(false)
            }
        }
        return AutoReplyMsgUtils.instance().saveReply(replyEdits)
    }

    /**
     * Offered when a variant's reply cannot be found. On "yes" the variant is removed and the rule
     * saved; unlike fCreateVariants, a failed save does not put the variant back.
     */
    private fun freplyNotFoundDeleteVariant(itemVariant: AutoReplyVariant) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.attention)
        builder.setMessage(context?.getString(R.string.error_qst_reply_not_found_delete_varian)
            ?: "Ошибка! \nАвтоОтвет который требуется отправить не найден!\nУдалить варинт?")
        builder.setPositiveButton(R.string.yes) { dialog, which ->
            val bVariantIsDelete = mdAutoReply?.variants?.removeAll { it.uuid == itemVariant.uuid }
            // removeAll yields null when the reply or its list is null, and comparing with true
            // covers that case.
            if (bVariantIsDelete == true) {
                context?.toast(R.string.text_simply_deleted)
                // The adapter is reloaded at once below and again when the save returns, whatever
                // the result.
                AutoReplyMsgUtils.instance().saveReply(mdAutoReply!!)
                    .subscribe({
                        if (it) {
                            context?.toast(R.string.btn_sim_settings_saved)
                        } else {
                            context?.toast(context?.getString(R.string.error_update_autoreply) ?: "Ошибка обновления АвтоОтвета")
                        }
                        mdAutoReply?.variants?.let {
                            variantsAdapter?.loadVariants(it.toMutableList())
                        }
                    }, {
                        it.printStackTrace()
                        context?.toast(context?.getString(R.string.error_update_autoreply) ?: "Ошибка обновления АвтоОтвета")
                        mdAutoReply?.variants?.let {
                            variantsAdapter?.loadVariants(it.toMutableList())
                        }
                        AppLogger.log(TAG + "_freplyNotFoundDeleteVariant", it)
                    })
            }
            mdAutoReply?.variants?.let {
                variantsAdapter?.loadVariants(it.toMutableList())
            }
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.no) { dialog, which ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates reads its reply back by uuid, and the activity
        // from its host.
        if (mdAutoReply == null) mdAutoReply = AutoReplyMsgUtils.instance().loadReplyObservable(arguments?.getString("uuid") ?: "").blockingFirst().second ?: AutoReplyRule2()
        // The cast gives null if the host is not MainActivity2, and the title and navigation calls
        // then do nothing.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    /**
     * Example: with an empty variant field, picking a reply with incoming "price" and outgoing
     * "10" fills both fields. If the variant field already holds text, only the reply field is
     * overwritten.
     */
    override fun onReplySelected(sId: String, itemMDAutoReplyMsg: AutoReplyRule2) {
        this.editedReply = itemMDAutoReplyMsg

        if (variantEdit != null && variantEdit!!.getText().toString().isEmpty()) {
            variantEdit!!.setText(itemMDAutoReplyMsg.incomingText)
        }
        replyEdit?.setText(itemMDAutoReplyMsg.outgoingText)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no mainActivity the title is left unchanged.
        mainActivity?.setTitle(getString(R.string.tab_title_multi_level))
        rootView = inflater.inflate(R.layout.fragment_multi_reply_detail, container, false)
        variantsRecycler = rootView?.findViewById(R.id.frg_multireply_detail_rcclview)
        // re-read the reply when the view is created again
        if(viewCreated){
            mdAutoReply = MultiReplyUtils.requireInstance().findReplyById(mdAutoReply?.uuid ?: "") ?: mdAutoReply
        }
        rootView?.findViewById<TextView>(R.id.frg_multi_detail_txtv_inctext)?.text = mdAutoReply?.incomingText

        outText = rootView?.findViewById(R.id.frg_multi_detail_txtv_outtext)
        seeAllText = rootView?.findViewById(R.id.frg_multi_detail_txtv_see_alltext)
        cardView = rootView?.findViewById(R.id.cardView_multi_reply_detail)
        outText?.text = mdAutoReply?.outgoingText

        var expanded: Boolean = false
        val totalSymbolsCount: Int? = (mdAutoReply?.outgoingText?.length)
        // Displayed lines are counted once the text is laid out. Missing text counts as 0 lines.
        outText?.post {
        val totalLines = outText?.lineCount ?: 0

        val lineCount = outText?.lineCount
        val maxLines = outText?.maxLines
        // Example: text laid out in 7 lines is cut to 3 and the toggle is shown. Text of 4 or 5
        // lines stays whole and the toggle is hidden.
        if(totalLines > 5) {
            outText?.maxLines = 3
            seeAllText?.visibility = View.VISIBLE
            seeAllText?.setOnClickListener {
                // expanded is a local captured by this listener, so every new view starts
                // collapsed.
                if (!expanded) {
                    expanded = true
                    seeAllText?.text = context?.getString(R.string.hide) ?: "Скрыть"
                    outText?.maxLines = Int.MAX_VALUE
                } else {
                    expanded = false
                    seeAllText?.text = context?.getString(R.string.show_full)?: "Показать полностью"
                    outText?.maxLines = 3
                }
            }
        } else {
            seeAllText?.visibility = View.GONE
        }
        }

        rootView?.apply {
            findViewById<Switch>(R.id.frg_multi_detail_swt_statereply)?.apply {
                // A rule with no isActive value shows as active.
                isChecked = mdAutoReply?.isActive ?: true
            }
        }
        rootView?.findViewById<Switch>(R.id.frg_multi_detail_swt_statereply)?.isClickable = false
        rootView?.findViewById<Switch>(R.id.frg_multi_detail_swt_statereply)?.isActivated = false

        stateSwitch = rootView?.findViewById(R.id.frg_multi_detail_swt_statereply)

        // The model takes the new checked state, and the switch stays locked until the save
        // returns. Example: on to off with a failed save flips the switch back to on and sets
        // isActive back to true.
        stateSwitch?.setOnClickListener {
            mdAutoReply?.apply {
                this.isActive = stateSwitch?.isChecked ?: true
            }
            stateSwitch?.isClickable = false
            AutoReplyMsgUtils.instance().saveReply(mdAutoReply!!)
                .subscribe({
                    stateSwitch?.isClickable = true
                }, {
                    it.printStackTrace()
                    stateSwitch?.isChecked = !(stateSwitch?.isChecked ?: false)
                    mdAutoReply?.isActive = stateSwitch?.isChecked ?: true
                    stateSwitch?.isClickable = true
                    context?.toast(context?.getString(R.string.error_update_autoreply) ?: "Ошибка обновления АвтоОтвета")
                })

        }


        // The icon shows whenever the rule has a file. The error text shows if any listed file
        // path is missing on disk; an empty or null file list counts as all present.
        if (mdAutoReply?.hasFile == true) {
            rootView?.findViewById<ImageView>(R.id.frg_multi_detail_imgv_fileattached)?.visibility = View.VISIBLE
            var fileExtOk = true
            mdAutoReply?.apply {
                mdFiles?.forEach { file ->
                    if (!File(file.getFilePathAbsValue()).exists()) {
                        fileExtOk = false
                    }
                }
            }
            if (fileExtOk) {
                rootView?.findViewById<TextView>(R.id.frg_multi_detail_txtv_error_msg)?.visibility = View.GONE
            } else {
                rootView?.findViewById<TextView>(R.id.frg_multi_detail_txtv_error_msg)?.visibility = View.VISIBLE
            }
        } else {
            rootView?.findViewById<TextView>(R.id.frg_multi_detail_txtv_error_msg)?.visibility = View.GONE
            rootView?.findViewById<ImageView>(R.id.frg_multi_detail_imgv_fileattached)?.visibility = View.GONE
        }
        // Read once per view creation, so a later change takes effect only when the view is
        // created again.
        val maxTariff = SendLimitChecker.isMaxTariff()

        rootView?.findViewById<ImageView>(R.id.fltbtn_add_variants_multireply)?.setOnClickListener {
            if(maxTariff) {
                showAddVariantDialog()
            } else{
                context?.apply {
                    toast(R.string.toast_for_need_tarif_maximum_text)
                }
            }
        }


        // Passing this fragment as listener routes the adapter's select, remove and change events
        // to the overrides below.
        variantsAdapter = MultiReplyAdapter(context!!, this@MultiReplyDetailFragment)
        variantsRecycler?.setLayoutManager(LinearLayoutManager(getContext()))
        variantsRecycler?.setAdapter(variantsAdapter)
        mdAutoReply?.variants?.let {
            variantsAdapter?.loadVariants(it.toMutableList())

        }
        cardView?.setOnClickListener {
            // Opens the editor with this fragment's reply object; on return, the re-read in
            // onCreateView picks up whatever the cache then holds for that uuid.
            mainActivity?.showFragment(
           CreateEditAutoReplyFragment.create(
                            mainActivity,
                            false,
                            this@MultiReplyDetailFragment.mdAutoReply,
                            false,
                            true),
                        CreateEditAutoReplyFragment.getTag()
                    , true)

        }
        return rootView
    }
    override fun onDetach() {
        super.onDetach()
    }

    /**
     * The cache is checked first. If the reply is missing there, it is loaded, and a first value
     * of 1 counts as found; any other value shows an error and offers to delete the variant. A
     * load error only shows a toast, with no delete offer.
     */
    override fun onVariantSelected(itemVariant: AutoReplyVariant) {

        val findReplyById = MultiReplyUtils.requireInstance().findReplyById(itemVariant.autoReplyId ?: "")
        if(findReplyById == null) {
            AutoReplyMsgUtils.instance().loadReplyObservable(itemVariant.autoReplyId ?: "")
                .subscribe({
                    if(it.first == 1) {
                        mainActivity?.apply {
                            // The tag includes the child's uuid, so each nested level gets its own
                            // tag.
                            val f = newInstance(this, it.second)
                            showFragment(
                                f, TAG + it.second?.uuid,
                                true)
                        }
                    } else {
                        context?.toast(context?.getString(R.string.error_autoreply_not_found) ?: "Ошибка автоответ не найден")
                        freplyNotFoundDeleteVariant(itemVariant)
                    }
                }, {
                   it.printStackTrace()
                    context?.toast(context?.getString(R.string.error_autoreply_not_found) ?: "Ошибка автоответ не найден")
                    AppLogger.log(TAG + "_onAutoReplyVariantSelect", it)
                })
        } else {
            mainActivity?.apply {

                val f = newInstance(this, findReplyById)
                showFragment(
                    f, TAG + findReplyById.uuid,
                    true)
            }

        }
    }

    /**
     * Shows a fixed text that is not taken from string resources.
     */
    override fun onVariantsChanged() {
        context?.toast("Варианты отсутвуют")
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Marks that a view existed, so the next onCreateView re-reads the reply from the cache.
        viewCreated = true
    }

    fun getVariantsAdapter(): MultiReplyAdapter? {
        return variantsAdapter
    }

    fun getVariantEdit(): TextInputEditText? {
        return variantEdit
    }

    /**
     * Required by the picker's listener interface; this fragment does nothing with the map.
     */
    override fun onIgnoreListSaved(mtbkvIgnorId: MutableMap<String, String>) {
    }

    companion object {
        private const val TAG = "AutoReplyMultiLevelsReplyFragment"

        fun getTag(): String {
            return TAG
        }

        /**
         * mainActivity is set only on this instance and is lost on recreation, when onCreate takes
         * it from the host. The uuid goes into the arguments so onCreate can reload the reply; a
         * null reply gets a new rule, and that rule's uuid is stored.
         */
        fun newInstance(mainActivity: MainActivity2?, mdAutoReply: AutoReplyRule2?): MultiReplyDetailFragment {
            val fragment = MultiReplyDetailFragment()
            fragment.mainActivity = mainActivity
            fragment.mdAutoReply = mdAutoReply ?: AutoReplyRule2()
            fragment.arguments = Bundle().apply { putString("uuid", fragment.mdAutoReply?.uuid) }
            return fragment
        }
    }

    /**
     * Offers three choices. Neutral removes only the variant through fDeleteVariant, positive
     * removes the variant and its linked reply through fRemoveReplyAndVariants2, and negative
     * closes the dialog.
     */
    override fun onVariantRemoved(itemVariant: AutoReplyVariant) {
        this.deleteDialog?.dismiss()
        val a1 = AlertDialog.Builder(activity!!)
        a1.setTitle(R.string.attention)
        a1.setMessage(this.context?.getString(R.string.autoreply_qst_delete_variant) ?: "Удалить варинт?")

        a1.setNeutralButton(
            this.context?.getString(R.string.autoreply_ans_only_variant) ?: "Только вариант") { dialog, which ->
            AutoReplyRemoveUtils()
                .fDeleteVariant(this.mdAutoReply!!, itemVariant)
                .subscribe(
                    {
                        // The result's second value only chooses the log line; the list is not
                        // reloaded in this callback.
                        when(it.second) {
                            true -> {
                                AppLog.e(LogTag.tag, " - Удаление только варианта - subs - где используется - УСПЕШНО - УСПЕШНО - сохранения ок- ")
                            }
                            false -> {
                                AppLog.e(LogTag.tag, " - Удаление только варианта - subs - где используется - УСПЕШНО - УСПЕШНО - ошибка сохранения - ")
                            }
                        }
                        AppLog.e(LogTag.tag, " - Удаление только варианта - subs - it.f = ${it.first} - it.s = ${it.second} - ")

                    }, {
                        it.printStackTrace()
                        AppLogger.log(TAG + "_remove_only_variant", it)

                        AppLog.e(LogTag.tag, " - Удаление только варианта - subs ERROR - = ${it.message} - ")
                    })
            // Reloads right after subscribing, so it shows the list as it stands at that moment.
            mdAutoReply?.variants?.let {
                variantsAdapter?.loadVariants(it.toMutableList())
            }
            dialog.dismiss()
        }

        a1.setPositiveButton(
            this.context?.getString(R.string.autoreply_ans_variant_and_reply) ) { dialog, which ->
            AutoReplyRemoveUtils()
                .fRemoveReplyAndVariants2(this.mdAutoReply!!, itemVariant.autoReplyId ?: "")
                .subscribe(
                    {
                        // enabled picks between the status message and an error toast that carries
                        // the index.
                        if(it.enabled){
                            AppLog.e(LogTag.tag, " - Удаление Варианта и АвтоОтвета - subs - где используется - УСПЕШНО - УСПЕШНО - сохранения ок- ")
                            // STATUS_OK uses the returned text if it is non-empty, or the default
                            // "deleted" message otherwise. STATUS_USED_IN_OTHER reports that only
                            // the variant was removed, and any other index gives the #304 message.
                            val message = when(it.index){
                                AutoReplyRemoveUtils.STATUS_OK -> {
                                    it.text.let {
                                        if(it?.isNotEmpty() == true) it
                                        else this.context?.getString(R.string.autorep_is_deleted) ?: "АвтоОтвет удален"
                                    }
                                }
                                AutoReplyRemoveUtils.STATUS_DELETED -> this.context?.getString(R.string.autorep_is_deleted) ?: "АвтоОтвет удален"
                                AutoReplyRemoveUtils.STATUS_USED_IN_OTHER -> this.context?.getString(R.string.autorep_used_in_other_reply_deleted_only_varian) ?: "АвтоОтвет используется в других АвтоОтветах.\nУдален только Вариант!\nДля удаления"

                                else -> this.context?.getString(R.string.error_304) ?: "Ошибка #304"
                            }
                            this.context?.longToast(message)

                        } else{
                            AppLog.e(LogTag.tag, " - Удаление Варианта и АвтоОтвета - subs - где используется - УСПЕШНО - УСПЕШНО - ошибка сохранения - ")
                            this.context?.longToast(this.context?.getString(R.string.error_deleted_status, it.index.toString())
                                ?: "Ошибка удаления!!! #${it.index}")
                        }

                        AppLog.e(LogTag.tag, " - Удаление Варианта и АвтоОтвета - subs - it = $it - ")
                        // The result and error paths both reload, after the immediate reload
                        // below, so the final list shows once removal ends.
                        mdAutoReply?.variants?.let {
                            variantsAdapter?.loadVariants(it.toMutableList())
                        }

                    }, {
                        it.printStackTrace()
                        AppLogger.log(TAG + "_remove_variant_and_reply", it)

                        AppLog.e(LogTag.tag, " -  Удаление Варианта и АвтоОтвета  - subs ERROR - = ${it.message} - ")
                        mdAutoReply?.variants?.let {
                            variantsAdapter?.loadVariants(it.toMutableList())
                        }
                    })
            mdAutoReply?.variants?.let {
                variantsAdapter?.loadVariants(it.toMutableList())
            }
            dialog.dismiss()
        }

        a1.setNegativeButton(
            R.string.no) { dialog, which ->
            dialog.dismiss()
        }

        this.deleteDialog = a1.create()
        deleteDialog?.show()
    }

    /**
     * Toggle for the outgoing text, found in onCreateView and shown only for long texts.
     */
    var seeAllText: TextView? = null
    /**
     * Set in onViewCreated and never reset, so every onCreateView after the first re-reads the
     * reply.
     */
    private var viewCreated = false
}
