package com.syvarix.syvarix.ui.activity.main

import android.Manifest.permission.*
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.CashBack.CashBackStartFragment
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.messagelist.MessageListFragment
import com.syvarix.syvarix.ui.fragment.SettingsFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.AutoReplysMsgFragmentSt3
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import com.syvarix.syvarix.ui.fragment.calls.settings.PushCallSettingsFragment
import com.syvarix.syvarix.ui.fragment.chat.ChatFragment
import com.syvarix.syvarix.ui.fragment.fastsend.MessageFastSend
import com.syvarix.syvarix.ui.fragment.history.HistoryFragment
import com.syvarix.syvarix.ui.fragment.journal.JournalFragment
import com.syvarix.syvarix.ui.fragment.patterns.PatternSelectionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() = shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, SEND_SMS, READ_SMS, RECEIVE_SMS,
            READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, POST_NOTIFICATIONS)

    private fun start(target: String?) = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("target", target)).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun shown(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass

    @Test
    fun eachTargetOpensItsScreen() {
        val screens = mapOf("journal" to JournalFragment::class.java, "pattern" to PatternSelectionFragment::class.java,
                "settings" to SettingsFragment::class.java, "history" to HistoryFragment::class.java,
                "billing" to BillingFragment::class.java,
                // the call-back screen first opens its settings while they were never set
                "push_call" to PushCallSettingsFragment::class.java,
                "chat" to ChatFragment::class.java, "open_chat_msgs" to MessageListFragment::class.java)
        val wrong = screens.mapNotNull { (target, screen) ->
            val got = runCatching { shown(start(target)) }.getOrElse { it.printStackTrace(); it }
            if (got == screen) null else "$target: $got"
        }
        assertEquals(emptyList<String>(), wrong)
    }

    @Test
    fun bottomItemsOpenTheirScreens() {
        val activity = start(null)
        val bottom = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        val screens = mapOf(R.id.botItemCallBack to AutoReplysMsgFragmentSt3::class.java,
                R.id.botItemWhatVib to MessageFastSend::class.java, R.id.botItemHistory to CashBackStartFragment::class.java,
                R.id.botItemJournal to JournalFragment::class.java)
        val wrong = screens.mapNotNull { (item, screen) ->
            val got = runCatching { bottom.selectedItemId = item; shadowOf(Looper.getMainLooper()).idle(); shown(activity) }
                    .getOrElse { it.printStackTrace(); it }
            if (got == screen) null else "${app.resources.getResourceEntryName(item)}: $got"
        }
        assertEquals(emptyList<String>(), wrong)
        bottom.selectedItemId = R.id.botItemMenu
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        repeat(20) { // the drawer slides open as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            activity.window.decorView.draw(canvas)
        }
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START))
    }
}
