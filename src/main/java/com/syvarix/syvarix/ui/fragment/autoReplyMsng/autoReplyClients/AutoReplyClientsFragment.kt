/*
 * Lists auto-reply clients through AutoReplyClientAdapter and puts a delete-all button in the
 * host's toolbar. Selecting a client opens its info screen through MainActivity2. The host is
 * passed to newInstance, or taken from the activity in onCreate when the system recreates the
 * fragment. The adapter is built fresh in each onCreateView, which also starts loading the
 * clients. The list is loaded again after a delete-all pass and when the adapter reports saved
 * changes. Delete-all sends one AutoReplyContactInfoUtils deletion per client and waits for every
 * result before it shows a toast.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ECLogTags

import io.reactivex.Observable

import org.jetbrains.anko.toast

/**
 * The adapter receives this fragment as its listener, so row selection and saved changes call back
 * here.
 */
class AutoReplyClientsFragment : Fragment(), AutoReplyClientAdapter.OnClientActionListener {

    lateinit var rcclvContactListAutoReply: RecyclerView
    /**
     * Stays null until the first onCreateView; the rest of the fragment uses only safe calls on
     * it.
     */
    internal var adapter: AutoReplyClientAdapter? = null
        private set
    private var viewFrg: View? = null
    private var mainActivity: MainActivity2? = null
    private var dialog: AlertDialog? = null
    private var cachedItems: HashMap<Any, Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mainActivity comes from newInstance or, after recreation, from the activity. Without it
        // there is no toolbar button and the info screen cannot open.
        mainActivity?.createToolbar(R.string.main_menu_settings, false)?.let { toolbar ->
            toolbar.findViewById<ImageButton>(R.id.rightButton)?.apply {
                visibility = View.VISIBLE
                setImageResource(R.drawable.ic_action_delete)
                setOnClickListener {
                    // isNullOrEmpty is true both when the adapter is not built yet and when it
                    // holds no clients, so the confirmation dialog only opens when there is
                    // something to delete.
                    if (adapter?.clients.isNullOrEmpty()) {
                        this@AutoReplyClientsFragment.context?.toast(getString(R.string.reply_info_deleted_nothing))
                    } else {
                        showDeleteAllDialog()
                    }
                }
            }
        }

        viewFrg = inflater.inflate(R.layout.fragment_auto_reply_clients_list, container, false)
        // The !! cannot fail here, because viewFrg was assigned on the line before.
        viewFrg!!.let { view ->
            rcclvContactListAutoReply = view.findViewById(R.id.rcclv_autoreply_contact_list)
            // Each new view gets a new adapter, so the list no longer points to the adapter from
            // an earlier view.
            adapter = AutoReplyClientAdapter(this)

            rcclvContactListAutoReply.let { list ->
                list.layoutManager = LinearLayoutManager(this.context)
                list.adapter = adapter
            }

            adapter?.loadClients()
        }

        return viewFrg
    }

    private fun showDeleteAllDialog() {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        }
        // context!! throws if the fragment is not attached; the dialog is only opened from the
        // toolbar button.
        val builder = AlertDialog.Builder(context!!)
        // flatMap may finish the deletions in any order, and toList emits only after every one has
        // ended. Their order does not matter, since only their count and whether all are true are
        // used.
        builder.setMessage(getString(R.string.autoreply_create_delete_all_contact))
            .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                dialog.dismiss()
                // deletes every contact, then reports whether all deletions succeeded
                Observable.fromIterable(adapter?.clients).flatMap { contact ->
                    AutoReplyContactInfoUtils.instance.deleteContact(contact.key)
                }.toList()
                    .subscribe({ results ->
                        AppLog.logger.e(ECLogTags.TAG_CHAT_BOT.name," - контакты удалены кол-во - "+results.count()+" - ")
                        // Any single false makes the whole pass fail, so [true, true, false] shows
                        // the error toast.
                        val isSuccess = results.all { it }
                        if(isSuccess) context?.let {context -> context.toast(getString(R.string.text_simply_deleted)) }else context?.let { context -> context.toast(getString(R.string.error)) }
                        // The list is reloaded even after a partial failure, so it shows the
                        // contacts that are still left.
                        adapter?.loadClients()
                    }) { t ->
                        t.printStackTrace()
                        // An error in the stream only logs, with no toast and no reload, so the
                        // list may still show contacts that were already deleted.
                        AppLog.logger.e(ECLogTags.TAG_CHAT_BOT.name," - ошибка удаления - "+t.message+" - ")
                    }
            }

            .setNegativeButton(R.string.cancel, listener)
        // Kept in a field so the dialog can still be reached after show().
        dialog = builder.create()
        dialog?.show()
    }

    fun clearCache() {
        cachedItems?.clear()
    }

    companion object Factory {

        /**
         * The stored host lasts only as long as this instance; a recreated fragment gets its host
         * again in onCreate.
         */
        fun newInstance(mainActivity: MainActivity2?): AutoReplyClientsFragment {
            val fragment = AutoReplyClientsFragment()
            fragment.mainActivity = mainActivity
            return fragment
        }
    }

    /**
     * Called by the adapter when changes are saved, so the list reloads to show them.
     */
    override fun onChangesSaved() {
        adapter?.loadClients()
    }

    /**
     * Does nothing without a host, because navigation goes through MainActivity2.showFragment.
     */
    override fun onClientSelected(item: AutoReplyRule) {
        mainActivity?.let { activity ->
            activity.showFragment(
                AutoReplyContactInfoFragment.newInstance(activity, item),
                "AutoReplyContactInfoFragment",
                true
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs when the view goes away, so cached entries do not outlive the adapter that was
        // built for that view.
        clearCache()
    }
}
