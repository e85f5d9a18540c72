package com.syvarix.syvarix.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.preference.PreferenceManager
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.syvarix.device.CallLogProvider
import com.syvarix.device.ContactsProvider
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.PatternUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** J3: the planner's periodic pass turns a missed call into what the SMS send mode asks for. */
@RunWith(RobolectricTestRunner::class)
class PlannerTest {
    companion object {
        init {
            // a free user's config: the server's ad text, and the country's mobile prefixes
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}",
                "show_ad_on_limit":false,"reklama":{"text":"via SyvaRix"},
                "country":{"name":"US","country_code":"+1","prefixes":["\\+1555\\d{7}"]}}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val number = "+15550002222"

    /** WorkManager runs on its own threads: idle the main looper until [what] gives something. */
    private fun <T> waitFor(what: () -> T?): T? {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); what()?.let { return it }; Thread.sleep(100) }
        return null
    }

    @Test
    fun plannerPassAsksToConfirmAndConfirmQueuesSms() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        PatternUtil.instance.savePattern(SmsPattern().apply {
            setType(PatternUtil.PatternType.incomingType); setCategory(PatternUtil.PatternType.smsCategory)
            setText("Sorry, call you back"); setPatternDefault(true)
        }).blockingFirst()
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply { // an unknown number, missed 10 minutes ago
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE); put(CallLog.Calls.DURATION, 0)
            put(CallLog.Calls.DATE, System.currentTimeMillis() - 600_000L)
        })
        // Settings → SMS send mode "Ask to confirm"
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PrefHelper.Key.SMS_SendMode.name, "3").commit()

        // as PlannerSettingsFragment.schedulePeriodicSmsWork enqueues it
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(PeriodicWorkRequest.Builder(WorkManagerForSms::class.java, 15, TimeUnit.MINUTES)
            .addTag("MainWorkManager").build())

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val confirm = waitFor { nm.allNotifications.firstOrNull {
            it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.workman_planned_need_confirm) } }
        assertNotNull("confirm notification", confirm)
        assertEquals(app.getString(R.string.workman_planned_confirmed), confirm!!.actions.last().title)

        confirm.actions.last().actionIntent.send()
        val sends = waitFor { workManager.getWorkInfosByTag(SendSMSConfirm::class.java.name).get().ifEmpty { null } }
        assertEquals("one SMS queued for the confirmed call", 1, sends?.size)
    }
}
