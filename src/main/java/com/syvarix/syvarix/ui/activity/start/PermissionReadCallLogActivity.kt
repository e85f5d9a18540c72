/*
 * Asks the user for the call-log permissions and, once PermissionChecker reports them granted,
 * forwards to a screen chosen through PrefHelper and closes itself. The Allow button either
 * requests READ_CALL_LOG and PROCESS_OUTGOING_CALLS at runtime or, when the system has stopped
 * offering a rationale after having offered one, shows a dialog leading to the app's system
 * settings page. Both onResume and that dialog's dismissal re-check the state and navigate when it
 * is granted, passing along the "target" extra, which defaults to the journal. Help opens a
 * document in a viewer, and Support opens a dialog for Telegram, WhatsApp or email contact.
 */
package com.syvarix.syvarix.ui.activity.start

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import binding.PermissionCallLogBinding
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppInstallChecker
import com.syvarix.syvarix.utils.AppSession
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PermissionChecker
import core.AppConstants
import java.net.URLEncoder
import org.jetbrains.anko.toast
import org.joda.time.DateTime

class PermissionReadCallLogActivity : AppCompatActivity() {

    private lateinit var binding: PermissionCallLogBinding
    /**
     * Set when the system says a rationale should be shown for READ_CALL_LOG. It is kept only in
     * memory, so it starts false in every new instance of the activity.
     */
    private var rationaleShown = false
    private var requestTime = 0L
    /**
     * Holds the current settings-prompt dialog, so a repeated prompt closes the old one first
     * instead of stacking two.
     */
    private var dialog: androidx.appcompat.app.AlertDialog? = null

    private val logTag = "PermissionReadCallLogActivity"

    /**
     * Shared by the runtime permission request and the settings screen launch. The result of
     * either is picked up through the check in onResume.
     */
    private val requestCode = 2346

    /**
     * Opens the given settings action for this package, for example the app details page. The
     * toast is shown only when the text is non-empty and toastNeed is true.
     */
    private fun openSettingsForResult(strPerm: String, strPermTextForTost: String?, intReqCode: Int, toastNeed: Boolean) {
        startActivityForResult(Intent(strPerm, Uri.parse("package:" + applicationContext.packageName)), intReqCode)
        // The `and` evaluates both sides, so the `!!` below is only reached when the text is known
        // to be non-null.
        if (!strPermTextForTost.isNullOrEmpty() and toastNeed){
            toast(strPermTextForTost!!)
        }
    }

    /**
     * Navigates only if permission is already granted, using the dismiss-time target from
     * PrefHelper. Otherwise it does nothing and the user stays on this screen.
     */
    private fun openTargetJournal(){
        if (PermissionChecker(applicationContext).isGranted()) {
            // Разрешение получено
            val target = intent?.getStringExtra("target") ?: NotificationUtil.TARGET_JOURNAL
            val i = PermissionChecker(applicationContext).getTargetIntent(PrefHelper.targetOnDismiss())
            i.putExtra("target", target)
            applicationContext.startActivity(i)
            finish()
        }
    }

