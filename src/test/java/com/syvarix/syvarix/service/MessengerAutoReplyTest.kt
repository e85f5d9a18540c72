package com.syvarix.syvarix.service

import android.Manifest.permission.*
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients.AutoReplyClientsFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients.AutoReplyContactInfoFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.ActivityExtraConditionAutoReply
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.CreateEditAutoReplyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J10 + J11: a rule saved by the editor the auto-reply screen opens answers a messenger notification
 * (reaching the chatbot through the listener service) through the notification's reply action, once
 * for a repeated message; the contact then shows in the auto-reply contacts, its card with the reply sent.
 * The rule's extra conditions screen stores a tag on the rule and closes on Save.
 */
@RunWith(RobolectricTestRunner::class)
class MessengerAutoReplyTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","show_ad_on_limit":false}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val messenger = "com.whatsapp"
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun incoming(text: String): StatusBarNotification {
        val reply = PendingIntent.getBroadcast(app, 1, Intent("messenger.REPLY").setPackage(messenger), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Reply", reply).addRemoteInput(RemoteInput.Builder("reply_text").build()).build()
        val n = Notification.Builder(app, "chat").setContentTitle("Ann").setContentText(text).setShortcutId("15550001111@s.whatsapp.net")
            .extend(Notification.WearableExtender().addAction(action)).build()
        return StatusBarNotification(messenger, messenger, 1, "15550001111@s.whatsapp.net", Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis())
    }

    @Test
    fun keywordRuleAnswersMessengerNotification() {
        shadowOf(app).grantPermissions(READ_CONTACTS, READ_PHONE_STATE, READ_CALL_LOG)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.botItemCallBack
        idle()
        activity.findViewById<View>(R.id.fltbtn_create_autoreplymsgst3).performClick()
        idle()
        val editor = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as CreateEditAutoReplyFragment
        editor.view!!.findViewById<EditText>(R.id.edtxt_create_autoreply_incoming).setText("price")
        editor.view!!.findViewById<EditText>(R.id.edtxt_create_autoreply_outgoing).setText("It costs 10")
        editor.view!!.findViewById<View>(R.id.btn_create_autoreply_extra).performClick()
        val extra = Robolectric.buildActivity(ActivityExtraConditionAutoReply::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        extra.findViewById<EditText>(R.id.crt_reply_extra_cond_edtxt_integra_tagname).setText("price tag")
        extra.findViewById<View>(R.id.actv_filtremsg_button_save).performClick()
        idle()
        assertTrue(extra.isFinishing)
        assertEquals("price_tag", editor.reply!!.tagName)
        editor.view!!.findViewById<View>(R.id.btn_create_autoreply_save).performClick()
        idle()

        val service = Robolectric.buildService(MessengerNotificationListenerService::class.java).create().get()
        repeat(2) { service.onNotificationPosted(incoming("what is the price?")); idle() }
        val sent = shadowOf(app).broadcastIntents.filter { it.action == "messenger.REPLY" }
        assertEquals(listOf("It costs 10"), sent.map { RemoteInput.getResultsFromIntent(it)?.getCharSequence("reply_text")?.toString()?.trim() })

        activity.findViewById<View>(R.id.autoreply_settings_swt_cardview_ignorelist).performClick()
        idle()
        val contacts = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as AutoReplyClientsFragment
        val list = contacts.view!!.findViewById<RecyclerView>(R.id.rcclv_autoreply_contact_list)
        assertEquals(1, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).performClick()
        idle()
        val card = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as AutoReplyContactInfoFragment
        val history = card.view!!.findViewById<RecyclerView>(R.id.frg_contactinforcclv_historymsg)
        history.measure(0, 0); history.layout(0, 0, 1080, 1920)
        assertEquals("It costs 10", history.getChildAt(0).findViewById<TextView>(R.id.item_autorepconthis_sendmsg).text.toString())
    }
}
