/*
 * Screen opened by an sms:, smsto:, mms: or mmsto: link that shows the existing thread for the
 * linked number and sends new text to it. onCreate parses the link's number into one of four
 * fields, picks the send type, and loads the thread and contact name into the adapter. It then
 * fills the SIM lists and wires the send button: a tap sends through SmsSender, and a long press
 * opens a SIM picker whose choice sets the subscription id used by later sends. The three SIM
 * lists are parallel, so one index names the same subscription in each, and the picker, the SIM
 * label and the send path all rely on that.
 */
package com.syvarix.syvarix.model.receiver

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SmsManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.ContactExistsUtils
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsThreadLoader
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts.ContactItem
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms.MessagesAdapter
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms.SendMessageCallback
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms.SmsChatContacts
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.SimUtils
import com.syvarix.syvarix.utils.SmsSender

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.toast
import io.reactivex.android.schedulers.AndroidSchedulers

class ComposeSmsActivity : AppCompatActivity(),
                           SendMessageCallback
{
    val tag = "ComposeSmsActivity"
    // Set in onCreate; 1 makes sendMessage use the sms numbers, and any other value, including 0
    // when no link matched, uses the mms numbers.
    private var sendType              = 0 // 1 - Sms Sending, 2 - Mms Sending
    private var recyclerView: RecyclerView? = null
    private var smsAdapter: MessagesAdapter? = null

    private val smsScheme   = "sms"
    private val smsToScheme = "smsto"
    private val mmsScheme   = "mms"
    private val mmsToScheme = "mmsto"

    // parseIntentNumbers rewrites all four on each call, so at most one is non-empty: the one
    // whose scheme equals the intent data's scheme.
    private var smsNumber   = ""
    private var mmsNumber   = ""
    private var smsToNumber = ""
    private var mmsToNumber = ""

    // Filled by loadSimSlots; the last entry in each list is the default SIM.
    val simDisplayNames = ArrayList<CharSequence>()
    val simSlotNames    = ArrayList<CharSequence>()
    val simSubIds       = ArrayList<CharSequence>()

    // Only this code is handled in onRequestPermissionsResult.
    private val permissionRequestCode = 4468

    // Threads returned by SmsThreadLoader; loadThread shows only the first one.
    private var messages: List<SmsMessageItem> = ArrayList()

    // Slot label of the SIM picked in the dialog, e.g. "#2", which is shown with " Sim" appended.
    var simDisplayName: CharSequence = ""

    /** выбранное значение для отпраки сообщения */
    var subId: CharSequence = ""

    // Finds the default SmsManager subscription id in simSubIds and returns the slot label at the
    // same index, so loadSimSlots must have run first; e.g. SIMs in slots 0 and 1 with ids 1 and 2
    // and a default id of 2 give index 1 and the label "#2".
    private fun getCurrentSimName(): CharSequence
    {
        val position = simSubIds.indexOf(SmsManager.getDefault().subscriptionId.toString())
        return simSlotNames[position]
    }

    /** Fills the three SIM lists from the active subscriptions, the default SIM last (as the SMS chat does). */
    private fun loadSimSlots()
    {
        // Appends only, so calling it again would duplicate entries; onCreate calls it once. Slot
        // index 0 with a carrier name C gives "#1", "#1 C" and that subscription's id.
        SimUtils.getSubscriptions(this)?.forEach { subscriptionInfo ->
            simSlotNames.add("#${subscriptionInfo.simSlotIndex + 1}")
            simDisplayNames.add("#${subscriptionInfo.simSlotIndex + 1} ${subscriptionInfo.carrierName}")
            simSubIds.add("${subscriptionInfo.subscriptionId}")
        }
        // The default entry goes after the real SIMs, so its index in the picker is always the
        // last one.
        simSlotNames.add("#99")
        simDisplayNames.add(getString(R.string.default_sim))
        simSubIds.add(SimUtils.getDefaultSubId())
    }

    // Puts the recipient in tag, the typed text in category and the chosen subId in extra2, clears
    // the input, and then sends.
    fun sendMessage()
    {
        val message = SmsMessage2()
        // The recipient is the number of the sms:/smsto: (or mms:/mmsto:) link that opened the screen.
        message.tag = when (sendType)
        {
            1 ->
            {
                // The smsto number wins over the sms number, but only one of them can be set, so
                // this is the number from whichever link opened the screen.
                smsToNumber.ifEmpty { smsNumber }
            }

            else ->
            {
                mmsToNumber.ifEmpty { mmsNumber }
            }
        }

        // With no recipient, e.g. when no sms or mms link matched, it returns without a toast.
        if (message.tag.isNullOrEmpty())
        {
            return
        }

        // An empty field gives a toast, and nothing is sent or cleared.
        if (findViewById<EditText>(R.id.edit_text_message)?.text.toString().isEmpty())
        {
            toast("Введите текст")
            return
        }

        message.category = findViewById<EditText>(R.id.edit_text_message)?.text.toString()
        // subId stays "" until a SIM is picked in the long-press dialog.
        message.extra2 = subId.toString()

        // The field is cleared before the send finishes; a failed send puts the text back into an
        // empty field.
        findViewById<EditText>(R.id.edit_text_message)?.setText("")

        // It is called from the send button's click listener on the main thread, so this block
        // runs at once.
        runOnUiThread {
            // On success it shows one toast now and a second one 2 seconds later on the main
            // thread; errors from that timer only print their stack trace.
            SmsSender(applicationContext).sendSmsDirect(message).subscribe(
                Consumer<SendResult> {
                    toast(R.string.fragment_messages_history_send_ok)

                    Observable.timer(2, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                Consumer<Long> {
                                    toast("- Сообщение отправлено -")
                                },
                                StackTracePrinter
                            )
                },
                Consumer<Throwable> { t ->
                    SmsChatErrorHandler.accept(t)
                    // Views are touched only on the main thread, whatever thread the error arrives
                    // on.
                    runOnUiThread {
                        val input = findViewById<EditText>(R.id.edit_text_message)
                        // The old text is restored only if the field is still empty, so anything
                        // typed since the send is kept.
                        if (input?.text.isNullOrEmpty()) input?.setText(message.category)
                        toast(R.string.error_sms_sending)
                    }
                }
            )
            // This is logged right after subscribing, before any result arrives.
            AppLog.logger.e(SmsChatContacts.TAG, "v1 in Main" )
        }
    }

    /**
     * Парсим интент и выставляем адреса куда отправлять сообщение
     */
    fun parseIntentNumbers()
    {
        // Example: "smsto:+15551234567?body=hi" has the scheme-specific part
        // "+15551234567?body=hi", which is cut at '?' to "+15551234567" and stored in smsToNumber.
        val intent = intent
        val scheme = intent.data?.scheme
        smsNumber   = when (smsScheme == scheme)
        {
            // data is non-null here because its scheme matched.
            true -> intent.data!!.schemeSpecificPart.substringBefore('?')
            else -> ""
        }

        smsToNumber = when (smsToScheme == scheme)
        {
            true -> intent.data!!.schemeSpecificPart.substringBefore('?')
            else -> ""
        }

        mmsNumber   = when (mmsScheme == scheme)
        {
            true -> intent.data!!.schemeSpecificPart.substringBefore('?')
            else -> ""
        }

        mmsToNumber = when (mmsToScheme == scheme)
        {
            true -> intent.data!!.schemeSpecificPart.substringBefore('?')
            else -> ""
        }
    }

    /**
     * Тредайди для смс.
     */
    fun findThreadId(sNumber: String) : String?
    {
        // The address column is matched against both the normalized and the unformatted form of
        // the number, and the thread_id of the first row in the default sort order is returned;
        // with no matching row, or below KitKat, the result is null.
        val normalizeNumber     = PrefixUtil.getInstance().normalizeNumber( sNumber )
        val removeFormattingSNumber = PrefixUtil.getInstance().removeFormatting( sNumber )

        var thread_id: String? = null

        val resolver = contentResolver

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            val cursor = resolver.query(
                Telephony.Sms.CONTENT_URI,
                null,
                "${Telephony.Sms.ADDRESS} = ? OR ${Telephony.Sms.ADDRESS} = ?",
                arrayOf( normalizeNumber, removeFormattingSNumber ),
                Telephony.Sms.DEFAULT_SORT_ORDER
            )!!

            cursor.count
            val list: MutableList<String> = mutableListOf()

            if (cursor.moveToFirst())
            {
                val columnIndex = cursor.getColumnIndex(Telephony.Sms.THREAD_ID)

                thread_id = cursor.getString(columnIndex)
            }
            cursor.close()
        }

        return thread_id
    }

    // It resolves thread ids for the number forms, looks up a contact name, and fills smsAdapter
    // from the number's thread. If there is no thread, smsAdapter is left as it was.
    fun loadThread(sNumber: String)
    {
        try
        {
            val normalizeNumber = PrefixUtil.getInstance()
                    .normalizeNumber(sNumber)
            val removeFormattingSNumber = PrefixUtil.getInstance()
                    .removeFormatting( sNumber )


            // The set drops duplicates when two of the number forms are equal.
            val list = HashSet<String>()

            list.add( sNumber )
            list.add( normalizeNumber )
            list.add( removeFormattingSNumber )

            // Any exception from the number forms or this call is printed, and loading goes on.
            ThreadIdResolver().resolve( this@ComposeSmsActivity, list )
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        // first tells whether a contact exists for the number, and second is then used as the
        // display name; otherwise the number itself is used.
        val contactExists = ContactExistsUtils().checkContactExists( sNumber, this )

        val contactItem = when (contactExists.first)
        {
            true ->
            {
                ContactItem( contactExists.second, sNumber )
            }

            else ->
            {
                ContactItem( sNumber, sNumber )
            }
        }


        // With no thread found, no adapter is made here, and onCreate creates an empty one.
        val threadId = findThreadId(sNumber)?.toLong()

        if (threadId != null)
        {
            messages = SmsThreadLoader( this )
                    .getThreadMessages( "$threadId" )

            // Only the first thread's children are listed, in reversed order.
            smsAdapter = MessagesAdapter( this@ComposeSmsActivity ).apply { updateList( messages.first().children.asReversed() ) }

            if (!contactItem.getDisplayName().isNullOrEmpty())
                messages.first().setPersonNameRaw( contactItem.getDisplayName() )
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
    )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults )

        when (requestCode) {
            permissionRequestCode -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    } else {

                    }
                    return
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose_sms)

        // Only a long press is bound here, and it goes back.
        findViewById<ImageButton>(R.id.image_button_back).setOnLongClickListener {
            onBackPressed()

            true
        }

        // It must run before the branch below, which reads the four number fields.
        parseIntentNumbers()

        // sms is tried before mms; if neither matched, sendType stays 0, the title is not set and
        // no thread is loaded.
        when
        {
            smsNumber.isNotEmpty() || smsToNumber.isNotEmpty() ->
            {
                sendType = 1
                val smsTo = findViewById<TextView>(R.id.toolbar_title_send_sms)
                smsTo.text = smsToNumber.ifEmpty { smsNumber }
                loadThread( smsToNumber.ifEmpty { smsNumber } )
            }

            mmsNumber.isNotEmpty() || mmsToNumber.isNotEmpty() ->
            {
                sendType = 2
                val mmsTo = findViewById<TextView>(R.id.toolbar_title_send_sms)
                mmsTo.text = mmsToNumber.ifEmpty { mmsNumber }
                loadThread( mmsToNumber.ifEmpty { mmsNumber } )
            }
        }

        // It keeps the adapter that loadThread filled, or else creates an empty one.
        smsAdapter = smsAdapter ?: MessagesAdapter( this@ComposeSmsActivity )

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        layoutManager?.setReverseLayout(false)
        // Items fill from the bottom of the view, so a short thread sits next to the input.
        layoutManager?.setStackFromEnd(true)

        recyclerView = findViewById( R.id.recycler_view_messages )
        recyclerView?.adapter = smsAdapter
        recyclerView?.layoutManager = layoutManager

        // It must come before getCurrentSimName, which indexes the lists it fills.
        loadSimSlots()
        val currentSimName = getCurrentSimName().toString() + " Sim"

        val simNameView = findViewById<TextView>(R.id.text_view_sim)
        simNameView?.text = currentSimName

        // A long press on send opens the SIM picker, and a tap sends.
        findViewById<ImageButton>(R.id.button_send)?.setOnLongClickListener {

            val arrayAdapter = ArrayAdapter<CharSequence>(
                    this,
                    android.R.layout.select_dialog_singlechoice
            )

            simDisplayNames.forEach {
                arrayAdapter.add( it )
            }

            val builder = AlertDialog.Builder( this )
            builder.setTitle(
                    R.string.alert_black_list_download_upload_title_need_select
            )
            // The rows are added from simDisplayNames in order, so which indexes all three lists.
            builder.setAdapter( arrayAdapter ) { dialog, which ->

                this@ComposeSmsActivity.setSelectedSim( simDisplayNames[which] )
                simDisplayName = simSlotNames[which]
                // This sets the field that sendMessage puts in extra2; the local subId below only
                // shadows it for the log line.
                subId = simSubIds[which]
                val simDisplayName1 = simDisplayName.toString() + " Sim"

                findViewById<TextView>(R.id.text_view_sim)?.text = simDisplayName1

                toast( "Select sim = ${simDisplayNames[which]}" )


                val simSlotName = simSlotNames[which]
                val simDisplayName = simDisplayNames[which]
                val subId = simSubIds[which]

                AppLog.logger.e(tag, " - Select SIM slot_id = $simSlotName - sim_name = $simDisplayName - sub_id = $subId - " )
            }

            builder.show()

            true
        }

        findViewById<ImageButton>(R.id.button_send)?.setOnClickListener {

            sendMessage()
        }

        AppLog.logger.e(tag, " - sms = $smsNumber - sms_to = $smsToNumber - mms = $mmsNumber - mmsto = $mmsToNumber - " )
    }

    fun setSelectedSim(sequence: CharSequence)
    {

    }

    override fun onMessageSent(
            message: SmsMessageItem,
            bEditState: Boolean
    )
    {
    }
}
