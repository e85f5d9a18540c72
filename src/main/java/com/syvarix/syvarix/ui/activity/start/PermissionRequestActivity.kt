/*
 * Shows a permission screen: switches that mirror whether the contacts, phone state, SMS and
 * storage permissions are granted, and a start button that leads on to StartActivity once a device
 * ID is saved. updatePermissionSwitches runs in onCreate and again in each onResume. It re-reads
 * the grant state and attaches click handlers that either request a permission or open the app's
 * settings page. onRequestPermissionsResult records denials in the is...Denied flags, which those
 * handlers read on the next tap. The start button needs READ_PHONE_STATE, creates a
 * DeviceIdManager that calls back into this activity, and then either navigates at once or starts
 * a sync. Those callbacks run a 10-second timer that re-enables the button and then navigates,
 * shows a retry dialog, or eventually shows a support dialog.
 */
package com.syvarix.syvarix.ui.activity.start

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.provider.Telephony
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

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
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Implements ConnectionCallbacks so the DeviceIdManager created on the start-button tap can report
 * connection and save state back to this screen.
 */
class PermissionRequestActivity : AppCompatActivity(), ConnectionCallbacks {
    /**
     * Set to true only in onRequestPermissionsResult when the first SMS result is a denial;
     * nothing in this class sets it back to false, so later taps on the SMS switch first check
     * whether the settings page is needed.
     */
    var isSmsPermissionDenied = false
        private set

    /**
     * Bound in onCreate and null before that; every use goes through ?. so a missing view skips
     * the storage row instead of throwing.
     */
    var fileStorageSwitch: SwitchCompat? = null
        private set

    var isStoragePermissionDenied = false
        private set

    private var phoneLayout: LinearLayout? = null
    private var contactLayout: LinearLayout? = null
    private var fileLayout: LinearLayout? = null

    /**
     * Builds the base send intent with the support recipient and a subject; startFeedbackEmail
     * then replaces that subject with its own string.
     */
    private fun createFeedbackEmailIntent(): Intent {
        val subject = getString(R.string.email_intent_subject)

        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse("mailto:")
        intent.type = "text/html"

        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)

