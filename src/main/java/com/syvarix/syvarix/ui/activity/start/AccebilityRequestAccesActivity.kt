package com.syvarix.syvarix.ui.activity.start

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.app.AppCompatActivity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.WhatsappAccessibilityService
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.journal.JournalFragment
import com.syvarix.syvarix.utils.AppInstallChecker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AppSession
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.ServiceChecker
import constants.AppConstants
import databinding.AccebilityRequestAccesBinding
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import java.net.URLEncoder

class AccebilityRequestAccesActivity: AppCompatActivity() {

    private lateinit var binding: AccebilityRequestAccesBinding
    private val tag = "AccebilityRequestAccesActivity"

    companion object {
        private const val REQUEST_CODE = 1001
    }

    private fun openAccessibilitySettings() {

        AppLog.e(JournalFragment.TAG(), "ACTION RECEIVE OPEN ACCESSIBILITY")

        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

        // Started from the application context rather than this activity; FLAG_ACTIVITY_NEW_TASK
        // is added only at these API levels.
        if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 28) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        applicationContext?.applicationContext?.startActivity(intent)
        applicationContext?.longToast(getString(R.string.service_notify_listener_need_perm_description))

    }


    private fun showSupportDialog(needKzn: Boolean) {

        val view = layoutInflater.inflate(R.layout.support_dialog, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)

        val dialog = builder.create()

        val activity = this
        // A default-support setting overrides needKzn, so the regional prompt is used only when
        // default support is off.
        var mesText =
                AppSession.getSupportInfo(applicationContext) + '\n' + if (PrefHelper.getInstance().isDefaultSupport()) getString(R.string.write_you_question) else if (needKzn) getString(
                    R.string.write_you_question_kz
                ) else getString(R.string.write_you_question)


        if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_USE_TELEGRAM_FOR_SUPPORT) == true) {
            view.findViewById<AppCompatButton>(R.id.tgBut).visibility = View.VISIBLE

            view.findViewById<AppCompatButton>(R.id.tgBut).setOnClickListener {

                var detectOpen = false
                val uri = Uri.parse("https://t.me/example_support")
                val intent = Intent(Intent.ACTION_VIEW, uri)

                // The native client is preferred, then the web package; with neither, the store
                // page opens instead and nothing is copied.
                val tgInstalled = AppInstallChecker().isAppInstalled(applicationContext!!, "org" + '.' + "telegram" + '.' + "messenger")

                val webInstalled = AppInstallChecker().isAppInstalled(applicationContext!!, "org" + '.' + "telegram" + '.' + "messenger" + '.' + "web")

                if (tgInstalled) {
                    intent.setPackage("org" + '.' + "telegram" + '.' + "messenger")
                    detectOpen = true
                } else if (webInstalled) {
                    intent.setPackage("org" + '.' + "telegram" + '.' + "messenger" + '.' + "web")
                    detectOpen = true
                } else {
                    applicationContext?.toast(R.string.need_install_telegram)

                    try {

                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger")))

                    } catch (e: Exception) {
                        e.printStackTrace()


                        ErrorReporter.report(AppConstants.tag()+"" + '_' + "" + 'o' + "pen_" + 'm' + "" + 'a' + "r" + 'k' + "et_for_" + 't' + 'g', e)

                    }

                }
                // The t.me link carries no text, so the message goes to the clipboard for the user
                // to paste into the chat.
                if (detectOpen) {
                    val clipboard: ClipboardManager = applicationContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip: ClipData = ClipData.newPlainText("text", mesText)
                    clipboard.setPrimaryClip(clip)

                    applicationContext?.toast(R.string.inforamtion_coped)

                    if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 26) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    applicationContext.startActivity(intent)
                }
            }
        } else {
            view.findViewById<AppCompatButton>(R.id.tgBut).visibility = View.GONE
        }

        view.findViewById<ImageView>(R.id.goMessIcon).setImageResource(R.drawable.ic_send_whatsapp)
        view.findViewById<RelativeLayout>(R.id.viaWhatsappTV).setOnClickListener {

            // Phone choice follows the same default-support-then-needKzn rule as mesText; the text
            // is URL-encoded as UTF-8 so the newline and spaces survive the query string.
            val url = "https://api.whatsapp.com/send?phone=" + (if (PrefHelper.getInstance().isDefaultSupport()) PrefHelper.getInstance().getSupportPhone() else if (needKzn) PrefHelper.getInstance().getSupportPhoneKz() else PrefHelper.getInstance().getSupportPhone()) + "&text=" + URLEncoder.encode(
                mesText,
                "UTF-8"
            )
            val intent = Intent(Intent.ACTION_VIEW)

            intent.data = Uri.parse(url)
            val appPackageName = AppInstallChecker().getWhatsappPackage()
            val whatsappInstalled = AppInstallChecker().isAppInstalled(applicationContext, appPackageName)

            // Without an installed WhatsApp package the intent stays unbound and any handler of
            // the link can open it.
            if (whatsappInstalled) {
                intent.`package` = appPackageName
            }

            if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 26) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            applicationContext.startActivity(intent)
        }

        val btnClose = view.findViewById<RelativeLayout>(R.id.mailLL)
        // The dialog is dismissed right after the email chooser is launched.
        btnClose.setOnClickListener {
            activity.sendEmail()
            if (dialog != null) {
                dialog.dismiss()
            }

        }

        val btnCloseCircle = view.findViewById<Button>(R.id.dBackButton)
        btnCloseCircle.setOnClickListener {

            if (dialog != null) {
                dialog.dismiss()
            }

        }

        if (dialog != null) {
            dialog.show()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AccebilityRequestAccesBinding.inflate(layoutInflater)

        setContentView(binding.root)

        val activity = this

        binding.btnOpenSettings.setOnClickListener {
            openAccessibilitySettings()
        }

        binding.btnInstruction?.setOnClickListener {

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/"))

            if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 26) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            applicationContext?.startActivity(intent)

        }

        binding.btnSupport?.setOnClickListener {


                showSupportDialog(false)




        }

        binding.btnSave.setOnClickListener {
           // Saves the user's choice on whether accessibility should be checked; the checkbox
           // starts from the stored value read in onCreate.
           val value = binding.cbNeedCheck.isChecked()
            PrefHelper.getInstance()
                .setBoolean(PrefHelper.Key.KEY_STATE_SETTINGS_NEED_CHECK_ACCEBILITY,  value)


            finish()


        }

        val needCheck = PrefHelper.getInstance().isNeedCheckAccessibility()

        binding.cbNeedCheck.setChecked(needCheck)

        binding.btnSkip.setOnClickListener {

            // Falls back to the journal screen when no "target" extra was passed in.
            val targetView = this@AccebilityRequestAccesActivity.intent?.getStringExtra("target") ?: NotificationUtil.TARGET_JOURNAL

            activity.startActivity<MainActivity>("target" to targetView)
            finish()
        }

    }

    override fun onResume() {
        super.onResume()

        // Once the accessibility service is on, for example on return from the settings screen,
        // this screen is skipped and MainActivity opens with the same target.
        if (ServiceChecker().isServiceEnabled(applicationContext!!, WhatsappAccessibilityService::class.java)) {

            val targetView = intent?.getStringExtra("target") ?: NotificationUtil.TARGET_JOURNAL

            this.startActivity<MainActivity>("target" to targetView)
            finish()
        }
    }


    /**
     * Builds a mailto/HTML send intent to the support address; sendEmail replaces the subject set
     * here.
     */
    fun createEmailIntent(): Intent {

        val subject = getString(R.string.email_intent_subject)

            val emailIntent = Intent()
            emailIntent.action = Intent.ACTION_SEND

            emailIntent.data=Uri.parse("mailto:")

            emailIntent.type = "text/html"



            (emailIntent).putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
            (emailIntent).putExtra(Intent.EXTRA_SUBJECT, subject)
            return emailIntent
    }

    fun sendEmail() {

        val chooserTitle = getString(R.string.email_shooser_title)
        val subject = getString(R.string.email_subject)
        val emailIntent = createEmailIntent()
         (emailIntent).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra( Intent.EXTRA_TEXT,"ID: "+ PrefHelper.getInstance().getUserId()+"\n "+getString(R.string.email_description_phone))
        // A chooser lets the user pick the mail app instead of relying on a default.
        startActivity(Intent.createChooser(emailIntent, chooserTitle))
    }
}
