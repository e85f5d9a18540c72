/*
 * Shows one SMS conversation for a contact, sends new texts from it and lets the user select, copy
 * and delete messages. The conversation lives in contactMessage.children, kept newest first as
 * read from the SMS content provider, and the adapter always gets its reversed view, so the
 * RecyclerView lists oldest to newest with the newest at the bottom. SIM slots are loaded into
 * three parallel lists in onCreateView, and a long press on the send button picks one entry whose
 * subscription id goes out with the next send. Sends, deletes and reloads query or change the
 * provider and then refresh the adapter on the main thread, while a PublishSubject fed by a
 * TextWatcher drives the segment counter from onStart until onDestroy.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SmsManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AppLogger
import com.syvarix.syvarix.utils.SimUtils
import com.syvarix.syvarix.utils.SmsCharCounter
import com.syvarix.syvarix.utils.SmsSender
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import io.reactivex.schedulers.Schedulers

/**
 * Most views are nullable fields bound in onCreateView and setupSelectionButtons, so the methods
 * that use them with !! need onCreateView to have run first. onMessageSent, from
 * SendMessageCallback, switches between the input panel and the selection panel.
 */
class SmsChatContacts : Fragment(), SendMessageCallback {

    var mainActivity: MainActivity2? = null
    private var rootView: View? = null
    var contactMessage: SmsMessageItem? = null
    var messages: List<SmsMessageItem> = mutableListOf()
    var messageList: RecyclerView? = null
    var adapter: MessagesAdapter? = null
    var messageInput: EditText? = null
    private var sendButton: ImageButton? = null
    var counterView: TextView? = null
    var simLabel: TextView? = null
    var startedFromOutside = false
    private var textDisposable: Disposable? = null
    private var textWatcher: TextWatcher? = null
    var bottomPanel: LinearLayout? = null
    var editPanel: LinearLayout? = null
    private var selectAllButton: LinearLayout? = null
    var selectAllLabel: TextView? = null
    private var deleteButton: LinearLayout? = null
    private var copyButton: LinearLayout? = null
    /**
     * Receives the full input text on every change; the subscription made in onStart turns each
     * value into the counter label.
     */
    val textSubject = PublishSubject.create<String>()
    val charCounter = SmsCharCounter()
    var selectMode = false
    /**
     * Set when a SEND_SMS request comes back denied; nothing in this class resets it, so every
     * later request first checks whether the settings dialog is needed.
     */
    private var permissionDenied = false
    /**
     * simDisplayNames, simSubIds and simSlotNames are parallel lists filled together by
     * loadSimSlots: index i in each describes the same SIM, and the last index is the default-SIM
     * entry.
     */
    var simDisplayNames = arrayListOf<CharSequence>()
    var simSubIds = arrayListOf<CharSequence>()
    var simSlotNames = arrayListOf<CharSequence>()
    /**
     * Set by the SIM chooser to the entry from simSlotNames at the chosen index, for example #2,
     * and shown in simLabel.
     */
    var simDisplayName: CharSequence = ""
    /**
     * Subscription id text of the SIM picked in the chooser; sendMessage copies it into the
     * outgoing message's extra2.
     */
    var simSubIdText: CharSequence = ""
    /**
     * One code is shared by the permission request, the check in onRequestPermissionsResult and
     * the settings screen launch.
     */
    val sendSmsRequestCode = 4467

    /**
     * Maps the default SmsManager's subscription id to its slot label through the parallel lists.
     * Example: slots 0 and 1 with subscription ids 3 and 5 give simSubIds ["3","5",default] and
     * simSlotNames ["#1","#2","#99"]; a default id of 5 is found at index 1 and returns "#2".
     * indexOf returns the first match, so a real slot wins over the trailing default entry. A
     * negative id or an id not in the list gives "???".
     */
    private fun currentSimName(): CharSequence { // from id
        val smsManager = SmsManager.getDefault()
        val subscriptionId = smsManager.subscriptionId
        if (subscriptionId < 0){
            return "???"
        }
        val iSub = simSubIds.indexOf(SmsManager.getDefault().subscriptionId.toString())
        if (iSub < 0) {
            return "???"
        }
        val s = simSlotNames[iSub]
        return s
    }

