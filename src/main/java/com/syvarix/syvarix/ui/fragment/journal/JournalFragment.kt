/*
 * Runs the call-journal screen: it asks for the permissions the journal needs, shows the calls in
 * a grouped, expandable list and reacts to per-item actions and bulk SMS sends. JournalPresenter
 * loads the data and reports back through showCalls, showEmpty and hideProgress, while a repeating
 * progress animation runs in the adapter's empty view until one of those callbacks disposes it.
 * Each permission flow (contacts with call log, SEND_SMS, contacts with storage for the vCard) has
 * its own request code, and onRequestPermissionsResult routes every answer by that code. Other
 * code posts per-item actions into static subjects in the companion; the fragment subscribes to
 * them in onResume and drops them in onStop. A bulk send copies the adapter's selection, opens the
 * pattern picker and, when the chosen text comes back in onActivityResult, sends one SMS for each
 * copied call.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.provider.CallLog
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.android.gms.analytics.HitBuilders
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.syvarix.syvarix.R
import com.syvarix.syvarix.SyvaRixApp
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.data.calls.JournalItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.WhatsappAccessibilityService
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import com.syvarix.syvarix.utils.ServiceChecker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.PermissionChecker
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SmsSender
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Implements JournalView for JournalPresenter, which is built with this fragment in onViewCreated,
 * so the overridden show and hide methods below are the presenter's callbacks.
 */
class JournalFragment : Fragment(), JournalView {
    /**
     * Set by newInstance or, after the system recreates the fragment, in onCreate. It is used only
     * in onViewCreated; when it is null no toolbar is built, contactsButton stays null and every
     * call made through it is skipped.
     */
    var toolbarController : MainActivity2? = null
    /**
     * This class never assigns it; it only dismisses it in onStop.
     */
    var appDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * The three denied flags become true when a permission result reports a denial and are never
     * reset here. requestPermission and the SMS alert read them to choose between asking again and
     * opening app settings.
     */
    private var contactsPermissionDenied = false
    private var storagePermissionDenied = false
    private var smsPermissionDenied = false
    /**
     * Starts from the stored preference and is flipped by the toolbar toggle or setShowContact;
     * its value is passed to every loadJournal call, but this class never writes it back to
     * PrefHelper.
     */
    private var showContact = false
    /**
     * Kept so that updateContactsState can tell whether the prompt is already showing and onStop
     * can dismiss it.
     */
    private var accessibilityDialog: android.app.AlertDialog? = null

    /**
     * Every result is routed by these codes. accessibilityRequestCode comes back from the settings
     * screen opened by openAppSettingsWithToast, and smsRequestCode serves both the SEND_SMS
     * request and the app-settings screen opened by openAppSettings.
     */
    private val readContactsRequestCode = 1112
    private val accessibilityRequestCode = 1113
    private val writeContactsRequestCode = 4564
    private val storageRequestCode = 4566
    private val smsRequestCode = 45457

    private var contactsButton: ImageButton? = null
    /**
     * Only one progress dialog is kept: the action subscriber dismisses the previous one before it
     * shows a new one.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Detached in uploadProfile before a new helper is made, so a rebuilt adapter never ends up
     * with two swipe helpers on the same RecyclerView.
     */
    private var simpleSwipeCallBack: ItemTouchHelper? = null

    /**
     * Root view saved in onViewCreated. uploadProfile and the snackbar read it, so they must not
     * run earlier, or the lateinit access throws UninitializedPropertyAccessException.
     */
    lateinit var viewM: View

    /**
     * onResume replaces it with a new instance and onStop clears it, so its subscriptions live
     * only while the fragment is resumed.
     */
    private var disposables = CompositeDisposable()
    /**
     * The progress-animation ticker. Only one is kept; startProgressAnimation and the show
     * callbacks dispose it.
     */
    private var loadingDisposable: Disposable? = null
    /**
     * Adapter positions to expand after the next showCalls. It starts with 0, so the first group
     * opens on the first load. onItemSelected appends to it, and onItemDeselected removes the
     * first matching entry.
     */
    private var expandedPositions = mutableListOf(0)
    /**
     * A copy of the adapter's selection taken just before the pattern picker opens. It is needed
     * because onStop clears journalAdapter.selectedItems while the picker is in front, and
     * sendSmsFromPattern reads only this copy.
     */
    private var selectedCalls : MutableMap<String, CallLogItem> = mutableMapOf()
    private val patternRequestCode = 11141

    /**
     * Null until uploadProfile runs, which happens only once contacts access is confirmed. Every
     * use goes through a safe call, so actions before that are skipped.
     */
    var journalAdapter: JournalAdapter? = null
        private set

    private var journalOpenCount = 0
    var presenter: JournalPresenter? = null
        private set

    /**
     * Both builders are kept so that updateContactsState can check whether their dialogs are
     * showing and onStop can dismiss them. A later alert replaces the earlier reference.
     */
    private var permissionAlert: AlertDialogBuilder?  = null
    private var vcardAlert: AlertDialogBuilder?  = null


    /**
     * Implemented as an anonymous object in uploadProfile and handed to JournalAdapter. Selection
     * calls track expandedPositions, the menu call shows the per-item menu, and the change-type,
     * mass-send and close calls start those flows here.
     */
    interface JournalItemListener {
        fun onItemSelected(position: Int)
        fun onItemDeselected(position: Int)
        fun onShowJournalMenu(entry: JournalCallEntry, position: Int)
        fun onChangeTypeRequested(position: Int)
        fun onMassSendRequested()
        fun onClose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (toolbarController == null) toolbarController = activity as? MainActivity2
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { return inflater.inflate(R.layout.fragment_journal, container, false) }

