package com.syvarix.syvarix.ui.fragment.SettingsOther

import android.Manifest.permission.*
import android.content.Intent
import android.os.Looper
import android.widget.CompoundButton
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J3 screen: Settings → planner, as a free user. */
@RunWith(RobolectricTestRunner::class)
class PlannerSettingsFragmentTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun freeUserGetsPlannerButNotMaxiReopen() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, SEND_SMS, READ_CONTACTS)
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("target", "settings")).setup()
        val activity = controller.get()
        idle()
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment)
            .findPreference<androidx.preference.Preference>(PrefHelper.Key.KEY_PREF_PLANNER_15_ENABLED.name)!!.performClick()
        idle()
        val planner = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertEquals(PlannerSettingsFragment::class.java, planner?.javaClass)
        val view = planner!!.requireView()

        // the re-open on call end is for the "Maxi" tariff: it stays off and says so
        val fromCall = view.findViewById<CompoundButton>(R.id.resendFromCallSwitch)
        fromCall.performClick()
        assertFalse(fromCall.isChecked)
        assertEquals(app.getString(R.string.available_on_maxi), ShadowToast.getTextOfLatestToast())

        // the planner itself is free: switched off and on again, it schedules the 15-minute pass
        val enabled = view.findViewById<CompoundButton>(R.id.plannerEnabledSwitch)
        enabled.performClick(); enabled.performClick(); idle()
        val work = WorkManager.getInstance(app).getWorkInfosByTag("MainWorkManager").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.frg_planer_15_enabled_title), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
