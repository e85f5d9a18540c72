package com.syvarix.syvarix.ui.fragment.CashBack

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.utils.ConfigUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J18: the cashback start screen (bottom item) shows a free user the premium notice and sends the request to support through WhatsApp. */
@RunWith(RobolectricTestRunner::class)
class CashBackStartTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    @Test
    fun requestGoesToSupportWhatsApp() {
        val app = RuntimeEnvironment.getApplication()
        PrefHelper.instance.setStringValue(PrefHelper.Key.DEVICE_ID, "dev-1") // as DeviceIdManager stores it
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.botItemHistory
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as CashBackStartFragment

        val premium = ShadowDialog.getLatestDialog() as AlertDialog // free user, no advertisement text
        assertTrue(premium.isShowing)
        assertEquals(app.getString(R.string.alert_body_needpremium_cashback), premium.findViewById<TextView>(android.R.id.message)!!.text.toString())
        premium.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val request = screen.view!!.findViewById<Button>(R.id.frg_cashbackstart_btn_request)
        assertEquals(View.VISIBLE, request.visibility)
        request.performClick()

        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        val link = sent.data!!
        assertEquals("api.whatsapp.com", link.host)
        assertEquals(PrefHelper.instance.getMainSupportNumber(), link.getQueryParameter("phone"))
        assertTrue(link.getQueryParameter("text")!!.contains("ID: dev-1 "))
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.main_menu_cashback), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
