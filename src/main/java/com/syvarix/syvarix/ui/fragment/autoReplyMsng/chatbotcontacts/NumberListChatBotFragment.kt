/*
 * Shows the auto-reply contacts for a set of phone numbers, with a statistics dialog and a
 * per-contact sheet. The factory fills the fields before the view exists. onCreateView then builds
 * the list and, while a progress dialog shows, has the adapter load statistics for the selected
 * numbers; onListUpdated closes that dialog. The button opens the statistics dialog with the
 * adapter's current items and the counters. The block-all callback marks every item ignored, saves
 * each one on an IO thread and refreshes the list on the main thread.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.chatbotcontacts

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.chatbotcontacts.AutoReplyNotificationHelper as ReplyStatisticDialog
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule as MdContactInfo
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class NumberListChatBotFragment : Fragment(), ReplyStatisticDialog.ReplyStatListener, ChatBotContactAdapter.ChatBotListener, ContactChatBotSheet.ActionListener {
    private var contactInfoDialog: ContactChatBotSheet? = null
    private var rootView: View? = null
    private var mainActivity: MainActivity2? = null
    private var loadingDialog: AlertDialog? = null

    private var numberList: RecyclerView? = null
    private var openDialogButton: Button? = null

    var instruments: AutoReplyRule2? = null
    var selectedNumbers: ArrayList<String>? = null
    var adapter: ChatBotContactAdapter? = null

    /**
     * Both counters default to "-" and are handed to the statistics dialog unchanged.
     */
    var countAllSend = "-"
    var countUniqueNumber = "-"
    var extraInfo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_number_list_chat_bot_use, container, false)
        mainActivity?.createToolbar(R.string.nav_titile_autoresponder, false)

        numberList = rootView?.findViewById(R.id.reply_statistic_rcclv)
        adapter = ChatBotContactAdapter(this)

        numberList?.layoutManager = LinearLayoutManager(context)
        numberList?.adapter = adapter

        // With null selectedNumbers no load starts and no progress dialog appears, so nothing
        // depends on onListUpdated.
        selectedNumbers?.let {
            showLoadingDialog()
            adapter?.loadStatistics(it)
        }

        openDialogButton = rootView?.findViewById(R.id.reply_statistic_btn_open_dialog)
        openDialogButton?.setOnClickListener {
            showNumberDialog()
        }

        return rootView
    }

    private fun showLoadingDialog() {
        // context!! throws if the fragment is detached; the only caller is onCreateView, where it
        // is attached.
        loadingDialog = AlertDialogUtils.showProgressDialog(context!!, "Загрузка номеров...")
    }

    /**
     * Closes the progress dialog once the list has loaded; it does nothing if no dialog was shown
     * or it was already cleared in onDestroyView.
     */
    override fun onListUpdated() {
        loadingDialog?.dismiss()
    }

    private var numberDialog: ReplyStatisticDialog? = null

    private fun showNumberDialog() {
        // Falls back to an empty list when the adapter is null, so the dialog always gets a
        // non-null list.
        val items = adapter?.items ?: ArrayList()

        numberDialog = ReplyStatisticDialog.create(
            instruments, this, selectedNumbers,
            countAllSend, countUniqueNumber, items, extraInfo
        )

        // fragmentManager!! throws if the fragment is not attached when the button is tapped.
        numberDialog?.show(fragmentManager!!, "dialog")
    }

    override fun onActionCompleted() {
        adapter?.notifyDataSetChanged()
    }

    override fun onBlockAllClicked() {
        val items = adapter?.items ?: ArrayList()

        // subscribeOn runs the isIgnored change and each save on the IO scheduler. flatMap merges
        // the save results, so the list is refreshed once per emitted result, not once at the end.
        // An error from any save goes to ErrorLogger and ends the stream.
        Observable.fromIterable(items)
            .flatMap(ContactSaveMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter?.notifyDataSetChanged() }, ErrorLogger)
    }

    companion object {
        /**
         * The values are set directly on the new instance. Only mainActivity is looked up again in
         * onCreate.
         */
        fun create(
            mainActivity: MainActivity2?,
            instruments: AutoReplyRule2?,
            outNumbers: ArrayList<String>?,
            sCountAllSend: String, sCountUniqNumber: String, extraInfo: String?
        ) =
            NumberListChatBotFragment().apply {
                this.mainActivity = mainActivity
                this.instruments = instruments
                this.selectedNumbers = outNumbers
                this.selectedNumbers = outNumbers
                this.selectedNumbers = outNumbers
                this.countAllSend = sCountAllSend
                this.countUniqueNumber = sCountUniqNumber
                this.extraInfo = extraInfo
            }

        /**
         * Prints the stack trace and reports it under a fixed tag.
         */
        val ErrorLogger: (Throwable) -> Unit = { t ->
            t.printStackTrace()
            ErrorReporter.report("NumberListChatBotUse.setAllIgnore", t)
        }

        // Marks each contact as ignored and saves it
        private object ContactSaveMapper : Function<MdContactInfo, Observable<Boolean>> {
            /**
             * The item is changed before the save runs, so in memory it shows as ignored even if
             * the save later fails.
             */
            override fun apply(p1: MdContactInfo): Observable<Boolean> {
                return saveContactInfo(p1)
            }

            private fun saveContactInfo(mdForSave: MdContactInfo): Observable<Boolean> {
                mdForSave.isIgnored = true
                return AutoReplyContactInfoUtils.getInstance().save(mdForSave)
            }
        }

    }

    /**
     * This fragment is passed to the sheet as its listener.
     */
    override fun onItemClick(mdContactInfo: MdContactInfo) {
        contactInfoDialog = ContactChatBotSheet.newInstance(this, mdContactInfo)
        contactInfoDialog?.show(fragmentManager!!, ContactChatBotSheet.TAG)
    }

    override fun onDestroyView() {
        // Dismissing and clearing the dialog here means a later onListUpdated finds null and does
        // nothing.
        loadingDialog?.dismiss()
        loadingDialog = null
        super.onDestroyView()
    }
}
