/*
 * Guides the user to grant the SEND_SMS runtime permission and then forwards them to the next
 * start screen. It also offers help and support contact options. The allow button either requests
 * the permission directly or, when the system says a rationale should be shown, opens a dialog
 * that leads to the app's settings page. Both that dialog's dismissal and every onResume call
 * routeToNextStage, which leaves the screen only once SEND_SMS is granted. The support dialog
 * offers Telegram, WhatsApp or email, with the same prefilled message for both messengers. The
 * "target" extra this screen receives is passed on unchanged, falling back to the journal target
 * when it is absent.
 */
package com.syvarix.syvarix.ui.activity.start

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.AppInstallChecker
import com.syvarix.syvarix.utils.AppSession
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PermissionChecker
import config.AppConstants
import java.net.URLEncoder
import java.util.ArrayList
import databinding.ActivityBinding
import kotlinx.android.synthetic.main.support_dialog.view.*
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.joda.time.DateTime

class SendSMSPermissionRequestActivity : AppCompatActivity() {
    companion object {
        private const val defaultRequestCode = 1002
    }

    private val tag = "SendSMSPermissionRequestActivity"
    private val permissionRequestCode = 2345

    private lateinit var binding: ActivityBinding
    /**
     * Refreshed from the system on each click of the allow button and reset to false as soon as
     * the rationale dialog is shown, so its value never carries over from one click to the next.
     */
    private var showRationale = false
    private var lastRequestTime: Long = 0
    /**
     * Held so that building a new rationale dialog first dismisses the previous one, keeping at
     * most one on screen.
     */
    private var rationaleDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * Opens the given system settings action for this package through startActivityForResult. The
     * toast appears only when toastNeeded is true and the text is non-empty, so passing null or
     * false skips it.
     */
    private fun launchSettingsAndToast(action: String, toastText: String?, requestCode: Int, toastNeeded: Boolean) {
        startActivityForResult(Intent(action, Uri.parse("package:" + applicationContext.packageName)), requestCode)
        if (!toastText.isNullOrEmpty() && toastNeeded) {
            toast(toastText)
        }
    }

    /**
     * Does nothing while SEND_SMS is still missing, so the screen stays put. Once it is granted,
     * the user goes to StartActivity when PermissionChecker reports all permissions held,
     * otherwise to the second permission stage. This screen then finishes so that back does not
     * return to it.
     */
    private fun routeToNextStage() {
        if (PermissionChecker(this.applicationContext).hasSendSmsPermission()) {
            val intentTarget = (intent?.getStringExtra("target") ?: NotificationUtil.TARGET_JOURNAL)
            when (PermissionChecker(this.applicationContext).hasAllPermissions()) {
                true -> {
                    startActivity<StartActivity>("target" to intentTarget)
                    finish()
                }
                else -> {
                    startActivity<StartPermissionStage2Activity>("target" to intentTarget)
                    finish()
                }
            }
            finish()
        }
    }

