package com.syvarix.syvarix.service

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import com.syvarix.device.CallLogProvider
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.model.receiver.AutoStartService
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J22: the BOOT_COMPLETED broadcast (as the manifest routes it) starts ImmortalService, which schedules its restart
 * alarm; the daily default notification and, after 18:00, the day-stat notification are posted with today's calls
 * still to answer (calls without a logged event among them); a free user's call limit counts without failing.
 */
@RunWith(RobolectricTestRunner::class)
class BootDailyNotificationTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}",
                "country":{"name":"US","country_code":"+1","inner_code":"1","prefixes":["\\+1\\d{10}"]}}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun reset() = DateTimeUtils.setCurrentMillisSystem()

    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun waitForNotification(id: Int) = repeat(100) {
        shadowOf(Looper.getMainLooper()).idle(); if (shadowOf(nm).getNotification(id) == null) Thread.sleep(50)
    }

    @Test
    fun bootStartsServiceAndPostsDailyNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTimeAtStartOfDay().plusHours(19).millis) // after 18:00
        // today's calls: one answered with a logged SMS event, two (a missed one among them) without any event
        val ids = listOf(CallLog.Calls.INCOMING_TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.OUTGOING_TYPE).mapIndexed { i, type ->
            app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, "+1555000700$i"); put(CallLog.Calls.TYPE, type); put(CallLog.Calls.DURATION, 0)
                put(CallLog.Calls.DATE, DateTime.now().withTimeAtStartOfDay().plusHours(10 + i).millis)
            })!!.lastPathSegment!!
        }
        EventLogger.instance.logEvent(ids[0], EventLogger.statusAdded)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(ImmortalService::class.java.name, started.component?.className)
        waitForNotification(NotificationUtil.DEFAULT_REQUESTCODE)
        val default = shadowOf(nm).getNotification(NotificationUtil.DEFAULT_REQUESTCODE)
        assertTrue(default.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), default.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("2 of 3"))

        Robolectric.buildService(ImmortalService::class.java, started).create().startCommand(0, 1)
        waitForNotification(DAY_STAT)
        assertEquals("To send: 2 of 3", shadowOf(nm).getNotification(DAY_STAT).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        assertNotNull("restart alarm", shadowOf(alarms).nextScheduledAlarm)
        assertTrue(SendLimitChecker.isWithinCallLimit())
    }

    private val DAY_STAT = -1711455617
}