    /**
     * Works in order: analytics hit, presenter, toolbar with the contacts toggle, then the
     * permission checks. The journal itself is loaded later in onResume, which runs after this
     * method, so the presenter already exists by then.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        journalOpenCount = PrefHelper.getInstance().getOpenJournalCount() + 1

        // Sends a screen-view hit named after this class through the application-wide tracker.
        val application = activity?.application as SyvaRixApp
        val jFragment = application.mTracker
        jFragment.setScreenName(JournalFragment::class.java.simpleName)
        jFragment.setAppId(activity?.applicationInfo?.packageName)
        jFragment.send(HitBuilders.ScreenViewBuilder().build())

        viewM = view
        presenter = JournalPresenter(this)

        showContact = PrefHelper.getInstance().isShowContacts()

        contactsButton = toolbarController?.createToolbar(R.string.main_menu_journal, true)?.findViewById(R.id.rightButton)
        contactsButton?.visibility = View.VISIBLE
        contactsButton?.setImageResource(R.drawable.journal_contacts_set)
        // The button's selected state is kept equal to !showContact: it starts that way here and
        // is inverted together with showContact on each tap.
        contactsButton?.isSelected = !showContact
        // Toggles between known and unknown numbers. The list is emptied and the progress
        // animation restarted before the reload. The button stays unclickable until showCalls,
        // showEmpty or hideProgress makes it clickable again, which keeps a second tap from
        // starting an overlapping load; without call-log access no load starts and it stays
        // clickable.
        contactsButton?.setOnClickListener { view ->
            showContact = !showContact
            // Emptying the list makes the adapter show its empty view again, which holds the
            // progress bar and text that the animation and the show callbacks change.
            journalAdapter?.replaceData(mutableListOf<MultiItemEntity>())

            startProgressAnimation()

            val canLoadJournal = PermissionChecker(context!!).canReadCallLog()
            if(canLoadJournal){
                presenter?.loadJournal(activity!!, showContact)
            }else{
                AppLog.logger.info("SetEventSeeForOldCall", " - Journal FRG ошибка imgBtnContact on - presenter?.loadJournal, требуется доступ к журналу - ")
                hideProgress()
            }

            // The new list has different groups, so expansion goes back to the first group only.
            expandedPositions.clear()
            expandedPositions.add(0)

            view.isSelected = !view.isSelected
            view.isClickable = !canLoadJournal

            // Selections refer to rows of the list just emptied, so they are dropped.
            journalAdapter?.selectedItems?.clear()

            activity?.let {
                val tRes = if(showContact){
                    getString(R.string.journal_show_know_numbers)
                }else{
                    getString(R.string.journal_show_unknow_numbers)
                }

                it.toast(tRes)
            }
        }

        toolbarController?.setTabPosition(MainMenuAdapter.journalType)

        // True only when access is already granted. Otherwise a request is now pending, and
        // onRequestPermissionsResult calls uploadProfile once it is granted.
        if (checkContactsPermission()) {
            uploadProfile()
        }

        checkSmsPermission()

        // The true argument lets the vCard check open its permission alert. Calls made after a
        // permission result pass false, so the user is not asked twice.
        checkAndIfNeedGenerateVCard(true)
    }
    
    /**
     * Returns true without asking on API 22 and lower, where permissions are granted at install,
     * or when both READ_CONTACTS and READ_CALL_LOG are granted. A false result means a request
     * with readContactsRequestCode has just been sent.
     */
    private fun checkContactsPermission(): Boolean {
        try {
            if (Build.VERSION.SDK_INT <= 22 || ((ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED))) {
                return true
            } else {
                AppLog.logger.info("lgtg_AiD", "req PERMISSION_READ_CONTACTS")
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG), readContactsRequestCode)
            }
        } catch (e: IOException) {
            AppLog.logger.info("lgtg_AiD", "catch exp  req PERMISSION_READ_CONTACTS")
            e.printStackTrace()
        } finally {
            AppLog.logger.info("lgtg_AiD", "finally req PERMISSION_READ_CONTACTS")
        }
        return false
    }

    /**
     * Dispatches on the request code. grantResults can be empty when the request was interrupted,
     * so each branch checks its bounds before reading.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == smsRequestCode) {
            // -1 is PackageManager.PERMISSION_DENIED.
            if ( (grantResults.isNotEmpty()) && (grantResults[0] == (-1)) ) {
                smsPermissionDenied = true

                // After a denial, a false rationale means the system dialog will not appear again,
                // so the app-settings screen is opened instead.
                if(!shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    openAppSettings(smsRequestCode)
                }
            }
        } else if (requestCode == readContactsRequestCode) {
            // Only index 0 is read. Every request made with this code lists READ_CONTACTS first,
            // so the READ_CALL_LOG answer does not decide this branch.
            if (grantResults.isNotEmpty()  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLog.logger.debug("ReqPerm", "req PERMISSION_READ_CONTACTS Granted ")
                uploadProfile()
            } else {
                AppLog.logger.debug("ReqPerm", "req PERMISSION_READ_CONTACTS Denied ")
                contactsPermissionDenied = true
                showContactsPermissionSnackbar()
            }
        } else if (requestCode == storageRequestCode) {
            // Looked up by name because requestPermission asks for four permissions at once. With
            // [READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE] the
            // index is 3; if the permission is absent, indexOf gives -1, which is outside the
            // indices, and the flag is left unchanged.
            val storageIndex = permissions.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if ( (storageIndex in grantResults.indices) && (grantResults[storageIndex] == (-1 )) ) {
                storagePermissionDenied = true
            }

            // True when the system would still show its rationale, meaning the permission was
            // denied but can be requested again.
            val bNeverAskCntct = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val bCntct = (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            val bStorage = (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

            // The first three cases only re-run the vCard check without an alert, which generates
            // the file if all four permissions are now granted. Only the last case, with no
            // rationale, no recorded denial and storage still missing, sends the user to app
            // settings.
            if(bNeverAskCntct){
                checkAndIfNeedGenerateVCard(false)
            }else if (storagePermissionDenied) {
                checkAndIfNeedGenerateVCard(false)
            } else if(bCntct && bStorage) {
                checkAndIfNeedGenerateVCard(false)
            } else {
                val str = this.getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions)
                openPermissionSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, str, requestCode, true)
            }
        } else if (requestCode == writeContactsRequestCode) {
            // Same lookup by name as the storage branch, for WRITE_CONTACTS in the four-permission
            // request.
            val writeIndex = permissions.indexOf(Manifest.permission.WRITE_CONTACTS)
            if ( (writeIndex in grantResults.indices) && (grantResults[writeIndex] == (-1 )) ) {
                contactsPermissionDenied = true
            }

            val bNeverAskWrCntct = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)

            // With a rationale available or a recorded denial, the vCard check runs again quietly.
            // Otherwise app settings are opened with an instruction toast.
            if(bNeverAskWrCntct) {
                checkAndIfNeedGenerateVCard(false)
            } else if (!contactsPermissionDenied) {
                val str = this.getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions)
                openPermissionSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, str, requestCode, true)
            }else {
                checkAndIfNeedGenerateVCard(false)
            }
        }
    }


    /**
     * Runs only on API 23 and higher, where runtime permissions and the battery-optimization query
     * exist. At most one of the two alerts is shown per call: the SMS alert when SEND_SMS is
     * missing and not opted out, otherwise the whitelist alert.
     */
    private fun checkSmsPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            val bPermSendSms = (ContextCompat.checkSelfPermission(context!!, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)

            val patternPref = PrefHelper.getInstance()
            val key = PrefHelper.Key.KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG

            if(!bPermSendSms && !(patternPref.getBoolean(key)) ){

                val sMessage =  getString(R.string.alert_message_need_perm_send_sms)
                fAlertShowbFastSendHelper(sMessage, key)

                if (!isIgnoringBatteryOptimizations()){
                    NotificationUtil(context!!).showBatteryIgnoreNotification()
                }
            } else if (!isIgnoringBatteryOptimizations()){
                val notificationUtil = NotificationUtil(context!!)
                notificationUtil.showBatteryIgnoreNotification()
                // Defaults to true, so the whitelist alert keeps appearing until its checkbox is
                // ticked on the negative button.
                val showAlertWhite = PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_NEED_SHOW_ALERT_WHITELIST)
                if (showAlertWhite){
                    // Throws when the fragment has no context instead of showing an alert without
                    // text.
                    val message = context?.getString(R.string.snack_bar_text_permission_need_battery_ignor) ?: throw NullPointerException()
                    fAlertShowWhiteList(message)
                }
            }
        }
    }

    /**
     * Both context casts need the host to be a MainActivity; otherwise they throw
     * ClassCastException.
     */
    private fun fAlertShowWhiteList(strText: String) {
        val inflater = (context as MainActivity).layoutInflater
        val dialogView = inflater.inflate(R.layout.messenger_alert, null, false)
        dialogView.findViewById<TextView>(R.id.tvWarningRecommendationText).text = strText

        val title =  dialogView.findViewById<TextView>(R.id.tvTitle)
        title.visibility = View.GONE

        val builder = AlertDialogBuilder(context as MainActivity)
        builder.customView(dialogView)

        builder.positiveButton(R.string.permission_allow) {
            val sdkInd =  Build.VERSION.SDK_INT
            // Falls back to the general battery settings and then to the system settings
            try{
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context!!.packageName}"))
                // Activities started from the application context need FLAG_ACTIVITY_NEW_TASK. The
                // flag is added on API 23 and lower and on API 28 and higher, and left off on 24
                // to 27.
                if(sdkInd <= Build.VERSION_CODES.M || sdkInd >= Build.VERSION_CODES.P){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.applicationContext?.startActivity(intent)
            }catch(e0: ActivityNotFoundException){
                try{
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    if(sdkInd <= Build.VERSION_CODES.M || sdkInd >= Build.VERSION_CODES.P){
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context?.applicationContext?.startActivity(intent)
                    Toast.makeText(context, context?.getString(R.string.activity_not_found_battery_ignore_alert), Toast.LENGTH_LONG).show()
                }
                catch(e: ActivityNotFoundException){
                    val intent = Intent(Settings.ACTION_SETTINGS)
                    if(sdkInd <= Build.VERSION_CODES.M || sdkInd >= Build.VERSION_CODES.P){
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context?.applicationContext?.startActivity(intent)
                    Toast.makeText(context, context?.getString(R.string.activity_not_found_battery_ignore), Toast.LENGTH_LONG).show()
                }
            }

            val notificationUtil = NotificationUtil(context!!)
            notificationUtil.cancelNotification(505602)


        }
        // Only a ticked checkbox stops future whitelist alerts; an unticked one leaves the
        // preference unchanged, so the alert returns on a later check.
        builder.negativeButton(R.string.get_premium_buy_later) {
            val checkBox = dialogView.findViewById<CheckBox>(R.id.messenger_checkbox)
            if(checkBox.isChecked){
                val prefHelper = PrefHelper.getInstance()
                prefHelper.setBooleanValue(PrefHelper.Key.KEY_NEED_SHOW_ALERT_WHITELIST, false)
            }
        }
        // Replaces any earlier builder reference, so onStop and updateContactsState see only the
        // most recent permission alert.
        permissionAlert = builder
        permissionAlert?.show()

    }


    /**
     * Asks for SEND_SMS. key is the opt-out preference that checkSmsPermission reads before
     * showing this alert again.
     */
    private fun fAlertShowbFastSendHelper(strText: String, key: PrefHelper.Key) {
        val inflater = (context as MainActivity).layoutInflater
        val dialogView = inflater.inflate(R.layout.messenger_alert, null, false)
        dialogView.findViewById<TextView>(R.id.tvWarningRecommendationText).text = strText

        val title =  dialogView.findViewById<TextView>(R.id.tvTitle)
        title.visibility = View.GONE

        val builder = AlertDialogBuilder(context as MainActivity)
        builder.customView(dialogView)

        builder.positiveButton(R.string.permission_allow) {
            // Without an earlier denial the system dialog is requested directly. After a denial it
            // is requested again only when a rationale is available or the permission has since
            // been granted; otherwise the system would not show it, so app settings open.
            if (smsPermissionDenied) {
                val bNeverAsk = shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
                val bSendSms = (ContextCompat.checkSelfPermission(context!!, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
                if (bNeverAsk || bSendSms ) {
                    requestPermissions(arrayOf(Manifest.permission.SEND_SMS), smsRequestCode)
                } else {
                    openAppSettings(smsRequestCode)
                }
            }else{
                requestPermissions(arrayOf(Manifest.permission.SEND_SMS), smsRequestCode)
            }


        }
        builder.negativeButton(R.string.get_premium_buy_later) {
            val checkBox = dialogView.findViewById<CheckBox>(R.id.messenger_checkbox)

            // Writes true for key only when ticked, which makes checkSmsPermission skip this alert
            // from then on.
            if (checkBox.isChecked) {
                val prefHelper = PrefHelper.getInstance()
                prefHelper.setBooleanValue(key, checkBox.isChecked)
            }
        }
        permissionAlert = builder
        permissionAlert?.show()
    }


    /**
     * Shows the accessibility prompt only when SendLimitChecker.isSmsEnabled, no other dialog of
     * this fragment is showing, the preference still asks for the check and the service is not
     * enabled. This keeps prompts from stacking over each other.
     */
    private fun updateContactsState() {
        val needCheckAccessibility = SendLimitChecker.isSmsEnabled

        val vcardDialogActive = vcardAlert?.dialog?.isShowing == true
        val permissionDialogActive = permissionAlert?.dialog?.isShowing == true

        val anyDialogOpen = vcardDialogActive || permissionDialogActive || (accessibilityDialog?.isShowing == true)

        if(needCheckAccessibility && !anyDialogOpen && PrefHelper.getInstance().isAccessibilityCheckNeeded()) {
            val checker = ServiceChecker()
            if(!checker.isServiceEnabled(context!!, WhatsappAccessibilityService::class.java)){

                // The literal texts are used only when the context cannot supply the string
                // resources.
                val needTitle = context?.getString(R.string.need_on_accebility) ?: "Включите \"специальную возможность\""
                val needDetail: String = context?.getString(R.string.instruction_for_get_number_accebility) ?:
                "Для определения номера звонящего, \nтипа звонка и возможности автоматической отправки сообщения через мессенджер, \n" +
                        "требуется включить \"Специальную возможность\"\n\nКАК ВКЛЮЧИТЬ:\n" +
                        "✅ Нажмите ниже \"включить\". Если откроется окно настроек, смотрите пункт ниже. Если окно настроек не появится, откройте настройки телефона - \"другие, прочие настройки\" или Спец. возможность. \n" +
                        "✅ Найдите раздел \"Установленные службы\" / \"СМС-Визитка\"\n" +
                        "✅ Включите спец. возможность\n" +
                        "✔ Готово!"
                // A one-element holder that both button listeners read to find the checkbox in the
                // inflated view.
                val viewDialog = arrayOfNulls<View>(1)
                viewDialog[0] =  (context as MainActivity).layoutInflater.inflate(R.layout.alert_accebility_need_on, null, false)
                viewDialog[0]?.findViewById<TextView>(R.id.tvAccessibilityTitle)?.text = needTitle
                viewDialog[0]?.findViewById<TextView>(R.id.tvAccessibilityInstruction)?.text = needDetail
                // The checkbox starts at the stored preference, and either button writes its state
                // back, so unticking it stops later prompts.
                viewDialog[0]?.findViewById<CheckBox>(R.id.cbAccessibilityCheck)?.isChecked = PrefHelper.getInstance().isAccessibilityCheckNeeded()

                accessibilityDialog = android.app.AlertDialog.Builder(context)
                        .setView(viewDialog[0])
                        .setCancelable(true)
                        .setNegativeButton(this@JournalFragment.context?.getString(R.string.get_premium_buy_later))
                        { dialog, which ->
                            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_STATE_SETTINGS_NEED_CHECK_ACCEBILITY,
                                    viewDialog[0]?.findViewById<CheckBox>(R.id.cbAccessibilityCheck)?.isChecked == true)
                            dialog.dismiss()
                        }
                        .setPositiveButton(this@JournalFragment.context?.getString(R.string.prosto_on))
                        { dialog, which ->
                            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_STATE_SETTINGS_NEED_CHECK_ACCEBILITY,
                                    (viewDialog[0]?.findViewById<CheckBox>(R.id.cbAccessibilityCheck)?.isChecked
                                            ?: viewDialog[0]?.findViewById<CheckBox>(R.id.cbAccessibilityCheck)?.isChecked == true))
                            dialog.dismiss()
                            openAccessibilitySettings()
                        }.create()
                accessibilityDialog?.show()
            }
        }
    }


    /**
     * Only two codes are handled here. Screens opened by openAppSettings with smsRequestCode
     * return without any action, and openPermissionSettings starts through the activity, so its
     * results never reach this method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLog.logger.info(logTag,"onActivityResult = data ${data?.extras}")

        if (requestCode == accessibilityRequestCode) {
            // Coming back from app settings re-checks READ_CONTACTS and, if it was granted,
            // rebuilds the list.
            checkContactsPermissionAndLoad()
        } else if(requestCode == patternRequestCode){
            // The picker's chosen text comes back in the resultMessage extra; a cancelled picker
            // or missing data sends nothing.
            if( resultCode == Activity.RESULT_OK && data != null){
                val messageText = data.getStringExtra("resultMessage")
                AppLog.logger.info(logTag,"message text = ${messageText}")
                sendSmsFromPattern(context!!, messageText)
            }
        }
    }

    /**
     * Builds one SmsMessage2 per copied call, with the number as tag, the contact name as title,
     * the call time and the message text followed by the configured contact text. When that
     * configured text is null, nothing is sent and a notification about the empty SMS pattern is
     * shown instead.
     */
    private fun sendSmsFromPattern(context: Context, msgPattern: String?) {

        AppLog.logger.info(logTag,"fSendSmsFromPattern mtb size =${journalAdapter?.selectedItems?.size}")

        val temlatePart = ConfigUtil.instance.getConfig()?.getContactText(PatternUtil.PatternType.smsType)

        if(temlatePart != null){
            val jItemEntry    = temlatePart

            selectedCalls.forEach { entry ->
                val msg = SmsMessage2()
                val callLogItem = entry.value
                // Any text other than the empty string, null included, takes this branch and is
                // used as given. The empty string falls back to the stored pattern for the call's
                // type.
                if(msgPattern !=""){
                    msg.tag = callLogItem.number
                    msg.title = callLogItem.contactName
                    msg.timestamp = callLogItem.timestamp
                    msg.category = msgPattern
                    msg.category = msg.category + jItemEntry
                }else{
                    try{
                        // Without a chosen text the pattern for the call type is used
                        val jCntPat = PatternUtil.instance.loadPattern(callLogItem.type)
                        jCntPat.subscribe { pattern ->
                            msg.tag = callLogItem.number
                            msg.title = callLogItem.contactName
                            msg.timestamp = callLogItem.timestamp
                            msg.category = pattern!!.text + jItemEntry
                        }
                    }catch (e: Exception){
                        ErrorReporter.logError(logTag + ".sendSms", e)
                        val res = when {
                                    callLogItem.type == CallLog.Calls.INCOMING_TYPE -> context.getString(R.string.error_send_template_incoming_ot)
                                    callLogItem.type == CallLog.Calls.OUTGOING_TYPE -> context.getString(R.string.error_send_template_outgoing_ot)
                                    callLogItem.type == CallLogItem.code -> context.getString(R.string.error_send_template_outgoing_answ_ot)
                                    else -> context.getString(R.string.error_send_template_missed_ot)
                                }
                        context.toast(res)
                        return@forEach
                    }
                }


                    val sender = SmsSender(context)
                    // The send is started but not awaited; failures are only printed.
                    sender.sendSms(msg).subscribe({ }, { it.printStackTrace() })
                    AppLog.logger.info("JournalAdapter", "Смс отправлена на - " + entry.value.number)

            }

            val resourses = context.resources
            // The count is the size of the copied selection and appears before any send finishes.
            Toast.makeText(context,  resourses.getString(R.string.sms_mass_send_count_sending_info, selectedCalls.size), Toast.LENGTH_LONG).show()


            try{
                // Clears both selections and closes selection mode. The adapter's onClose
                // re-attaches the fragment, which rebuilds the view and reloads the list.
                selectedCalls.clear()
                journalAdapter?.selectedItems?.clear()
                journalAdapter?.journalItemHelper?.onClose()
            }catch (e: Exception){
                FirebaseCrashlytics.getInstance().recordException(Exception("Send SMS Mass with Pattenr" + e.message))
            }

        }else{
            NotificationUtil(context).createEmptyPatternsNotification(null, PatternUtil.PatternType.smsType)
        }
    }

    /**
     * Drops everything tied to the visible list: the popup, the rows, the selection, the subject
     * subscriptions and the open dialogs. onResume loads the journal again, and because the
     * selection is cleared here, startSelectPatternActivity copies it beforehand.
     */
    override fun onStop() {
        super.onStop()

        journalAdapter?.popupMenu?.dismiss()
        journalAdapter?.replaceData(emptyList())
        journalAdapter?.selectedItems?.clear()
        disposables.clear()
        permissionAlert?.dismiss()
        vcardAlert?.dismiss()
        accessibilityDialog?.dismiss()
        appDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()

        // A new container for this resume cycle. onStop clears the previous one.
        disposables = CompositeDisposable()

        // Without call-log access nothing loads, and the list keeps whatever empty state it has.
        if(PermissionChecker(context!!).canReadCallLog()){
            presenter?.loadJournal(activity!!,showContact)
        }else{
            AppLog.logger.info("SetEventSeeForOldCall", " - Journal FRG ошибка presenter?.loadJournal, требуется доступ к журналу - ")
        }

        journalAdapter?.expandEnabled = true

        // actionSubject is static and does not replay events, so any action posted before this
        // subscription or after onStop is lost. Each action first refreshes the default
        // notification and then updates the row at the posted adapter position.
        disposables.add(actionSubject.subscribe({ triple ->
                AppLog.logger.info(logTag, "---- create Default Notif in JournalFragment OnResume ----")

                AppLog.logger.info("Test_perfomance", " - JournalFragment OnResume  - createDefaultNotification - CallLogUtil - getCallsCount - ")
                val ntfUtil = NotificationUtil(context!!)
                ntfUtil.createDefaultNotification()

                when(triple.first){
                    // Events with this tag carry the message to send. No companion post method
                    // builds them; they arrive through getActionSubject.
                    progressDialogTag->{
                        val message = triple.second
                        val position = triple.third
                        // Sends the message after a short delay while the progress dialog is shown
                        val sendDisposable = Observable.interval(1500, TimeUnit.MILLISECONDS)
                                .take(1)
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap { SmsSender(context!!).sendSms(message!!) }
                                .subscribe({
                                    journalAdapter?.updateItemStatus(position)
                                    // Finds the group header that owns the row and refreshes its
                                    // counter with the presenter's summary for that group.
                                    val parentPosition = journalAdapter?.getParentPosition(journalAdapter?.getItem(position)!!)
                                    journalAdapter?.updateHeaderCounter(position, presenter?.getGroupSummary(context!!, parentPosition!!))
                                    progressDialog?.dismiss()
                                }, { e ->
                                    progressDialog?.dismiss()
                                    e?.printStackTrace()
                                })
                        progressDialog?.dismiss()
                        progressDialog = ProgressDialog.show(context,
                                getString(R.string.journal_fragment_pop_menu_title),
                                getString(R.string.journal_fragment_pop_menu_description),
                                true, true, DialogInterface.OnCancelListener { sendDisposable.dispose() })
                    }
                    blockNumberTag->{
                        val position = triple.third
                        // Blocking, unblocking and type change each set the row status and text
                        // the same way and then refresh the group counter: blockNumber sets
                        // statusNone with the blocking-error text, unBlockNumber sets
                        // statusPending, and changeType sets statusNone with the cancel-error
                        // text.
                        journalAdapter?.updateItemStatus(position, EventLogger.statusNone, getString(R.string.event_error_blocking))
                        val parentPosition = journalAdapter?.getParentPosition(journalAdapter?.getItem(position)!!)
                        journalAdapter?.updateHeaderCounter(position, presenter?.getGroupSummary(context!!, parentPosition!!))
                    }
                    unBlockNumberTag->{
                        val position = triple.third
                        journalAdapter?.updateItemStatus(position, EventLogger.statusPending)
                        val parentPosition = journalAdapter?.getParentPosition(journalAdapter?.getItem(position)!!)
                        journalAdapter?.updateHeaderCounter(position, presenter?.getGroupSummary(context!!, parentPosition!!))
                    }
                    changeTypeTag->{
                        val position = triple.third
                        journalAdapter?.updateItemStatus(position, EventLogger.statusNone, getString(R.string.event_error_cancel))
                        val parentPosition = journalAdapter?.getParentPosition(journalAdapter?.getItem(position)!!)
                        journalAdapter?.updateHeaderCounter(position, presenter?.getGroupSummary(context!!, parentPosition!!))
                    }
                }

            }, { it.printStackTrace() })
        )

        // refreshSubject events are taken in the same cycle and are dropped the same way after
        // onStop.
        disposables.add(
                refreshSubject
                        .subscribe({ tag->
                            when(tag){
                                notAllowedDialogTag->{

                                }
                            }
                        }, { it.printStackTrace() })
        )

        val prefHelper = PrefHelper.getInstance()
        // Counts resumes only while vCard generation is on, the config is loaded and there is no
        // active subscription. For example, a stored count of 2 becomes 3, which is above 2, so
        // both counters are reset to "0" and the alert is shown; this happens on every third
        // counted resume.
        if((prefHelper.isVcardGenerateEnabled())){
            val configLimit = ConfigUtil.instance.getConfig()
            if(configLimit != null){
                if(!configLimit.hasAnyActiveSubscription()){
                    val iCountLook = prefHelper.getOpenJournalCount() + 1
                    prefHelper.setOpenJournalCount("${iCountLook}")
                    if((iCountLook) > 2){
                        prefHelper.setStringValue(PrefHelper.Key.KEY_COUNT_OPENJRNL, "0")
                        prefHelper.setOpenJournalCount("${0}")
                        activity?.alert {  }?.show()
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Shows an alert when the app's notifications are turned off.
            if (!NotificationManagerCompat.from(context!!).areNotificationsEnabled()) {
                context!!.alert {
                }.show()
            }
        }

        // Runs last so that a permission or vCard alert opened in onViewCreated is already showing
        // and holds back the accessibility prompt.
        updateContactsState()
    }

    override fun onDestroy() {
        super<Fragment>.onDestroy()
        // The presenter is cleared and the animation stopped for good; onStop has already cleared
        // the subject subscriptions.
        presenter?.clear()
        loadingDisposable?.dispose()
    }

    /**
     * Stops the animation and re-enables the contacts toggle so that the user can retry, then
     * reports the failure with a long toast.
     */
    fun showLoadError() {
        loadingDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }

        contactsButton?.isClickable = true

        activity?.longToast(getString(R.string.error_loading_journal))
    }

    /**
     * The ticker must be disposed first, because each tick sets the bar visible again and would
     * undo the hiding below.
     */
    override fun hideProgress() {
        // An empty result: the progress stops and the contacts toggle works again; the empty text stays hidden.
        loadingDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        contactsButton?.isClickable = true
        (journalAdapter?.emptyView?.findViewById<ProgressBar>(R.id.progressBar))?.visibility = View.GONE
    }

    /**
     * The list is empty, so the progress bar is hidden and the empty text shown. expandedPositions
     * is cleared, so a later showCalls expands nothing until positions are added again, as the
     * toggle does.
     */
    override fun showEmpty() {
        loadingDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }

        contactsButton?.isClickable = true

        (journalAdapter?.emptyView?.findViewById<ProgressBar>(R.id.progressBar))?.visibility = View.GONE
        (journalAdapter?.emptyView?.findViewById<TextView>(R.id.emptyTextView))?.visibility = View.VISIBLE

        expandedPositions.clear()

        resetJournalState()

    }

    /**
     * Replaces the rows, then posts one expand for each remembered position, 200 ms later.
     * Handler() binds to the calling thread's looper, so this callback has to run on a thread that
     * has one, such as the main thread.
     */
    override fun showCalls(list: List<JournalItem>) {
        AppLog.logger.info("Test_perfomance", " - JournalFragment -update start - ")

        loadingDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }

        journalAdapter?.replaceData(list)

        for (position in expandedPositions) {
            Handler().postDelayed({
                journalAdapter?.expand(position)
            }, 200)
        }

        contactsButton?.isClickable = true


        AppLog.logger.info("Test_perfomance", " - JournalFragment -update end - ")

        resetJournalState()

    }

    /**
     * Builds a new adapter on every call, bound to the RecyclerView with the progress layout as
     * its empty view, and then starts the animation. It does not load data: the rows arrive when
     * loadJournal, from onResume or the toggle, ends in showCalls. It is called from
     * onViewCreated, from the contacts permission result and from checkContactsPermissionAndLoad.
     */
    fun uploadProfile() {

        journalAdapter = JournalAdapter(ArrayList<MultiItemEntity>(), object : JournalItemListener {
            override fun onItemSelected(position: Int) {
                // Rows opened by the user are remembered, so the next showCalls opens them again.
                expandedPositions.add(position)
            }

            override fun onItemDeselected(position: Int) {
                expandedPositions.remove(position)
            }

            override fun onShowJournalMenu(entry: JournalCallEntry, position: Int) {
                // Every open menu is dismissed first, so only one is shown. The cast assumes every
                // child fragment is a JournalItemMenuFragment; any other kind would throw
                // ClassCastException.
                for (fragment in childFragmentManager.fragments) {
                    (fragment as JournalItemMenuFragment).dismiss()
                }
                JournalItemMenuFragment.newInstance(entry, position).show(childFragmentManager)
            }

            override fun onChangeTypeRequested(position: Int) {
                // Goes through the static subject, so the change is handled by the onResume
                // subscriber and is lost when the fragment is not resumed.
                postChangeType(position)
            }

            override fun onMassSendRequested() {

                // The selection is copied there before the picker opens, because onStop will clear
                // it.
                startSelectPatternActivity()
            }

            override fun onClose() {
                // Re-attaching the fragment reloads the journal
                fragmentManager?.beginTransaction()
                        ?.detach(this@JournalFragment)
                        ?.attach(this@JournalFragment)
                        ?.commit()
            }
        })
        journalAdapter?.bindToRecyclerView(viewM.findViewById(R.id.journal_recyclerview))
        journalAdapter?.setEmptyView(R.layout.progress_layout)

        viewM.findViewById<RecyclerView>(R.id.journal_recyclerview)?.layoutManager = LinearLayoutManager(context)
        viewM.findViewById<RecyclerView>(R.id.journal_recyclerview)?.adapter = journalAdapter

        // Detaches the helper from a previous uploadProfile call; a new one is made only when the
        // stored swipe setting is the string "1".
        simpleSwipeCallBack?.attachToRecyclerView(null)
        if(PrefHelper.getInstance().getSwipeEnabled() == "1"){
            simpleSwipeCallBack = ItemTouchHelper(SwipeGestureCallback(journalAdapter))
            simpleSwipeCallBack!!.attachToRecyclerView(viewM.findViewById(R.id.journal_recyclerview))
        }

        startProgressAnimation()
    }



    private fun startProgressAnimation() {
        // Every 100 ms the bar advances by 5 and wraps at 100, so one sweep takes 20 ticks, about
        // 2 seconds. A new call disposes and replaces loadingDisposable, and the show* callbacks dispose it.
        loadingDisposable?.dispose()
        loadingDisposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val progressBar = journalAdapter?.emptyView?.findViewById<ProgressBar>(R.id.progressBar)
                    if (progressBar?.progress == 100) progressBar.progress = 0
                    else progressBar?.incrementProgressBy(5)
                    // Setting visibility on every tick keeps the bar shown while loading, which is
                    // why the callbacks that hide it dispose the ticker first.
                    progressBar?.visibility = View.VISIBLE

                    journalAdapter?.emptyView?.findViewById<TextView>(R.id.emptyTextView)?.visibility = View.GONE
                }, { it.printStackTrace() })
    }

        /**
         * Started from the fragment with the given code, so its result comes back to
         * onActivityResult, which has no branch for smsRequestCode.
         */
        private fun openAppSettings(intReqCode: Int){
            val uri = Uri.parse("package:${context!!.packageName}")
            startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), intReqCode)
            context?.toast(R.string.snack_bar_text_permission_need_sms_state_Toast_Instructions)
        }

        /**
         * PowerManager.isIgnoringBatteryOptimizations exists from API 23; its only caller,
         * checkSmsPermission, runs only on API 23 and higher. A null context makes the cast throw.
         */
        private fun isIgnoringBatteryOptimizations() : Boolean {
            val pkgName = context?.packageName

            val powerManager = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIgnored = powerManager.isIgnoringBatteryOptimizations(pkgName);
            val inPowerSave = powerManager.isPowerSaveMode

            return isIgnored
        }

        /**
         * Uses accessibilityRequestCode so that returning from settings re-runs
         * checkContactsPermissionAndLoad.
         */
        fun openAppSettingsWithToast(){
            val uri = Uri.parse("package:${activity!!.packageName}")
            startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), accessibilityRequestCode)
            Toast.makeText(this@JournalFragment.requireContext(), R.string.snack_bar_text_permission_need_contacts_Toast_Instructions, Toast.LENGTH_LONG).show()
        }

    /**
     * Checks only READ_CONTACTS. READ_CALL_LOG is tested separately by
     * PermissionChecker.canReadCallLog before each load.
     */
    fun checkContactsPermissionAndLoad(){
        val bReadContacts = (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)

        if (bReadContacts) {
            this.uploadProfile()
        } else {
            showContactsPermissionSnackbar()
        }
    }

    /**
     * The snackbar stays until acted on; its text is shrunk to 10 dip. Without a rationale the
     * system dialog would not appear, so the action opens settings; with one it asks for both
     * permissions again.
     */
    fun showContactsPermissionSnackbar() {
        val snackbar = Snackbar.make(viewM, R.string.snack_bar_text_permission_need_contacts, Snackbar.LENGTH_INDEFINITE)
            val viewSnackBar = snackbar.view

        (viewSnackBar.findViewById<TextView>(R.id.snackbar_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)

            snackbar.setAction(R.string.snack_bar_text_permission_need_contacts_ButtonText) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        openAppSettingsWithToast()
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG), readContactsRequestCode)
                    }
                }
            snackbar.show()
        }

    /**
     * Both buttons store the opt-out when the checkbox is ticked and ask for missing permissions,
     * contacts first. Only the positive button generates the vCard, either directly below API 23
     * or once all four permissions are granted.
     */
    fun fCreateCustomAlertVcardPermission() {
        val inflater = (context as MainActivity).layoutInflater
        val dialogView = inflater.inflate(R.layout.messenger_alert, null, false)
        val body = getString(R.string.edit_pattern_needsend_vcard_isnotpossible_alert_text)
        dialogView.findViewById<TextView>(R.id.tvWarningRecommendationText).text = body
        dialogView.findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        val title = getString(R.string.attention)
        dialogView.findViewById<TextView>(R.id.tvTitle).text = title

        val builder = AlertDialogBuilder(context as MainActivity)
        builder.customView(dialogView)

        builder.positiveButton(R.string.autoreply_gen_alert_btn_create) {
            val checkBox = dialogView.findViewById<CheckBox>(R.id.messenger_checkbox)

            if (checkBox.isChecked) {
                val prefHelper = PrefHelper.getInstance()
                prefHelper.setBooleanValue(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_VCARD, false)
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                val permissionChecker =   PermissionChecker(context!!)
                val permRead = permissionChecker.canReadContacts()
                val permWrite = permissionChecker.canWriteContacts()

                val permWriteFile = permissionChecker.canWriteExternalStorage()
                val permReadFile = permissionChecker.canReadExternalStorage()

                if (permRead && permWrite && permWriteFile && permReadFile) {
                    ContactVcfHelper(context!!).generateVcf()?.subscribe({
                        this@JournalFragment.context?.runOnUiThread {
                        }
                        AppLog.logger.info(logTag, " - Создание  VCF файла it = ${it.first.toInt()} - ")
                    }, {ex->
                        AppLog.logger.info(logTag, ex.message ?: ex.localizedMessage)
                    })
                } else {

                    // climateGiven is true when either contacts permission is missing, and the
                    // other two mark missing storage permissions. Storage is asked for only after
                    // both contacts permissions are granted.
                    val climateGiven = !permRead || !permWrite
                    val locationGiven1 = !permWriteFile
                    val locationGiven2  = !permReadFile

                    if (climateGiven || locationGiven1 || locationGiven2) {
                        if (climateGiven) {
                            requestPermission(contactsPermissionDenied, Manifest.permission.WRITE_CONTACTS, writeContactsRequestCode, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                        } else if (locationGiven1 || locationGiven2) {
                            requestPermission(storagePermissionDenied, Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                        }
                    }
                }
            }else{
                ContactVcfHelper(context!!).generateVcf()?.subscribe({
                    this@JournalFragment.context?.runOnUiThread {
                    }
                    AppLog.logger.info(logTag, " - Создание  VCF файла it = ${it.first.toInt()} - ")
                }, { ex->
                    AppLog.logger.info(logTag, ex.message ?: ex.localizedMessage)
                })
            }
            dismiss()
        }
        builder.negativeButton(R.string.permission_allow) {
            val checkBox = dialogView.findViewById<CheckBox>(R.id.messenger_checkbox)

            if (checkBox.isChecked) {
                val prefHelper = PrefHelper.getInstance()
                prefHelper.setBooleanValue(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_VCARD, !checkBox.isChecked)
            }


            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                val permissionChecker =   PermissionChecker(context!!)
                val permRead = permissionChecker.canReadContacts()
                val permWrite = permissionChecker.canWriteContacts()

                val permWriteFile = permissionChecker.canWriteExternalStorage()
                val permReadFile = permissionChecker.canReadExternalStorage()

                // Same order as the positive button: contacts first, then storage, but nothing is
                // generated here.
                if (!permRead || !permWrite || !permWriteFile || !permReadFile) {
                    if (!permRead || !permWrite) {
                        requestPermission(contactsPermissionDenied, Manifest.permission.WRITE_CONTACTS, writeContactsRequestCode, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                    } else if (!permReadFile || !permWriteFile) {
                        requestPermission(storagePermissionDenied, Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                    }
                }
            }
            dismiss()
        }
         vcardAlert = builder
         vcardAlert?.show()

    }

        /**
         * Acts only while the alert opt-out is unset, generation is enabled and no generated file
         * path is stored. With all four permissions granted it generates at once; otherwise
         * bNeedAlert decides whether the user is prompted. For example, contacts granted, write
         * storage missing and read storage granted match no branch, so nothing is shown.
         */
        fun checkAndIfNeedGenerateVCard(bNeedAlert: Boolean) {

            val bVcardGenerate = PrefHelper.getInstance().isVcardGenerateEnabled()
            val partFileVcf = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)

            if(PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_VCARD)
                && bVcardGenerate && partFileVcf.isNullOrEmpty()){

                val permissionChecker =   PermissionChecker(context!!)
                val permRead = permissionChecker.canReadContacts()
                val permWrite = permissionChecker.canWriteContacts()
                val permWriteFile = permissionChecker.canWriteExternalStorage()
                val permReadFile = permissionChecker.canReadExternalStorage()

                if(permRead && permWrite && permWriteFile && permReadFile){
                    ContactVcfHelper(context!!).generateVcf()?.subscribe({
                        this@JournalFragment.context?.runOnUiThread {
                        }
                        AppLog.logger.info(ProfileFragment.getTag(), " - Создание  VCF файла it = ${it.first.toInt()} - ")
                    }, { it.printStackTrace() })
                }else if(bNeedAlert){
                    if (!permRead || !permWrite) {
                        fCreateCustomAlertVcardPermission()
                    } else if (!permReadFile && permWriteFile) {
                        requestPermission(storagePermissionDenied, Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode, this.getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                    } else if (!permWriteFile && !permReadFile) {
                        fCreateCustomAlertVcardPermission()
                    }
                }
            }
        }

    /**
     * Copies the selection before the picker covers the fragment and starts it for
     * patternRequestCode in SMS mass-send mode. onActivityResult then sends to the copied calls.
     * Any exception is recorded to Crashlytics instead of being thrown.
     */
    fun startSelectPatternActivity() {

        try {

            // The adapter is null before uploadProfile, and then no picker opens.
            if(journalAdapter?.selectedItems != null){
                selectedCalls.clear()
                journalAdapter?.selectedItems?.forEach { (key, value) ->
                    selectedCalls[key] = value
                }
                AppLog.logger.info(logTag,"fStartActivitySelectSmsPattern start mtb size =${journalAdapter?.selectedItems?.size}")
                val intent = Intent(context,
                        SelectPatternActivity::class.java)

                intent.putExtra(SelectPatternActivity.massSendKey,
                        true)
                intent.putExtra(SelectPatternActivity.categoryKey,
                        PatternUtil.PatternType.smsType)
                intent.putExtra(SelectPatternActivity.extraPatternMode(),
                        PatternUtil.PatternType.massSendMode())
                startActivityForResult(intent, patternRequestCode)

                AppLog.logger.info(logTag,"fStartActivitySelectSmsPattern end mtb size =${journalAdapter?.selectedItems?.size}")

            }

        }catch (e: Exception){
            FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("fStartActivity for select pattern mass send " + e.message))
        }

    }

        /**
         * Read-only accessors for the private flags and codes. setShowContact changes the mode
         * used by the next load but neither reloads nor updates the toolbar button.
         */
        fun getContactsPermissionDenied(): Boolean {
            return contactsPermissionDenied
        }

        fun getStoragePermissionDenied(): Boolean {
            return storagePermissionDenied
        }

        fun getSmsPermissionDenied(): Boolean {
            return smsPermissionDenied
        }

        fun getShowContact(): Boolean {
            return showContact
        }

        fun setShowContact(bValue: Boolean){
            showContact = bValue
        }

        fun getWriteContactsRequestCode(): Int {
            return writeContactsRequestCode
        }

        fun getStorageRequestCode(): Int {
            return storageRequestCode
        }

        fun getSmsRequestCode(): Int {
            return smsRequestCode
        }

        /**
         * Starts through the activity, so the result is delivered to the activity's
         * onActivityResult with intReqCode and not to this fragment's.
         */
        private fun openPermissionSettings(strPerm: String, strPermTextForTost: String, intReqCode: Int, toastNeed: Boolean){
            activity?.startActivityForResult(Intent(strPerm, Uri.parse("package:" + getContext()?.getPackageName())), intReqCode)

            if (toastNeed) {
                getContext()?.toast(strPermTextForTost)
            }
        }

        /**
         * Opens the accessibility settings from the application context, adding
         * FLAG_ACTIVITY_NEW_TASK on the same API levels as the battery screens; nothing waits for
         * a result.
         */
        private fun openAccessibilitySettings(){
            AppLog.logger.info(logTag, "ACTION RECEIVE OPEN ACCESSIBILITY")
            val intent = Intent("android.settings.ACCESSIBILITY_SETTINGS")
            val sdk =  Build.VERSION.SDK_INT

            if(sdk <= Build.VERSION_CODES.M || sdk >= Build.VERSION_CODES.P){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context?.applicationContext?.startActivity(intent)

            getContext()?.longToast(getString(R.string.service_notify_listener_need_perm_description))
        }

        /**
         * Always asks for all four contacts and storage permissions; permission only feeds the
         * rationale and granted checks. For example, after a recorded denial with no rationale and
         * the permission not granted, app settings open with the instruction toast.
         */
        private fun requestPermission(bUserClickCancelPermission: Boolean, permission: String, requestCode: Int, permissionTextInstruction:String){

            val bNeverAsk = shouldShowRequestPermissionRationale(permission)
            val bSendSms = (ContextCompat.checkSelfPermission(context!!, permission) == PackageManager.PERMISSION_GRANTED)

            if(!bUserClickCancelPermission){
                requestPermissions(arrayOf<String>(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
            } else if (bNeverAsk || bSendSms) {
                requestPermissions(arrayOf<String>(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
            } else {

                openPermissionSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permissionTextInstruction, requestCode, true)
            }
        }

        private fun resetJournalState() {
        }

    /**
     * Static members shared by every instance, so other classes can post actions without a
     * reference to the fragment; the subjects deliver only to the subscriptions made in onResume.
     */
    companion object Extra{

            private val logTag = "JournalFragment"


            private const val progressDialogTag   = "progressDialog"
            private const val notAllowedDialogTag = "notAllowedDialog"
            private const val blockNumberTag      = "blockNumber"
            private const val changeTypeTag       = "changeType"
            private const val unBlockNumberTag    = "unBlockNumber"
            /**
             * Each event carries a tag, an optional message (read only for progressDialog) and the
             * adapter position of the affected row.
             */
            private val actionSubject  = PublishSubject.create<Triple<String, SmsMessage2?, Int>>()
            private val refreshSubject = PublishSubject.create<String>()


            /**
             * Nothing is done with this tag when it arrives; onResume subscribes to it but takes
             * no action for it.
             */
            fun postNotAllowedDialog(){
                refreshSubject.onNext(notAllowedDialogTag)
            }

            /**
             * The three post methods send no message. The onResume subscriber updates the row at
             * position and its group counter, so the position must be valid in the current
             * adapter.
             */
            fun postBlockNumber(position: Int) {
                actionSubject.onNext(Triple(blockNumberTag, null, position))
            }

            fun postUnBlockNumber(position: Int) {
                actionSubject.onNext(Triple(unBlockNumberTag, null, position))
            }

            fun postChangeType(position: Int) {
                actionSubject.onNext(Triple(changeTypeTag, null, position))
            }

            fun getLogTag(): String {
                return logTag
            }
            
            fun getProgressDialogTag(): String {
                return progressDialogTag
            }
            
            fun getNotAllowedDialogTag(): String {
                return notAllowedDialogTag
            }
            
            fun getBlockNumberTag(): String {
                return blockNumberTag
            }
            
            fun getChangeTypeTag(): String {
                return changeTypeTag
            }
            
            fun getUnBlockNumberTag(): String {
                return unBlockNumberTag
            }
            
            fun getActionSubject(): PublishSubject<Triple<String, SmsMessage2?, Int>> {
                return actionSubject
            }
            
            fun getRefreshSubject(): PublishSubject<String> {
                return refreshSubject
            }

            /**
             * toolbarController is set here. A fragment the system recreates with the
             * no-argument constructor takes it from its host activity in onCreate.
             */
            fun newInstance(c_: MainActivity2?): JournalFragment {
                val journalFragment = JournalFragment()
                journalFragment.toolbarController = c_
                return journalFragment
            }
        }
}