    /**
     * Only inflates the layout and wires the four buttons. Routing is left to onResume, which runs
     * right after, so a user who already granted SMS passes straight through.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        with(binding) {
            btnClose.setOnClickListener { onCloseClicked(it) }
            btnHelp.setOnClickListener { openHelpDocument(it) }
            btnSupport.setOnClickListener { onSupportClicked(it) }
            btnAllowSms.setOnClickListener { onPermissionButtonClicked(it) }
        }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    private fun openHelpDocument(view: View) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/DOCUMENT_ID/"))
        // The intent is started from the application context, which outside an activity needs
        // FLAG_ACTIVITY_NEW_TASK. This check adds the flag on every API level except 24 and 25.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        applicationContext?.startActivity(browserIntent)
    }

    private fun onSupportClicked(v: View) {
        showSupportDialog(false)
    }

    /**
     * The message starts with the session's support header, followed by a question prompt. That
     * prompt is the default one when preferences ask for it, the kz prompt only if bNeedKzn is
     * true, and the default otherwise. The only caller here passes false, so this screen always
     * uses the default prompt.
     */
    private fun showSupportDialog(bNeedKzn: Boolean) {
        val mDialogView = layoutInflater.inflate(R.layout.support_dialog, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDialogView)

        val dialog = mBuilder.create()

        var mesText = AppSession.getSupportMessageHeader(applicationContext)
        mesText += "\n"+
                when {
                    PrefHelper.getInstance().useDefaultQuestionText() -> getString(R.string.write_you_question)
                    bNeedKzn -> getString(R.string.write_you_question_kz)
                    else -> getString(R.string.write_you_question)
                }
        // The Telegram button is shown only when the preference flag is set; otherwise GONE
        // removes it from the layout entirely.
        if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_USE_TELEGRAM_FOR_SUPPORT)) {
            mDialogView.btnCallTelegram.visibility = View.VISIBLE
            mDialogView.btnCallTelegram.setOnClickListener {
                openTelegramSupport(this, mesText, it)
            }
        } else {
            mDialogView.btnCallTelegram.visibility = View.GONE
        }

        mDialogView.imgWhatsAppSupport.setImageResource(R.drawable.ic_send_whatsapp)

        // The WhatsApp and email rows are always active. Email dismisses the dialog, while both
        // messenger options leave it open.
        mDialogView.rlWhatsAppSupport.setOnClickListener {
            openWhatsAppSupport(mesText, this, it)
        }

        mDialogView.rlEmailSupport.setOnClickListener {
            onEmailSupportClicked(this, dialog, it)
        }


        mDialogView.btnCancel.setOnClickListener { dismissDialog(dialog, it) }

        dialog?.show()
    }

    /**
     * Prefers the main Telegram app, then the web build. If neither is installed, it shows a
     * toast, tries to open the store listing and returns without copying anything. A failed store
     * launch, for example with no handler, is printed and reported under the log-prefixed tag.
     */
    private fun openTelegramSupport(activity: SendSMSPermissionRequestActivity, mesText: String, view: View) {
        val telegram = Uri.parse("https://t.me/example_support")
        val browserIntent = Intent(Intent.ACTION_VIEW, telegram)

        val telegramInstalled = AppInstallChecker().isAppInstalled(activity.applicationContext!!, "org.telegram.messenger")
        val telegramWebInstalled = AppInstallChecker().isAppInstalled(activity.applicationContext!!, "org.telegram.messenger.web")
        if (telegramInstalled) {
            browserIntent.setPackage("org.telegram.messenger")
        } else if (telegramWebInstalled) {
            browserIntent.setPackage("org.telegram.messenger.web")
        } else {
            activity.applicationContext?.toast(R.string.need_install_telegram)
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger")))
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorReporter.report(AppConstants.getLogPrefix() + "_open_market_for_tg", e)
            }
            return
        }


        // The Telegram link carries no message text, so the support message is put on the
        // clipboard before the chat opens, ready for the user to paste.
        var clipboard: ClipboardManager = activity.applicationContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        var clip = ClipData.newPlainText("text", mesText)
        clipboard.setPrimaryClip(clip)
        activity.applicationContext?.toast(R.string.inforamtion_coped)


        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.applicationContext.startActivity(browserIntent)
    }

    /**
     * Unlike the Telegram path, the prefilled text travels in the URL. mesText is URL-encoded as
     * UTF-8, so a space becomes "+" and a newline "%0A", and it is appended after the configured
     * phone number. If the WhatsApp package is not installed, the intent stays unbound and any
     * handler, such as a browser, can open the link.
     */
    private fun openWhatsAppSupport(mesText: String, activity: SendSMSPermissionRequestActivity, view: View) {
        val shortUrl = Uri.parse("https://api.whatsapp.com/send?phone=" +
                PrefHelper.getInstance().getSupportWhatsAppPhone() +
                "&text=" +
                URLEncoder.encode(mesText, "UTF-8")
        )

        val browserIntent = Intent(Intent.ACTION_VIEW, shortUrl)

        val whatsAppPkg = AppInstallChecker().getWhatsAppPackage()
        if (AppInstallChecker().isAppInstalled(activity.applicationContext, whatsAppPkg)) {
            browserIntent.setPackage(whatsAppPkg)
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.applicationContext.startActivity(browserIntent)
    }

    private fun onEmailSupportClicked(activity: SendSMSPermissionRequestActivity, dialog: AlertDialog?, view: View) {
        activity.sendSupportEmail()
        dialog?.dismiss()
    }

    /**
     * Builds the base email with mailto data, an HTML type and the fixed recipient.
     * sendSupportEmail overwrites the subject set here, because it writes its own subject under
     * the same extra.
     */
    fun createEmailIntent(): Intent {
        val subject = getString(R.string.email_intent_subject)

        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse("mailto:")
        intent.type = "text/html"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@support.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        return intent
    }

    private fun onPermissionButtonClicked(v: View) {
        // The permission is checked at click time, so a grant made elsewhere, for example in
        // settings, takes the else branch.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

            // On Android this is true after a plain denial. It is false before the first request
            // and after "don't ask again", so in those cases the direct request below runs.
            showRationale = shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)

            val permArray = arrayListOf(Manifest.permission.SEND_SMS)

            // The flag follows the system's rationale answer on each click: after a denial the
            // dialog explains and offers the settings page instead of another request.
            if (showRationale) {
                showRationale = false
                val titleRationale = applicationContext.getString(R.string.allow_permission_sms)
                val textRationale = applicationContext.getString(R.string.textForallow_permission_sms)
                showPermissionRationale(titleRationale, textRationale, arrayListOf(Manifest.permission.SEND_SMS),
                    permissionRequestCode)
                return
            }
            lastRequestTime = DateTime.now().millis
            // The system dialog pauses this activity, so when it closes, onResume runs again and
            // routeToNextStage forwards the user if access was granted.
            requestPermissions(permArray.toTypedArray(), permissionRequestCode)
        } else {
            // Already granted: open the app's system settings page
            launchSettingsAndToast(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null,
                permissionRequestCode, false)
        }
    }

    private fun dismissDialog(dialog: AlertDialog?, view: View) {
        dialog?.dismiss()
    }

    /**
     * The positive button opens app settings with a toast asking the user to turn SMS on. However
     * the dialog closes, including through that button, its dismiss listener calls
     * routeToNextStage, which moves on only if SEND_SMS is already granted.
     */
    private fun showPermissionRationale(textTitle: String, text: String, arrayPermission: ArrayList<String>, codePermissions: Int?) {
        val explanation = text
        rationaleDialog?.dismiss()
        rationaleDialog =
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(textTitle)
                .setMessage(explanation)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.permission_allow)
                ) { dialog, which ->
                    dialog.dismiss()
                    launchSettingsAndToast(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.toast_check_on_sms),
                        permissionRequestCode, true)
                }
                .setOnDismissListener { dialog ->
                    routeToNextStage()
                }
                .create()
        rationaleDialog?.show()
    }

    /**
     * Each return to the foreground, for example back from settings or after the permission
     * prompt, re-checks the permission and forwards the user if it is now held.
     */
    override fun onResume() {
        super.onResume()
        routeToNextStage()
    }

    /**
     * Starts from createEmailIntent, replaces its subject and adds the stored user id plus a
     * phone-description prompt to the body. It is then shown through a chooser so the user picks
     * the mail app.
     */
    fun sendSupportEmail() {
        val title = getString(R.string.email_shooser_title)
        val subject = getString(R.string.email_subject)

        val intent = createEmailIntent()
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, "ID: " +
                PrefHelper.getInstance().getUserId() +
                "\n " + getString(R.string.email_description_phone))
        startActivity(Intent.createChooser(intent, title))
    }
}
