package com.syvarix.syvarix.ui.fragment.profile

import android.Manifest.permission.*
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.migration.AppRealmMigration
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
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
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * J16: the company card typed into the profile screen is saved locally and on the server, and its vCard is made;
 * social links saved on their screen replace the stored card; with no card on the phone the server's is shown.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileCardTest {
    companion object {
        val server = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""")
        init { System.setProperty("syvarix.api.url", server.url) }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Lets the io-thread requests answer and their results reach the main thread. */
    private fun settle() = repeat(30) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    /** The profile screen, from the drawer menu. */
    private fun openProfile(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val activity = controller.get()
        val menu = activity.findViewById<RecyclerView>(R.id.menuRecyclerView)
        menu.measure(0, 0); menu.layout(0, 0, 1000, 5000)
        (0 until menu.childCount).map { menu.getChildAt(it) }
                .first { it.findViewById<TextView>(com.syvarix.syvarix.R.id.text_item_title)?.text == app.getString(R.string.main_menu_profile) }
                .performClick()
        settle()
        return controller
    }

    @Test
    fun savedCardIsStoredSentAndMadeAVcard() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        val controller = openProfile()
        var activity = controller.get()
        activity.findViewById<EditText>(R.id.profile_company).setText("Acme Plumbing")
        activity.findViewById<EditText>(R.id.profile_description).setText("Pipes fixed fast")
        activity.findViewById<EditText>(R.id.profile_name).setText("Ann Lee")
        activity.findViewById<EditText>(R.id.profile_phone).setText("+15550003333")
        activity.findViewById<android.view.View>(R.id.btn_save_profile).performClick()
        settle()

        val sent = server.received("/profile").last()
        assertTrue(sent, sent.contains("Acme Plumbing") && sent.contains("+15550003333"))

        Realm.init(app) // the store starts again from its file, as at the next start of the app
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(38L).migration(AppRealmMigration(app)).build())
        val stored = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(BusinessCard::class.java).findFirst()!!) }
        assertEquals("Acme Plumbing", stored.getCompany())
        assertEquals("+15550003333", stored.getPhone())

        val vcf = File(PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)!!).readText()
        assertTrue(vcf, vcf.contains("Ann Lee") && vcf.contains("+15550003333"))

        activity.findViewById<android.view.View>(R.id.other_social_card).performClick()
        settle()
        activity = controller.recreate().get() // turned: the links screen keeps the card
        settle()
        assertEquals(app.getString(R.string.fragment_profile_title), activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        activity.findViewById<EditText>(R.id.profile_social_telegram).setText("@acme_pipes")
        activity.findViewById<EditText>(R.id.profile_social_email).setText("ann@acme.example")
        activity.findViewById<android.view.View>(R.id.btn_save).performClick()
        settle()
        assertTrue(ShadowToast.showedToast(app.getString(R.string.profile_saved)))
        val withLinks = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(BusinessCard::class.java).findAll()) }
        assertEquals(listOf("acme_pipes"), withLinks.map { it.getTelegram() })
        assertEquals(listOf("Acme Plumbing"), withLinks.map { it.getCompany() })

        // with no card on the phone, the screen shows the server's
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.delete(BusinessCard::class.java) } }
        assertEquals("Acme Plumbing", openProfile().get().findViewById<EditText>(R.id.profile_company).text.toString())
    }
}
