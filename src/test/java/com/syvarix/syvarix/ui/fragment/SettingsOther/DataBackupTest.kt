package com.syvarix.syvarix.ui.fragment.SettingsOther

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.PatternUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J13: the templates written to a backup file, shared, and the file chosen again after they were deleted, come back. */
@RunWith(RobolectricTestRunner::class)
class DataBackupTest {
    companion object {
        val server = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}"}""")
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun texts() = PatternUtil.instance.loadAllPatterns().blockingFirst().map { it.type.toString() + " " + it.text }

    @Test
    fun backupWrittenAndRestoredGivesBackTheTemplates() {
        System.setProperty("syvarix.api.url", server.url)
        ConfigUtil.getInstanceLazy().applyConfig(ApiClient.getInstance().getConfig2().blockingFirst()) // as StartActivity does
        PatternUtil.instance.savePattern(SmsPattern().apply {
            setType(PatternUtil.PatternType.incomingType); setCategory(PatternUtil.PatternType.smsCategory); setText("Call you back")
        }).blockingFirst()
        PatternUtil.instance.savePattern(SmsPattern().apply {
            setType(PatternUtil.PatternType.outgoingType); setCategory(PatternUtil.PatternType.smsCategory); setText("Thanks for the call")
        }).blockingFirst()
        val saved = texts()
        assertEquals(2, saved.size)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()
        generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent } // the start's permission request, answered
            .forEach { shadowOf(activity).receiveResult(it, Activity.RESULT_CANCELED, null) }
        activity.showFragment(ImportExportYourDataFragment.createFragment(activity), ImportExportYourDataFragment.TAG, false)
        idle()
        activity.findViewById<CheckBox>(R.id.chkbox_import_export_pattern).isChecked = true
        activity.findViewById<Button>(R.id.btn_create_export_file).performClick()
        idle()
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val file = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

        PatternUtil.instance.clearAllPatterns().blockingFirst()
        assertEquals(0, texts().size)
        activity.findViewById<Button>(R.id.btn_select_file_for_import).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        idle()
        activity.findViewById<Button>(R.id.btn_import_from_selected_file).performClick()
        repeat(60) { if (ShadowToast.getTextOfLatestToast() != app.getString(R.string.data_saved)) { Thread.sleep(50); idle() } }
        assertEquals(app.getString(R.string.data_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(saved.sorted(), texts().sorted())
        val turned = controller.recreate().get() // turned: the screen keeps its host
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.fragment_title_import_export), turned.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
