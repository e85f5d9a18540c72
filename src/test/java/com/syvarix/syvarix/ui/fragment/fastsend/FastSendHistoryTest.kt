package com.syvarix.syvarix.ui.fragment.fastsend

import android.Manifest.permission.*
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.utils.ConfigUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.content.DialogInterface
import org.robolectric.shadows.ShadowDialog
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import com.syvarix.device.SmsService
import org.robolectric.shadows.ShadowServiceManager

/** J6 + J7: a fast send by SMS reaches the SMS manager and History lists it. */
@RunWith(RobolectricTestRunner::class)
class FastSendHistoryTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","text_whatsapp":"via app"}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val idle get() = shadowOf(Looper.getMainLooper()).idle()
    private val sms get() = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams

    @Before
    fun setUp() {
        ShadowServiceManager.addBinderService("isms", ISms::class.java, SmsService())
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams()
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, SEND_SMS, READ_SMS, READ_CONTACTS, POST_NOTIFICATIONS)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
    }

    private fun start(target: String?) = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("target", target)).setup().get().also { idle }

    private fun fastSend(number: String, text: String): MainActivity {
        val activity = start(null)
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.botItemWhatVib
        idle
        activity.findViewById<EditText>(R.id.ffs_edt_number).setText(number)
        activity.findViewById<EditText>(R.id.ffs_edt_text).setText(text)
        activity.findViewById<CheckBox>(R.id.ffs_chkbx_sms).isChecked = true
        listOf(R.id.ffs_chkbx_messanger, R.id.ffs_chkbx_messanger_whats_b, R.id.ffs_chkbx_messanger_vib)
                .forEach { activity.findViewById<CheckBox>(it).isChecked = false } // SMS only
        activity.findViewById<android.widget.Switch>(R.id.switch_fastsend_url_online_vizitka).isChecked = false // no promo link set
        activity.findViewById<android.view.View>(R.id.fastSendSend).performClick()
        idle
        return activity
    }

    @Test
    fun fastSendBySmsIsListedInHistory() {
        fastSend("+15550002222", "Hello from fast send")
        assertEquals("+15550002222", sms.destinationAddress)
        assertEquals(listOf("Hello from fast send"), sms.parts)

        val history = start("history")
        val list = history.findViewById<RecyclerView>(R.id.history_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Hello from fast send", list.getChildAt(0).findViewById<TextView>(R.id.message_text).text.toString())

        // resend from History: the row's WhatsApp button, the spam notice, the template chooser
        list.getChildAt(0).findViewById<android.view.View>(R.id.send_whatsapp).performClick()
        idle
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle
        val chooser = shadowOf(history).nextStartedActivity
        assertEquals(SelectPatternActivity::class.java.name, chooser.component?.className)
        Robolectric.buildActivity(SelectPatternActivity::class.java, chooser).setup()
        EventBus.instance.postSendMessage("Call me back", PatternUtil.PatternType.whatsAppType, // as a tapped template posts it
                PatternUtil.PatternType.smsCategory, "", "", false, false, null)
        idle
        val whatsApp = shadowOf(app).nextStartedActivity.data.toString()
        assertTrue(whatsApp, whatsApp.startsWith("https://api.whatsapp.com/send?phone=15550002222&text=Call+me+back"))
    }

    @Test
    fun emptyNumberIsRefused() {
        fastSend("", "Hello")
        assertNull(sms)
        assertEquals(app.getString(R.string.fragment_fast_send_msg_toat_need_numberortext), ShadowToast.getTextOfLatestToast())
    }
}
