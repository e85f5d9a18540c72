package com.syvarix.syvarix.ui.fragment.defaultsms

import android.Manifest.permission.*
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.device.ContactsProvider
import com.syvarix.device.SmsProvider
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.device.SmsService
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms.SmsChatContacts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

/** J20: Help's SMS question leads to the threads of the SMS store; a thread's chat sends its SMS through SmsManager,
 * and back on the threads each is listed once. */
@RunWith(RobolectricTestRunner::class)
class DefaultSmsAppTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val number = "+15550002222"

    private fun idleUntil(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
    }

    private fun RecyclerView.clickRow(position: Int, id: Int? = null) {
        scrollToPosition(position); shadowOf(Looper.getMainLooper()).idle()
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == null) row else row.findViewById(id)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun storedThreadIsListedAndItsChatSendsAnSms() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_SMS, SEND_SMS, RECEIVE_SMS, READ_CONTACTS)
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms;mms-sms")
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, number); put(Telephony.Sms.BODY, "Are you open today?"); put(Telephony.Sms.TYPE, 1)
        })
        val march5 = org.joda.time.DateTime(2026, 3, 5, 10, 0).millis // day and month both 12 or less
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, number); put(Telephony.Sms.BODY, "We are closed"); put(Telephony.Sms.TYPE, 2); put(Telephony.Sms.DATE, march5)
        })
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms::class.java, SmsService())

        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        var activity = controller.get()
        val menu = activity.findViewById<RecyclerView>(R.id.menuRecyclerView)
        menu.clickRow((0 until activity.menuAdapter.itemCount).first { activity.menuAdapter.getItemViewType(it) == MainMenuAdapter.helpType })
        activity.findViewById<RecyclerView>(R.id.question_list).clickRow(9) // the SMS permission question
        activity.findViewById<android.view.View>(R.id.messagesButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val threads = activity.findViewById<RecyclerView>(R.id.recyclerMessages)
        idleUntil { threads.findViewById<TextView>(R.id.message_from_phone_text)?.text == "Are you open today?" }
        assertEquals(number, threads.findViewById<TextView>(R.id.message_from_phone_number).text.toString())
        threads.clickRow(0, R.id.message_item_container)

        val chat = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SmsChatContacts
        chat.requireView().findViewById<EditText>(R.id.sms_chat_edit_text).setText("Yes, till 8")
        chat.requireView().findViewById<android.view.View>(R.id.sms_chat_btn_send).performClick()
        idleUntil { shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams != null }
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals(number, sent.destinationAddress)
        assertEquals(listOf("Yes, till 8"), sent.parts)

        activity = controller.recreate().get() // turned: the chat comes back with its thread
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(number, activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val rows = activity.findViewById<RecyclerView>(R.id.recucler_sms_chat_contacts)
        rows.measure(0, 0); rows.layout(0, 0, 480, 2000)
        assertEquals("10:00 03/05/26", rows.findViewById<TextView>(R.id.item_sms_chat_date_i).text.toString().substringBefore(" |"))

        activity.supportFragmentManager.popBackStackImmediate() // back to the threads: each listed once
        val again = activity.findViewById<RecyclerView>(R.id.recyclerMessages)
        idleUntil { (again.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, again.adapter!!.itemCount)

        activity.findViewById<android.view.View>(R.id.fabNewMessage).performClick() // a new message, turned
        shadowOf(Looper.getMainLooper()).idle()
        activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("NewMessageFragment", activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass.simpleName)
        assertEquals(app.getString(R.string.fragment_title_messages), activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
