/*
 * Shows the device's SMS conversations as a list, one row per thread, and opens a chat or
 * new-message screen on tap. onCreateView inflates the list and reads active SIM subscriptions
 * into three parallel lists, then calls loadSmsFromInbox. That method queries the SMS provider on
 * an io thread, groups rows by thread_id and gives the result to the adapter on the main thread.
 * Its subscriber then runs loadMessages, which looks up a contact name for each thread's address
 * off the main thread and refreshes the adapter again with the same objects. Both pipelines live
 * in one CompositeDisposable, created in onCreate and disposed in onDetach.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.messagelist

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.ContactExistsUtils
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms.SmsChatContacts
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts.NewMessageFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.SimUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.toast

/**
 * dispatchContactEvent is the ContactEventSender callback, and the adapter is built with this
 * fragment as its argument.
 */
class MessageListFragment() : Fragment(), ContactEventSender {
    private var rootView: View? = null
    private var compositeDisposable: CompositeDisposable? = null
    private var viewCache: HashMap<*, *>? = null
    /**
     * One item per conversation, each holding its thread's messages in children. Every load
     * replaces it with a new list and does not mutate the old one.
     */
    private var messages: MutableList<SmsMessageItem> = ArrayList()
    private var adapter: MessageListAdapter? = null
    private var mainNavigator: MainActivity2? = null

