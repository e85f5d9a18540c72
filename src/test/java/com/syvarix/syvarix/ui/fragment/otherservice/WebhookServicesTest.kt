package com.syvarix.syvarix.ui.fragment.otherservice

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.migration.AppRealmMigration
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.SettingsFragment
import com.syvarix.syvarix.ui.fragment.integration.IntegrationFragment
import com.syvarix.syvarix.utils.ConfigUtil
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

/** J15: the webhook services are a Maximal-tariff option: a free user is told so and the list stays closed; with the
 *  Maximal licence in the server's config a service is saved, kept over a restart, and its test call reaches it. */
@RunWith(RobolectricTestRunner::class)
class WebhookServicesTest {
    companion object {
        val free = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""")
        val maximal = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","license":{"state":true,
            "product_name":"Максимальный","payment_date_end":"${java.time.LocalDateTime.now().plusMonths(1)}"}}""")
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val idle get() = shadowOf(Looper.getMainLooper()).idle()
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    /** Settings → Integration → webhook services, with the config [server] gives (as StartActivity applies it). */
    private fun openServices(server: LocalServer) {
        System.setProperty("syvarix.api.url", server.url)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst())
        controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("target", "settings")).setup()
        activity = controller.get()
        idle
        (screen as SettingsFragment).findPreference<Preference>(PrefHelper.Key.INTEGRATION.name)!!.performClick()
        idle
        activity.findViewById<Button>(R.id.integration_btn_open_other_service).performClick()
        idle
    }

    @Test
    fun freeUserIsToldTheServicesNeedTheMaximalTariff() {
        openServices(free)
        assertEquals(app.getString(R.string.available_on_maxi), ShadowToast.getTextOfLatestToast())
        assertTrue(screen is IntegrationFragment)
    }

    @Test
    fun savedServiceSurvivesRestartAndItsTestReachesTheService() {
        val calls = mutableListOf<String>() // the user's own service, on loopback
        val hook = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        hook.createContext("/hook") { exchange ->
            synchronized(calls) { calls += exchange.requestHeaders.getFirst("Servicekey") + " " + exchange.requestBody.readBytes().decodeToString() }
            val answer = """{"status":"Ok","message":"received"}""".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong()); exchange.responseBody.use { it.write(answer) }
        }
        hook.start()
        try {
            openServices(maximal)
            assertTrue(screen.toString(), screen is OtherServiceListFragment)
            activity.findViewById<Button>(R.id.other_servece_list_btn_add_service).performClick()
            idle
            activity.findViewById<EditText>(R.id.integration_other_server_edtxt_name).setText("My CRM")
            activity.findViewById<EditText>(R.id.integration_other_server_edtxt_url).setText("http://127.0.0.1:${hook.address.port}/hook")
            activity.findViewById<Button>(R.id.integration_other_server_btn_key_value).performClick()
            idle
            // keys and values: the service's key is added to the defaults
            activity.findViewById<Button>(R.id.frg_other_service_key_value_list_btn_add_new_key_value).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<EditText>(R.id.alertKeyValueEtKey).setText("api_key")
            dialog.findViewById<EditText>(R.id.alertKeyValueEtValue).setText("k-42")
            dialog.findViewById<Button>(R.id.alertKeyValueBtnSave).performClick()
            activity.findViewById<Button>(R.id.frg_other_service_key_value_list_btn_back).performClick()
            idle
            activity.findViewById<Button>(R.id.integration_other_server_btn_save).performClick()
            idle
            assertEquals(app.getString(R.string.btn_sim_settings_saved), ShadowToast.getTextOfLatestToast())

            Realm.init(app) // the store starts again from its file, as at the next start of the app
            Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(38L).migration(AppRealmMigration(app)).build())
            openServices(maximal)
            val list = activity.findViewById<RecyclerView>(R.id.rcclv_other_server_list)
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            assertEquals(1, list.adapter!!.itemCount)
            list.getChildAt(0).findViewById<android.view.View>(R.id.item_other_service_card).performClick()
            idle
            activity = controller.recreate().get() // turned: the service stays open
            idle
            assertEquals("My CRM", activity.findViewById<EditText>(R.id.integration_other_server_edtxt_name).text.toString())
            activity.findViewById<Button>(R.id.integration_other_server_btn_test).performClick()
            val answered = app.getString(R.string.request_work_ok) + "\nreceived" // the service's answer, shown
            repeat(60) { if (ShadowToast.getTextOfLatestToast() != answered) { Thread.sleep(50); idle } }
            assertEquals(answered, ShadowToast.getTextOfLatestToast())
            val call = synchronized(calls) { calls.single() } // headers and fields from the service's keys, then the sample
            assertTrue(call, call.startsWith("Test {") && call.contains("\"api_key\":\"k-42\"") && call.contains("\"message\":\"Test_MESSAGE\""))
        } finally {
            hook.stop(0)
        }
    }
}
