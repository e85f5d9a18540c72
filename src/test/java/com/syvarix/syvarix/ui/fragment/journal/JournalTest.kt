package com.syvarix.syvarix.ui.fragment.journal

import android.Manifest.permission.*
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.device.CallLogProvider
import com.syvarix.device.ContactsProvider
import com.syvarix.device.SmsService
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.data.calls.JournalItem
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import com.syvarix.syvarix.ui.activity.web.WebActivity
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.PatternUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSubscriptionManager
import java.time.Duration

/** J4 + J23: the journal lists the call log; a call's menu sends the active template by SMS and opens the web search. */
@RunWith(RobolectricTestRunner::class)
class JournalTest {
    companion object {
        init {
            // a free user's config: the server's ad text goes under each SMS
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","show_ad_on_limit":false,"reklama":{"text":"via app"}}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var list: RecyclerView

    private fun call(number: String, date: Long) = app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
        put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
        put(CallLog.Calls.DATE, date); put(CallLog.Calls.DURATION, 0); put(CallLog.Calls.CACHED_NAME, "")
    })

    private fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    private fun rows(): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Before
    fun openJournal() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, SEND_SMS, READ_CONTACTS, WRITE_CONTACTS,
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(ShadowSubscriptionManager
            .SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("89700000000000000001").setSimSlotIndex(0).buildSubscriptionInfo())
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        PatternUtil.instance.savePattern(SmsPattern().apply {
            setType(CallLog.Calls.MISSED_TYPE); setCategory(PatternUtil.PatternType.smsCategory)
            setText("Sorry, call you back"); setPatternDefault(true)
        }).blockingFirst()
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms::class.java, SmsService())
        val now = System.currentTimeMillis()
        call("+15550001111", now - 120_000); call("+15550001111", now - 60_000); call("+15550002222", now - 86_400_000)

        controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("target", "journal")).setup()
        main = controller.get()
        list = main.findViewById(R.id.journal_recyclerview)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the first group opens
    }

    @Test
    fun groupsCallsAndSendsFromTheCallMenu() {
        // the journal groups by day and shows each number once, with its latest call
        val adapter = list.adapter as JournalAdapter
        rows().last { it.findViewById<View>(R.id.ll_touch_panel) != null }.findViewById<View>(R.id.ll_touch_panel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val shown = rows().map { it.findViewById<TextView>(R.id.message_number)?.text?.toString() }
        assertEquals(listOf(null, "+15550001111", null, "+15550002222"), shown)
        assertEquals(listOf(1, 1), adapter.data.filterIsInstance<JournalItem>().map { it.subItems.size })

        rows().last { it.findViewById<TextView>(R.id.message_number)?.text == "+15550002222" }
            .findViewById<View>(R.id.imgbtnAddSendList).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val journal = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        val menu = (journal.childFragmentManager.fragments.single() as JournalItemMenuFragment).dialog!!.window!!.decorView

        menu.findViewById<View>(R.id.sendSmsButton).performClick()
        val pick = shadowOf(app).nextStartedActivity
        assertEquals(SelectPatternActivity::class.java.name, pick.component!!.className)
        val select = Robolectric.buildActivity(SelectPatternActivity::class.java, pick).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        select.findViewById<RecyclerView>(R.id.patterns_list).getChildAt(0).performClick() // the missed-call tab's active template
        waitUntil { shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams != null }
        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("+15550002222", sms.destinationAddress)
        assertTrue(sms.parts.joinToString("").startsWith("Sorry, call you back"))

        menu.findViewById<View>(R.id.openWebButton).performClick()
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("https://www.google.ru/search?q=%2B15550002222", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.main_menu_journal), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