    /**
     * simLabels, simIds and simSlotNumbers are parallel: the same index describes the same active
     * subscription.
     */
    private var simLabels = ArrayList<CharSequence>()
    private var simIds = ArrayList<CharSequence>()
    private var simSlotNumbers = ArrayList<CharSequence>()

    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString(ARG_PARAM1)
            it.getString(ARG_PARAM2)
        }
        // Created before onCreateView runs, so both load methods always find a CompositeDisposable
        // to add to.
        compositeDisposable = CompositeDisposable()
        // The navigator is not kept in the arguments Bundle, so a fragment recreated by the system
        // picks up its host activity here, if that host is a MainActivity2.
        if (mainNavigator == null) mainNavigator = activity as? MainActivity2
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        rootView =
            inflater.inflate(R.layout.fragment_message_list, container, false)
        // mainNavigator is set through newInstance, or from the host when the system recreates
        // the fragment. When it is null the toolbar is skipped here.
        mainNavigator?.createToolbar(R.string.fragment_title_messages, false)

        // The adapter and layout manager are attached before any load starts, so each later
        // setMessages call has a live list to update.
        recyclerView = rootView?.findViewById<RecyclerView>(R.id.recyclerMessages)
        adapter = MessageListAdapter(this)
        recyclerView?.setAdapter(adapter)
        recyclerView?.setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))

        // SIM info has to be loaded before the SMS query, because the query maps each row's sub_id
        // to a slot label through simIds and simSlotNumbers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            loadSimInfo()
        }
        loadSmsFromInbox()
        rootView?.findViewById<FloatingActionButton>(R.id.fabNewMessage)?.let { fab ->
            fab.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The navigator is read at click time, so a tap with no navigator does
                    // nothing.
                    val navigator = getMainNavigator()
                    if (navigator != null) {
                        // The new-message screen gets the messages reference current at the time
                        // of the click.
                        val fragmentNewMessage = NewMessageFragment.newInstance(
                            getMainNavigator(), getMessages()
                        )
                        navigator.showFragment(fragmentNewMessage, NewMessageFragment.getTag(), true)
                    }
                }
            })
        }
        // Until the first query returns, the list holds one empty item with folderType 99;
        // loadSmsFromInbox replaces it through setMessages.
        val item = SmsMessageItem()
        item.folderType = 99
        adapter?.setMessages(mutableListOf(item))
        return rootView
    }

    /**
     * Opens the chat screen for the tapped conversation item. Nothing happens when mainNavigator
     * is null.
     */
    override fun dispatchContactEvent(message: SmsMessageItem) {
        message.children.asReversed()
        AppLog.logger.e(
            "AlarmReceiver_SMS", " - Click Message List message.thread_ID ="
                    + message.threadId + " -"
        )
        val navigator = mainNavigator
        if (navigator != null) {
            val fragment =
                SmsChatContacts.newInstance(navigator, message, true)
            navigator.showFragment(fragment, SmsChatContacts.TAG, true)
        }
    }


    /**
     * Rebuilds the three SIM lists from the active subscriptions. For example, slot index 0 on
     * carrier "X" with subscription id 3 adds "#1", "#1 X" and "3". When no context is attached or
     * the subscription list is null, the lists stay empty, so no message gets a simSlotName.
     */
    private fun loadSimInfo() {
        simLabels.clear()
        simIds.clear()
        simSlotNumbers.clear()
        context?.let { context ->
            val simUtils = SimUtils.instance
            if (simUtils.getActiveSubscriptions(context) == null) {
                AppLog.logger.e("AlarmReceiver_SMS", " - ERROR = set list sim- ")
                return
            }
            simUtils.getActiveSubscriptions(context)?.forEach { info ->
                simSlotNumbers.add("#" + (info.simSlotIndex + 1))
                simLabels.add("#" + (info.simSlotIndex + 1) + ' ' + info.carrierName)
                simIds.add(info.subscriptionId.toString())
            }
        }
    }

    fun getAdapter(): MessageListAdapter? {
        return adapter
    }

    /**
     * Telephony.Sms exists only from API 19. Below that level a toast is shown and nothing is
     * loaded.
     */
    fun loadSmsFromInbox() {
        if (Build.VERSION.SDK_INT >= 19) {
            // The context is captured when this runs, so the fragment must be attached here; with
            // no context the !! throws.
            val disposable =
                Observable.just(context!!)
                    .map(object : Function<Context, List<SmsMessageItem>> {

                        override fun apply(ctx: Context): List<SmsMessageItem> {
                            // Sorting by "date DESC" matters for grouping: each thread's newest
                            // message is seen first and becomes the thread's list item.
                            val cursor = context!!.contentResolver.query(
                                Telephony.Sms.CONTENT_URI,
                                null,
                                null,
                                null,
                                "date DESC"
                            )
                            val smsInOut = ArrayList<SmsMessageItem?>()
                            val index = LinkedHashMap<String, Int>()
                            val threads = ArrayList<SmsMessageItem>()
                            // An empty provider leaves threads empty, so the adapter is cleared to
                            // an empty list.
                            if (cursor!!.moveToFirst()) { // must check the result to prevent exception
                                do {
                                    val message = SmsMessageItem()
                                    message.messageId = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                                    message.address =
                                        cursor.getString(
                                            cursor.getColumnIndexOrThrow(
                                                "address"
                                            )
                                        )
                                    message.setBodyRaw(
                                        cursor.getString(
                                            cursor.getColumnIndexOrThrow("body")
                                        )
                                    )
                                    message.body =
                                        cursor.getString(
                                            cursor.getColumnIndexOrThrow("body")
                                        )

                                    val datum =
                                        cursor.getString(cursor.getColumnIndexOrThrow("date"))
                                    // The provider stores the date as milliseconds since the
                                    // epoch, held as text in the cursor.
                                    message.date = datum.toLong()
                                    // A read column equal to 1 means the message has been read;
                                    // any other value counts as unread.
                                    message.read = (
                                        cursor.getInt(cursor.getColumnIndex("read"))
                                                == 1
                                    )
                                    message.type = cursor.getInt(cursor.getColumnIndex("type"))
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        try {
                                            // The SIM lists are filled on the main thread before
                                            // this io-thread code reads them. A subscription id
                                            // not in simIds leaves simSlotName unset.
                                            message.subId =
                                                cursor.getInt(
                                                    cursor.getColumnIndex(
                                                        "sub_id"
                                                    )
                                                )
                                            val indexSIM =
                                                getSimIds().indexOf(message.subId.toString())
                                            if (indexSIM >= 0) {
                                                val simname = getSimSlotNumbers().get(indexSIM)
                                                message.simSlotName = simname.toString()
                                            }
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                            ErrorReporter.reportException(
                                                TAG + ".getSubId",
                                                ex
                                            )
                                        }
                                    }
                                    val type =
                                        cursor.getString(cursor.getColumnIndexOrThrow("type"))
                                    // The type is checked as text: type 1 (MESSAGE_TYPE_INBOX)
                                    // goes to the inbox folder. Every other type goes to "sent",
                                    // with folderType 2 and a status label matched to its type
                                    // constant; for example, type 5 (MESSAGE_TYPE_FAILED) gets the
                                    // failure label.
                                    if (type.contains("1")) {
                                        message.setBoxName("inbox")
                                        message.folderType = 1
                                    } else {
                                        message.setBoxName("sent")
                                        message.folderType = 2
                                        var status = ""
                                        val state = message.type
                                        status = when (state) {
                                            Telephony.Sms.MESSAGE_TYPE_SENT -> "отправлено"
                                            Telephony.Sms.MESSAGE_TYPE_DRAFT -> "черновик"
                                            Telephony.Sms.MESSAGE_TYPE_OUTBOX -> "исходящее"
                                            Telephony.Sms.MESSAGE_TYPE_FAILED -> "сбой"
                                            Telephony.Sms.MESSAGE_TYPE_QUEUED -> "в очереди"
                                            else -> ""
                                        }
                                        message.setStatusText(status)
                                    }
                                    // The creator column is read only from API 21 onward.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        message.setCreator(
                                            cursor.getString(
                                                cursor.getColumnIndex(
                                                    "creator"
                                                )
                                            )
                                        )
                                    }
                                    message.setPersonName(
                                        cursor.getString(
                                            cursor.getColumnIndex(
                                                "person"
                                            )
                                        )
                                    )
                                    message.threadId =
                                        cursor.getString(
                                            cursor.getColumnIndex(
                                                "thread_id"
                                            )
                                        )
                                    // Group by thread: the first message of a thread stands for it in the list
                                    if (!message.address.isNullOrEmpty()) {
                                        // Example: rows for thread "7" arrive with dates 300, 200
                                        // and 100. The row dated 300 is added to threads,
                                        // index["7"] records its position and it becomes its own
                                        // first child; the rows dated 200 and 100 are appended to
                                        // that item's children. Rows with a null or empty address
                                        // are skipped, so every list item has a non-empty address.
                                        val integer = index[message.threadId!!]
                                        if (integer == null) {
                                            threads.add(message)
                                            index[message.threadId!!] = threads.size - 1
                                            message.children.add(message)
                                        } else {
                                            threads[integer]?.children?.add(message)
                                        }
                                    }
                                } while (cursor.moveToNext())
                            } else {
                                AppLog.logger.e(
                                    "AlarmReceiver_SMS",
                                    " - ERROR = You have no SMS in Inbox -"
                                )
                            }
                            cursor.close()
                            // A fresh list is returned and stored in the field on the main thread,
                            // so the adapter shows the same objects that loadMessages later fills
                            // with names.
                            return threads
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(
                        AndroidSchedulers.mainThread()
                    ).subscribe(object : Consumer<List<SmsMessageItem>> {
                        @Throws(java.lang.Exception::class)
                        override fun accept(list: List<SmsMessageItem>) {
                            // The field is set before loadMessages runs, because loadMessages
                            // builds its stream from messages.
                            messages = ArrayList(list)
                            if (adapter != null) {
                                // The adapter first shows the threads without contact names, and
                                // loadMessages updates it a second time.
                                adapter!!.setMessages(list)
                            }
                            loadMessages()
                        }
                    }, StackTraceLogger)
            // Added to the shared container so that onDetach cancels a query still in flight.
            compositeDisposable?.add(disposable)
        } else {
            context?.toast(" - SDK НИЖЕ - ")
        }
    }



    /**
     * Disposing here ends both pipelines. A CompositeDisposable that has been disposed also
     * disposes anything added to it later.
     */
    override fun onDetach() {
        super.onDetach()
        compositeDisposable?.dispose()
    }

    /**
     * Read from the io thread inside loadSmsFromInbox, by the same index as getSimIds.
     */
    fun getSimSlotNumbers(): ArrayList<CharSequence> {
        return simSlotNumbers
    }

    fun getSimIds(): ArrayList<CharSequence> {
        return simIds
    }

    fun getMainNavigator(): MainActivity2? {
        return mainNavigator
    }

    fun getMessages(): MutableList<SmsMessageItem> {
        return messages
    }

    fun setMainNavigator(mainNavigator: MainActivity2?) {
        this.mainNavigator = mainNavigator
    }

    /**
     * Only the view cache is cleared here. Running subscriptions continue until onDetach.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    companion object {
        private const val TAG = "MessageListFragment"
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        /**
         * Sets the navigator directly on the instance. A fragment recreated by the system falls
         * back to the activity in onCreate.
         */
        fun newInstance(
            mainNavigator: MainActivity2?
        ): MessageListFragment {
            val fragment = MessageListFragment()
            fragment.setMainNavigator(mainNavigator)
            return fragment
        }
        /**
         * Returns the fixed name used when this screen is shown through the navigator.
         */
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * For each thread item it sets the contact's name when the address belongs to a saved contact,
     * then gives the whole list to the adapter again. The items are changed in place, so the
     * messages field holds the resolved names too.
     */
    private fun loadMessages() {
        // Iterating runs on the io thread over the list that loadSmsFromInbox has just stored.
        val disposable = Observable.fromIterable(messages)
            .map(object : Function<SmsMessageItem, SmsMessageItem> {
                @Throws(java.lang.Exception::class)
                override fun apply(message: SmsMessageItem): SmsMessageItem {
                    return resolveContact(message)
                }

                fun resolveContact(message: SmsMessageItem?): SmsMessageItem {
                    // The address is never null or empty here, because grouping drops rows without
                    // one. The context must still be attached when this runs on the io thread.
                    val pair = ContactExistsUtils().checkContactExists(message!!.address!!, context!!)
                    // The first value of the pair tells whether a contact was found, and the
                    // second is the name to show.
                    if (pair.first) {//Contact exists
                        message.setPersonNameRaw(pair.second)
                    }
                    return message
                }
            })
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(object : Consumer<List<SmsMessageItem>> {
                @Throws(java.lang.Exception::class)
                override fun accept(list: List<SmsMessageItem>) {
                    if (adapter != null) {
                        adapter!!.setMessages(list)
                    }
                }
            }, ErrorMessageLogger)
        compositeDisposable?.add(disposable)
    }

}
