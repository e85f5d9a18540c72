/*
 * Shows the blacklist in a RecyclerView fed by BlackListAdapter, and lets the user filter it, add
 * a number through a dialog, open a picker fragment and sync the list with the server from a
 * toolbar button. onCreateView builds the adapter, toolbar button and the add and picker buttons
 * into fields, and onViewCreated then asks the adapter to reload. Search text goes to the
 * adapter's filter and hides both buttons while a query is typed. Syncing first downloads the
 * ignore list. The boolean in the result pair decides whether the user is asked about the
 * downloaded records or the local list is uploaded right away.
 */
package com.syvarix.syvarix.ui.fragment.blacklist

import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.BlackListAdapter
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallRecord
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.base.BlackListSyncManager
import com.syvarix.syvarix.ui.fragment.base.FragmentMarker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.toast

class BlackListFragment :Fragment(),
    FragmentMarker, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Used to build the toolbar and open the picker. Every call on it is null-safe, so with no
     * host the sync button is never set up.
     */
    var mainActivity: MainActivity2? = null
    /**
     * Replaced on each onCreateView. The search box filters it and reloadNumbers refreshes it
     * after a view is built or a number is added.
     */
    var adapter: BlackListAdapter? = null
    /**
     * The toolbar's right button, reused here as the sync button.
     */
    private var cachedViews: ImageButton? = null
    private var searchView: SearchView? = null
    /**
     * Both buttons are hidden while the search query is non-empty and shown again when it is
     * cleared or the search closes.
     */
    private var addButton: Button? = null
    private var actionButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null host this is null, so cachedViews below stays null and no sync listener is
        // attached.
        val toolbar = mainActivity?.createToolbar(R.string.blacklist_title, false)
        adapter = BlackListAdapter(this)
        val root = inflater.inflate(R.layout.fragment_blacklist, container, false)

        addButton = root.findViewById(R.id.blackAdd)
        actionButton = root.findViewById(R.id.blackOpenPicker)
        root.findViewById<Button>(R.id.blackOpenPicker).setOnClickListener {
            mainActivity?.showFragment(
                BlackListPickerFragment.newInstance(mainActivity),
                BlackListPickerFragment.getTag(),
                true
            )
        }
        root.findViewById<Button>(R.id.blackAdd).setOnClickListener {
            // A blank CallRecord gives an empty name field, because a null labelText becomes "".
            showAddBlackNumberDialog(CallRecord())
        }

        val contactsList = root.findViewById<RecyclerView>(R.id.blackList)
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        contactsList.layoutManager = linearLayoutManager
        root.findViewById<RecyclerView>(R.id.blackList).adapter = adapter

        cachedViews = toolbar?.findViewById(R.id.rightButton)
        cachedViews?.visibility = View.VISIBLE
        cachedViews?.setImageResource(R.drawable.ic_cloud_download_black_24dp)
        cachedViews?.setOnClickListener {
            showDownloadUploadDialog()
        }
        searchView = root.findViewById(R.id.searchViewblocknumber)
        searchView?.setOnQueryTextListener(this)
        searchView?.setOnCloseListener(this)
        return root
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null query is passed to the filter unchanged. Only the button visibility below treats
        // null as empty.
        adapter?.filter?.filter(newText)
        // Example: typing "ab" hides both buttons, and deleting back to "" shows them again.
        if (newText == null || newText.isEmpty()) {
            addButton?.visibility = View.VISIBLE
            actionButton?.visibility = View.VISIBLE
        } else if (newText.isNotEmpty()) {
            addButton?.visibility = View.GONE
            actionButton?.visibility = View.GONE
        } else {
            addButton?.visibility = View.VISIBLE
            actionButton?.visibility = View.VISIBLE
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so the adapter built there already exists.
        adapter?.reloadNumbers()
    }

    fun showDownloadUploadDialog() {
        // Throws if the fragment is not attached when the toolbar button is pressed.
        val builder = AlertDialog.Builder(context!!)
        val listenerPositive = DialogInterface.OnClickListener { dialog, which -> // positive button logic
            AppLog.logger.e("BlackListDownloadUploadList", " - Alert - click pos -> getIgnoreList - ")
            // The positive button downloads first. A true first value sends the downloaded records
            // to showUploadDialog. Otherwise the local list is uploaded and a toast is shown.
            // Results are moved to the main thread so dialogs and toasts are built there.
            BlackListSyncManager()
                .downloadIgnoreList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.first) {
                        AppLog.logger.e("BlackListDownloadUploadList", " - Alert - click pos -> new Alert - ")
                        showUploadDialog(response.second)
                    } else {
                        AppLog.logger.e("BlackListDownloadUploadList", " - Alert - click pos -> upload List - ")
                        BlackListSyncManager().uploadIgnoreList()
                        // The result can arrive after the fragment is detached, so the toast is
                        // shown only while a context exists.
                        if (context != null) {
                            context!!.toast(R.string.toast_blacklist_upload_complete)
                        }
                    }
                }, {
                    // A failed download is only logged, and the user sees no toast.
                    AppLog.logger.e(
                        TAG,
                        " - " + "Ошибка отгрузки списка осключений - \n" + it.message + " " )
                })
        }
        val listenerNegative = DialogInterface.OnClickListener { dialog, which -> // Negative button logic
            AppLog.logger.e("BlackListDownloadUploadList", " - Alert - click negative -> getIgnoreList - ")
            // The negative button does not observe any result here. The toast follows as soon as
            // the call returns.
            BlackListSyncManager().downloadAndUpdateIgnoreList()
            if (context != null) {
                context!!.toast(R.string.toast_blacklist_download_complete)
            }
        }
        builder.setPositiveButton(R.string.alert_black_list_download_upload_positive, listenerPositive)
        builder.setNegativeButton(R.string.alert_black_list_download_upload_negative, listenerNegative)
        var message: String = getString(R.string.alert_black_list_download_upload_message)
        val title = getString(R.string.alert_black_list_download_upload_title_need_select)
        builder.setTitle(title)
        val messageText = SpannableString(message)
        builder.setMessage(messageText)
        builder.setCancelable(true)
        val listDialog = builder.create()
        listDialog.show()
    }

    /**
     * Asks what to do with records from the server. The positive button saves them into the local
     * blacklist and then uploads. The negative button uploads without saving them.
     */
    private fun showUploadDialog(ignoreCalls: List<CallRecord>) {
        val builder = AlertDialog.Builder(context!!)
        val listenerPositive = DialogInterface.OnClickListener { dialog, which -> // positive button logic
            Observable
                .just(ignoreCalls)
                .flatMap { BlackListUtil.getInstance().saveBlackNumbers(ignoreCalls) }
                .map { BlackListSyncManager().uploadIgnoreList() }
                .subscribe({
                    if(context != null) {
                        context!!.toast(R.string.toast_blacklist_update_in_server)
                    }
                }, {
                    if(context != null) {
                        context!!.toast(R.string.toast_blacklist_upload_no_complete)
                    }
                })
        }
        val listenerNegative = DialogInterface.OnClickListener { dialog, which -> // Negative button logic
            BlackListSyncManager().uploadIgnoreList()
            if (context != null) {
                context!!.toast(R.string.toast_blacklist_upload_complete)
            }
        }
        builder.setPositiveButton(R.string.alert_black_list_download_upload_when_upl_inserverlarge_positive, listenerPositive)
        builder.setNegativeButton(R.string.alert_black_list_download_upload_when_upl_inserverlarge_negative, listenerNegative)
        // The record count is put into the message. For example, 3 downloaded records give "3".
        var message: String = getString(R.string.alert_black_list_download_upload_when_upl_inserverlarge_message, Integer
            .toString(ignoreCalls.size))
        val title = getString(R.string.alert_black_list_download_upload_title_need_select)
        builder.setTitle(title)
        val messageText = SpannableString(message)
        builder.setMessage(messageText)
        builder.setCancelable(true)
        val listDialog = builder.create()
        listDialog.show()
    }

    /**
     * The dialog is prefilled from blackNumber. Save acts only when both the trimmed name and the
     * trimmed number are non-empty. Otherwise the press does nothing and the dialog stays open.
     */
    fun showAddBlackNumberDialog(blackNumber: CallRecord) {
        val builder = AlertDialog.Builder(activity!!)
        val dialogView = activity?.layoutInflater?.inflate(R.layout.alert_blacknumber, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        // The view is inflated with no parent, so its layout parameters come from the dialog.
        val contactName = dialogView!!.findViewById<EditText>(R.id.blackNewName)
        contactName.setText(blackNumber.labelText ?: "")
        dialogView.findViewById<EditText>(R.id.blackNewNumber).setText(blackNumber.recordKeyText)
        dialogView.findViewById<Button>(R.id.blackNewSave).setOnClickListener {
            val name = dialogView.findViewById<EditText>(R.id.blackNewName).text.toString()
            if (name.trim().isNotEmpty()) {
                val number = dialogView.findViewById<EditText>(R.id.blackNewNumber).text.toString()
                if (number.trim().isNotEmpty()) {

                    val callLog = CallLogItem()
                    callLog.contactName = name.trim()
                    callLog.number = number.trim()

                    // On success the dialog closes and the list reloads. Errors are printed and
                    // reported, and the dialog stays open.
                    BlackListUtil.getInstance()
                        .addCallLogsToBlackList(arrayListOf(callLog))
                        .subscribe({
                            dialog.dismiss()
                            adapter?.reloadNumbers()
                        }, { it?.printStackTrace(); ErrorReporter.report(TAG, it) })

                    // This sync is started right after the add is subscribed and is not chained to
                    // its completion. It branches like the sync dialog's positive button but shows
                    // no toasts.
                    BlackListSyncManager().downloadIgnoreList().observeOn(AndroidSchedulers.mainThread()).subscribe({response->
                        if (response.first) {
                            showUploadDialog(response.second)
                        } else
                        {
                            BlackListSyncManager().uploadIgnoreList()
                        }
                    }, { ErrorReporter.report(TAG, it) })
                }
            }
        }
        dialog.show()
    }

    companion object {
        /**
         * Used for log and error-report tags and exposed through the tag property.
         */
        private val TAG = "BlacklistFragment"
        val tag: String
            get() = TAG

        /**
         * mainActivity is set here, or taken from the host in onCreate. Every use of it in this
         * class is null-safe.
         */
        fun newInstance(mainActivity: MainActivity2?): BlackListFragment {
            val fragment = BlackListFragment()
            fragment.mainActivity = mainActivity
            return fragment
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false lets SearchView perform its default submit action. Filtering has already
        // happened on each text change.
        return false
    }

    /**
     * Returning true tells SearchView this listener handles closing, so it does not clear the
     * query itself. The adapter filter is left as it was, and only the buttons are restored.
     */
    override fun onClose(): Boolean {
        addButton?.visibility = View.VISIBLE
        actionButton?.visibility = View.VISIBLE
        return true
    }

}
