/*
 * Shows an AlertDialog that adds a variant to the rule mdForEditMsg, either typed by hand or taken
 * from a reply picked in CreateEditAutoReplyFragment2, which calls back through onReplySelected.
 * On Add, saveVariant wraps the title in an AutoReplyEntry that points at the picked reply or at a
 * newly built AutoReplyRule2. It appends that entry to the parent's variants and refreshes
 * variantsAdapter. With saveToServer the variant reply is saved first and the parent only after
 * that succeeds; otherwise the reply is kept on the parent's linkedReplies map. showDialog must
 * run first, since it sets dialog, titleField and textField.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager

import com.google.android.material.textfield.TextInputEditText
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyEntry
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.CreateEditAutoReplyFragment2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.multileveledit.MultiReplyAdapter
import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.RealmList

import org.jetbrains.anko.toast

class AddVariantDialog(
    val context: Context,
    private val activity: Activity,
    val fragmentManager: FragmentManager,
    private val mdForEditMsg: AutoReplyRule2,
    private val variantsAdapter: MultiReplyAdapter,
    private val saveToServer: Boolean
) : CreateEditAutoReplyFragment2.CreateEditAutoReplyListener {

    val log = "AutoReplyAddVariantAction"
    var createEditFragment: CreateEditAutoReplyFragment2? = null
    var dialog: AlertDialog? = null
    /**
     * Passed unchanged to CreateEditAutoReplyFragment2.create each time the picker opens; nothing
     * in this class changes it from 1.
     */
    var variantCount: Int = 1

    private var dialogView: View? = null
    /**
     * Last reply chosen in the picker; while it is null, initText is null, so saveVariant always
     * builds a new reply.
     */
    private var editedItem: AutoReplyRule2? = null
    var titleField: TextInputEditText? = null
    var textField: TextInputEditText? = null

    /**
     * The ignore list plays no part in adding a variant, so this callback does nothing.
     */
    override fun onIgnoreListSaved(mtbkvIgnorId: MutableMap<String, String>) {

    }

    override fun onReplySelected(sId: String, itemMDAutoReplyMsg: AutoReplyRule2) {
        editedItem = itemMDAutoReplyMsg
        // A title the user already typed is kept, but the reply text is always overwritten with
        // the picked reply's outgoing text.
        if (titleField?.text.toString().isEmpty()) titleField?.setText(itemMDAutoReplyMsg.incomingText)
        textField?.setText(itemMDAutoReplyMsg.outgoingText)
    }

    fun showDialog() {
        val builder = AlertDialog.Builder(context)
        val inflater = activity?.layoutInflater
        dialogView = inflater?.inflate(R.layout.alert_add_variant_multireply, null)
        builder.setView(dialogView)
        dialog = builder.create()

        dialogView?.findViewById<Button>(R.id.buttonCancel)?.setOnClickListener {
            dialog?.dismiss()
        }

        dialogView?.findViewById<Button>(R.id.buttonSelectReply)?.setOnClickListener {
            createEditFragment = CreateEditAutoReplyFragment2.create(null,
                MultiReplyUtils.requireInstance().getAllRepliesNonNull(), 0, variantCount, this, true)
            createEditFragment?.show(fragmentManager, "dialog")
            // Each tap adds another subscription; every emitted list sets the picker's state to 2
            // and replaces its messages.
            MultiReplyUtils.requireInstance().getAllRepliesObservable().subscribe { rlst ->
                if (createEditFragment != null)
                    createEditFragment!!.state = 2
                if (createEditFragment != null)
                    createEditFragment!!.setMessages(rlst)
            }
        }

        titleField = dialogView?.findViewById(R.id.editVariantTitle) as TextInputEditText?
        textField = dialogView?.findViewById(R.id.editReplyText) as TextInputEditText?

        dialogView?.findViewById<ImageButton>(R.id.buttonClearTitle)?.setOnClickListener {
            titleField?.setText("")
        }
        dialogView?.findViewById<ImageButton>(R.id.buttonClearText)?.setOnClickListener {
            textField?.setText("")
        }
        dialogView?.findViewById<Button>(R.id.buttonAdd)?.setOnClickListener {
            // No trimming is done, so a title or text of only spaces counts as filled.
            val titleEmpty = titleField?.text.toString().isEmpty()
            val textEmpty = textField?.text.toString().isEmpty()

            if (!titleEmpty && !textEmpty) {
                saveVariant()
                dialog?.dismiss()
            } else {
                context.toast(context.getString(R.string.insert_text)
                )
            }
        }

        dialog?.show()
    }

    private fun saveVariant() {
        val title = titleField?.text.toString()
        val text = textField?.text.toString()
        val initText = editedItem?.outgoingText

        val varItem = AutoReplyEntry().apply {
            // New variant entries start disabled; the title becomes the entry's varText.
            enabled = false
            varText = title
        }

        // An unchanged reply text reuses the selected reply, otherwise a new reply is created
        val savedItem: AutoReplyRule2?
        if (text == initText) {
            // The picked reply is reused as is: the entry points at its uuid and the parent's uuid
            // is added to it; the !! throws if the parent has no uuid.
            varItem.autoReplyId = editedItem?.uuid
            editedItem?.addReplyId(mdForEditMsg.uuid!!)
            savedItem = editedItem
        } else {
            // Edited or typed text gives a new reply whose incoming text is the title and outgoing
            // text is the typed text, linked back to the parent.
            savedItem = AutoReplyRule2().apply {
                incomingText = title
                outgoingText = text
                workOnlyInCompany = true
                handleFlag(true)
                addReplyId(mdForEditMsg.uuid!!)
            }
            varItem.autoReplyId = savedItem?.uuid
        }

        // A null or empty variants list is replaced by a fresh RealmList before the entry is
        // added.
        if (mdForEditMsg.variants.isNullOrEmpty()) {
            mdForEditMsg.variants = RealmList<AutoReplyEntry>()
            mdForEditMsg.variants?.add(varItem)
        } else {
            mdForEditMsg.variants?.add(varItem)
        }

        // Remote path: the toast reports the chained save result, and errors go to ErrorReporter
        // under "AutoReplyAddVariantAction_fCreateVariants".
        if (saveToServer) buildSaveRequest(mdForEditMsg, true, savedItem)
            .subscribe({ saveResult ->
                when (saveResult) {
                    true -> context.toast(
                        context.getString(R.string.variant_added) ?: "Вариант добавлен"
                    )
                    false -> context.toast(
                        "Ошибка при добавлении варианта"
                    )
                }
            }, { e ->
                e.printStackTrace()
                ErrorReporter.report("${log}_fCreateVariants", e)
            })
        else {
            // Local path: the reply is stored under its uuid, so a reply without a uuid is not
            // stored and one with an existing uuid replaces the earlier value.
            if (mdForEditMsg.linkedReplies.isNullOrEmpty()) {
                val mapToAdd: MutableMap<String, AutoReplyRule2> = mutableMapOf<String, AutoReplyRule2>().apply {
                    savedItem?.uuid?.let { id ->
                        put(id, savedItem)
                    }
                }
                mdForEditMsg.linkedReplies = mapToAdd
            } else savedItem?.uuid?.let { id ->
                mdForEditMsg.linkedReplies!![id] = savedItem
            }
        }

        mdForEditMsg.variants?.let {
            // The adapter gets a mutable copy of the whole variants list, not only the new entry.
            variantsAdapter.loadVariants(it.toMutableList())
        }
    }

    /**
     * A null variantRule gives just(false) without any save; otherwise the variant is saved and
     * SaveResultMapper decides about the parent, while withVariant false saves the parent alone.
     */
    private fun buildSaveRequest(
        parentRule: AutoReplyRule2,
        withVariant: Boolean,
        variantRule: AutoReplyRule2?
    ): Observable<Boolean> = when (withVariant) {
        true -> when (variantRule) {
            null -> Observable.just(false)
            else ->
                AutoReplyMsgUtils.instance
                    .saveReply(variantRule)
                    .flatMap(SaveResultMapper(parentRule))
        }

        else -> AutoReplyMsgUtils.instance
            .saveReply(parentRule)
    }

    class SaveResultMapper(private val rule: AutoReplyRule2) :
        Function<Boolean, Observable<Boolean>> {

        /**
         * For example, a variant save emitting true returns whatever the parent save emits, while
         * false is passed on as is and the parent is never saved.
         */
        override fun apply(it: Boolean): Observable<Boolean> = if (it)
            AutoReplyMsgUtils
                .instance
                .saveReply(rule)
        else
            Observable.just(it)
    }
}
