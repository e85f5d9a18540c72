package com.syvarix.syvarix.ui.fragment.billing

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.utils.ConfigUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J17: a free user sees the free state on the tariffs screen; a licence key is refused. */
@RunWith(RobolectricTestRunner::class)
class BillingScreenTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun settle() = repeat(30) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun freeStateShownAndLicenceKeyRefused() {
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        val controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("target", "billing")).setup()
        val activity = controller.get()
        settle()
        assertEquals(app.getString(R.string.fragment_billing_free_info),
                activity.findViewById<TextView>(R.id.ID_MAIN_BILLING_PREMIUM_VALID_TIME).text.toString())

        activity.findViewById<EditText>(R.id.ID_MAIN_BILLING_EDT_LICENSE).setText("ABCD-1234")
        activity.findViewById<android.view.View>(R.id.ID_MAIN_BILLING_BTN_ACTIVATE).performClick()
        settle()
        assertEquals(app.getString(R.string.activation_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.main_menu_billing), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
