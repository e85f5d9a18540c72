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
import com.syvarix.server.LocalServer
import com.syvarix.device.CallLogProvider
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J2: a missed call passes the call log, filters and limit checks and reaches the template step (it posts the no-WhatsApp-template notice; the SMS send notification does not come yet). */
@RunWith(RobolectricTestRunner::class)
class MissedCallReplyTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","show_ad_on_limit":false}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val number = "+15550001111"

    private fun phoneState(state: String) = Intent(CallReceiver.PHONE_STATE_ACTION)
        .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number)

    @org.junit.After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun missedCallReachesTemplateStep() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        PatternUtil.instance.savePattern(SmsPattern().apply {
            setType(PatternUtil.PatternType.incomingType); setCategory(PatternUtil.PatternType.smsCategory)
            setText("Sorry, call you back"); setPatternDefault(true)
        }).blockingFirst()
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
            put(CallLog.Calls.DATE, System.currentTimeMillis()); put(CallLog.Calls.DURATION, 0); put(CallLog.Calls.CACHED_NAME, "Ann")
        })

        val receiver = CallReceiver()
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING))
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE))
        clock.advanceTimeBy(PrefHelper.instance.prefDelayAfterCall + 1L, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(nm).allNotifications.lastOrNull()
        assertNotNull("template-step notification", notification)
    }
}
