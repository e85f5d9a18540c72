/*
 * Lets the user pick a device contact or type a number, then opens the SMS chat screen for it.
 * When the view is created, contacts that have phone numbers are read from the contacts provider
 * in the background and kept in contactList. While the fragment is resumed, each edit of the
 * search field is pushed into searchSubject, filtered against that list and handed to
 * ContactListAdapter. A choice made through onContactEvent or the send button goes to openContact,
 * which calls findThreadId before loadMessagesForThread, so the SIM slot lists are already filled
 * when each message is tagged with its slot.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Telephony
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.ContactExistsUtils
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms.SmsChatContacts
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.SimDefaults

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList

import org.jetbrains.anko.toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NewMessageFragment : Fragment(), ContactEventListener {

    /**
     * Set through setActivity by newInstance or taken from the host in onCreate; while it is null,
     * the toolbar setup and the opening of the chat screen are skipped.
     */
    private var activity: MainActivity2? = null
    /**
     * lateinit, so reading it before setMessageListAll has run throws.
     */
    private lateinit var messageListAll: MutableList<SmsMessageItem>

    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var contactAdapter: ContactListAdapter? = null
    private var searchEditText: EditText? = null
    private var sendContactButton: ImageButton? = null
    private var clearButton: ImageButton? = null
    private var searchDisposable: Disposable? = null
    /**
     * simSlotNames, simSubscriptionIds and arraySlotName are filled together by loadSimSlots and
     * stay index-aligned; loadMessagesForThread looks up a subscription id in one list and reads
     * the slot name at the same index in another.
     */
    private var simSlotNames = ArrayList<CharSequence>()
    private var simSubscriptionIds = ArrayList<CharSequence>()
    private var arraySlotName = ArrayList<CharSequence>()

    /**
     * A hot subject: text emitted while no pipeline is subscribed, for example while paused, is
     * lost.
     */
    private val searchSubject = PublishSubject.create<String>()
    /**
     * Unfiltered contacts from the last loadContacts; the search filter reads this list and never
     * changes it.
     */
    private var contactList = mutableListOf<ContactItem>()

    /**
     * Needs an attached context because of the !!. The pair's first value says whether the number
     * belongs to a saved contact, and the send button uses the second value as the contact name.
     */
    private fun resolveContact(number: String): Pair<Boolean, String> {
        val contactInfo = ContactExistsUtils().checkContactExists(
            number,
            context!!
        )
        return contactInfo
    }

    /**
     * Rebuilds the three slot lists from scratch, one entry per active subscription plus a
     * trailing default entry. For example, a subscription in slot index 0 with id 3 adds "#1", "#1
     * " followed by the carrier name, and "3".
     */
    private fun loadSimSlots() {
        simSlotNames.clear()
        simSubscriptionIds.clear()
        arraySlotName.clear()

        val currentContext = context
        if (currentContext != null) {
            if (SimDefaults.getActiveSubscriptions(currentContext) != null) {
                val simInfoAll = SimDefaults.getActiveSubscriptions(currentContext)
                if (simInfoAll != null) {
                    for (simInfo in simInfoAll) {
                        arraySlotName.add("#" + (simInfo.simSlotIndex + 1))
                        simSlotNames.add("#" + (simInfo.simSlotIndex + 1) + " " + simInfo.carrierName)
                        simSubscriptionIds.add("" + simInfo.subscriptionId)
                    }
                    // The trailing entry lets a message sent on the default subscription id
                    // resolve to the "#99" label.
                    arraySlotName.add("#99")
                    simSlotNames.add(getString(R.string.default_sim))
                    simSubscriptionIds.add(SimDefaults.getDefaultSubscriptionId())
                }
            } else {
                currentContext.toast(" NUUUL ")
            }
        }
    }

    /**
     * Listener callback given to ContactListAdapter; it takes the same path as the send button.
     */
    override fun onContactEvent(contact: ContactItem) {
        openContact(contact)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps an activity already passed through setActivity; the safe cast leaves it null when
        // the host is not a MainActivity2.
        if (activity == null) activity = getActivity() as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_new_message, container, false)
        activity?.createToolbar(R.string.fragment_title_messages, false)
        recyclerView = rootView?.findViewById(R.id.recucler_contacts_create_messages)
        searchEditText = rootView?.findViewById(R.id.new_message_insert_number_find)
        sendContactButton = rootView?.findViewById(R.id.sms_chat_btn_send_contact_list)
        clearButton = rootView?.findViewById(R.id.sms_chat_btn_clear_text)


        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        contactAdapter = ContactListAdapter(this)
        recyclerView?.adapter = contactAdapter
        // Placeholder row with view type 2 shown until loadContacts delivers the real list.
        val item: ContactItem = ContactItem()
        item.setViewType(2)
        contactAdapter?.setContacts(mutableListOf(item))

        // Returns at once, and the adapter content is replaced on the main thread when the query
        // finishes.
        loadContacts()
        sendContactButton?.setOnClickListener {
            // A number that matches a saved contact opens under that contact's name; otherwise the
            // typed text is used as both name and number.
            val result = resolveContact(searchEditText?.text.toString())
            if (result.first) {
                openContact(ContactItem(result.second, searchEditText?.text.toString()))
            } else {
                openContact(ContactItem(searchEditText?.text.toString(), searchEditText?.text.toString()))
            }
        }

        clearButton?.setOnClickListener {
            searchEditText?.editableText?.clear()
        }
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        // Ends the search pipeline; onResume builds a new one.
        searchDisposable?.dispose()
    }


    override fun onResume() {
        super.onResume()
        subscribeSearch()
    }

    /**
     * Adds a watcher that sends the whole field text on every change, then subscribes a filter
     * whose result replaces the adapter content; errors go to SmsCounterErrorHandler.
     */
    fun subscribeSearch() {
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                searchSubject.onNext(searchEditText?.text.toString())
            }

            override fun afterTextChanged(editable: Editable?) {}
        })


        searchDisposable = searchSubject
            .map { editText ->
                val filteredList = mutableListOf<ContactItem>()

                for (item in contactList) {
                    // Case-insensitive substring match on name or number, so "an" keeps "Anna",
                    // and an empty field keeps every contact. Both getters must return non-null
                    // because of the !!.
                    if (item.getDisplayName()!!.contains(editText, ignoreCase = true) or item.getDisplayNumber()!!.contains(editText, ignoreCase = true)) {
                        filteredList.add(item)
                    }
                }
                filteredList
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                contactAdapter?.setContacts(items)
            }, SmsCounterErrorHandler)
    }


    /**
     * Observable.just("") only starts the chain. The map runs the provider queries on the
     * computation scheduler, and the result is delivered on the main thread. Needs an attached
     * context when the map runs.
     */
    fun loadContacts() {
        Observable.just("")
            .map {
                val contactList: MutableList<ContactItem> = mutableListOf()
                val cr: ContentResolver = context!!.contentResolver
                val cur: Cursor? = cr.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.Contacts.SORT_KEY_PRIMARY
                )

                // A null or empty cursor skips the loop, and the method yields an empty list.
                if ((cur?.count ?: 0) > 0) {
                    while (cur != null && cur.moveToNext()) {
                        val id =
                            cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                        val name =
                            cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        // Only contacts flagged as having a phone number get the second query, on
                        // the phone table by contact id.
                        if (cur.getInt(
                                cur.getColumnIndex(
                                    ContactsContract.Contacts.HAS_PHONE_NUMBER
                                )
                            ) > 0
                        ) {
                            val pCur: Cursor? = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                arrayOf(id),
                                null
                            )
                            while (pCur!!.moveToNext()) {
                                // "data1" is the column that
                                // ContactsContract.CommonDataKinds.Phone.NUMBER names.
                                val phoneNo =
                                    pCur.getString(pCur.getColumnIndex("data1"))
                                AppLog.info(NewMessageFragment.getTag(), "Name: $name")
                                AppLog.info(NewMessageFragment.getTag(), "Phone Number: $phoneNo")
                                // One item per phone row, so a contact with two numbers shows up
                                // twice.
                                contactList.add(ContactItem(name, phoneNo))
                            }
                            pCur.close()
                        }
                    }
                }
                cur?.close()
                contactList
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    this.contactList.clear()
                    // The field list is cleared and refilled instead of reassigned, and the
                    // adapter gets the same result.
                    this.contactList.addAll(result)
                    contactAdapter?.setContacts(result)
                },
                ContactListErrorHandler
            )
    }

    fun getContactAdapter(): ContactListAdapter? {
        return contactAdapter
    }

    fun getSearchEditText(): EditText? {
        return searchEditText
    }

    /**
     * Reads every SMS in the thread, newest first, into one head item. The first row becomes the
     * only element of the returned list, and every row, including the first, is added to that
     * head's children. No rows, or an API below 19, give an empty list.
     */
    fun loadMessagesForThread(sThreadId: String): MutableList<SmsMessageItem> {
        var messages: MutableList<SmsMessageItem> = mutableListOf()
        val smsUriAll: Uri = Telephony.Sms.CONTENT_URI
        val cr: ContentResolver = context!!.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val cursor = cr.query(
                smsUriAll,
                null,
                Telephony.Sms.THREAD_ID + " = ?",
                arrayOf(sThreadId),
                Telephony.Sms.DATE + " DESC"
            )
            // Holds the row count, not a column count; the loop runs once per row and advances
            // with moveToNext.
            val numberOfColumns = cursor!!.count
            if (cursor.moveToFirst()) {
                for (i in 0 until numberOfColumns) {
                    val item = SmsMessageItem()
                    item.messageId = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms._ID))
                    item.address = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS))
                    item.setBodyRaw(cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)))
                    item.body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY))
                    item.setReadText(cursor.getString(cursor.getColumnIndex(Telephony.Sms.READ)))
                    item.date = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)).toLong()
                    item.read = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ)) == 1
                    item.type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE))
                    if (Build.VERSION.SDK_INT >= 22) {
                        try {
                            item.subId = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.SUBSCRIPTION_ID))
                            // The subscription id is matched as a string against the list built by
                            // loadSimSlots. For example, id 3 at index 0 gives the slot name "#1".
                            // A result of -1 leaves simSlotName unset, which happens when
                            // loadSimSlots has not run or the id is unknown.
                            val av2 = simSubscriptionIds.indexOf(item.subId.toString())
                            AppLog.info(TAG, " - av2 = $av2 - ")
                            if (av2 >= 0) {
                                val av3 = arraySlotName[av2]
                                AppLog.info(TAG, " - av3 = $av3 - ")
                                item.simSlotName = av3.toString()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            ErrorReporter.report(TAG + ".getSubId", ex)
                        }
                    }

                    val mDirection = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE))
                    // A type string containing "1" goes to inbox with folder type 1. Every other
                    // type goes to sent with folder type 2 and gets a status string for values 2
                    // to 6, or an empty one otherwise.
                    if (mDirection.contains("1")) {
                        item.setBoxName("inbox")
                        item.folderType = 1
                    } else {
                        item.setBoxName("sent")
                        item.folderType = 2
                        when (item.type) {
                            2 -> item.setStatusText("\u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e")
                            3 -> item.setStatusText("\u0447\u0435\u0440\u043d\u043e\u0432\u0438\u043a")
                            4 -> item.setStatusText("\u0438\u0441\u0445\u043e\u0434\u044f\u0449\u0435\u0435")
                            5 -> item.setStatusText("\u0441\u0431\u043e\u0439")
                            6 -> item.setStatusText("\u0432 \u043e\u0447\u0435\u0440\u0435\u0434\u0438")
                            else -> item.setStatusText("")
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        item.setCreator(cursor.getString(cursor.getColumnIndex(Telephony.Sms.CREATOR)))
                    }

                    item.setPersonName(cursor.getString(cursor.getColumnIndex(Telephony.Sms.PERSON)))
                    item.threadId = cursor.getString(cursor.getColumnIndex(Telephony.Sms.THREAD_ID))

                    // The first row is the head, and later rows only add to its children, so the
                    // children keep the newest-first order of the query.
                    if (cursor.isFirst) {
                        messages.add(item)
                        messages.first().children.add(item)
                    } else {
                        messages.first().children.add(item)
                    }
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
        return messages
    }

    fun getContactList(): MutableList<ContactItem> {
        return contactList
    }

    fun getSearchSubject(): PublishSubject<String> {
        return searchSubject
    }

    /**
     * Looks up the address in two forms, normalized and with formatting removed, and returns the
     * thread id of the newest matching SMS. It returns null when nothing matches or the API is
     * below 19.
     */
    fun findThreadId(sNumber: String): String? {
        val normalizedNumber = PrefixUtil.getInstanceLazy().normalizeNumber(sNumber)
        val sNumber2 = PrefixUtil.getInstanceLazy().removeFormatting(sNumber)
        var threadId: String? = null

        val smsUriAll: Uri = Telephony.Sms.CONTENT_URI
        val cr: ContentResolver = context!!.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val cursor = cr.query(
                smsUriAll,
                null,
                Telephony.Sms.ADDRESS + " = ? OR " + Telephony.Sms.ADDRESS + " = ?",
                arrayOf(normalizedNumber, sNumber2),
                Telephony.Sms.DATE + " DESC"
            )
            val numberOfColumns = cursor!!.count
            // Slot lists are refreshed only when messages exist and the API is at least 22, so
            // that loadMessagesForThread, which openContact calls next, can tag messages by slot.
            if (numberOfColumns > 0) {
                if (Build.VERSION.SDK_INT >= 22) {
                    loadSimSlots()
                }
            }
            val messages: MutableList<SmsMessageItem> = mutableListOf()
            if (cursor.moveToFirst()) {
                threadId = cursor.getString(cursor.getColumnIndex(Telephony.Sms.THREAD_ID))
            }
            cursor.close()
        }
        return threadId
    }


    /**
     * An existing thread opens with its newest message as the head; otherwise a fresh item with
     * the contact's name and number opens an empty conversation. The lookup uses getNumber, but
     * the fresh item's address comes from getDisplayNumber.
     */
    fun openContact(contact: ContactItem) {
        val threadId = findThreadId(contact.getNumber() ?: "") ?: ""
        if (threadId.isNotEmpty()) {
            val messages: MutableList<SmsMessageItem> = loadMessagesForThread(threadId)
            messages.first().children.asReversed()
            if (!contact.getDisplayName().isNullOrEmpty()) {
                // A non-empty contact name replaces the person name that was read from the SMS
                // row.
                messages.first().setPersonNameRaw(contact.getDisplayName())
            }
            activity?.let {
                it.showFragment(SmsChatContacts.newInstance(it, messages.first(), false), SmsChatContacts.TAG, true)
            }
        } else {
            val item = SmsMessageItem()
            item.setPersonNameRaw(contact.getDisplayName())
            item.address = contact.getDisplayNumber()
            activity?.let {
                it.showFragment(SmsChatContacts.newInstance(it, item, false), SmsChatContacts.TAG, true)
            }
        }

    }


    fun setActivity(activity: MainActivity2?) {
        this.activity = activity
    }

    fun setMessageListAll(messageListAll: MutableList<SmsMessageItem>) {
        this.messageListAll = messageListAll
    }

    companion object {
        val TAG = "NewMessageFragment"

        /**
         * Lets other classes in this package, such as the error handlers, build report keys from
         * TAG without an instance.
         */
        fun getTag(): String {
            return TAG
        }

        /**
         * The activity and the message list are passed in through setters. A fragment that the
         * system recreates takes the activity from its host.
         */
        fun newInstance(activity: MainActivity2?, messageListAll: MutableList<SmsMessageItem>): NewMessageFragment {
            val fragment = NewMessageFragment()
            fragment.setActivity(activity)
            fragment.setMessageListAll(messageListAll)

            return fragment
        }
    }

}
