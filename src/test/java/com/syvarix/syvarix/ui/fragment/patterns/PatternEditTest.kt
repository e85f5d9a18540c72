package com.syvarix.syvarix.ui.fragment.patterns

import android.Manifest.permission.*
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallLogPosition
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.PatternUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J5: a template typed in EditPatternFragment and saved is listed for its call type, kept on the server, and is the text the call path sends. */
@RunWith(RobolectricTestRunner::class)
class PatternEditTest {
    companion object {
        val server = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""")
        init {
            System.setProperty("syvarix.api.url", server.url)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun shown(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    @Test
    fun newTemplateIsListedAndSent() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, SEND_SMS, READ_CONTACTS)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        PrefHelper.instance.setFirstGenPatternsComplete(true) // as StartActivity does once the intro was shown
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("target", "pattern")).setup()
        idle()
        shown(controller.get()).view!!.findViewById<android.view.View>(R.id.smsPatternsCard).performClick()
        idle()
        var activity = controller.recreate().get() // turned: the SMS templates come back as they were
        idle()
        assertEquals(app.getString(R.string.pattern_category_SMS), activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val pager = shown(activity) as PatternViewPagerFragment
        pager.view!!.findViewById<ViewPager>(R.id.view_pager).currentItem = 1 // missed incoming
        pager.view!!.findViewById<Button>(R.id.btn_add_pattern).performClick()
        idle()
        activity = controller.recreate().get() // turned again: the new template keeps its call type
        idle()
        val edit = shown(activity) as EditPatternFragment
        val save = edit.view!!.findViewById<Button>(R.id.btn_save_pattern)
        edit.view!!.findViewById<EditText>(R.id.frg_edit_pattern_edtxtidforpatternintegra).setText("missed")
        save.performClick() // no text yet: refused
        idle()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertTrue(shown(activity) is EditPatternFragment)
        assertEquals(0, PatternUtil.instance.loadAllPatterns().blockingFirst().size)
        ShadowDialog.getLatestDialog().dismiss()

        edit.view!!.findViewById<EditText>(R.id.new_pattern_edit).setText("Missed you, call back soon")
        save.performClick()
        idle()
        val back = shown(activity) as PatternViewPagerFragment
        val page = back.childFragmentManager.fragments.filterIsInstance<PatternFragment>()
        val missedPage = page.single { it.view!!.findViewById<TextView>(R.id.type_title).text == app.getString(R.string.inc_call_n) }
        val list = missedPage.view!!.findViewById<RecyclerView>(R.id.patterns_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Missed you, call back soon", list.getChildAt(0).findViewById<TextView>(R.id.pattern_textview).text.toString())

        // synced to the server: the download button brings it back in place of the local list
        activity.onBackPressed()
        idle()
        activity.findViewById<ImageButton>(R.id.rightButton).performClick()
        repeat(50) { if (ShadowToast.getLatestToast() == null) { Thread.sleep(100); idle() } }
        assertEquals(app.getString(R.string.toast_pattern_upd_complete), ShadowToast.getTextOfLatestToast())

        val call = CallLogItem().apply { type = 3; number = "+15550001111" }
        val sent = MessagesUtil.instance.matchPatternForCall(CallLogPosition(call, PatternUtil.PatternType.smsCategory)).blockingFirst()
        assertEquals("Missed you, call back soon", sent.second.category)
    }

    @Test
    fun filesInWhatsAppTemplateAskFreeUserToPay() {
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst())
        PrefHelper.instance.setFirstGenPatternsComplete(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("target", "pattern")).setup().get()
        idle()
        shown(activity).view!!.findViewById<android.view.View>(R.id.whatsAppPatternsCard).performClick()
        idle()
        shown(activity).view!!.findViewById<Button>(R.id.btn_add_pattern).performClick()
        idle()
        val edit = shown(activity).view!!
        edit.findViewById<Button>(R.id.btn_prikrepfailtopattern).performClick()
        edit.findViewById<Button>(R.id.btn_select_file_pattern).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.get_premium_buy), dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(null, shadowOf(app).nextStartedActivity) // no file picker
    }
}
