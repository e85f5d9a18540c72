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
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.utils.ConfigUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * J10: the multi-level menu the auto-reply settings create (a paid feature: the server's config
 * carries an active licence of the Maximum plan) answers a first messenger message with the menu, a variant key with
 * that variant's level, and a key of that level with the next one.
 */
@RunWith(RobolectricTestRunner::class)
class MultiLevelAutoReplyTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","show_ad_on_limit":false,
                "license":{"state":true,"product_name":"максимальный","payment_date_end":"${java.time.LocalDate.now().plusDays(30)}"}}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val messenger = "com.whatsapp"
    private fun settle() = repeat(30) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()

    private fun incoming(text: String): StatusBarNotification {
        val reply = PendingIntent.getBroadcast(app, 1, Intent("messenger.REPLY").setPackage(messenger), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Reply", reply).addRemoteInput(RemoteInput.Builder("reply_text").build()).build()
        val n = Notification.Builder(app, "chat").setContentTitle("Ann").setContentText(text).setShortcutId("15550001111@s.whatsapp.net")
            .extend(Notification.WearableExtender().addAction(action)).build()
        return StatusBarNotification(messenger, messenger, 1, "15550001111@s.whatsapp.net", Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis())
    }

    @Test
    fun menuAnswersTheChosenVariantsLevel() {
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS, READ_PHONE_STATE, READ_CALL_LOG, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle()
        // the profile card first: the menu presets need it
        val menu = activity.findViewById<RecyclerView>(R.id.menuRecyclerView)
        menu.measure(0, 0); menu.layout(0, 0, 1000, 5000)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(com.syvarix.syvarix.R.id.text_item_title)?.text == app.getString(R.string.main_menu_profile) }
            .performClick()
        settle()
        activity.findViewById<EditText>(R.id.profile_company).setText("Acme Shop")
        activity.findViewById<EditText>(R.id.profile_description).setText("Goods for home")
        activity.findViewById<EditText>(R.id.profile_name).setText("Ann Lee")
        activity.findViewById<EditText>(R.id.profile_phone).setText("+15550003333")
        activity.findViewById<View>(R.id.btn_save_profile).performClick()
        settle()
        confirm() // generate the templates from the card
        settle()

        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.botItemCallBack
        settle()
        activity.findViewById<ViewPager>(R.id.frg_autoreply_msgst3_viewpager).currentItem = 2
        settle()
        activity.findViewById<View>(R.id.autoreply_settings_btn_createhard_pattern).performClick()
        confirm() // create the multi-level menu
        settle()

        val service = Robolectric.buildService(MessengerNotificationListenerService::class.java).create().get()
        val replies = { shadowOf(app).broadcastIntents.filter { it.action == "messenger.REPLY" } }
        for ((i, text) in listOf("Hello", "1", "2").withIndex()) {
            service.onNotificationPosted(incoming(text))
            repeat(100) { if (replies().size <= i) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
            Thread.sleep(2000) // the chatbot answers a contact again only after 2 s
        }
        val sent = replies()
        assertEquals(listOf(R.string.example_reply_magazine_hello, R.string.example_reply_magazine_catalog, R.string.example_reply_magazine_electronics).map { app.getString(it).trim() },
            sent.map { RemoteInput.getResultsFromIntent(it)?.getCharSequence("reply_text")?.toString()?.trim() })

        // turned on the menu's tab, a line still opens its level; turned there, the level stays
        activity.findViewById<ViewPager>(R.id.frg_autoreply_msgst3_viewpager).currentItem = 1
        settle()
        var turned = controller.recreate().get()
        settle()
        val lines = turned.findViewById<RecyclerView>(R.id.autoreply_multi_rcclv_st3)
        lines.measure(0, 0); lines.layout(0, 0, 1000, 5000)
        val line = lines.getChildAt(0).findViewById<TextView>(R.id.itemReplyTitle).text.toString()
        lines.getChildAt(0).findViewById<View>(R.id.itemReplyCard).performClick()
        settle()
        assertEquals(line, turned.findViewById<TextView>(R.id.frg_multi_detail_txtv_inctext).text.toString())
        turned = controller.recreate().get()
        settle()
        assertEquals(line, turned.findViewById<TextView>(R.id.frg_multi_detail_txtv_inctext).text.toString())
        // the reply picker of a new variant closes when turned, as it cannot be rebuilt
        turned.findViewById<View>(R.id.fltbtn_add_variants_multireply).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSelectReply).performClick()
        settle()
        assertEquals(true, turned.supportFragmentManager.findFragmentByTag("dialog") != null)
        turned = controller.recreate().get()
        settle()
        assertEquals(null, turned.supportFragmentManager.findFragmentByTag("dialog"))
    }
}
