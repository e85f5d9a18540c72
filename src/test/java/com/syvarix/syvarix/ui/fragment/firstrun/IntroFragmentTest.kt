package com.syvarix.syvarix.ui.fragment.firstrun

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.first.FirstActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The first run's branch for a country with recommendations: Next shows RecommendationFragment, its button MainActivity. */
@RunWith(RobolectricTestRunner::class)
class IntroFragmentTest {
    private fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun recommendationCountryGoesThroughRecommendation() {
        // the server registers the device in the country it is sent
        System.setProperty("syvarix.api.url",
            LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","country":{"name":"RU"}}""").url)
        val first = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        first.findViewById<Button>(R.id.countryButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = first.findViewById<RecyclerView>(R.id.countries_list)
        list.measure(0, 0); list.layout(0, 0, 1080, 100000)
        val russia = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.country_name).text == Locale("", "RU").displayName }
        russia.performClick()
        waitUntil { first.supportFragmentManager.findFragmentById(R.id.empty_container) is IntroFragment }

        first.findViewById<Button>(R.id.nextButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RecommendationFragment::class.java,
            first.supportFragmentManager.findFragmentById(R.id.empty_container)!!.javaClass)
        first.findViewById<Button>(R.id.startButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
    }
}
