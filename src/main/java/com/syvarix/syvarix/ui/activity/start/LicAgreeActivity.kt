/*
 * Shows the license-agreement screen and moves the user on once both agreements are checked, the
 * phone-state permission is held and a device ID is stored. Acceptance is saved in PrefHelper.
 * proceedIfReady then does one of three things: it opens the permission screen, launches
 * StartActivity, or disables the accept button and asks DeviceIdManager to sync. This activity is
 * DeviceIdManager's ConnectionCallbacks, so the sync outcome comes back either as a direct launch
 * or as a ten-second timer that rechecks the saved ID. The startLaunched and timerRunning flags
 * are shared by these paths, so each launch is guarded and only one timer is pending.
 */
package com.syvarix.syvarix.ui.activity.start

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConnectionCallbacks
import com.syvarix.syvarix.utils.DeviceIdManager
import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.Observable

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import androidx.core.content.ContextCompat
import io.reactivex.android.schedulers.AndroidSchedulers

class LicAgreeActivity : AppCompatActivity(), ConnectionCallbacks {
    /**
     * Counts network-error dialogs shown by handleSupportRequest; once it passes 2, the support
     * dialog is shown instead.
     */
    private var supportDialogShows = 0
    /**
     * Holds only the latest network-error dialog so onPause can close it; the accept and support
     * dialogs are not stored here.
     */
    private var visibleDialog: AlertDialog? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Created lazily in proceedIfReady and then reused, so the timer and the support screens read
     * the ID from the same manager that received this activity as its callbacks.
     */
    private var deviceIdProvider: DeviceIdManager? = null
    private var acceptButton: Button? = null
    val logTag = "LicAgreeActivity"
    /** Guard flags against duplicate launches and timers */
    private var startLaunched = false
    /**
     * Set by startDeviceIdTimer before the timer is armed and cleared when the timer emits.
     */
    private var timerRunning = false

    /**
     * Positive button listener that does nothing; the dialog closes by itself.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // intentionally left empty
        }
    }

    /**
     * Без разрешения READ_PHONE_STATE переходим на PermissionRequestActivity.
     * Иначе, если DeviceID сохранён, – на StartActivity,
     * а если нет – блокируем кнопку и запрашиваем синхронизацию DeviceID.
     */
    private fun proceedIfReady() {
        // ---------- permissions ----------
        if (!hasPhoneStatePermission()) {
            // finish takes this screen off the back stack, and the return keeps the device-ID
            // steps below from running without the permission.
            startActivity<PermissionRequestActivity>()
            finish()
            return
        }

        // ---------- device id ----------
        deviceIdProvider = deviceIdProvider ?: DeviceIdManager(applicationContext, this)

        if (deviceIdProvider?.isDeviceIdSaved() == true) {
            // Any of the three launch paths may get here first; the flag lets only one of them
            // open StartActivity and finish.
            if (!startLaunched) {
                startLaunched = true
                startActivity<StartActivity>()
                finish()
            }
        } else {
            // Block the button until the Device ID becomes available
            acceptButton?.apply {
                isActivated = false
                isClickable = false
                isEnabled = false
            }
            // The button is re-enabled only by the timer in startDeviceIdTimer, so until then the
            // user cannot tap accept again.
            deviceIdProvider?.syncDeviceId(null)
        }
    }

    /**
     * Проверяет разрешение READ_PHONE_STATE (до API 23 оно выдаётся при установке).
     */
    private fun hasPhoneStatePermission(): Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == 0

    private fun handleSupportRequest() {
        // Trace from 0: the first three calls raise the counter to 1, 2 and 3 and show the
        // network-error dialog. The fourth call sees 3, resets it to 2 and shows the support
        // dialog. From then on the error and support dialogs alternate.
        if (supportDialogShows > 2) {
            supportDialogShows = 2
            showSupportDialog()
        } else {
            supportDialogShows++
            visibleDialog = AlertDialogUtils.showNetworkErrorDialog(this)
            visibleDialog?.show()
        }
    }

    /**
     * Shown when accept is tapped with a box unchecked; OK only closes it.
     */
    private fun createAcceptDialog(): Dialog {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setMessage(R.string.license_need_accept)
        builder.setPositiveButton(R.string.ok, NoOpClickListener)
        return builder.create()
    }

