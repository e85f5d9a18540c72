package com.syvarix.syvarix.ui.fragment.blacklist

import android.Manifest.permission.*
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.device.CallLogProvider
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallRecord
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.CallReceiver
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.SettingsFragment
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.realm.Realm
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** J8: the blacklist screen from Settings, its server list and its call-log picker. */
@RunWith(RobolectricTestRunner::class)
class BlackListTest {
    companion object {
        val server = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","show_ad_on_limit":false}""")
        init {
            System.setProperty("syvarix.api.url", server.url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val idle get() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] (the app answers some calls from other threads). */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        do { idle; if (done()) return; Thread.sleep(20) } while (System.currentTimeMillis() < deadline)
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, SEND_SMS, READ_CONTACTS, POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        PrefHelper.instance.setStringValue(PrefHelper.Key.DEVICE_ID, "device-1") // as the start chain stores it
    }

    @After
    fun reset() = RxJavaPlugins.reset()

    private fun addCall(number: String) = app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
        put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
        put(CallLog.Calls.DATE, System.currentTimeMillis()); put(CallLog.Calls.DURATION, 0); put(CallLog.Calls.CACHED_NAME, "Ann")
    })

    /** Settings → Blacklist, as the user opens it. */
    private lateinit var controller: ActivityController<MainActivity>

    private fun openBlackList(): Pair<MainActivity, BlackListFragment> {
        controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("target", "settings")).setup()
        val activity = controller.get()
        idle
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        settings.findPreference<Preference>(PrefHelper.Key.BLACK_LIST.name)!!.performClick()
        idle
        return activity to shown(activity) as BlackListFragment
    }

    private fun shown(activity: MainActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun listed() = Realm.getDefaultInstance().use { realm ->
        realm.where(CallRecord::class.java).findAll().map { it.recordKeyText } }

    @Test
    fun addedNumberIsListedKeptAndGetsNoReply() {
        val number = "+15550002222"
        val (activity, screen) = openBlackList()
        activity.findViewById<Button>(R.id.blackAdd).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.blackNewName).setText("Spam")
        dialog.findViewById<EditText>(R.id.blackNewNumber).setText(number)
        dialog.findViewById<Button>(R.id.blackNewSave).performClick()
        idle
        assertEquals(listOf(number), screen.adapter!!.filteredItems.map { it.recordKeyText })
        idleUntil { server.received("/ignore-list").any { number in it } } // the list goes to the server too
        assertTrue(server.received("/ignore-list").toString(), server.received("/ignore-list").any { number in it })

        activity.finish(); idle
        assertEquals("store closed, next open reads the file", 0, Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()!!))
        assertEquals(listOf(number), listed())

        // a missed call from it: CallReceiver's blacklist branch stops it
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst())
        addCall(number)
        val receiver = CallReceiver()
        for (state in listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE))
            receiver.onReceive(app, Intent(CallReceiver.PHONE_STATE_ACTION)
                    .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number))
        clock.advanceTimeBy(PrefHelper.instance.prefDelayAfterCall + 1L, TimeUnit.SECONDS)
        idle
        assertEquals(app.getString(R.string.error_send_blacklist, "Ann"), ShadowToast.getTextOfLatestToast())
    }

    private fun addNumber(activity: MainActivity, number: String) {
        activity.findViewById<Button>(R.id.blackAdd).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.blackNewName).setText("Loan Offer")
        dialog.findViewById<EditText>(R.id.blackNewNumber).setText(number)
        dialog.findViewById<Button>(R.id.blackNewSave).performClick()
        idleUntil { server.received("/ignore-list").lastOrNull()?.contains(number) == true ||
                ShadowDialog.getLatestDialog().let { it != dialog && it.isShowing } }
    }

    @Test
    fun serverListIsAskedAboutOnlyWhenLargerThanThePhones() {
        val (activity, _) = openBlackList()
        addNumber(activity, "+15550009001")
        addNumber(activity, "+15550009002") // server 1, phone 2: uploaded without a question
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        assertTrue(server.received("/ignore-list").last().let { "+15550009001" in it && "+15550009002" in it })

        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.delete(CallRecord::class.java) } }
        addNumber(activity, "+15550009003") // server 2, phone 1
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.alert_black_list_download_upload_when_upl_inserverlarge_message, "2"),
                ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // add to phone and upload
        idleUntil { server.received("/ignore-list").last().contains("+15550009003") }
        assertEquals(setOf("+15550009001", "+15550009002", "+15550009003"), listed().toSet())
        assertTrue(server.received("/ignore-list").last().let { "+15550009001" in it && "+15550009003" in it })
    }

    @Test
    fun numberPickedFromCallLogIsAdded() {
        addCall("+15550003333")
        val (activity, _) = openBlackList()
        activity.findViewById<Button>(R.id.blackOpenPicker).performClick()
        idle
        assertTrue(shown(activity) is BlackListPickerFragment)
        val calls = activity.findViewById<RecyclerView>(R.id.callsList)
        idleUntil { calls.adapter!!.itemCount == 1 } // the call log is read on a computation thread
        calls.measure(0, 0); calls.layout(0, 0, 480, 800)
        calls.getChildAt(0).performClick()
        activity.findViewById<Button>(R.id.addToBlackListButton).performClick()
        idle
        assertEquals(listOf("+15550003333"), listed())
        assertTrue(shown(activity) is BlackListFragment)
        val turned = controller.recreate().get() // turned: the screen keeps its host
        idle
        assertEquals(app.getString(R.string.blacklist_title), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
