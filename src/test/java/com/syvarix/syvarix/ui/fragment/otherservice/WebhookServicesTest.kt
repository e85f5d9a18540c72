package com.syvarix.syvarix.ui.fragment.otherservice

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.preference.Preference
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.SettingsFragment
import com.syvarix.syvarix.ui.fragment.integration.IntegrationFragment
import com.syvarix.syvarix.utils.ConfigUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J15: the webhook services are a Maximal-tariff option: a free user is told so and the list stays closed. */
@RunWith(RobolectricTestRunner::class)
class WebhookServicesTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun freeUserIsToldTheServicesNeedTheMaximalTariff() {
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        val activity = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("target", "settings")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        settings.findPreference<Preference>(PrefHelper.Key.INTEGRATION.name)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<Button>(R.id.integration_btn_open_other_service).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.available_on_maxi), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is IntegrationFragment)
    }
}