    /**
     * Rebuilds the three SIM lists from scratch so repeated calls never duplicate entries; each
     * subscription adds its 1-based slot label, its label with the carrier name, and its
     * subscription id as text, always in the same order. If the subscription list is null, all
     * three lists stay empty.
     */
    private fun loadSimSlots() {
        simDisplayNames.clear()
        simSubIds.clear()
        simSlotNames.clear()
        context?.let { ctx ->
            if (SimUtils.getSubscriptions(ctx) != null){
                SimUtils.getSubscriptions(ctx)?.let { subscriptions ->
                    subscriptions.forEach { subscriptionInfo ->
                        simSlotNames.add("#${subscriptionInfo.simSlotIndex + 1}")
                        simDisplayNames.add("#${subscriptionInfo.simSlotIndex + 1} ${subscriptionInfo.carrierName}")
                        simSubIds.add("${subscriptionInfo.subscriptionId}")
                    }
                    // The closing entry stands for the system default subscription, so the chooser
                    // offers it after the real slots.
                    simSlotNames.add("#99")
                    simDisplayNames.add("${getString(R.string.default_sim)}")
                    simSubIds.add("${SimUtils.getDefaultSubId()}")
                }
            } else{
                ctx.toast(" NUUUL ")
            }
        }
    }

    fun onSimNameSelected(str: CharSequence) {

    }

