/*
 * Shows one auto-reply contact rule and lets the user change whether it is ignored or delete it.
 * onCreateView fills every view once from contact, which newInstance must set beforehand: each
 * label gets the rule's value appended to its layout caption, and the message history loads into
 * an AutoReplyClientAdapter2 list. The ignore checkbox writes isIgnored into the shared contact
 * object and saves it through AutoReplyContactInfoUtils. The host activity's toolbar supplies a
 * delete button that opens a dialog. From there the rule can be deleted, which closes the screen,
 * or only its history can be deleted, which reloads the list.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.joda.time.DateTime

/**
 * Диалог автоответчика для контакта
 */

class AutoReplyContactInfoFragment : Fragment(), AutoReplyClientAdapter2.ClientListener {
    /**
     * Supplies createToolbar for the delete button; it is set by newInstance, or by onCreate after
     * recreation.
     */
    private var mainActivity: MainActivity2? = null

    private var rootView: View? = null

    private var deleteButton: ImageButton? = null

    private var nameText: TextView? = null
    private var numberText: TextView? = null
    private var historyRecycler: RecyclerView? = null

    private var timeCreateText: TextView? = null
    private var callbackCountText: TextView? = null
    private var isGroupText: TextView? = null
    private var ignoredCheckBox: CheckBox? = null

    /**
     * The checkbox handler changes isIgnored on this same object before saving it, so other
     * holders of the reference see the change.
     */
    var contact: AutoReplyRule? = null
    /**
     * Created in onCreateView; loadHistory is called on it at view creation and again after
     * history deletion.
     */
    var adapter: AutoReplyClientAdapter2? = null
        private set


