package com.syvarix.syvarix.ui.fragment.help

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.ui.activity.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J21: the drawer's help lists the FAQ questions, and a question opens its answer. */
@RunWith(RobolectricTestRunner::class)
class HelpFragmentTest {
    companion object {
        init {
            System.setProperty("syvarix.api.url", LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""").url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun RecyclerView.clickRow(position: Int) {
        scrollToPosition(position); shadowOf(Looper.getMainLooper()).idle()
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun questionOpensItsAnswer() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val activity = controller.get()
        activity.findViewById<RecyclerView>(R.id.menuRecyclerView).clickRow(
                (0 until activity.menuAdapter.itemCount).first { activity.menuAdapter.getItemViewType(it) == MainMenuAdapter.helpType })
        val questions = activity.findViewById<RecyclerView>(R.id.question_list)
        assertEquals(10, questions.adapter!!.itemCount)
        questions.clickRow(3)
        assertEquals(app.getString(R.string.help_dont_send_curr_q), activity.findViewById<TextView>(R.id.questionName).text.toString())
        assertEquals(app.getString(R.string.help_dont_send_curr_a), activity.findViewById<TextView>(R.id.answerName).text.toString())
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.answer), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