    private fun startDeviceIdTimer() {
        if (timerRunning) return          // не дублируем
        timerRunning = true
        // Emits once after ten seconds on an Rx scheduler thread; observeOn moves the handler onto
        // the main thread so it can touch views and start activities.
        Observable.timer(10, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                // Cleared before the early return below, so a later onConnected or onDisconnected
                // can arm a fresh timer.
                timerRunning = false
                // The activity may have closed during the wait; in that case nothing is launched
                // or shown.
                if (isDestroyed || isFinishing) return@subscribe

                val dev = deviceIdProvider

                if (dev?.isDeviceIdSaved() == true && !startLaunched) {
                    // стрелял ли fStateDeviceId команду
                    startLaunched = true
                    startActivity<StartActivity>()
                    finish()
                } else {
                    AppLog.e(
                        "PrefHelper", " - Прошло 10 секунд - А DeviceID не установлен - скорее всего отсутствует ИНТЕРНЕТ - "
                    )
                    // No ID after ten seconds: the user is escalated through handleSupportRequest,
                    // and accept is re-enabled so a tap reruns proceedIfReady and a new sync.
                    handleSupportRequest()
                    acceptButton?.apply {
                        isActivated = true
                        isClickable = true
                        isEnabled = true
                    }
                }
            }
                , { error ->
                ErrorReporter.logError(
                    logTag + "_TimerGoCheckDevID", error
                )
            } )
    }

    /**
     * Builds the base email intent with the support recipient and a default subject;
     * sendSupportEmail adds the rest.
     */
    private fun createEmailIntent(): Intent {
        val title = getString(R.string.email_intent_subject)
        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse("mailto:")
        intent.type = "text/html"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        return intent
    }

    private fun sendSupportEmail() {
        val dialogStr = getString(R.string.email_shooser_title)
        val email = getString(R.string.email_subject)
        val intentEmail = createEmailIntent()
        // Replaces the subject set by createEmailIntent with a different string.
        intentEmail.putExtra(Intent.EXTRA_SUBJECT, email)
        // Uses a placeholder when no DeviceIdManager exists yet, so the email body always carries
        // an ID line.
        val id = deviceIdProvider?.deviceId3 ?: "Error#2"
        val textEmail = ("ID: " + id + "\n "
                + getString(R.string.email_description_phone))
        intentEmail.putExtra(Intent.EXTRA_TEXT, textEmail)
        // The chooser lets the user pick which app sends the message.
        startActivity(Intent.createChooser(intentEmail, dialogStr))
    }

    override fun onConnected() {
        // The toast is posted through runOnUiThread, so it shows whatever thread the callback
        // arrives on.
        applicationContext.runOnUiThread {
            toast(
                getString(R.string.waiting_save_dev_id)
                    ?: "Ожидание сохранения настроек"
            )
        }

        // Rather than proceeding at once, gives the device ID ten seconds to be saved.
        startDeviceIdTimer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lic_agree)

        // Делаем ссылки кликабельными
        findViewById<TextView>(R.id.txtv_lic_agree_konfid)?.apply {
            movementMethod = LinkMovementMethod.getInstance()
            setText(R.string.license_link_texte_konfid)
            setLinksClickable(true)
        }

        findViewById<TextView>(R.id.txtv_lic_agree_useapp)?.apply {
            movementMethod = LinkMovementMethod.getInstance()
            setText(R.string.license_link_texte_useapp)
            setLinksClickable(true)
        }

        val chkbxKonfid = findViewById<CheckBox>(R.id.chkbx_konfid)
        val chkbxUseapp = findViewById<CheckBox>(R.id.chkbx_useapp)
        val progressBar = findViewById<ProgressBar>(R.id.licence_agrement_progress_bar)
        val lnrlTxtvs = findViewById<LinearLayout>(R.id.licence_agrement_lnrkaTxtv)
        acceptButton = findViewById(R.id.btn_accept_agrements)

        // A previous acceptance hides the text, shows progress, pre-checks both boxes, relabels
        // the button as a retry and tries to proceed immediately.
        if (PrefHelper.instance.isLicenseAccepted) {
            progressBar?.visibility = View.VISIBLE
            lnrlTxtvs?.visibility = View.GONE
            chkbxKonfid?.isChecked = true
            chkbxUseapp?.isChecked = true
            acceptButton?.setText(R.string.replay)
            proceedIfReady()

        } else {
            progressBar?.visibility = View.GONE
            lnrlTxtvs?.visibility = View.VISIBLE
            chkbxKonfid?.isChecked = false
            chkbxUseapp?.isChecked = false
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        if (acceptButton != null) {
            // A long press logs a SELECT_CONTENT analytics event; returning true consumes the
            // press so no click follows.
            acceptButton!!.setOnLongClickListener { p0 ->
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "id_test_analitics")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "name_test_analitics")
                params.putString(
                    FirebaseAnalytics.Param.CONTENT_TYPE,
                    "button_test_analitics"
                )
                firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
                true
            }
            acceptButton!!.setOnClickListener {
                // `and` is Kotlin's non-short-circuit boolean AND; both boxes must be checked. The
                // stored flag is rewritten on every tap, so unchecking a box clears an earlier
                // acceptance.
                if (chkbxKonfid!!.isChecked and chkbxUseapp!!.isChecked) {
                    PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_LICENSE_ACCEPTED, true)
                    proceedIfReady()
                } else {
                    PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_LICENSE_ACCEPTED, false)
                    createAcceptDialog().show()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes a showing network-error dialog whenever the activity leaves the foreground.
        visibleDialog?.dismiss()
    }

    override fun onStateChanged(bStateDevice: Boolean) {
        // true means the ID was saved, so the user moves straight on; false only shows a toast and
        // leaves any retry to the timer.
        if (bStateDevice) {
            if (!startLaunched) {
                startLaunched = true
                startActivity<StartActivity>()
                finish()
            }
        } else {
            applicationContext.runOnUiThread {
                toast(
                    getString(R.string.error_save_device_id)
                        ?: "Ошибка сохранения настроек"
                )
            }
        }
    }

    @SuppressLint("InflateParams")
    fun showSupportDialog() {
        val mView = layoutInflater.inflate(R.layout.support_dialog, null)
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setView(mView)
        val alertDialog = mBuilder.create()

        // The language code defaults to "en" and is replaced by the default locale's language when
        // one is available.
        var langName = "en"
        val locale = Locale.getDefault()
        if (locale != null) {
            langName = locale.language
        }
        if (langName == null) langName = "en"

        var deviceIDLetter: String
        try {
            // Any exception while reading the ID gives a separate placeholder, so building the
            // message can't abort the dialog.
            deviceIDLetter = deviceIdProvider?.deviceId3 ?: "Error#2"
        } catch (exception: Exception) {
            deviceIDLetter = "Error4"
        }

        val deviceState = Build.MANUFACTURER + " - " + Build.BRAND + " - " + Build.MODEL
        val versionRelease = Build.VERSION.RELEASE

        val androidVersion = versionRelease ?: ""


        // Packs the language, device ID, stored label, Android release and
        // manufacturer/brand/model into one text, followed by the prompt asking for the user's
        // question.
        val messageText = ("$langName ID: $deviceIDLetter 6.1.5 317 DSK ${PrefHelper.instance.getLabel()}\n Android: $androidVersion\n $deviceState\n"
                + getString(R.string.write_you_question))

        val phoneNumberSupport: String? = PrefHelper.instance.mainSupportNumber

        val rlPhoneMessage = mView.findViewById<RelativeLayout>(R.id.rlSupportWhatsApp)
        rlPhoneMessage?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val phoneNumberWithCountryCode: String? = phoneNumberSupport
                val message = messageText

                // The support number and the URL-encoded message become query parameters of a
                // messaging link opened with ACTION_VIEW.
                val intentWhatsApp = Intent(Intent.ACTION_VIEW,
                    Uri.parse(
                        String.format("https://api.whatsapp.com/send?phone=%s&text=%s",
                            phoneNumberWithCountryCode,
                            URLEncoder.encode(message, "UTF-8"))))
                /// Для Android ≤ 6.0 и ≥ 8.0 добавляем FLAG_ACTIVITY_NEW_TASK
                if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    intentWhatsApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Started from the application context rather than the activity; unlike the email
                // option, this tap leaves the dialog open.
                applicationContext.startActivity(intentWhatsApp)
            }
        })

        val rlEmailMessage = mView.findViewById<RelativeLayout>(R.id.rlSupportEmail)
        rlEmailMessage?.setOnClickListener {
            sendSupportEmail()
            // The dialog closes right after the email chooser opens.
            alertDialog?.dismiss()
        }

        val btnSupportDialogClose = mView.findViewById<Button>(R.id.btnSupportClose)
        btnSupportDialogClose?.setOnClickListener { alertDialog?.dismiss() }

        alertDialog?.show()
    }

    /**
     * Same flow as onConnected but with a different waiting message; both paths end in the same
     * single ten-second recheck.
     */
    override fun onDisconnected() {
        applicationContext.runOnUiThread {
            toast(
                getString(R.string.waiting_loading_onesig_tag)
                    ?: "Ожидание загрузки данных"
            )
        }
        startDeviceIdTimer()
    }
}