        return intent
    }

    /**
     * The body starts with the device ID, or the "Error#2" text when no DeviceIdManager exists yet
     * (the start button has not been tapped with permission) or it has no ID. The chooser lets the
     * user pick the mail app.
     */
    private fun startFeedbackEmail() {
        val title = getString(R.string.email_shooser_title)
        val subject = getString(R.string.email_subject)
        val intent = createFeedbackEmailIntent()
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        val phoneId = deviceIdChecker?.deviceId3 ?: "Error#2"
        val desc = "ID: $phoneId\n".plus(" ").plus(getString(R.string.email_description_phone))
        intent.putExtra(Intent.EXTRA_TEXT, desc)
        startActivity(Intent.createChooser(intent, title))
    }

    /**
     * Created lazily on the first start-button tap once READ_PHONE_STATE is granted, then reused
     * for later taps and for the support texts.
     */
    private var deviceIdChecker: DeviceIdManager? = null
    /**
     * Keeps onConnected and onDisconnected from stacking timers; it is cleared only when the
     * running timer fires.
     */
    private var timerStarted = false
    /**
     * Set just before each move to StartActivity, so the start button, the timer and
     * onStateChanged together launch it at most once per activity instance.
     */
    private var navigated = false
    /**
     * Counts retry dialogs shown so far; showRetryDialog uses it to decide when to offer support.
     */
    private var dialogShowCount = 0
    // end device id task variables

    private fun showRetryDialog() {
        // Starting from 0, calls one to three raise the count to 1, 2 and 3 and show the network
        // dialog. Call four sees 3 > 2, resets to 2 and shows the support dialog. From then on the
        // two dialogs alternate.
        if (dialogShowCount > 2) {
            dialogShowCount = 2
            showSupportDialog()
        } else {
            dialogShowCount++
            val networkDialog = AlertDialogUtils.showNetworkErrorDialog(this)
            // If the utility returns no dialog, nothing is shown but the count has already gone
            // up.
            if (networkDialog != null)
                networkDialog.show()
        }
    }

    /**
     * The OK button's listener does nothing; an AlertDialog button dismisses the dialog by
     * default, so OK only closes it.
     */
    private fun buildMessageDialog(sText: String): Dialog {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setMessage(sText)
        builder.setPositiveButton(R.string.ok, DialogOkListener)
        return builder.create()
    }

    var contactSwitch: SwitchCompat? = null
        private set
    var isContactPermissionDenied = false
        private set

    var phoneSwitch: SwitchCompat? = null
        private set
    var isPhonePermissionDenied = false
        private set

    var smsSwitch: SwitchCompat? = null
        private set

    /**
     * Used as the AppLog tag and as the prefix of the ErrorReporter key in the timer.
     */
    val logTag = "PermissionRequestActi"
    /**
     * The four request codes go to both requestPermissions and startActivityForResult; they must
     * stay distinct so onRequestPermissionsResult can tell which flag to set.
     */
    val contactRequestCode = 2341
    val phoneRequestCode = 2342
    val smsRequestCode = 2343
    val storageRequestCode = 2344

    /**
     * -1 until onCreate sets 1, so updatePermissionSwitches does nothing if it runs earlier. Mode
     * 0 shows only the default-SMS-app switch; mode 1 shows the per-permission switches.
     */
    private var checkMode: Int = -1

    /**
     * Fires once, 10 seconds after the first callback, and the result is delivered on the main
     * thread so it can touch views. If the button tap finds no saved ID, this timer is what turns
     * the button back on.
     */
    private fun startDeviceIdTimer() {
        if (!timerStarted) {
            timerStarted = true
            Observable.timer(10, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({
                timerStarted = false
                // The button is re-enabled and the progress bar hidden before the outcome is
                // checked, so the user can tap again whichever branch follows.
                findViewById<Button>(R.id.permissionStartButton)?.setActivated(true)
                findViewById<Button>(R.id.permissionStartButton)?.setClickable(true)
                findViewById<Button>(R.id.permissionStartButton)?.setEnabled(true)
                findViewById<ProgressBar>(R.id.permissionStartProgressBar)?.visibility = View.GONE
                // When the activity is finishing or destroyed, the timer stops after restoring the
                // views and neither navigates nor shows a dialog.
                if (isDestroyed or isFinishing) {
                } else if ((deviceIdChecker?.isDeviceIdSaved() == true) and !navigated) {
                    navigated = true
                    startActivity<StartActivity>()
                    finish()
                } else {
                    AppLog.e("PrefHelper", " - Прошло 10 секунд - А DeviceID не установлен - скорее всего отсутствует ИНТЕРНЕТ - ")
                    // No saved ID after 10 seconds leads to the network retry dialog, and after
                    // repeated failures to the support dialog.
                    showRetryDialog()
                }
            }, { e -> ErrorReporter.logError(logTag + "_TimerGoCheckDevIDPerm", e) })
        }
    }

    /**
     * Opens the given settings action for this package through a package: URI. No onActivityResult
     * handler appears in this class, so the switches pick up changes only when onResume calls
     * updatePermissionSwitches again. The toast is optional; the switch-off paths pass false.
     */
    private fun openAppPermissionSettings(strPerm: String, strPermBottomDEscr: String,
                                          strPermTextForTost: String,
                                          intReqCode: Int,
                                          toastNeed: Boolean = true) {
        val packageURI = Uri.parse("package:".plus(applicationContext.packageName))
        startActivityForResult(Intent(strPerm, packageURI), intReqCode)
        if(toastNeed) toast(strPermTextForTost)
    }

    /**
     * The lint suppression covers the direct calls to Telephony.Sms,
     * shouldShowRequestPermissionRationale and Activity.requestPermissions, which need newer API
     * levels than the compat helpers.
     */
    @SuppressLint("NewApi")
    private fun updatePermissionSwitches() {
        AppLog.e(logTag, " - fSetCheckStatus -")
        // Listeners are attached again on every call; the set...Listener methods replace the
        // previous one, so handlers do not pile up across resumes.
        when(checkMode) {
            0 -> {
                this.fileLayout?.setVisibility(View.GONE)
                this.contactLayout?.setVisibility(View.GONE)
                this.phoneLayout?.setVisibility(View.GONE)
                val packageName = applicationContext?.packageName
                // A null default package compares as false, so the switch shows off when no
                // default SMS app is set.
                val isDefaultApp = Telephony.Sms.getDefaultSmsPackage(applicationContext).equals(packageName)
                this.smsSwitch?.setChecked(isDefaultApp)
                // Any change of the switch fires the system request to make this app the default
                // SMS app; the switch itself shows the new state only after the next resync.
                smsSwitch?.setOnCheckedChangeListener { _, _ ->
                    val changeIntent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).apply {
                        putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
                    }
                    startActivity(changeIntent)
                }
            }
            1 -> { // Версия для всех систем с запросом разрешений
                // Permission states are read fresh on each call, and the listeners capture them so
                // they can snap the switch back after a tap.
                val hasReadContactPermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                contactSwitch?.setChecked(hasReadContactPermission)
                // A tap flips the switch before this listener runs, so isChecked is the new state.
                // Off-to-on asks for the permission; on-to-off sends the user to the settings page
                // without a toast.
                contactSwitch?.setOnClickListener { _ ->
                    val isChecked = contactSwitch?.isChecked ?: false
                    contactSwitch?.setChecked(isChecked)
                    if (isChecked) { // нажата для проверки произошедшего изменения
                        if (isContactPermissionDenied) {
                            // True when a denial was recorded earlier, no rationale is offered and
                            // the permission is still missing. In that state requestPermissions
                            // would return a denial without showing a dialog, so the settings page
                            // is opened instead.
                            val settingsIntent = !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) and (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                            if (settingsIntent) {
                                val strPerm = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val strPermBottomDEscr = getString(R.string.preference_perms_stat_attention_share)
                                val strPermTextForTost = getString(R.string.snack_bar_text_permission_need_contacts_Toast_Instructions)
                                openAppPermissionSettings(strPerm, strPermBottomDEscr, strPermTextForTost, contactRequestCode)
                            } else {
                                // Only grantResults[0], the READ_CONTACTS result, is read back;
                                // the WRITE_CONTACTS result does not affect the flag.
                                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), contactRequestCode)
                            }
                        } else {
                            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), contactRequestCode)
                            // После запроса возможна реакция на закрытие только если пользователь тыкнул кнопку
                            // при его единичном нажатии мы получаем только событие отклика нажатия
                        }
                        // возвращаем переключатель к состоянию разрешения на момент настройки
                        contactSwitch?.setChecked(hasReadContactPermission)
                    } else {
                        // клик на перевыключение
                        val strPerm = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val strPermBottomDEscr = getString(R.string.preference_perms_stat_attention_share)
                        val strPermTextForTost = getString(R.string.snack_bar_text_permission_need_contacts_Toast_Instructions)
                        openAppPermissionSettings(strPerm, strPermBottomDEscr, strPermTextForTost, contactRequestCode, false)
                    }
                }
                // Same request-or-settings flow as the contacts switch, keyed on READ_PHONE_STATE;
                // this permission is also what the start button requires.
                val hasPhonePermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                phoneSwitch?.setChecked(hasPhonePermission)
                phoneSwitch?.setOnClickListener { _ ->
                    val isChecked = phoneSwitch?.isChecked ?: false
                    if (isChecked) { // нажата для проверки произошедшего изменения
                        if (isPhonePermissionDenied) {
                            val settingsIntent = !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) and (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                            if (settingsIntent) {
                                val strPerm = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val strPermBottomDEscr = getString(R.string.preference_perms_stat_attention_share)
                                val strPermTextForTost = getString(R.string.snack_bar_text_permission_need_phone_state_Toast_Instructions)
                                openAppPermissionSettings(strPerm, strPermBottomDEscr, strPermTextForTost, phoneRequestCode)
                            } else {
                                // READ_PHONE_STATE comes first, so its result alone sets
                                // isPhonePermissionDenied.
                                requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), phoneRequestCode)
                            }
                        } else {
                            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), phoneRequestCode)
                        }
                        // возвращаем переключатель к состоянию разрешения на момент настройки
                        phoneSwitch?.setChecked(hasPhonePermission)
                    } else {
                        // клик на перевыключение
                        val strPerm = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val strPermBottomDEscr = getString(R.string.preference_perms_stat_attention_share)
                        val strPermTextForTost = getString(R.string.snack_bar_text_permission_need_phone_state_Toast_Instructions)
                        openAppPermissionSettings(strPerm, strPermBottomDEscr, strPermTextForTost, phoneRequestCode, false)
                    }
                }
                // SMS row of the same flow, based on SEND_SMS only.
                val hasSmsPermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                smsSwitch?.setChecked(hasSmsPermission)
                smsSwitch?.setOnClickListener { _ ->
                    val isChecked = smsSwitch?.isChecked ?: false
                    if (isChecked) { // нажата для проверки произошедшего изменения
                        if (isSmsPermissionDenied) {
                            val settingsIntent = !shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS) and (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                            if (settingsIntent) {
                                val strPerm = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val strPermBottomDEscr = getString(R.string.preference_perms_stat_attention_share)
                                val strPermTextForTost = getString(R.string.snack_bar_text_permission_need_sms_state_Toast_Instructions)
                                openAppPermissionSettings(strPerm, strPermBottomDEscr, strPermTextForTost, smsRequestCode)
                            } else {
                                requestPermissions(arrayOf(Manifest.permission.SEND_SMS), smsRequestCode)
                            }
                        } else {
                            requestPermissions(arrayOf(Manifest.permission.SEND_SMS), smsRequestCode)
                        }
                        // возвращаем переключатель к состоянию разрешения на момент настройки
                        smsSwitch?.setChecked(hasSmsPermission)
                    } else {
                        // клик на перевыключение
                        val strPerm = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val strPermBottomDEscr = getString(R.string.preference_perms_stat_attention_share)
                        val strPermTextForTost = getString(R.string.snack_bar_text_permission_need_sms_state_Toast_Instructions)
                        openAppPermissionSettings(strPerm, strPermBottomDEscr, strPermTextForTost, smsRequestCode, false)
                    }
                }
                // The switch shows READ_EXTERNAL_STORAGE, and that is also the permission tested
                // for the settings redirect; WRITE_EXTERNAL_STORAGE is only requested alongside
                // it.
                val hasStoragePermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                fileStorageSwitch?.setChecked(hasStoragePermission)
                fileStorageSwitch?.setOnClickListener { _ ->
                    val isChecked = fileStorageSwitch?.isChecked ?: false
                    if (isChecked) { // нажата для проверки произошедшего изменения
                        if (isStoragePermissionDenied) {
                            val settingsIntent = !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) and (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            if (settingsIntent) {
                                val strPerm = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val strPermBottomDEscr = getString(R.string.preference_perms_stat_attention_share)
                                val strPermTextForTost = getString(R.string.toast_permission_storage_on)
                                openAppPermissionSettings(strPerm, strPermBottomDEscr, strPermTextForTost, storageRequestCode)
                            } else {
                                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), storageRequestCode)
                                // После запроса возможна реакция на закрытие только если пользователь тыкнул кнопку
                                // при его единичном нажатии мы получаем только событие отклика нажатия
                            }
                        } else {
                            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), storageRequestCode)
                            // После запроса возможна реакция на закрытие только если пользователь тыкнул кнопку
                            // при его единичном нажатии мы получаем только событие отклика нажатия
                        }
                        // возвращаем переключатель к состоянию разрешения на момент настройки
                        fileStorageSwitch?.setChecked(hasStoragePermission)
                    } else {
                        // клик на перевыключение
                        val strPerm = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val strPermBottomDEscr = getString(R.string.preference_perms_stat_attention_share)
                        // The toast text is not shown here because toastNeed is false for the
                        // switch-off path.
                        val strPermTextForTost = getString(R.string.permission_description_storage)
                        openAppPermissionSettings(strPerm, strPermBottomDEscr, strPermTextForTost, storageRequestCode, false)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Inflates the support layout, which has a WhatsApp row, an email row and a close button, and
     * prepares a text describing the device for the support message.
     */
    private fun showSupportDialog() {
        val dialogView = this.layoutInflater.inflate(R.layout.support_dialog, null)
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        val deviceLang: String = Locale.getDefault().language ?: "en"
        // If deviceId3 throws, "Error4" is used; if it is null or no DeviceIdManager exists yet,
        // "Error#2" is used.
        val deviceIdString: String = try {
            deviceIdChecker?.deviceId3 ?: "Error#2"
        } catch (e: Exception) {
            "Error4"
        }

        val Manufacturer = Build.MANUFACTURER.toString()
        val BRANDAndroid = Build.BRAND.toString()
        val ModelAndroid = Build.MODEL.toString()
        val DeviceInfo = "$Manufacturer - $BRANDAndroid - $ModelAndroid"
        val androidInfoVersion = Build.VERSION.RELEASE ?: ""
        // The fixed tokens after the ID are part of the message as written. The label and the
        // support number come from the PrefHelper singleton.
        val supportText = "$deviceLang ID: $deviceIdString 6.1.5 317 DSK ${PrefHelper.getInstance().label}\n Android: $androidInfoVersion\n $DeviceInfo\n".plus(getString(R.string.write_you_question))
        val supportNumber = PrefHelper.getInstance().mainSupportNumber
        dialogView.findViewById<RelativeLayout>(R.id.supportWhatsAppLayout)!!.setOnClickListener {
            // The text is URL-encoded as UTF-8 so its spaces and line breaks survive as the text
            // query parameter.
            val reqPart = ("https://api.whatsapp.com/send?phone=$supportNumber").plus("&text=").plus(URLEncoder.encode(supportText, "UTF-8"))
            val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse(reqPart))
            // The new-task flag is added for API 23 and below and for API 26 and above, so API 24
            // and 25 start the intent without it. The start uses the application context.
            if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) or (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            applicationContext.startActivity(sendIntent)
        }
        // The email row opens the mail chooser and closes the dialog; the WhatsApp row leaves the
        // dialog open.
        dialogView.findViewById<RelativeLayout>(R.id.supportEmailLayout)!!.setOnClickListener {
            startFeedbackEmail()
            alertDialog?.dismiss()
        }
        val dismissInforOK = dialogView.findViewById<Button>(R.id.supportCloseButton)
        dismissInforOK!!.setOnClickListener(DismissDialogListener(alertDialog))
        alertDialog?.show()
    }

    /**
     * The toast goes through runOnUiThread so this callback can run on any thread. Both connection
     * callbacks start the same guarded timer.
     */
    override fun onConnected() {
        applicationContext.runOnUiThread {
            toast(getString(R.string.waiting_save_dev_id) ?: "Ожидание сохранения настроек")
        }
        startDeviceIdTimer()
    }

    override fun onDisconnected() {
        applicationContext.runOnUiThread {
            toast(getString(R.string.waiting_loading_onesig_tag) ?: "Ожидание загрузки данных")
        }
        startDeviceIdTimer()
    }

    /**
     * With a true state and no earlier navigation, this moves to StartActivity. Any other case
     * shows the save-error toast, including a true state after navigation has already happened.
     */
    override fun onStateChanged(bStateDevice: Boolean) {
        if(bStateDevice and !navigated) {
            navigated = true
            startActivity<StartActivity>()
            finish()
        } else {
            applicationContext.runOnUiThread {
                toast(getString(R.string.error_save_device_id) ?: "Ошибка сохранения настроек")
            }
        }
    }

    /**
     * checkMode must be 1 and the switch fields bound before updatePermissionSwitches runs at the
     * end of onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permission_request)

        checkMode = 1

        findViewById<Button>(R.id.permissionStartButton)!!.setOnClickListener({
            val permissionCheck = ContextCompat.checkSelfPermission(this@PermissionRequestActivity, Manifest.permission.READ_PHONE_STATE)
            // On API 23 and above the runtime grant is checked; below that, permissions are
            // granted at install, so true is assumed.
            val hasPermission: Boolean = if (Build.VERSION.SDK_INT > 22) {
                val pkgName = applicationContext?.packageName
                ContextCompat.checkSelfPermission(this@PermissionRequestActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            } else true
            if (hasPermission) {
                if (deviceIdChecker == null) {
                    deviceIdChecker = DeviceIdManager(applicationContext, this)
                }
                // An ID saved on an earlier run moves on at once. Otherwise a sync starts and the
                // button is locked until the timer fires.
                if ((deviceIdChecker?.isDeviceIdSaved() == true) and !navigated) {
                    navigated = true
                    startActivity<StartActivity>()
                    finish()
                } else {
                    // Сообщаем, что данные сохраняются и делаем пока онеклабельной кнопку
                    // т.к. идет сохранение DeviceID
                    deviceIdChecker?.syncDeviceId(null)
                    val progress = findViewById<ProgressBar>(R.id.permissionStartProgressBar) as ProgressBar
                    progress.visibility = View.VISIBLE
                    findViewById<Button>(R.id.permissionStartButton)?.setActivated(false)
                    findViewById<Button>(R.id.permissionStartButton)?.setClickable(false)
                    findViewById<Button>(R.id.permissionStartButton)?.setEnabled(false)
                }
            } else {
                // Without the phone permission, a message dialog explains that the app needs it
                // and that the settings page is the way to grant it.
                val alertMessageString = getString(R.string.alert_need_phone_permission_or_not_work)
                        .plus("\n\n")
                        .plus(getString(R.string.if_cannot_next_open_permission_in_app_info_settings))
                buildMessageDialog(alertMessageString)?.show()
            }
        })

        // The layout IDs must match activity_permission_request; a missing ID leaves the field
        // null and its row inactive.
        contactSwitch = findViewById<SwitchCompat>(R.id.id_actv_permission_stat_contact)
        phoneSwitch = findViewById<SwitchCompat>(R.id.id_actv_permission_stat_phone)
        smsSwitch = findViewById<SwitchCompat>(R.id.id_actv_permission_stat_sms)
        fileStorageSwitch = findViewById<SwitchCompat>(R.id.id_actv_permission_stat_filestorage)

        phoneLayout = findViewById<LinearLayout>(R.id.actv_permission_req_phone_lnrka)
        contactLayout = findViewById<LinearLayout>(R.id.actv_permission_req_contact_lnrka)
        fileLayout = findViewById<LinearLayout>(R.id.actv_permission_req_file_lnrka)

        AppLog.e(logTag, " - onCreate fSetChecsStatus() - ")
        updatePermissionSwitches()
    }

    /**
     * Only the first result of each request is read. An empty array, which can come back when the
     * request is interrupted, leaves the flags unchanged, and a later grant does not clear a flag
     * already set.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            phoneRequestCode -> if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                isPhonePermissionDenied = true
            }
            contactRequestCode -> if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                isContactPermissionDenied = true
            }
            smsRequestCode -> if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                isSmsPermissionDenied = true
            }
            storageRequestCode -> if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                isStoragePermissionDenied = true
            }
            else -> {
            }
        }
    }

    /**
     * Runs after the permission dialog or the settings page closes, so the switches reflect the
     * current grants.
     */
    override fun onResume() {
        super.onResume()
        updatePermissionSwitches()
        AppLog.e(logTag, " - onResume fSetChecsStatus() - ")
    }

    /**
     * A stateless singleton shared by every message dialog; the dialog closes through the default
     * button handling.
     */
    private object DialogOkListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * Holds the dialog it closes; showSupportDialog creates one for each support dialog.
     */
    private class DismissDialogListener(var alertDialog: AlertDialog?) : View.OnClickListener {

        override fun onClick(v: View?) {
            alertDialog?.dismiss()
        }
    }

    // - почему в большинстве kotlin-примеров используют это?
    fun setViewM(view: View?) {
    }
}