    companion object {
        /**
         * Both values are set on the instance rather than in arguments. After recreation onCreate
         * takes mainActivity from the activity, but contact stays null, so every use below
         * tolerates either being null.
         */
        fun newInstance(mainActivity: MainActivity2?, mdContact: AutoReplyRule): AutoReplyContactInfoFragment {
            val f = AutoReplyContactInfoFragment()
            f.mainActivity = mainActivity
            f.contact = mdContact
            return f
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_auto_reply_contact_info, container, false)

        // Reuses the toolbar's right button as the delete button; with no host activity,
        // deleteButton stays null and the delete dialog cannot be opened.
        deleteButton = mainActivity?.createToolbar(R.string.nav_titile_autoresponder, false)?.findViewById(R.id.rightButton)
        deleteButton?.visibility = View.VISIBLE
        deleteButton?.setImageResource(R.drawable.ic_action_delete)
        deleteButton?.setOnClickListener {
            showDeleteDialog()
        }

        nameText = rootView?.findViewById(R.id.frg_contactinfotxtv_name)
        // Keeps the layout text as a caption and appends the value after a space; a null contact
        // or name appends the text "null", as Kotlin string concatenation does.
        nameText?.text = nameText?.text.toString() + " " + contact?.name
        numberText = rootView?.findViewById(R.id.frg_contactinfotxtv_number)
        numberText?.text = numberText?.text.toString() + " " + contact?.number

        adapter = AutoReplyClientAdapter2(this)
        historyRecycler = rootView?.findViewById(R.id.frg_contactinforcclv_historymsg)
        historyRecycler?.adapter = adapter
        historyRecycler?.layoutManager = LinearLayoutManager(context)

        // History loads only when the rule has a key; otherwise the list stays empty.
        contact?.key?.let {
            adapter?.loadHistory(it)
        }



        callbackCountText = rootView?.findViewById(R.id.frg_contactinfotxtv_count_callback)
        callbackCountText?.text = callbackCountText?.text.toString() + " " + contact?.callbackCount.toString()

        timeCreateText = rootView?.findViewById(R.id.frg_contactinfotxtv_timecreate)
        // Joda treats a null instant as the current time, so with no contact the current moment is
        // shown; the pattern gives day, full month name, year and 24-hour time.
        timeCreateText?.text = timeCreateText?.text.toString() + " \n   " + DateTime(contact?.timeCreated).toString("dd MMMM yyyy HH:mm")

        isGroupText = rootView?.findViewById(R.id.frg_contactinfotxtv_isgroup)
        // Every case except isGroup being true shows the "no" string, and that includes a null
        // contact.
        isGroupText?.text = isGroupText?.text.toString() + " " + if (contact?.isGroup == true) "  " + context?.getString(R.string.yes) else "  " + context?.getString(R.string.no)

        ignoredCheckBox = rootView?.findViewById(R.id.frg_contactinfotxtv_isignored)
        // Sets only the initial state; a null contact or flag shows an unchecked box.
        ignoredCheckBox?.isChecked = contact?.isIgnored ?: false

        ignoredCheckBox?.setOnClickListener {
            // isChecked already holds the state after the click; nothing reverts the in-memory
            // flag if the save later reports an error.
            contact?.isIgnored = ignoredCheckBox?.isChecked ?: false

            if (contact != null) {
                // The save runs on the io scheduler and its result arrives on the main thread at
                // the SetIgnore consumers.
                AutoReplyContactInfoUtils.getInstance().setIgnored(contact!!)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(SetIgnoreSuccessConsumer, SetIgnoreErrorConsumer)
            }
        }


        return rootView
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * Offers three buttons. Positive deletes the contact with its history and leaves the screen,
     * neutral deletes only the history and reloads the list, and negative just dismisses the
     * dialog.
     */
    private fun showDeleteDialog() {
        // Inside apply, "context" would resolve to the builder's own context, so the fragment's one is named explicitly
        val alertDialog = AlertDialog.Builder(context!!).apply {
            // context!! throws if the fragment has no context when the button is tapped.
            setMessage(getString(R.string.autoreply_create_delete_autoreply_alert_msg))

            // With no contact or key, deleteContact receives an empty string.
            setPositiveButton(this@AutoReplyContactInfoFragment.context?.getText(R.string.autoreply_delete_contact_and_history)?:"Удалить контакт и историю", DialogInterface.OnClickListener { dialog, _ ->
                AutoReplyContactInfoUtils.getInstance().deleteContact(contact?.key?:"")
                        .subscribe({
                            // The Boolean result selects a success or error toast.
                            if (it) {
                                this@AutoReplyContactInfoFragment.context?.let { it.toast(getString(R.string.text_simply_deleted)) }
                            } else {
                                this@AutoReplyContactInfoFragment.context?.let { it.toast(getString(R.string.error)) }
                            }

                            // The back stack pops after either result, so the screen closes even
                            // when deletion reports failure.
                            this@AutoReplyContactInfoFragment.context?.let { it.runOnUiThread {
                                fragmentManager?.popBackStack()
                            } }
                        }, {
                            // A failed stream also shows an error and closes the screen, on the UI
                            // thread.
                            this@AutoReplyContactInfoFragment.context?.let { c -> c.runOnUiThread {
                                c.toast(getString(R.string.error))
                                fragmentManager?.popBackStack()
                            } }
                        })

                // The dialog closes right after subscribing, without waiting for the deletion
                // result.
                dialog.dismiss()
            })

            setNegativeButton(R.string.cancel, DismissDialogListener)

            // Stream errors are logged by DeleteHistoryErrorConsumer and then absorbed by the
            // empty error callback, so no toast appears and the list is not reloaded.
            setNeutralButton(this@AutoReplyContactInfoFragment.context?.getText(R.string.autoreply_delete_history_contact)?:"Удалить историю", DialogInterface.OnClickListener { dialog, _ ->
                AutoReplyContactInfoUtils.getInstance().deleteContactHistory(contact?.key?:"")
                    .doOnError(DeleteHistoryErrorConsumer)
                    .subscribe({ result ->
                        var text = if (result.second.isEmpty()) {
                            // The result pair is (success, message). With an empty message, the
                            // toast shows a generic success or error string. Otherwise success
                            // shows the message alone, and failure shows the error string, a
                            // newline and the message; for example, (false, "busy") gives the
                            // error text, then "busy" on the next line.
                            if (result.first) getString(R.string.text_simply_deleted) else getString(R.string.error)
                        } else {
                            if (result.first) result.second
                            else getString(R.string.error) + "\n" + result.second
                        }

                        this@AutoReplyContactInfoFragment.context?.let { it.toast(text) }

                        this@AutoReplyContactInfoFragment.context?.let { c ->
                            c.runOnUiThread {
                                // The history is reloaded from storage after every result, whether
                                // it succeeded or not, so the list matches what remains.
                                contact?.let {  item ->
                                    item.key?.let {  key->
                                        adapter?.loadHistory(key)
                                    }
                                }
                            }
                        }
                    }, { })

                dialog.dismiss()
            })

        }.create()

        alertDialog?.show()
    }


}
