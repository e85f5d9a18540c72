package com.syvarix.syvarix.ui.activity.start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.first.FirstActivity
import com.syvarix.syvarix.ui.fragment.firstrun.IntroFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import android.telephony.SubscriptionManager

/** J1: the launcher's licence screen through the permission screen and StartActivity to the first run. */
@RunWith(RobolectricTestRunner::class)
class StartChainTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    /** Idles the main looper until [activity] starts another activity (replies from the stand-in come on other threads). */
    private fun next(activity: Activity): Intent {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("${activity.javaClass.simpleName} started nothing")
    }

    private fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun firstRunThenLaterRunReachMain() {
        val lic = Robolectric.buildActivity(LicAgreeActivity::class.java).setup().get()
        lic.findViewById<CheckBox>(R.id.chkbx_konfid).isChecked = true
        lic.findViewById<CheckBox>(R.id.chkbx_useapp).isChecked = true
        lic.findViewById<Button>(R.id.btn_accept_agrements).performClick()
        assertEquals(PermissionRequestActivity::class.java.name, next(lic).component!!.className)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        val perm = Robolectric.buildActivity(PermissionRequestActivity::class.java).setup().get()
        perm.findViewById<Button>(R.id.permissionStartButton).performClick()
        assertEquals(StartActivity::class.java.name, next(perm).component!!.className)

        // one SIM in the phone
        val sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
            .setId(1).setIccId("89700000000000000001").setSimSlotIndex(0).buildSubscriptionInfo()
        shadowOf(perm.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(sim)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(FirstActivity::class.java.name, next(start).component!!.className)

        val first = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.supportFragmentManager.findFragmentById(R.id.empty_container) is IntroFragment)

        // the country (registered on the server), then Next: not a recommendation country, so MainActivity
        first.findViewById<Button>(R.id.countryButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = first.findViewById<RecyclerView>(R.id.countries_list)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // the first by name: Armenia
        waitUntil { first.supportFragmentManager.findFragmentById(R.id.empty_container) is IntroFragment }
        assertTrue(first.findViewById<Button>(R.id.nextButton).isEnabled)
        first.findViewById<Button>(R.id.nextButton).performClick()
        assertEquals(MainActivity::class.java.name, next(first).component!!.className)

        // a later start skips the first run
        val again = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, next(again).component!!.className)
    }
}
