package com.syvarix.syvarix.ui.fragment

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J19: the settings screen lists its preferences, and a value picked there is what PrefHelper reads next. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun pickedDelayIsWhatPrefHelperReads() {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("target", "settings")).setup()
        val activity = controller.get()
        idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        assertTrue(settings.listView.adapter!!.itemCount > 20)

        settings.findPreference<ListPreference>("DELAY_CALLS")!!.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 3, 3L) // "10 seconds"
        idle()
        assertEquals(10L, PrefHelper.instance.prefDelayAfterCall)
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.main_menu_settings), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
