package com.syvarix.syvarix.model.receiver

import android.Manifest.permission.*
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.device.ContactsProvider
import com.syvarix.device.SmsProvider
import com.syvarix.syvarix.R
import com.syvarix.device.SmsService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** J20: an smsto: or sms: intent (with or without a body) opens the compose screen on the phone's SMS SIM, and its send goes to that number. */
@RunWith(RobolectricTestRunner::class)
class ComposeSmsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun smstoIntentSendsToItsNumber() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_SMS, SEND_SMS, READ_CONTACTS)
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms;mms-sms")
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Carrier").buildSubscriptionInfo())
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms::class.java, SmsService())
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, "+15550005555"); put(Telephony.Sms.BODY, "Is it ready?"); put(Telephony.Sms.TYPE, 1)
        })

        for (link in listOf("smsto:+15550005555", "sms:+15550004888", "smsto:+15550003777?body=Hi")) {
            val number = link.substringAfter(':').substringBefore('?')
            val activity = Robolectric.buildActivity(ComposeSmsActivity::class.java,
                    Intent(Intent.ACTION_SENDTO, Uri.parse(link))).setup().get()
            assertEquals("#1 Sim", activity.findViewById<TextView>(R.id.text_view_sim).text.toString())
            assertEquals(number, activity.findViewById<TextView>(R.id.toolbar_title_send_sms).text.toString())
            if (number == "+15550005555") { // a stored conversation is shown
                val rows = activity.findViewById<RecyclerView>(R.id.recycler_view_messages)
                rows.measure(0, 0); rows.layout(0, 0, 480, 800)
                assertEquals("Is it ready?", rows.findViewById<TextView>(R.id.item_sms_chat_text)?.text?.toString())
            }
            activity.findViewById<EditText>(R.id.edit_text_message).setText("On my way")
            activity.findViewById<android.view.View>(R.id.button_send).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
            assertEquals(number, sent.destinationAddress)
            assertEquals(listOf("On my way"), sent.parts)
        }
    }
}
