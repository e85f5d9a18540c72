package com.syvarix.syvarix.service

import android.Manifest.permission.*
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.Preference
import com.android.internal.telephony.ISms
import com.onesignal.NotificationExtenderService
import com.syvarix.device.SmsService
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.HistoryPushAdapter
import com.syvarix.syvarix.messaging.messenger.MessengerRecord
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.SettingsFragment
import com.syvarix.syvarix.ui.fragment.integration.IntegrationFragment
import com.syvarix.syvarix.utils.ConfigUtil
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager
import java.time.Duration

/** J14: a CRM "SMS" push (messenger_type 0) from the OneSignal stand-in is confirmed to the server, queued for the SMS worker,
 *  and the worker, run by WorkManager when its delay is over, sends the SMS and reports it sent. */
@RunWith(RobolectricTestRunner::class)
class AmoSmsPushTest {
    companion object {
        // a free user's config with the country's mobile prefixes (the worker sends SMS to mobile numbers only)
        val server = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","show_ad_on_limit":false,
            "country":{"name":"US","country_code":"+1","prefixes":["\\+1555\\d{7}"]}}""")
        init {
            System.setProperty("syvarix.api.url", server.url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun amoSmsPushIsConfirmedQueuedAndSent() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, SEND_SMS, READ_CONTACTS, POST_NOTIFICATIONS)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        ShadowServiceManager.addBinderService("isms", ISms::class.java, SmsService())
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        // Settings → Integration: the user turns the integration on
        val activity = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("target", "settings")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        settings.findPreference<Preference>(PrefHelper.Key.INTEGRATION.name)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is IntegrationFragment)
        activity.findViewById<SwitchCompat>(R.id.fragment_integration_switch).performClick()
        activity.findViewById<SwitchCompat>(R.id.fragment_integration_switch_fast_send).performClick() // send without asking

        val push = """{"title":"CRM","alert":"","custom":{"i":"n2","a":{"type":2,
            "sms":{"id":501,"number":"+15550005555","text":"Your order is ready","messenger_type":"0"}}}}"""
        Robolectric.buildService(OneSignalPush::class.java,
                Intent().putExtra(NotificationExtenderService.EXTRA_JSON_PAYLOAD, push)).create().startCommand(0, 1)

        val queued = { WorkManager.getInstance(app).getWorkInfosByTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name).get() }
        for (i in 0 until 100) { // the checks run on an io thread, the worker is queued from the main thread
            shadowOf(Looper.getMainLooper()).idle()
            if (queued().isNotEmpty() && server.received("/status").isNotEmpty()) break
            Thread.sleep(50)
        }
        assertEquals(listOf("""{"id":"501","status":"1"}"""), server.received("/status"))
        val work = queued().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(work.tags.toString(), WorkManagerOneSignalRec::class.java.name in work.tags)
        val history = { Realm.getDefaultInstance().use { r -> r.where(MessengerRecord::class.java).findAll().map { it.status to it.label } } }
        repeat(50) { if (history().none { "Запланировано" in it.second.orEmpty() }) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(listOf(HistoryPushAdapter.scheduledStatus), history().map { it.first }) // the history shows it planned

        // WorkManager holds the work until its delay is over on the real clock, rechecked on the main looper
        val sent = { shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams }
        for (i in 0 until 150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (queued().single().state.isFinished && sent() != null && server.received("/status").size > 1) break
            Thread.sleep(100)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, queued().single().state)
        assertEquals("+15550005555", sent()?.destinationAddress)
        assertEquals(listOf("Your order is ready"), sent()?.parts)
        assertEquals(listOf("""{"id":"501","status":"1"}""", """{"id":"501","status":"2"}"""), server.received("/status"))
    }
}
