package com.syvarix.syvarix.ui.fragment.calls

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.onesignal.NotificationExtenderService
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.CompanyInfo
import com.syvarix.syvarix.service.OneSignalPush
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.calls.settings.PushCallSettingsFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J9: call-back requests: the settings go to the server, the switch turns them off there, a PUSH_CALL push is listed. */
@RunWith(RobolectricTestRunner::class)
class PushCallTest {
    companion object {
        val server = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""")
        init {
            System.setProperty("syvarix.api.url", server.url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] (the server client answers on its io thread). */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        do { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) } while (System.currentTimeMillis() < deadline)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("target", "push_call")).setup().get()

    private fun shown(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun settingsSavedThenPushListed() {
        var activity = start()
        idleUntil { shown(activity) is PushCallSettingsFragment }
        val fields = mapOf(R.id.call_push_company to "Acme", R.id.call_push_address to "Main st 1", R.id.call_push_email to "a@acme.io")
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        activity.findViewById<Button>(R.id.saveButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { server.received("/call-push-settings").isNotEmpty() }
        assertTrue(server.received("/call-push-settings").toString(), server.received("/call-push-settings").any { "\"company\":\"Acme\"" in it })
        val switch = activity.findViewById<CompoundButton>(R.id.pushCallSwitch)
        idleUntil { switch.isChecked } // the saved settings are shown as on
        switch.performClick() // a tap on the switch turns them off
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { "\"enabled\":false" in server.received("/call-push-settings").last() }
        assertTrue(server.received("/call-push-settings").last(), "\"enabled\":false" in server.received("/call-push-settings").last())

        // read back from the server once the local copy is gone
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.delete(CompanyInfo::class.java) } }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showFragment(PushCallSettingsFragment.create(activity), "PushCallSettingsFragment", false)
        idleUntil { activity.findViewById<EditText>(R.id.call_push_company)?.text.toString() == "Acme" }
        assertEquals("a@acme.io", activity.findViewById<EditText>(R.id.call_push_email).text.toString())

        // settings are set: the drawer target opens the list, and a push arriving now is listed
        activity = start()
        idleUntil { shown(activity) is PushCallFragment }
        val push = """{"title":"Call back","alert":"Bob asks for a call","custom":{"i":"n1","a":{"type":3,"push_id":7,
            "call_push":{"phone":"+15550004444","name":"Bob","date":${System.currentTimeMillis()}}}}}"""
        Robolectric.buildService(OneSignalPush::class.java,
                Intent().putExtra(NotificationExtenderService.EXTRA_JSON_PAYLOAD, push)).create().startCommand(0, 1)
        val list = activity.findViewById<RecyclerView>(R.id.pushCallList)
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals(1, list.adapter!!.itemCount)
    }
}