    /**
     * Builds the support message once, and the Telegram and WhatsApp handlers capture it. The only
     * call here passes false, so the Kazakh prompt variant is never chosen from this screen.
     */
    private fun showSupportDialog(bNeedKzn : Boolean){

        val viewSD = layoutInflater.inflate(R.layout.support_dialog, null)

        val builder = AlertDialog.Builder(this)
        builder.setView(viewSD)
        val alertDialog = builder.create()

        var mesText = AppSession.getSupportInfo(applicationContext)

        // The message is the support info, a newline, then the question prompt. The Kazakh variant
        // is used only when the support text is not the default one and bNeedKzn is true.
        mesText = mesText + '\n' + if(PrefHelper.getInstance().isSupportTextDefault()){
            getString(R.string.write_you_question)
        }else{
            if (bNeedKzn) getString(R.string.write_you_question_kz) else getString(R.string.write_you_question)
        }



        if (PrefHelper.getInstance().getBooleanPrefValue(PrefHelper.Key.KEY_USE_TELEGRAM_FOR_SUPPORT)) {
            viewSD.findViewById<AppCompatButton>(R.id.telegramButton).visibility = View.VISIBLE
            viewSD.findViewById<AppCompatButton>(R.id.telegramButton).setOnClickListener {
                val uri = Uri.parse("https://t.me/example_support")
                val it = Intent(Intent.ACTION_VIEW, uri)

                // The main Telegram package is preferred over the web build. If neither is
                // installed, the user gets a toast and the store listing instead of the chat.
                val telegram = AppInstallChecker().isAppInstalled(applicationContext, "org.telegram.messenger")
                val telegramWeb = AppInstallChecker().isAppInstalled(applicationContext, "org.telegram.messenger.web")

                if (telegram) {
                    it.setPackage("org.telegram.messenger")
                } else if (telegramWeb) {
                    it.setPackage("org.telegram.messenger.web")
                } else {
                    applicationContext?.toast(R.string.need_install_telegram)
                    try {
                        // A failure to open the store, for example when no app handles the link,
                        // is logged and reported, and the click ends without crashing.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger")))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ErrorReporter.report(AppConstants.getLogPrefix() + "_open_market_for_tg", e)
                    }

                    return@setOnClickListener
                }

                // The chat link carries no message text, so the support details are copied to the
                // clipboard for the user to paste.
                val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("text", mesText)
                clipboard.setPrimaryClip(clip)

                applicationContext?.toast(R.string.inforamtion_coped)

                // On SDK 24 and 25 no NEW_TASK flag is added. On every other level it is added,
                // because the intent is started from the application context rather than an
                // activity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                } else {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                applicationContext.startActivity(it)
            }
        } else {
            viewSD.findViewById<AppCompatButton>(R.id.telegramButton).visibility = View.GONE
        }


        viewSD.findViewById<ImageView>(R.id.whatsappIcon).setImageResource(R.drawable.ic_send_whatsapp)
        viewSD.findViewById<RelativeLayout>(R.id.whatsappLayout).setOnClickListener {
            val whatsappPackage = AppInstallChecker().getWhatsAppPackage()
            // The message is form-encoded, so a space becomes "+" and a newline becomes "%0A" in
            // the link.
            val whatsAppUrl = "https://api.whatsapp.com/send?phone=" + PrefHelper.getInstance().getSupportPhone() + "&text=" + URLEncoder.encode(mesText, "UTF-8")
            val it = Intent(Intent.ACTION_VIEW, Uri.parse(whatsAppUrl))
            // Without WhatsApp installed no package is set, so any app that handles the link, such
            // as a browser, may open it.
            if (AppInstallChecker().isAppInstalled(applicationContext, whatsappPackage)) {
                it.setPackage(whatsappPackage)
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            } else {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            applicationContext.startActivity(it)
        }

        viewSD.findViewById<RelativeLayout>(R.id.emailLayout).setOnClickListener {
            sendSupportEmail()
            alertDialog?.dismiss()
        }

        viewSD.findViewById<Button>(R.id.closeButton).setOnClickListener {
            alertDialog?.dismiss()
        }

        alertDialog?.show()
    }

    private fun showPermissionDialog(textTitle: String, text: String, arrayPermission: ArrayList<String>, codePermissions: Int?) {

        // Dismissing the old dialog runs its dismiss listener, which navigates away if permission
        // was granted meanwhile.
        dialog?.dismiss()

        dialog = androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(textTitle)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.permission_allow)) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                    // The settings screen returns with requestCode, and onResume then re-checks
                    // whether the user enabled the permission there.
                    openSettingsForResult(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.toast_check_on_journal), requestCode, true)
                }

                .setOnDismissListener {
                    // Runs after any close, whether by the Allow button, the back key or a tap
                    // outside, so granting through settings still leads on.
                    openTargetJournal()
                }.create()

        dialog?.show()

    }

    var viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PermissionCallLogBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        binding.btnClose.setOnClickListener {
            finish()
        }

        binding.btnHelp.setOnClickListener {

            val uri = Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/")
            val it = Intent(Intent.ACTION_VIEW, uri)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            } else {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            applicationContext?.startActivity(it)
        }

        binding.btnSupport.setOnClickListener {
            showSupportDialog(false)
        }

        binding.btnAllow.setOnClickListener {
            var needToShowSettingsDialog = false

            val arrayPermission = arrayListOf(android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.PROCESS_OUTGOING_CALLS)

            // Trace: the first tap, before any request, gets no rationale, so it requests. After a
            // denial the rationale is true, so the flag is set and it requests again. If the
            // rationale is later false while the flag is set, the settings dialog is shown and the
            // flag resets. When READ_CALL_LOG is already granted, the settings page opens with no
            // toast.
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CALL_LOG)) {
                    rationaleShown = true
                } else if (rationaleShown) {
                    needToShowSettingsDialog = true
                    rationaleShown = false
                }
            } else {
                // Разрешено разрешение
                openSettingsForResult(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, requestCode, false)
                return@setOnClickListener
            }

            if (needToShowSettingsDialog) {
                val title = applicationContext.getString(R.string.allow_permission_sms)
                val text = applicationContext.getString(R.string.textForallow_permission_sms)
                showPermissionDialog(title, text, arrayPermission, requestCode)
            } else {
                // The moment of the request, in epoch milliseconds, is recorded just before the
                // system prompt appears.
                requestTime = DateTime.now().millis
                requestPermissions(arrayPermission.toTypedArray(), requestCode);
            }

        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on first start and on every return from the system permission prompt or settings.
        // When permission is granted, it forwards using the resume-time target and finishes, so
        // the user cannot come back to this screen with the back key.
        if (PermissionChecker(applicationContext).isGranted()) {
            // Разрешение получено
            val target = intent?.getStringExtra("target") ?: NotificationUtil.TARGET_JOURNAL

            val i = PermissionChecker(applicationContext).getTargetIntent(PrefHelper.targetOnResume())
            i.putExtra("target", target)
            applicationContext.startActivity(i)
            finish()
        }

    }

    fun sendSupportEmail() {
        val chooserTitle = getString(R.string.email_shooser_title)
        val emailSubject = getString(R.string.email_subject)
        val intent = createEmailIntent()
        // This replaces the subject that createEmailIntent put in, so only email_subject reaches
        // the mail app.
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        // The body carries the user id, a newline and the phone description, so support can
        // identify the sender.
        intent.putExtra(Intent.EXTRA_TEXT, "ID: " + PrefHelper.getInstance().getUserId() + "\n " + getString(R.string.email_description_phone))
        startActivity(Intent.createChooser(intent, chooserTitle))
    }

    /**
     * Creates a send intent addressed to the support mailbox with an HTML type. sendSupportEmail
     * then adds the body and shows it through a chooser.
     */
    fun createEmailIntent(): Intent {
        val emailSubject = getString(R.string.email_intent_subject)

        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse("mailto:")
        intent.type = "text/html"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        return intent
    }
}