    /**
     * Opens the system details screen for this app's package, where the user can grant the
     * permission by hand, and shows a toast explaining why.
     */
    private fun openAppSettings(intReqCode: Int) {
        val appSettings: Intent = Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context!!.packageName)
        )
        startActivityForResult(appSettings, intReqCode)
        context?.toast(R.string.toast_need_permission_read_sms)
    }

    companion object {

        @JvmStatic
        val TAG = SmsChatContacts::class.java.simpleName

        /**
         * State is handed over through fields. The arguments keep the message and fromOutside for
         * a fragment that the system recreates.
         */
        fun newInstance(mainActivity: MainActivity2?, fromMessage: SmsMessageItem, fromOutside: Boolean) =
                SmsChatContacts().apply {
                    this.mainActivity = mainActivity
                    this.contactMessage = fromMessage
                    messages = fromMessage.children
                    this.startedFromOutside = fromOutside
                    arguments = Bundle().apply {
                        putSerializable("contactMessage", fromMessage)
                        putBoolean("startedFromOutside", fromOutside)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("param1")
            it.getString("param2")
            // Fields set by newInstance take priority; the arguments are read only when those
            // fields are empty, as on a fragment the system recreated.
            if (contactMessage == null) {
                contactMessage = it.getSerializable("contactMessage") as? SmsMessageItem
                messages = contactMessage?.children ?: messages
                startedFromOutside = it.getBoolean("startedFromOutside")
            }
        }
        // Falls back to the hosting activity when no MainActivity2 was passed in; stays null if
        // the host is some other activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    /**
     * Queries the thread's SMS off the main thread, newest first. On the main thread it then
     * replaces contactMessage.children in place and passes its reversed view to the adapter.
     */
    fun loadMessagesForThread(thredId: String) {
        // Below KitKat nothing happens, since Telephony.Sms needs API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Observable.just(thredId)
                    .map(Function<String, MutableList<SmsMessageItem>> {
                        val sdkVersion = Build.VERSION.SDK_INT

                        AppLog.logger.info("delete_sms",  " - get all sms map -1- list after del - ")

                        val list = mutableListOf<SmsMessageItem>()
                        // Sorted date DESC, so list index 0 is the newest message; the adapter
                        // gets the reversed view to show oldest first.
                        val cursor = context!!.contentResolver.query(Telephony.Sms.CONTENT_URI,
                                null, "thread_id = ?", arrayOf(thredId), "date DESC")
                        val count = cursor!!.count
                        if (count > 0 && cursor.moveToFirst()) {
                            for (i in 0 until count) {
                                val message = SmsMessageItem()
                                message.messageId = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                                message.address = cursor.getString(cursor.getColumnIndexOrThrow("address"))
                                message.setBodyRaw(cursor.getString(cursor.getColumnIndexOrThrow("body")))
                                message.body = cursor.getString(cursor.getColumnIndexOrThrow("body"))
                                message.setReadText(cursor.getString(cursor.getColumnIndex("read")))
                                message.date = cursor.getString(cursor.getColumnIndexOrThrow("date")).toLong()
                                message.read = (cursor.getInt(cursor.getColumnIndex("read")) == 1)
                                message.type = cursor.getInt(cursor.getColumnIndex("type"))
                                // sub_id exists from API 22. The slot label is found only if
                                // loadSimSlots has already filled simSubIds; otherwise simSlotName
                                // stays unset. A failure reading the column is logged and the row
                                // is still added.
                                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    try {
                                        message.subId = (cursor.getInt(cursor.getColumnIndex("sub_id")))
                                        val av2 = simSubIds.indexOf(message.subId.toString())
                                        AppLog.logger.info(TAG, " - av2 = ${av2} - ")
                                        if (av2 >= 0) {
                                            val av3 = simSlotNames[av2]
                                            AppLog.logger.info(TAG, " - av3 = ${av3} - ")
                                            message.simSlotName = av3.toString()
                                        }
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                        AppLogger.logError(TAG.toString() + ".getSubId", ex)
                                    }
                                }
                                // The raw type column is matched as text: any value containing
                                // "1", such as the inbox type 1, becomes folder 1; every other
                                // value becomes folder 2 and gets a status label.
                                val type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
                                if (type.contains("1")) {
                                    message.folderType = 1 // inbox
                                    message.setBoxName("inbox")
                                } else {
                                    message.folderType = 2 // sent
                                    message.setBoxName("sent")
                                    // Status labels follow the Telephony type values: 2 sent, 3
                                    // draft, 4 outbox, 5 failed, 6 queued; other values get an
                                    // empty label.
                                    when(message.type){
                                        1-> message.setStatusText("")
                                        2-> message.setStatusText("отправлено")
                                        3-> message.setStatusText("черновик")
                                        4-> message.setStatusText("исходящее")
                                        5-> message.setStatusText("сбой")
                                        6-> message.setStatusText("в очереди")
                                        else ->message.setStatusText("")
                                    }
                                }
                                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) { // creator
                                    message.setCreator(cursor.getString(cursor.getColumnIndex("creator")))
                                }
                                message.setPersonName(cursor.getString(cursor.getColumnIndex("person")))
                                message.threadId = cursor.getString(cursor.getColumnIndex("thread_id"))
                                list.add(message)
                                cursor.moveToNext()
                            }
                        }
                        cursor.close()
                        AppLog.logger.info("delete_sms",  " - get all sms map -2- list after del - ")
                        return@Function list
                    })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<MutableList<SmsMessageItem>> { list ->
                        if (list != null) {
                            // children is cleared and refilled in place rather than replaced, so
                            // every holder of that list object sees the new rows.
                            contactMessage!!.children.clear()
                            contactMessage!!.children.addAll(list)
                            adapter?.updateList(contactMessage!!.children.asReversed())
                        }
                        AppLog.logger.info("delete_sms",  " - get all sms list after del - ")
                    }, Consumer<Throwable> { error ->
                        AppLogger.logError(TAG.toString() + "obs_get_sms_list", error)
                        AppLog.logger.info("delete_sms",  " - error get all sms list after del - ")
                        error.printStackTrace()
                    })


        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The toolbar title prefers the contact's person name and falls back to its address.
        val toolbarView: ViewGroup? = mainActivity?.createToolbar(R.string.fragment_title_messages,
                false)
        if (contactMessage?.personName != null && !contactMessage?.personName.isNullOrEmpty()) {
            val sectionTitle = toolbarView?.findViewById<TextView>(R.id.toolbar_title)
            sectionTitle?.setText(contactMessage?.personName)

        } else {
            val sectionTitle = toolbarView?.findViewById<TextView>(R.id.toolbar_title)
            sectionTitle?.setText(contactMessage?.address)
        }

        rootView = inflater.inflate(R.layout.fragment_sms_chat_contacts, container, false)
        bottomPanel = rootView?.findViewById(R.id.sms_chat_bottom_lnrka)
        editPanel = rootView?.findViewById(R.id.sms_chat_bottom_lnrka_2)
        adapter = MessagesAdapter(this)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager.reverseLayout = false
        // With the list in oldest-to-newest order, stackFromEnd makes the RecyclerView open at the
        // bottom, on the newest message.
        linearLayoutManager.stackFromEnd = true
        // contactMessage must be set by now or this throws; the reversed view puts the oldest
        // message first.
        adapter?.updateList(contactMessage!!.children.asReversed())
        messageList = rootView?.findViewById(R.id.recucler_sms_chat_contacts)
        messageList?.adapter = adapter
        messageList?.layoutManager = linearLayoutManager
        messageInput = rootView?.findViewById(R.id.sms_chat_edit_text)
        sendButton = rootView?.findViewById(R.id.sms_chat_btn_send)
        counterView = rootView?.findViewById(R.id.sms_chat_txtv_count_simvols)
        simLabel = rootView?.findViewById(R.id.sms_chat_txtv_sim_for_send)
        // загрузка SimSlot

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            loadSimSlots()
            val s = "${currentSimName()} Sim"
            simLabel?.setText(s)
            // Long press opens a single-choice list of simDisplayNames. Picking index i takes the
            // slot label and subscription id at the same index, for example choosing the last
            // entry shows "#99 Sim" and sends through the default subscription id from then on.
            sendButton?.setOnLongClickListener {
                val arrayAdapter = ArrayAdapter<CharSequence>(context!!, android.R.layout.select_dialog_singlechoice)
                simDisplayNames.forEach { arrayAdapter.add(it) }
                val builder = AlertDialog.Builder(activity!!)
                builder.setTitle(R.string.alert_black_list_download_upload_title_need_select)
                builder.setAdapter(arrayAdapter) { _, which ->
                    onSimNameSelected(simDisplayNames[which])
                    simDisplayName = simSlotNames[which]
                    simSubIdText = simSubIds[which]
                    val s = "${simDisplayName} Sim"
                    simLabel?.setText(s)
                    context?.toast("select sim = ${simDisplayNames[which]}")
                    AppLog.logger.info(TAG,  " - Select SIM slot_id = ${simSlotNames[which]} - sim_name = ${simDisplayNames[which]} - sub_id = ${simSubIds[which]} - ")
                }
                builder.show()
                true
            }
        } else {
            simLabel?.visibility = View.GONE
        }

        // A plain tap sends the current input; see sendMessage.
        sendButton?.setOnClickListener {
            sendMessage()
        }

        setupSelectionButtons()

        return rootView
    }

    fun setupSelectionButtons() {
        selectAllButton = rootView?.findViewById(R.id.lnrka_btn_select_all)
        deleteButton = rootView?.findViewById(R.id.lnrka_btn_delete_select)
        copyButton = rootView?.findViewById(R.id.lnrka_btn_copy_select)

        selectAllLabel = rootView?.findViewById(R.id.frg_sms_chat_edit_menu_txtv_selectunselect)
        // Toggles selection for all items at once, using each item's seen flag as its selected
        // state, and flips the button label between its select and unselect texts.
        selectAllButton?.setOnClickListener {
            selectMode = !selectMode

            adapter?.items?.forEach {
                it.seen = selectMode
            }

            if (selectMode)
                selectAllLabel?.setText("Отменить все")
            else
                selectAllLabel?.setText("Выбрать все")

            adapter?.notifyDataSetChanged()
        }

        deleteButton?.setOnClickListener {
            // Items with folder type 100 never count as selected. Example: with 10 items in the
            // adapter and 9 selected, 9 equals 10 - 1, so the whole thread is deleted by the first
            // item's thread id; any other non-empty selection is deleted row by row.
            val leftItemList = adapter?.items?.filter { i -> i.seen && i.folderType != 100}
            val itemsCount = adapter?.items?.count()!!
            if (leftItemList != null && leftItemList.count() == itemsCount - 1){
                deleteThreadMessages(leftItemList.first().threadId.toString())
            } else if (leftItemList!= null && leftItemList.isNotEmpty()) {

                deleteSelectedMessages(leftItemList)

            }
        }

        copyButton?.setOnClickListener {
            val leftItemListTxt = adapter?.items?.filter { i -> i.seen && i.folderType != 100}
            val itemsCount = adapter?.items?.count()!!
            // Each selected body is prefixed with a newline and a space, so bodies "a" and "b"
            // give "\n a\n b". The clipboard is set only if at least one item is selected.
            var txt_str = ""
            if (leftItemListTxt != null ){
                leftItemListTxt.forEach {
                    txt_str = txt_str + '\n' + " " + it.body
                }
            }

            if (leftItemListTxt!= null && leftItemListTxt.isNotEmpty()) {

                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("text", txt_str)
                clipboard.setPrimaryClip(clip)
                context?.toast(context?.getString(R.string.text_is_copied) ?: "Текст скопирован")
            }
        }
    }

    /**
     * Waits 2 seconds after a successful send and then refreshes on the main thread. With a known
     * thread (or a start from outside) it rereads the provider, so the sent message shows only if
     * the provider already stores it by then. Otherwise a local item is added as the newest entry
     * with the sent text as its body and folder type 2.
     */
    fun appendMessageDelayed(message: SmsMessage2) {
        // timer emits on the RxJava computation scheduler, so observeOn is needed before the views
        // and the list are touched.
        Observable.timer( 2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    if (startedFromOutside || !contactMessage?.threadId.isNullOrEmpty()
                    ) {
                        // reloadMessages queries the provider synchronously here on the main
                        // thread and refills children before the adapter update.
                        reloadMessages()
                        adapter?.updateList(contactMessage!!.children.asReversed())
                        // size - 1 is the last row of the reversed view, which is the newest
                        // message.
                        messageList?.scrollToPosition(contactMessage!!.children.size - 1)
                    } else {
                        val message_tmp = SmsMessageItem()
                        message_tmp.address = contactMessage?.address
                        message_tmp.setPersonNameRaw(contactMessage?.address)
                        // sendMessage stored the sent text with setCategory, so it is read back
                        // from there.
                        message_tmp.body = message.getCategory() ?: ""
                        message_tmp.folderType = 2
                        // Inserting at index 0 keeps children newest first, matching what the
                        // provider queries return.
                        contactMessage!!.children.add(0, message_tmp)
                        adapter?.updateList(contactMessage!!.children.asReversed())
                        messageList?.scrollToPosition(contactMessage!!.children.size - 1)
                    }
                }, Consumer<Throwable> { error ->
                    error.printStackTrace()
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the counter subscription; textSubject itself is never completed.
        textDisposable?.dispose()
    }

    override fun onStart() {
        super.onStart()

        // Removes the watcher added by the previous onStart, so a stop and start never leaves two
        // watchers pushing into textSubject.
        textWatcher?.let { messageInput?.removeTextChangedListener(it) }
        textWatcher = object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textSubject.onNext(messageInput?.text.toString())
            }

        }
        textWatcher?.let { messageInput?.addTextChangedListener(it) }
        // charCount is written in map and read in subscribe; both run synchronously on the thread
        // calling onNext, because the chain has no scheduler switch.
        var charCount = 0

        textDisposable?.dispose()
        textDisposable = textSubject
                .map(Function<String, String> {
                    // The label is length over part count; a 200-character text split into 2 parts
                    // gives "200/2".
                    val fragCharCount = charCounter.countParts(it)
                    charCount = fragCharCount
                    "${it.length}/$fragCharCount"
                })
                .subscribe(Consumer<String> { t ->

                    if (charCount > 1) {
                        counterView?.visibility = View.VISIBLE
                        counterView?.text = t
                    } else {
                        counterView?.visibility = View.GONE
                        counterView?.text = ""
                    }

                }, Consumer<Throwable> { error ->
                    error.printStackTrace()
                    AppLogger.logError(TAG.toString() + ".smsCounter", error)
                })
    }

    /**
     * Slides the edit panel down by its own height in 100 ms, then brings the main panel back and
     * hides the edit panel.
     */
    fun hideBottomPanel() {
        editPanel!!.animate()
                .translationY(editPanel!!.height.toFloat())
                .setDuration(100)
                .withEndAction {
                    showMainPanel()
                    editPanel?.visibility = View.GONE
                }
    }

    /**
     * Makes the edit panel visible and slides it up to its resting place, then hides the main
     * input panel.
     */
    fun showBottomPanel() {
        editPanel?.visibility = View.VISIBLE
        editPanel!!.animate()
                .translationY(0f)
                .setDuration(100)
                .withEndAction { bottomPanel?.visibility = View.GONE }
    }

    /**
     * Slides the main input panel out of view in 300 ms, then hands over to showBottomPanel;
     * together with hideBottomPanel this forms the round trip between input mode and selection
     * mode.
     */
    fun hideMainPanel() {
        bottomPanel!!.animate()
                .translationY(bottomPanel!!.height.toFloat())
                .setDuration(300)
                .withEndAction {
                    bottomPanel?.visibility = View.GONE
                    editPanel?.visibility = View.VISIBLE
                    showBottomPanel()
                }
    }

    /**
     * Shows the main input panel and slides it back to its resting place, then hides the edit
     * panel.
     */
    fun showMainPanel() {
        bottomPanel?.visibility = View.VISIBLE
        bottomPanel!!.animate()
                .translationY(0f)
                .setDuration(300)
                .withEndAction {
                    editPanel?.visibility = View.GONE
                }
    }

    /**
     * Deletes the given messages on a computation thread, then shows the number of rows deleted
     * and rereads the thread on the main thread. Below KitKat nothing happens.
     */
    fun deleteSelectedMessages(message: List<SmsMessageItem>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Observable.just(message)
                    .map(Function<List<SmsMessageItem>, Int> {
                        AppLog.logger.info("delete_sms",  " - SMS DELETE SINGLE map 1 FROM <THREAD_ID> DELETED - ")
                        var count = 0
                        // A row is deleted only if address, date and _id all match; the counts
                        // returned by delete are summed for the toast.
                        it.forEach { messageItem->
                            count = count + context!!.contentResolver.delete(Telephony.Sms.CONTENT_URI, "address=? and date=? and _id=?",
                                    arrayOf(messageItem.address.toString(), messageItem.date.toString(),
                                            messageItem.messageId.toString()))
                        }
                        AppLog.logger.info("delete_sms",  " - SMS DELETE SINGLE map 2 FROM <THREAD_ID> DELETED - ")
                        return@Function count
                    })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Int> { it ->
                        AppLog.logger.info("delete_sms",  " - SMS DELETE SINGLE sub FROM <THREAD_ID> DELETED - ")
                        context?.toast("Удалено ${it} сообщений.")
                        // Rereading from the provider makes the list show exactly what is left
                        // after the delete.
                        loadMessagesForThread(contactMessage?.threadId!!)
                    }
                            , Consumer<Throwable> { error ->
                        AppLog.logger.info("delete_sms",  " - SMS DELETE SINGLE error FROM <THREAD_ID> DELETED - ")
                        context?.toast("Ошибка удаления сообщений.")
                        AppLogger.logError(TAG.toString() + "dele_msg_single", error)
                        error.printStackTrace()
                    })
            AppLog.logger.info("delete_sms",  " - SMS 1 DELETED - ")
        }
    }

    /**
     * Deletes every SMS row with the given thread id, then rereads the stored thread id and shows
     * the count; below KitKat nothing happens.
     */
    fun deleteThreadMessages(messageThread: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Observable.just(messageThread)
                    .map(Function<String, Int> {
                        AppLog.logger.info("delete_sms",  " - SMS DELETE map 1 ALL FROM <THREAD_ID> DELETED - ")
                        val count = context!!.contentResolver.delete(Telephony.Sms.CONTENT_URI, "thread_id=?",
                                arrayOf(it))
                        AppLog.logger.info("delete_sms",  " - SMS DELETE map 2 ALL FROM <THREAD_ID> DELETED - ")

                        return@Function count
                    })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Int> { it ->
                        AppLog.logger.info("delete_sms",  " - SMS DELETE sub ALL FROM <THREAD_ID> DELETED - ")
                        context?.toast("Удалено ${it} сообщений.")
                        loadMessagesForThread(contactMessage?.threadId!!)
                    }
                            , Consumer<Throwable> { error ->
                        context?.toast("Ошибка удаления сообщений.")
                        AppLogger.logError(TAG.toString() + "dele_msg_single", error)
                        AppLog.logger.info("delete_sms",  " - SMS DELETE error ALL FROM <THREAD_ID> DELETED - ")
                        error.printStackTrace()
                    })
            AppLog.logger.info("delete_sms",  " - SMS 1 DELETED - ")
        }
    }

    /**
     * The positive button only closes the dialog; the negative button closes it and opens the
     * app's settings screen so the permission can be granted there.
     */
    fun showPermissionDialog() {
        val builder = AlertDialog.Builder(context!!)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.snack_bar_text_permission_need_battery_ignor_ButtonText) { dialog, _ ->
            dialog.dismiss()
            openAppSettings(sendSmsRequestCode)
        }
        builder.setTitle(getString(R.string.attention))
        builder.setMessage(getString(R.string.alert_message_need_perm_send_sms))
        builder.setCancelable(true)
        val alert11 = builder.create()
        alert11.show()
    }

    fun requestSendPermission() {
        if (permissionDenied) {
            // After a recorded denial, a false rationale flag together with a still missing
            // permission means the system will not show the request again, so the dialog sends the
            // user to settings; otherwise the permission is requested once more.
            val show = shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
            if (!show and (ContextCompat.checkSelfPermission(context!!, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)) {
                showPermissionDialog()
            } else {
                requestPermissions(arrayOf(Manifest.permission.SEND_SMS), sendSmsRequestCode)
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.SEND_SMS), sendSmsRequestCode)
        }
    }

    /**
     * The input is cleared before the send result arrives; on failure the text is put back into
     * an empty input and a toast is shown. An empty input shows a toast and sends nothing. Without SEND_SMS
     * permission, the permission flow runs instead.
     */
    fun sendMessage() {
        val permission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.SEND_SMS)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            val messageText = messageInput?.text.toString()

            if (messageText.isEmpty()) {
                context?.toast("Введите текст")
            } else {
                val message = SmsMessage2()
                // The tag carries the recipient address, the category the text, and extra2 below
                // the chosen SIM's subscription id text.
                message.setTag(contactMessage?.address)
                val txt = messageInput?.text.toString()
                message.setCategory(txt)
                // посылаем запрос на отпр SMS
                message.extra2 = simSubIdText.toString()
                // The input is emptied at once, so a second tap before the result sees an empty
                // input and sends nothing.
                messageInput?.setText("")

                // Inside this block the receiver is the context, which supplies
                // applicationContext, toast and runOnUiThread.
                context?.runOnUiThread {
                    SmsSender(applicationContext).sendSmsDirect(message)
                            .subscribe(Consumer<SendResult> { t: SendResult ->
                                toast(R.string.fragment_messages_history_send_ok)
                                // On success the list is refreshed after a delay so the provider
                                // has time to store the sent message.
                                appendMessageDelayed(message)
                            }, Consumer<Throwable> { t ->

                                t?.printStackTrace()
                                AppLogger.logError(TAG.toString() + ".sendSmsChat", t)
                                runOnUiThread {
                                    // The text is put back only if the input is still empty, so
                                    // anything the user typed after sending is kept.
                                    if (messageInput?.text.isNullOrEmpty()) messageInput?.setText(txt)
                                    toast(R.string.error_sms_sending)
                                }
                            })
                    AppLog.logger.info(TAG,  "v1 in Main")
                }
            }
        } else {

            // Without the permission nothing is sent and the input keeps its text.
            requestSendPermission()

        }
    }

    /**
     * Synchronous counterpart of loadMessagesForThread: it refills contactMessage.children on the
     * calling thread with the same row mapping and the same newest-first order. Any exception is
     * printed and swallowed, which can leave the list empty or partly filled, since it is cleared
     * first.
     */
    fun reloadMessages() {
        val sdkVersion = Build.VERSION.SDK_INT
        try {
            contactMessage!!.children.clear()

            val ctx = this@SmsChatContacts.context!!
            val cr = ctx.contentResolver
            // Below KitKat the list is cleared and left empty.
            if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                val cursor = cr.query(Telephony.Sms.CONTENT_URI,
                        null, "thread_id = ?", arrayOf(contactMessage?.threadId.toString()),
                        "date DESC")
                val count = cursor!!.count

                // An empty cursor leaves the list empty and shows a toast.
                if (cursor.moveToFirst()) {
                    for (i in 0 until count) {

                        val message = SmsMessageItem()

                        message.messageId = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                        message.address = cursor.getString(cursor.getColumnIndexOrThrow("address"))
                        message.setBodyRaw(cursor.getString(cursor.getColumnIndexOrThrow("body")))
                        message.body = cursor.getString(cursor.getColumnIndexOrThrow("body"))
                        message.setReadText(cursor.getString(cursor.getColumnIndex("read")))
                        message.date = cursor.getString(cursor.getColumnIndexOrThrow("date")).toLong()
                        message.read = (cursor.getInt(cursor.getColumnIndex("read")) == 1)
                        message.type = cursor.getInt(cursor.getColumnIndex("type"))
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            try {
                                message.subId = (cursor.getInt(cursor.getColumnIndex("sub_id")))
                                val av2 = simSubIds.indexOf(message.subId.toString())
                                AppLog.logger.info(TAG, " - av2 = ${av2} - ")
                                if (av2 >= 0) {
                                    val av3 = simSlotNames[av2]
                                    AppLog.logger.info(TAG, " - av3 = ${av3} - ")
                                    message.simSlotName = av3.toString()
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                AppLogger.logError(TAG.toString() + ".getSubId", ex)
                            }
                        }
                        val type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
                        if (type.contains("1")) {
                            message.folderType = 1 // inbox
                            message.setBoxName("inbox")
                        } else {
                            message.folderType = 2 // sent
                            message.setBoxName("sent")
                            when(message.type){
                                1-> message.setStatusText("")
                                2-> message.setStatusText("отправлено")
                                3-> message.setStatusText("черновик")
                                4-> message.setStatusText("исходящее")
                                5-> message.setStatusText("сбой")
                                6-> message.setStatusText("в очереди")
                                else ->message.setStatusText("")
                            }
                        }
                        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) { // creator
                            message.setCreator(cursor.getString(cursor.getColumnIndex("creator")))
                        }
                        message.setPersonName(cursor.getString(cursor.getColumnIndex("person")))
                        message.threadId = cursor.getString(cursor.getColumnIndex("thread_id"))



                        // Rows are appended in cursor order, so children stays newest first.
                        contactMessage!!.children.add(message)

                        cursor.moveToNext()
                    }
                } else {
                    context?.toast("СТОЯМБА НЕТУ СМС!!!")
                }
                cursor.close()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Only a denial of the first result for this request code is recorded; a grant leaves the flag
     * as it was.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == sendSmsRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            permissionDenied = true
        }
    }

    /**
     * A true flag slides in the selection panel. A false flag slides back to the input panel, ends
     * select mode and clears the seen flag on every item, so no selection survives leaving
     * selection mode.
     */
    override fun onMessageSent(message: SmsMessageItem, bEditState: Boolean) {
        if (bEditState) {
            hideMainPanel()
        } else {
            hideBottomPanel()
            selectMode = false
            adapter?.items?.forEach {
                it.seen = selectMode
            }
            adapter?.notifyDataSetChanged()
        }
    }

}
