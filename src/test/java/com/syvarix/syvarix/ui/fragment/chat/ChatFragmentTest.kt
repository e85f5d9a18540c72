package com.syvarix.syvarix.ui.fragment.chat

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J21: the support chat shows the history the server holds, and a message sent in the chat reaches the server and is listed. */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    companion object {
        val server = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""")
        init {
            System.setProperty("syvarix.api.url", server.url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idleUntil(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
    }

    /** The messages the chat list shows (the user's side of each row). */
    private fun ChatFragment.texts(): List<String> {
        val list = requireView().findViewById<RecyclerView>(R.id.chat_list)
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.date_to).text.toString().trim()
        }
    }

    @Test
    fun historyIsShownAndSentMessageReachesServer() {
        ApiClient.getInstance().sendSupportReport("dev", "+15550003333", "Templates are not sent").blockingFirst()
        val controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("target", "chat")).setup()
        val activity = controller.get()
        val chat = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatFragment
        idleUntil { chat.adapter!!.itemCount == 1 }
        assertEquals(listOf("Templates are not sent"), chat.texts())

        chat.requireView().findViewById<EditText>(R.id.messageEditText).setText("Still waiting")
        chat.requireView().findViewById<android.view.View>(R.id.sendButton).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // in the chat
        idleUntil { chat.adapter!!.itemCount == 2 }
        assertEquals(listOf("""{"text":"Still waiting"}"""), server.received("/chat"))
        assertEquals(listOf("Templates are not sent", "Still waiting"), chat.texts())
        assertEquals("", chat.requireView().findViewById<EditText>(R.id.messageEditText).text.toString())
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.main_menu_problem), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
