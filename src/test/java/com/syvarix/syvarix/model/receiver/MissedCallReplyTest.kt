package com.syvarix.syvarix.model.receiver

import android.Manifest
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.preference.PreferenceManager
import com.android.internal.telephony.ISms
import com.syvarix.server.LocalServer
import com.syvarix.device.CallLogProvider
import com.syvarix.device.SmsService
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.SmsSender
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * J2: a missed call (PHONE_STATE + call-log row) with an active SMS (or WhatsApp) template ends in the send notification; its
 * send action sends the template to the caller through SmsManager. The server's config gives the free user's country
 * (mobile prefixes) and the ad text a free SMS carries.
 */
@RunWith(RobolectricTestRunner::class)
class MissedCallReplyTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","show_ad_on_limit":false,
                "reklama":{"text":"Sent by app"},"text_whatsapp":"Sent by app","country":{"name":"US","country_code":"+1","inner_code":"1","prefixes":["\\+1\\d{10}"]}}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val number = "+15550001111"
    private val clock = TestScheduler()
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val sent get() = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams

    private fun phoneState(state: String) = Intent(CallReceiver.PHONE_STATE_ACTION)
        .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number)

    @Before
    fun setUp() {
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        PatternUtil.instance.savePattern(SmsPattern().apply {
            setType(PatternUtil.PatternType.incomingType); setCategory(PatternUtil.PatternType.smsCategory)
            setText("Sorry, call you back"); setPatternDefault(true)
        }).blockingFirst()
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        ShadowServiceManager.addBinderService("isms", ISms::class.java, SmsService())
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
            put(CallLog.Calls.DATE, System.currentTimeMillis()); put(CallLog.Calls.DURATION, 0); put(CallLog.Calls.CACHED_NAME, "Ann")
        })
    }

    @After
    fun reset() = RxJavaPlugins.reset()

    private fun missedCall() {
        val receiver = CallReceiver()
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING))
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE))
        clock.advanceTimeBy(PrefHelper.instance.prefDelayAfterCall + 1L, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The action of a posted notification whose broadcast is [action], or null. */
    private fun notificationAction(action: String) = shadowOf(nm).allNotifications.flatMap { it.actions?.toList().orEmpty() }
        .firstOrNull { shadowOf(it.actionIntent).savedIntent.action == action }

    @Test
    fun missedCallSendsTemplate() {
        missedCall()
        val send = notificationAction(AlarmReceiver.actionSend)
        assertNotNull("send notification", send)
        send!!.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(number, sent.destinationAddress)
        assertEquals("Sorry, call you back\nSent by app", sent.parts.joinToString(""))
        val stored = Realm.getDefaultInstance().use { it.where(SmsMessage2::class.java).equalTo("tag", number).findFirst()?.text }
        assertEquals("Sorry, call you back\nSent by app", stored)
    }

    /** Confirm mode: the notification's Accept carries no alarm to cancel; it used to crash the receiver. */
    @Test
    fun confirmModeAcceptSends() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PrefHelper.Key.SMS_SendMode.name, "3").commit()
        missedCall()
        notificationAction(AlarmReceiver.actionSendAccept)!!.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(number, sent.destinationAddress)
    }

    /** A WhatsApp template gives the messenger notification; its send action opens WhatsApp's send link. */
    @Test
    fun missedCallOpensWhatsApp() {
        PatternUtil.instance.savePattern(SmsPattern().apply {
            setType(PatternUtil.PatternType.incomingType); setCategory(PatternUtil.PatternType.whatsAppCategory)
            setText("Hi from WhatsApp"); setPatternDefault(true)
        }).blockingFirst()
        missedCall()
        notificationAction(AlarmReceiver.actionSendMessenger)!!.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString, opened.dataString!!.startsWith("https://api.whatsapp.com/send?phone=15550001111&text=Hi+from+WhatsApp"))
    }

    /** The opened chat's Send is pressed by the accessibility service only with auto send on; the message is then sent. */
    @Test
    fun autoSendPressesWhatsAppSend() {
        missedCallOpensWhatsApp()
        val clicks = mutableListOf<Int>()
        val send = AccessibilityNodeInfo.obtain().apply { viewIdResourceName = "com.whatsapp:id/send" }
        shadowOf(send).setOnPerformActionListener { action, _ -> clicks.add(action) }
        val service = Robolectric.setupService(WhatsappAccessibilityService::class.java)
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(send) })
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = "com.whatsapp" }
        val status = { Realm.getDefaultInstance().use { it.where(SmsMessage2::class.java).equalTo("tag", number).findFirst()?.sendStatus } }

        service.onAccessibilityEvent(event)
        assertEquals(listOf<Int>(), clicks)
        assertEquals(SmsSender.msngrOpenKey, status())
        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTOTIC_SEND_MSNGR, true) // as the messenger settings' switch
        service.onAccessibilityEvent(event)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), clicks)
        assertEquals(SmsSender.statusSent, status())
    }

    @Test
    fun blacklistedNumberGetsNothing() {
        BlackListUtil.instance.addBlackNumber("Ann", number).blockingFirst()
        missedCall()
        assertNull(notificationAction(AlarmReceiver.actionSend))
        assertNull(sent)
    }
}
