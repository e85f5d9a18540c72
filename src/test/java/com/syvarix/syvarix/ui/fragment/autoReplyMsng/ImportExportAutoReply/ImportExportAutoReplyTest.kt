package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

import android.Manifest.permission.*
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * J12 as a free user: the import/export screen (settings tab) exports the rules to the server and
 * imports them back; importing pasted text stays behind the tariff.
 */
@RunWith(RobolectricTestRunner::class)
class ImportExportAutoReplyTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun rules() = AutoReplyMsgUtils.getInstance().getList().map { it.incomingText + "=" + it.outgoingText }
    private fun waitFor(what: () -> Boolean) { repeat(100) { idle(); if (what()) return; Thread.sleep(50) } }

    @Test
    fun exportThenImportRestoresRules() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, READ_PHONE_STATE, READ_CALL_LOG)
        PrefHelper.instance.setStringValue(PrefHelper.Key.DEVICE_ID, "device-1") // as the start chain (DeviceIdManager) leaves it
        AutoReplyMsgUtils.getInstance().saveReply(AutoReplyRule2().apply { incomingText = "price"; outgoingText = "It costs 10" }).blockingFirst()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.botItemCallBack
        idle()
        activity.findViewById<View>(R.id.autoreply_settings_btn_import_text).performClick()
        idle()

        activity.findViewById<View>(R.id.autoreply_settings_btn_export).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.autoreply_export_succesfull) }
        AutoReplyMsgUtils.getInstance().clearAllReplies().blockingFirst()
        activity.findViewById<View>(R.id.autoreply_settings_btn_import).performClick()
        waitFor { rules().isNotEmpty() }
        assertEquals(listOf("price=It costs 10"), rules())

        activity.findViewById<EditText>(R.id.edtxt_import_spect_reply).setText("""[{"textIncomingMsg":"hours","textOutMsg":"9 to 5"}]""")
        activity.findViewById<View>(R.id.spec_import_btn_import).performClick()
        idle()
        assertEquals(listOf("price=It costs 10"), rules())
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.main_menu_import_export), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
