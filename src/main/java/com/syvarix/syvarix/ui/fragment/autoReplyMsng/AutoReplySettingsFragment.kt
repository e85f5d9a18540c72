/*
 * Settings screen for the auto-reply feature. It inflates one layout, looks up its views once,
 * fills each control from PrefHelper and writes changes back to PrefHelper through switch
 * listeners and save buttons. Generation and deletion run through RxJava observables from
 * AutoReplyMsgUtils, MultiReplyUtils and AutoReplyGenerator, and the button that starts each
 * request is turned off while the request runs and turned back on in its consumers. Lifecycle
 * order matters: onCreate restores the collaborators, onCreateView calls initViews and then
 * bindListeners, onStart rebuilds the contacts switch from the current permission, and onResume
 * reads the main state again only for refresh instances. The extra limit and message settings are
 * shown only when SendLimitChecker reports special mode.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyInstrumentsCallback
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply.ImportExportAutoReplyFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients.AutoReplyClientsFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.chatbotcontacts.UseStatisticFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultilevelStepCallbacks
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyUtils
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import org.jetbrains.anko.alert
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

/**
 * Implementing OnRequestPermissionsResultCallback routes the contacts permission result into
 * onRequestPermissionsResult, which rebuilds the contacts switch from the new grant.
 */
class AutoReplySettingsFragment : Fragment(), ActivityCompat.OnRequestPermissionsResultCallback {

    companion object {
        // what MaxiChatBotAlertBuilder reaches through
        fun getMainRouter(fragment: AutoReplySettingsFragment): MainActivity2? = fragment.mainRouter
        /**
         * Lets an outside builder store the dialog it shows in the internal alertDialog field.
         * Passing null clears the field.
         */
        fun setAlertDialog(fragment: AutoReplySettingsFragment, dialog: android.app.AlertDialog?) { fragment.alertDialog = dialog }

        /**
         * All four arguments may be null. A null refresh becomes false, so such an instance sets
         * the toolbar in onCreateView and does not read the main state again in onResume.
         */
        fun create(router: MainActivity2?,
                   refresh: Boolean?,
                   multiReplyCallbacks: MultilevelStepCallbacks?,
                    instrumentsCallback: AutoReplyInstrumentsCallback?): AutoReplySettingsFragment {

            // These are plain fields. A fragment re-created by the system reads refresh from the
            // arguments and the others from its host and its parent in onCreate.
            val fragment = AutoReplySettingsFragment()
            fragment.mainRouter = router
            fragment.refreshOnResume = refresh ?: false
            fragment.multiReplyManager = multiReplyCallbacks
            fragment.instruments = instrumentsCallback
            // Only refresh is kept in the arguments bundle. onCreate reads it back under the same
            // "refresh" key, so the two keys must stay equal.
            fragment.arguments = Bundle().apply { putBoolean("refresh", fragment.refreshOnResume) }
            return fragment
        }
    }

    /**
     * Set once the user denies READ_CONTACTS. After that, a toggle of the contacts switch checks
     * the rationale flag instead of asking straight away. Nothing in this class sets it back to
     * false.
     */
    var contactsPermissionDenied = false

    /**
     * The three dialog fields are kept so that onPause can dismiss them. Each button press builds
     * a new dialog and overwrites the field, so only the latest dialog of each kind is tracked.
     */
    var deleteAllDialog: Dialog? = null
    var createDialog: Dialog? = null
    var createMultiDialog: Dialog? = null
    private var extraDialog: Dialog? = null

    /**
     * Assigned in onCreateView before initViews runs. initViews and everything it calls look views
     * up in it, so none of them may run earlier.
     */
    lateinit var mainView: View
    /**
     * When true, onCreateView leaves the toolbar alone and onResume calls updateMainState on every
     * resume.
     */
    private var refreshOnResume = false
    private var mainRouter: MainActivity2? = null
    private var multiReplyManager: MultilevelStepCallbacks? = null
    var instruments: AutoReplyInstrumentsCallback? = null
    /**
     * Written only through setAlertDialog in the companion.
     */
    internal var alertDialog: android.app.AlertDialog? = null
    /**
     * Holds the text-entry dialog opened by the create-reply button. Its cancel and OK handlers
     * close it through this field, and onPause dismisses it as well.
     */
    var activeAlertDialog: AlertDialog? = null
    /**
     * Filled when fetchReplyCounts reports existing rules (first == 1) and read by the OK handler
     * of buildReplaceDialog. If it is still null there, pressing OK does nothing.
     */
    var instrumentsList: List<AutoReplyRule2>? = null

    /**
     * Request code sent with the contacts permission request. onRequestPermissionsResult acts only
     * on results that carry this value.
     */
    val contactsRequestCode = 2233

    /**
     * These view fields are bound in initViews and are nullable. Each setup step uses ?. calls, so
     * a view whose id is missing from the layout just skips its setup.
     */
    var mainStateSwitch: Switch? = null
    private var notifySwitch: Switch? = null
    private var ignoreListCard: CardView? = null
    private var waListenSpinner: Spinner? = null
    var spamTimeInput: TextInputEditText? = null
    private var saveSpamTimeButton: Button? = null
    private var sendGroupSwitch: Switch? = null
    var ignoreListInput: TextInputEditText? = null
    private var saveIgnoreListButton: Button? = null
    private var sendContactsSwitch: Switch? = null
    private var importTextButton: Button? = null
    var createStandardPatternButton: Button? = null
    var createHardPatternButton: Button? = null
    private var deleteAllButton: Button? = null
    private var createQrCodeButton: Button? = null

    /**
     * Controls on the extra limits card. They are filled and saved only in the special-mode branch
     * of bindListeners.
     */
    private var adminsLimitCard: CardView? = null
    var adminNumberInput: TextInputEditText? = null
    var createReputationLimitInput: TextInputEditText? = null
    var sendAutoReplyLimitInput: TextInputEditText? = null
    var qrCodeUrlInput: TextInputEditText? = null
    private var saveAdminsLimitButton: Button? = null
    var ifLimitCreateReputationReplyInput: TextInputEditText? = null
    var ifLimitSendOtherReplyInput: TextInputEditText? = null
    var ifLimitSendReplyInput: TextInputEditText? = null

    var createReputationCompanyButton: Button? = null
    var createReplyButton: Button? = null
    private var statisticButton: Button? = null

    /**
     * Restores refreshOnResume from the arguments and fills each collaborator that create did not
     * set: the router from the host activity, and both callbacks from the parent fragment. If a
     * cast does not match, that field stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.logger.e("AutoReplySettingsFrg", " - onCreate - ")
        // A missing key reads as false, so a fragment built without create behaves as if refresh
        // were false.
        arguments?.let { refreshOnResume = it.getBoolean("refresh") }
        if (mainRouter == null) mainRouter = activity as? MainActivity2
        if (multiReplyManager == null) multiReplyManager = parentFragment as? MultilevelStepCallbacks
        if (instruments == null) instruments = parentFragment as? AutoReplyInstrumentsCallback
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Only a non-refresh instance sets the toolbar title. A refresh instance leaves the
        // toolbar as the host set it.
        if (!refreshOnResume) {mainRouter?.createToolbar(R.string.main_menu_settings, false)}

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mainView = inflater.inflate(R.layout.fragment_auto_reply_settings, container, false)

        AppLog.logger.e("AutoReplySettingsFrg", " - onCreateView - ")

        // Must come after the inflate, because initViews reads every view from mainView.
        initViews()
        return mainView
    }

    /**
     * Dismisses every dialog this screen may be holding, so that none stays on screen after the
     * fragment leaves the foreground. The ?. calls skip dialogs that were never built.
     */
    override fun onPause() {
        super.onPause()
        deleteAllDialog?.dismiss()
        createDialog?.dismiss()
        createMultiDialog?.dismiss()

        activeAlertDialog?.dismiss()
        extraDialog?.dismiss()
    }

    /**
     * Looks up every control by id and then binds the listeners. bindListeners must run last
     * because it reads the fields assigned here.
     */
    fun initViews() {
        mainStateSwitch = mainView.findViewById(R.id.autoreply_settings_swt_autoreplly_state)
        notifySwitch = mainView.findViewById(R.id.autoreply_settings_swt_enable_notify)
        ignoreListCard = mainView.findViewById(R.id.autoreply_settings_swt_cardview_ignorelist)
        waListenSpinner = mainView.findViewById(R.id.autoreply_settings_spinner_wa_listen)
        spamTimeInput = mainView.findViewById(R.id.autoreply_settings_spinner_spamtime)
        saveSpamTimeButton = mainView.findViewById(R.id.autoreply_settings_btn_save_timespam)
        sendGroupSwitch = mainView.findViewById(R.id.autoreply_settings_swt_send_group)
        ignoreListInput = mainView.findViewById(R.id.autoreply_settings_edtx_ignorelist)
        saveIgnoreListButton = mainView.findViewById(R.id.autoreply_settings_btn_save_ignorelist)
        sendContactsSwitch = mainView.findViewById(R.id.autoreply_settings_swt_is_sendcontacts)
        importTextButton = mainView.findViewById(R.id.autoreply_settings_btn_import_text)
        createStandardPatternButton =
            mainView.findViewById(R.id.autoreply_settings_btn_createstandart_pattern)
        createHardPatternButton =
            mainView.findViewById(R.id.autoreply_settings_btn_createhard_pattern)
        deleteAllButton = mainView.findViewById(R.id.autoreply_settings_btn_delete_all_autoreply)
        createQrCodeButton = mainView.findViewById(R.id.autoreply_settings_btn_create_qrcode_reputation)
        adminsLimitCard = mainView.findViewById(R.id.autoreply_settings_cardview_adminslimit)
        saveAdminsLimitButton = mainView.findViewById(R.id.autoreply_settings_btn_save_adminslimit)
        adminNumberInput = mainView.findViewById(R.id.autoreply_settings_txtedit_numberadmin)
        createReputationLimitInput = mainView.findViewById(R.id.autoreply_settings_txtedit_limit_create_reputation)
        sendAutoReplyLimitInput = mainView.findViewById(R.id.autoreply_settings_txtedit_limit_sendautoreply)
        qrCodeUrlInput = mainView.findViewById(R.id.autoreply_settings_txtedit_urlforqrcode)

        createReputationCompanyButton = mainView.findViewById(R.id.autoreply_settings_btn_create_reputation_company)

        ifLimitCreateReputationReplyInput = mainView.findViewById(R.id.autoreply_settings_txtedit_if_limit_create_reputation_reply)
        ifLimitSendOtherReplyInput = mainView.findViewById(R.id.autoreply_settings_txtedit_if_limit_send_other_reply_api)
        ifLimitSendReplyInput = mainView.findViewById(R.id.autoreply_settings_txtedit_if_limit_send_reply)
        createReplyButton = mainView.findViewById(R.id.autoreply_settings_btn_create_reply_create)
        statisticButton = mainView.findViewById(R.id.autoreply_settings_btn_statistic)

        bindListeners()
    }

    /**
     * The contacts switch is rebuilt on every start, so a permission granted or revoked in system
     * settings while the screen was stopped is picked up here.
     */
    override fun onStart() {
        super.onStart()
        AppLog.logger.e("AutoReplySettingsFrg", " - onStart - ")
        setupContactsSwitch()
    }

    override fun onResume() {
        super.onResume()
        AppLog.logger.e("AutoReplySettingsFrg", " - onResume - ")
        // With refresh set, the main switch is read again on each resume, so changes made
        // elsewhere while the screen was paused are shown. Otherwise it is read only once, from
        // bindListeners.
        if (refreshOnResume) {updateMainState()}
    }

    /**
     * Fills each control from PrefHelper and only then attaches its listener. Because the value is
     * set first, the initial isChecked does not fire the listener and write the same value back.
     * The extra limits card is shown and wired only in special mode. Otherwise it is hidden, and
     * the stored rules are deleted if special mode was used before.
     */
    private fun bindListeners() {

        //NOTIFY
        updateMainState()

        // Set before the listener on the next line, so the initial value never reaches
        // NotificationStateListener.
        notifySwitch?.isChecked = PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_NOTIFICATION)
        notifySwitch?.setOnCheckedChangeListener(NotificationStateListener)

        //IGNORE LIST
        ignoreListCard?.setOnClickListener {
            // Opens the clients list on top of this screen. With a null router the tap does
            // nothing.
            mainRouter?.showFragment(
                AutoReplyClientsFragment.newInstance(mainRouter),
                "AutoReplyClientsListFragment",
                true
            )
        }

        //WA LISTEN
        setupWhatsAppSpinner()

        //SAVE SPAM TIME
        spamTimeInput?.setText(Editable.Factory.getInstance().newEditable(PrefHelper.getInstance().getTimePauseSpam().toString()))
        // Parses the field as a Long. Blank or non-numeric text throws, which shows the generic
        // error toast. A negative value shows the other toast, and 0 or more is stored. Example:
        // "30" stores 30L, "-5" is rejected, and "abc" ends in the catch.
        saveSpamTimeButton?.setOnClickListener {
            try {

                // If spamTimeInput is null, toString gives the string "null". That text also fails
                // to parse and ends in the catch.
                val time = spamTimeInput?.text.toString().toLong()

                when {
                    time < 0L -> {
                        context?.toast(R.string.toast_autoreply_error_save_time_spam_need_more2)
                    }

                    else -> {
                        PrefHelper.getInstance()
                            .setLongValue(PrefHelper.Key.KEY_TIME_PAUSE_SPAM, time)
                    }
                }

            } catch (e: Exception) {
                context?.toast(R.string.toast_autoreply_error_save_time_spam)
            }
        }

        //SEND GROUP
        sendGroupSwitch?.isChecked = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_AUTOREPLY_SEND_GROUP)
        // Attached after isChecked is set from KEY_AUTOREPLY_SEND_GROUP, so setting the initial
        // value writes nothing.
        sendGroupSwitch?.setOnCheckedChangeListener(SendGroupStateListener)


        //IGNORE LIST TEXT INPUT
        //fill
        var textIgnore = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_AUTOREPLY_TEXT_IGNORE) ?: ""
        // When no value is stored, the elvis above leaves the field empty.
        ignoreListInput?.text = Editable.Factory.getInstance().newEditable(textIgnore)

        saveIgnoreListButton?.setOnClickListener {
            // Saves the text exactly as typed, with no trimming or validation. An empty field
            // stores an empty string.
            val text = ignoreListInput?.text.toString()
            PrefHelper.getInstance().setStringValue(PrefHelper.Key.KEY_AUTOREPLY_TEXT_IGNORE, text)
        }

        //IMPORT TXT AUTO REPLY
        importTextButton?.setOnClickListener {
            mainRouter?.showFragment(
                    ImportExportAutoReplyFragment.newInstance(mainRouter),
                    ImportExportAutoReplyFragment.getTag(),
                    true
            )
        }

        //STANDARD AUTO REPLY
        createStandardPatternButton?.setOnClickListener {
            // A new dialog is built on every press and replaces the field, so onPause dismisses
            // only the most recent one.
            createDialog = buildCreateDialog()
            createDialog?.show()
        }

        //HARD AUTO REPLY
        createHardPatternButton?.setOnClickListener {
            // The multi-level dialog is offered only while a tariff is active. Otherwise a toast
            // explains the requirement and no dialog is built.
            if (SendLimitChecker.getInstance().isTariffActive) {
                createMultiDialog = buildCreateMultiDialog()
                createMultiDialog?.show()
            } else {
                context?.toast(
                        getString(R.string.toast_for_need_tarif_maximum_text)
                )
            }
        }

        //DELETE ALL DIALOG
        deleteAllButton?.setOnClickListener {
            // Built again on each press, like the create dialogs, so the field always points at
            // the dialog that is currently shown.
            deleteAllDialog = buildDeleteAllDialog()
            deleteAllDialog?.show()
        }

        createQrCodeButton?.setOnClickListener {
                // Asks the parent's step callbacks to show the reputation view. Nothing happens
                // when no MultilevelStepCallbacks was supplied.
                multiReplyManager?.run {
                    setReputationVisible(true)
                }
        }

        // Special-mode branch. It first records that special mode was used, so that a later visit
        // without special mode knows there are rules to delete. It then fills the limit card from
        // the stored values.
        if (SendLimitChecker.getInstance().isSpecialModeAllowed) {

            // The else branch below checks this flag before deleting anything.
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_SPEC_TARIF_IS_USED, true)
            AppLog.logger.e("CHECK_TARIF_10", " - Тариф 10 - Возможны ДОП настройки - ")
            adminsLimitCard?.visibility = View.VISIBLE

            var textForLimitCreateReput = PrefHelper.getInstance().chatbotLimitCreateReputation.toString()
            createReputationLimitInput?.setText(textForLimitCreateReput)
            var textForSendAutoReplyLimit = PrefHelper.getInstance().chatbotLimitSendAutoreply.toString()
            sendAutoReplyLimitInput?.setText(textForSendAutoReplyLimit)
            var textForURLorNumberQRCODE = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_AUTOREPLY_URL_OR_NUMBER_QRCODE) ?: ""
            qrCodeUrlInput?.setText(textForURLorNumberQRCODE)
            var textForAdminNumber = PrefHelper.getInstance().getChatbotAdminsNumbersRaw()
            adminNumberInput?.setText(textForAdminNumber)
            var textForIfLimitCreateReputationReply = PrefHelper.getInstance().getLimitCreateReputationText()
            ifLimitCreateReputationReplyInput?.setText(textForIfLimitCreateReputationReply)
            var textForIfLimitSendOtherReplyInput = PrefHelper.getInstance().getLimitSendOtherReplyText()
            ifLimitSendOtherReplyInput?.setText(textForIfLimitSendOtherReplyInput)
            var textForIfLimitSendReplyInput = PrefHelper.getInstance().getLimitSendReplyText()
            ifLimitSendReplyInput?.setText(textForIfLimitSendReplyInput)

            // Each part is saved on its own. The admin numbers are saved only if every entry
            // normalizes, and each limit only if its field parses as an Int. The QR text and the
            // three limit messages are always saved. A bad field shows its own toast but does not
            // stop the other fields from being saved.
            saveAdminsLimitButton?.setOnClickListener {

                var canParceNumberAdmins = false
                var canParceCreateReputationLimit = false
                var canParceSendAutoreplyLimit = false

                var numbersForConvert = ""
                var numbersForSave = ""
                try {
                    //transform to normal number
                    val numberAdminsRaw = adminNumberInput?.text.toString()
                    // Spaces are removed before splitting on commas, so "123 45, 678" becomes the
                    // two entries "12345" and "678".
                    numbersForConvert = numberAdminsRaw.replace(" ", "")
                    // An empty field splits into one empty entry, which is still passed to
                    // normalizeNumberWith.
                    val numbersList = numbersForConvert.split(",")
                    var numberString = ""
                    // country is null when no config is loaded, and it is passed on as it is.
                    val country = ConfigUtil.getInstanceLazy().getConfig()?.getCountry()
                    val listTransformNumber: MutableList<String> = mutableListOf()
                    for (num in numbersList) {
                        listTransformNumber.add(
                            PrefixUtil.getInstanceLazy().normalizeNumberWith(num, country)
                        )
                    }
                    // Joins the entries with ", " between them. For ["a", "b", "c"] this builds
                    // "a, b, c".
                    for ((index, number) in listTransformNumber.withIndex()) {
                        numberString += if (index == 0) {
                            number
                        } else {
                            ", " + number
                        }
                    }
                    // Reached only after every number has been normalized. Any exception from
                    // normalizeNumberWith leaves the stored admin list unchanged.
                    numbersForSave = numberString
                    canParceNumberAdmins = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    context?.toast(getString(R.string.error_transform_to_admin_number))
                    canParceNumberAdmins = false
                }

                if (canParceNumberAdmins) {
                    PrefHelper.getInstance().setStringValue(
                        PrefHelper.Key.KEY_PREF_CHATBOT_ADMINS_NUMBERS,
                        numbersForSave
                    )
                }

                var limitCreateReputationAdmin = 0
                var limitSendAutoReppleAdmin = 0
                var text_for_urlOrNumberQRCODE = ""
                try {
                    // toInt rejects blank text, decimals and values outside the Int range such as
                    // "3000000000". All of these end in the catch, and the old limit is kept.
                    limitCreateReputationAdmin = createReputationLimitInput?.text.toString().toInt()
                    canParceCreateReputationLimit = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    context?.toast(getString(R.string.error_save_limit_create_reputation_company))
                    canParceCreateReputationLimit = false
                }

                try {
                    limitSendAutoReppleAdmin = sendAutoReplyLimitInput?.text.toString().toInt()
                    canParceSendAutoreplyLimit = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    context?.toast(getString(R.string.error_save_limit_send_other_reply))
                    canParceSendAutoreplyLimit = false
                }

                // The QR field is stored in every case, even when it is empty or a limit failed to
                // parse.
                text_for_urlOrNumberQRCODE = qrCodeUrlInput?.text.toString()
                PrefHelper.getInstance().setStringValue(
                        PrefHelper.Key.KEY_AUTOREPLY_URL_OR_NUMBER_QRCODE,
                        text_for_urlOrNumberQRCODE
                )

                if (canParceCreateReputationLimit) {
                    // setIntValue takes the value first and the key second, the reverse of
                    // setStringValue.
                    PrefHelper.getInstance().setIntValue(
                        limitCreateReputationAdmin,
                        PrefHelper.Key.KEY_PREF_CHATBOT_LIMIT_CREATE_REPUTATION
                    )
                }
                if (canParceSendAutoreplyLimit) {
                    PrefHelper.getInstance().setIntValue(
                        limitSendAutoReppleAdmin,
                        PrefHelper.Key.KEY_PREF_CHATBOT_LIMIT_SEND_AUTOREPLT
                    )
                }

                // The three limit messages are stored as typed, with no check for empty text.
                var text_if_limit_reputation_reply = ifLimitCreateReputationReplyInput?.text.toString()
                var text_if_limit_send_other_reply = ifLimitSendOtherReplyInput?.text.toString()
                var text_if_limit_send_reply = ifLimitSendReplyInput?.text.toString()

                PrefHelper.getInstance().setStringValue(
                        PrefHelper.Key.KEY_AUTOREPLY_TEXT_IF_LIMIT_CREATE_REPUT_REP,
                        text_if_limit_reputation_reply
                )
                PrefHelper.getInstance().setStringValue(
                        PrefHelper.Key.KEY_AUTOREPLY_TEXT_IF_LIMIT_SEND_OTHER_REP,
                        text_if_limit_send_other_reply
                )
                PrefHelper.getInstance().setStringValue(
                        PrefHelper.Key.KEY_AUTOREPLY_TEXT_IF_LIMIT_SEND_REP,
                        text_if_limit_send_reply
                )
            }

            //start Reputation/companyVisitcard
            createReputationCompanyButton?.setOnClickListener {
                // Turned off before the fetch so that repeated taps do not start a second run.
                // Each success path below turns it back on.
                createReputationCompanyButton?.isActivated = false
                createReputationCompanyButton?.isClickable = false
                // fetchReplyCounts emits a pair. A first value of 1 means rules already exist, and
                // second holds them for replacement. Any other first value starts generating new
                // replies straight away.
                MultiReplyUtils.getInstance().fetchReplyCounts()
                    .subscribe(object : Consumer<Pair<Int, List<AutoReplyRule2>>> {
                        override fun accept(pair: Pair<Int, List<AutoReplyRule2>>) {
                            // The list is kept for buildReplaceDialog, and the button is turned
                            // back on before the question is asked, because the replacement itself
                            // runs from the dialog.
                            if (pair.first == 1) {
                                instrumentsList = pair.second
                                createReputationCompanyButton?.isActivated = true
                                createReputationCompanyButton?.isClickable = true
                                buildReplaceDialog().show()
                            } else {
                                // No stored rules in this branch, so generation starts at once and
                                // the button stays off until its result arrives. An error goes to
                                // CheckReputationErrorHandler.
                                AutoReplyGenerator(
                                    context!!
                                ).generateMulti()
                                    ?.subscribe(
                                        object : Consumer<MutableList<Boolean>> {
                                            override fun accept(results: MutableList<Boolean>) {
                                                AppLog.logger.e(
                                                    "Test_Action_Multi",
                                                    " - generate multi level otzyv it.size = " + results.size + " - "
                                                )
                                                // Success means no false among the results. An empty
                                                // list therefore also counts as success.
                                                if (results.filter { it == false }.isEmpty()) {
                                                    context?.toast(
                                                        getString(
                                                            R.string.reply_for_rep_company_created
                                                        )
                                                    )
                                                } else {
                                                    context?.toast(
                                                        getString(
                                                            R.string.reply_for_rep_company_created_error
                                                        )
                                                    )
                                                }
                                                createReputationCompanyButton?.isActivated = true
                                                createReputationCompanyButton?.isClickable = true
                                            }
                                        },
                                        CheckReputationErrorHandler
                                    )

                            }

                        }
                    }, CheckHaveReputationErrorHandler)

            }

            //create reply_create/action
            createReplyButton?.setOnClickListener {
                // Stays off until the dialog ends. The cancel button, a back-press cancel, empty
                // text or the generation result each turn it back on.
                createReplyButton?.isActivated = false
                createReplyButton?.isClickable = false
                var alertBuilder = AlertDialog.Builder(context!!)
                // Inflated with a null root because the AlertDialog hosts the view.
                var alertView = activity?.getLayoutInflater()?.inflate(R.layout.alert_insert_text, null)!!

                alertBuilder.setView(alertView)
                val textName = alertView.findViewById<TextView>(R.id.alertInsertTextView)
                textName?.text = getString(R.string.descript_insert_text_name_conference_or_group)

                val cancelBTN = alertView.findViewById<Button>(R.id.insertTextCancelButton)
                cancelBTN?.setOnClickListener {
                    activeAlertDialog?.dismiss()
                    createReplyButton?.isActivated = true
                    createReplyButton?.isClickable = true
                }

                val okBTN = alertView.findViewById<Button>(R.id.insertTextOkButton)
                okBTN?.setOnClickListener {
                        // Reads the text when OK is pressed. Only an empty string is rejected, so
                        // text made only of spaces is passed to generateForText.
                        var textFromCreate = alertView.findViewById<TextInputEditText>(R.id.alertInsertTextEditText).text.toString()

                if (textFromCreate.isEmpty()) {
                    context?.toast(getString(R.string.toast_need_insert_text))

                    createReplyButton?.isActivated = true
                    createReplyButton?.isClickable = true
                } else {

                    AutoReplyGenerator(
                        context!!
                    ).generateForText(textFromCreate)
                        ?.subscribe(
                            object : Consumer<AutoReplyState> {
                                override fun accept(result: AutoReplyState) {
                                    // A selectedIndex of 1 counts as success. Every other value
                                    // shows the error toast.
                                    if (result.selectedIndex == 1) {
                                        context?.toast(
                                            getString(
                                                R.string.reply_for_create_replyvizitcard_created
                                            )
                                        )
                                    } else {
                                        context?.toast(
                                            getString(
                                                R.string.reply_for_create_replyvizitcard_created_error
                                            )
                                        )
                                    }

                                    createReplyButton?.isActivated = true
                                    createReplyButton?.isClickable = true

                                }
                            },
                            object : Consumer<Throwable> {
                                // Turns the button back on before logging, so it can be used again
                                // after a failed generation.
                                override fun accept(e: Throwable) {
                                    createReplyButton?.isActivated = true
                                    createReplyButton?.isClickable = true
                                    e.printStackTrace()
                                    ErrorReporter?.log(
                                        "AutoReplySettingsFrg_createReputationCompanyReply",
                                        e
                                    )
                                }
                            }
                        )
                    // The dialog closes right after subscribing and does not wait for the result.
                    // The consumers above report the result by toast.
                    activeAlertDialog?.dismiss()
                        }

                }

                // Created after the listeners are set on the inflated view. Those listeners close
                // the dialog through activeAlertDialog, which holds this instance from here on.
                activeAlertDialog = alertBuilder.create()
                activeAlertDialog?.show()

                // A cancel by back press or an outside tap does not go through the cancel button,
                // so this listener turns the button back on for that case. dismiss() calls made
                // elsewhere do not trigger it.
                activeAlertDialog?.setOnCancelListener {
                    createReplyButton?.isActivated = true
                    createReplyButton?.isClickable = true
                }

            }

        } else {
            // Without special mode the limits card is hidden and none of its listeners are
            // attached.
            adminsLimitCard?.visibility = View.GONE
            //ПРОВЕРЯЕМ был ли еще спец тариф и если был удаляем его тексты
            if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_SPEC_TARIF_IS_USED)) {

                AppLog.logger.e("CHECK_TARIF_10", " - Тариф не 10 - ДОП настройки не требуются - ")

                // Flattens the stored rules from fetchReplyCounts, passes each one through
                // PrepareReplyFunction, and hands the collected results to
                // DeleteTemplatesResultConsumer, with errors going to AutoReplyErrorHandler.
                MultiReplyUtils.getInstance().fetchReplyCounts()
                    .flatMapIterable { it.second }
                    .flatMap(PrepareReplyFunction)
                    .toList()
                    .subscribe(DeleteTemplatesResultConsumer, AutoReplyErrorHandler)
            } else {
                AppLog.logger.e("CHECK_TARIF_10", " - Спец тариф 10 не использовался удалять нечего - ")
            }
        }

        // The statistics screen needs an active tariff. Without one, the MaxiChatBot alert is
        // shown instead.
        statisticButton?.setOnClickListener {
            if (SendLimitChecker.getInstance().isTariffActive) {
                mainRouter?.showFragment(
                    UseStatisticFragment.create(mainRouter, null),
                    "AutoRepUseStatFrg",
                    true
                )
            } else {
                showMaxiChatBotAlert()
            }
        }
    }

    /**
     * A stateless shared listener that writes the checked state straight to
     * KEY_AUTOREPLY_STATE_SEND_CONTACTS. It is attached only while READ_CONTACTS is granted.
     */
    private object AutoReplyContactsSwitchListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, state: Boolean) {
            PrefHelper.getInstance()
                .setBooleanValue(PrefHelper.Key.KEY_AUTOREPLY_STATE_SEND_CONTACTS, state)
        }
    }

    /**
     * Rebuilds the contacts switch from the current READ_CONTACTS grant. When granted, it shows
     * the stored value and saves changes. When not granted, it forces the switch off, and any
     * toggle asks for the permission instead of saving.
     */
    private fun setupContactsSwitch() {

        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            sendContactsSwitch?.text = getString(R.string.autoreply_settings_send_contacts)
            sendContactsSwitch?.isChecked =
                PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_SEND_CONTACTS)
            sendContactsSwitch?.setOnCheckedChangeListener(AutoReplyContactsSwitchListener)

        } else {
            // The listener is removed before isChecked is set to false, so this forced reset does
            // not start a permission request.
            sendContactsSwitch?.setOnCheckedChangeListener(null)
            sendContactsSwitch?.isChecked = false
            sendContactsSwitch?.text =
                getString(R.string.autoreply_settings_send_contacts_need_permission)
            sendContactsSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, state: Boolean) {
                    // If no denial has been seen yet, ask directly. After a denial, ask again only
                    // while the system still allows a rationale. Once it no longer does, as after
                    // the user chose not to be asked again, a toast is shown instead.
                    if (!contactsPermissionDenied) {
                        // Read and write contacts are requested together, but
                        // onRequestPermissionsResult checks only the first result.
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                            contactsRequestCode
                        )
                        return
                    }

                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        context?.toast(R.string.toast_permisson_need_contact)
                    } else {
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                            contactsRequestCode
                        )
                    }
                }

            })
        }
    }

    /**
     * Handles only results that carry contactsRequestCode. A denial of the first permission,
     * READ_CONTACTS, sets contactsPermissionDenied. An empty result array, as when the request is
     * interrupted, leaves the flag as it was. The switch is rebuilt in every case so it shows the
     * new grant.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == contactsRequestCode) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                contactsPermissionDenied = true
            }
            setupContactsSwitch()
        }
    }

    /**
     * Shows the stored main state and attaches the listener that turns auto-reply on or off. It is
     * called from bindListeners and, for refresh instances, from onResume. Each call replaces the
     * previous listener.
     */
    fun updateMainState() {
        val state = PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_MAIN_STATE)
        // On the first call no listener is attached yet, so setting this value is not treated as a
        // toggle. On later calls the previous listener is still attached and runs if the value
        // changes.
        mainStateSwitch?.isChecked = state
        mainStateSwitch?.text = getString(
            if (state) {
                R.string.autoreply_settings_main_state_on
            } else {
                R.string.autoreply_settings_main_state_off
            }
        )

        mainStateSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                var state = isChecked

                val ps = PrefHelper.getInstance()

                // KEY_B_VALID_SETTING gates the whole handler. When it is false, the switch is
                // forced off, the stored state is left unchanged and an error toast is shown.
                if (ps.getBooleanDefaultTrue(PrefHelper.Key.KEY_B_VALID_SETTING)) {
                    val pair = SendLimitChecker.getInstance().recipientInfo
                    val firstParam = pair.first
                    val secondParam = pair.second

                    // Turning on is refused only when recipientInfo.first is false and
                    // KEY_AUTOREPLY_CAN_WORK_IFNPRM is false. In that case the switch returns to
                    // off, a premium notification with the license count is posted, and false is
                    // stored. The same check also runs when the user turns the switch off.
                    if (!firstParam && !ps.getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_CAN_WORK_IFNPRM)) {
                        //если юзер не имеет прав, возвращаем state.
                        mainStateSwitch?.isChecked = false
                        val licenseCount = AdditionalWorkUtil.getLicenseCount()
                        val message = context?.getString(R.string.count_license_has_buy_premium, licenseCount)

                        NotificationUtil(requireContext()).showMessengerPremiumNotification(
                            requireContext().getString(R.string.chat_bot_not_available_need_premium),
                            message
                        )

                        state = false
                    }
                    // The state is stored for both on and off. The label then follows the final
                    // state, and the parent's step callback is told to move on.
                    ps.setBooleanValue(PrefHelper.Key.KEY_AUTOREPLY_MAIN_STATE, state)
                    mainStateSwitch?.text =
                        getString(if (state) R.string.autoreply_settings_main_state_on else R.string.autoreply_settings_main_state_off)
                    multiReplyManager?.run {
                        onNextStep()
                    }

                } else {
                    mainStateSwitch?.isChecked = false
                    mainStateSwitch?.text = getString(R.string.autoreply_settings_main_state_off)
                    context?.toast(
                        context?.getString(R.string.error_power_on) ?: "Произошла ошибка включения"
                    )
                }
            }
        })
    }

    /**
     * Closes the dialog. It serves as the No button of the standard-pattern dialog.
     */
    object CancelDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, id: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Its body is empty. It serves as the No button of the multi-level dialog, which still closes
     * because AlertDialog buttons dismiss the dialog on their own.
     */
    object GenerateCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {

        }
    }


    /**
     * Also empty. It serves as the No button of the replace dialog, which closes through the
     * AlertDialog's own button handling.
     */
    object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, id: Int) {
            //do nothing
        }
    }

    /**
     * Builds the alert with Anko on the host activity, so nothing is shown while the fragment is
     * detached. The builder receives this fragment instance.
     */
    private fun showMaxiChatBotAlert() {
        activity?.run {
            alert { MaxiChatBotAlertBuilder(this@AutoReplySettingsFragment).buildMaxiChatBotAlert(this) }.show()
        }
    }

    /**
     * Confirmation dialog for the standard patterns. Yes first checks isFirstGenPatternsComplete,
     * and if that is false a toast asks for it and nothing else runs. Otherwise the button is
     * turned off, the profile card is loaded through ContactVcfHelper, and createProfileReplies
     * runs on it. The button is turned back on in the final consumer or in profileErrorConsumer.
     */
    fun buildCreateDialog(): Dialog {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.you_realy_create_autoreply)
            .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, id: Int) {
                    if (!PrefHelper.getInstance().isFirstGenPatternsComplete()) {
                        context?.toast(
                            getString(R.string.create_edit_autoreply_action_sendvcard_error_notprofilegen)
                        )
                    } else {
                        createStandardPatternButton?.isClickable = false
                        createStandardPatternButton?.isActivated = false

                        // One consumer handles failures of both the profile load and the reply
                        // creation, and turns the button back on in either case.
                        val profileErrorConsumer = object : Consumer<Throwable> {
                            override fun accept(t: Throwable) {
                                context?.run {
                                    // The toast is posted through runOnUiThread because the error
                                    // may arrive on a background thread.
                                    runOnUiThread {
                                        ReplyErrorToast.showErrorToast(
                                            this
                                        )
                                    }
                                }
                                createStandardPatternButton?.isClickable = true
                                createStandardPatternButton?.isActivated = true
                                ErrorReporter.log("AutoReplySettingsFrg_createProfileReplies", t)
                                t.printStackTrace()
                            }
                        }
                        // Because the subscriptions are nested, reply creation starts only after
                        // the profile has been emitted.
                        ContactVcfHelper(context!!).getProfileObservable()
                            .subscribe(object : Consumer<BusinessCard> {
                                override fun accept(profile: BusinessCard) {
                                    AutoReplyMsgUtils.getInstance()
                                        .createProfileReplies(profile, context!!)
                                        ?.subscribe(object : Consumer<Boolean> {
                                            override fun accept(b: Boolean) {
                                                if (b) {
                                                    context?.run {
                                                        runOnUiThread {
                                                            ReplySuccessToast.showSuccessToast(
                                                                this
                                                            )
                                                        }
                                                    }
                                                } else {
                                                    context?.run {
                                                        runOnUiThread {
                                                            ReplyErrorToast.showErrorToast(
                                                                this
                                                            )
                                                        }
                                                    }
                                                }
                                                // Re-enabled in both outcomes. A failure before this
                                                // point is handled by the error consumer, which also
                                                // re-enables the button.
                                                createStandardPatternButton?.isClickable = true
                                                createStandardPatternButton?.isActivated = true


                                            }
                                        }, profileErrorConsumer)
                                }
                            }, profileErrorConsumer)
                    }
                }
            })
            .setNegativeButton(R.string.no, CancelDismissListener)
        return builder.create()
    }


    /**
     * Confirmation dialog for the multi-level replies, guarded by the same first-generation check
     * as buildCreateDialog. The button stays off while setupDefaultReplies runs and is turned back
     * on in both consumers.
     */
    fun buildCreateMultiDialog(): Dialog {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.you_realy_create_multi_autoreply)
            .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, id: Int) {
                    if (!PrefHelper.getInstance().isFirstGenPatternsComplete()) {
                        context?.toast(
                            getString(R.string.create_edit_autoreply_action_sendvcard_error_notprofilegen)
                        )
                    } else {
                        createHardPatternButton?.isClickable = false
                        createHardPatternButton?.isActivated = false
                        MultiReplyUtils.getInstance().setupDefaultReplies()
                            ?.subscribe(object : Consumer<List<Boolean>> {
                                override fun accept(results: List<Boolean>) {
                                    // Success requires more than one result and no false among
                                    // them. Otherwise the error toast is shown.
                                    if (results.size > 1 && !results.contains(false)) {
                                        // For example, [true] or [true, false] show the error
                                        // toast, and [true, true] shows the success toast.
                                        context?.run {
                                            runOnUiThread {
                                                MultiReplySuccessToast.showSuccessToast(
                                                    this
                                                )
                                            }
                                        }
                                    } else {
                                        context?.run {
                                            runOnUiThread {
                                                MultiReplyErrorToast.showErrorToast(
                                                    this
                                                )
                                            }
                                        }
                                    }
                                    createHardPatternButton?.isClickable = true
                                    createHardPatternButton?.isActivated = true


                                }
                            }, object : Consumer<Throwable> {
                                // A thrown error shows the retry toast, which is a different toast
                                // from the one shown for a false result.
                                override fun accept(t: Throwable) {
                                    context?.run {
                                        runOnUiThread {
                                            MultiReplyRetryErrorToast.showRetryErrorToast(
                                                this
                                            )
                                        }
                                    }
                                    createHardPatternButton?.isClickable = true
                                    createHardPatternButton?.isActivated = true

                                    ErrorReporter.log("AutoReplySettingsFrg_createMultiReplyPrimers", t)
                                    t.printStackTrace()
                                }
                            })
                    }
                }
            })
            .setNegativeButton(R.string.no, GenerateCancelListener)
        return builder.create()
    }


    /**
     * OK turns the delete button off and calls clearAllReplies. The result consumer turns the
     * button back on and, on true, asks the parent callbacks for their create alert. Errors go to
     * AutoReplyErrorHandler.
     */
    private fun buildDeleteAllDialog(): Dialog {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.you_realy_delete_all_autoreply)
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, id: Int) {
                    deleteAllButton?.isClickable = false
                    deleteAllButton?.isActivated = false

                    AutoReplyMsgUtils.getInstance().clearAllReplies().subscribe(object :
                        Consumer<Boolean> {
                        override fun accept(b: Boolean) {
                            AppLog.logger.e("AutoReplySettingsFrg", " - Delete All Reply - ")

                            deleteAllButton?.isClickable = true
                            deleteAllButton?.isActivated = true

                            if (b) {
                                context?.toast(R.string.autoreply_is_deleted)
                                // onCreateAlert is called only after a successful delete, so a
                                // false result reaches the parent callbacks not at all.
                                multiReplyManager?.onCreateAlert()
                            } else {
                                context?.toast(R.string.autoreply_error_deleted)
                            }
                        }
                    }, AutoReplyErrorHandler)
                }
            })
            .setNegativeButton(R.string.no, DismissDialogListener)
        return builder.create()
    }

    /**
     * Asks whether to replace the stored reputation rules. OK works on instrumentsList as filled
     * by the reputation button. A null or empty list makes OK do nothing.
     */
    private fun buildReplaceDialog(): Dialog {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(
            getString(R.string.you_already_have_reply_forcreate_reput_company_replace_q)
        )
            .setPositiveButton(R.string.ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, id: Int) {
                        instrumentsList?.let {

                            if (it.isNotEmpty()) {
                                // Each stored rule is deleted through PrepareReplyFunction. New
                                // replies are generated only when every result is true. A single
                                // false shows the other-error toast and generates nothing.
                                Observable.fromIterable(it)
                                    .flatMap(PrepareReplyFunction)
                                    .toList()
                                    .subscribe(object : Consumer<MutableList<Boolean>> {
                                        override fun accept(deleteResults: MutableList<Boolean>) {
                                            if (deleteResults.filter { it == false }.isEmpty()) {
                                                context?.toast(getString(R.string.replace_old_reply_delete_create_new))
                                                // Generation starts only after every deletion has
                                                // finished, because it runs inside the consumer of
                                                // the collected list.
                                                AutoReplyGenerator(
                                                    context!!
                                                ).generateMulti()
                                                    ?.subscribe(
                                                        object : Consumer<MutableList<Boolean>> {
                                                            override fun accept(createResults: MutableList<Boolean>) {
                                                                AppLog.logger.e(
                                                                    "Test_Action_Multi",
                                                                    " - generate multi level otzyv it.size = " + createResults.size + " - "
                                                                )
                                                                // As in the first-time path, success means no false
                                                                // in createResults.
                                                                if (createResults.filter { it == false }.isEmpty()) {
                                                                    context?.toast(
                                                                        getString(
                                                                            R.string.reply_for_rep_company_created
                                                                        )
                                                                    )
                                                                } else {
                                                                    context?.toast(
                                                                        getString(
                                                                            R.string.reply_for_rep_company_created_error
                                                                        )
                                                                    )
                                                                }
                                                            }
                                                        },
                                                        CreateReputationErrorHandler
                                                    )
                                            } else {
                                                // Shown when any deletion fails. Nothing is
                                                // generated in that case, so the remaining old rules
                                                // stay.
                                                context?.toast(
                                                    getString(
                                                        R.string.reply_for_rep_company_created_error_other
                                                    )
                                                )
                                            }
                                        }
                                    }, DeleteOldReputationErrorHandler)
                            }

                        }
                    }
                }
            )
            .setNegativeButton(R.string.no, NoOpDialogListener)
        return builder.create()
    }


    /**
     * Builds two parallel lists: data holds the labels shown and alData the values stored, with
     * the same index for each entry. Installed clients come first, followed by an "all" entry that
     * is always present.
     */
    fun setupWhatsAppSpinner() {
        val data = mutableListOf<String>()
        val alData = mutableListOf<String>()
        val isWABized = isPackageInstalled(
            "com.whatsapp.w4b",
            context!!.packageManager
        )
        val isWA = isPackageInstalled(
            "com.whatsapp",
            context!!.packageManager
        )

        // Example: with only the business client installed, data holds the business label and the
        // "all" label, and alData holds "com.whatsapp.w4b" and "all".
        if (isWA) {
            data.add("WhatsApp")
            alData.add("com.whatsapp")
        }
        if (isWABized) {
            data.add("WhatsApp Busness")
            alData.add("com.whatsapp.w4b")
        }
        data.add(getString(R.string.text_simply_all))
        alData.add("all")

        val adapter = ArrayAdapter<String>(
            context!!,
            android.R.layout.simple_spinner_item, data
        )


        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        waListenSpinner?.adapter = adapter

        // Expected to hold one of the alData values.
        val p = PrefHelper.getInstance().autoReplyWaListen

        // indexOf returns -1 when the stored value is not in alData, for instance a client that is
        // no longer installed.
        waListenSpinner?.setSelection(alData.indexOf(p))
        // The listener receives a copy of alData in the same order as the adapter's labels, so a
        // selected position maps back to the value to store.
        waListenSpinner?.onItemSelectedListener = AutoReplySpinnerListener(ArrayList<Any>(alData))


    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which leads
     * to false. A normal return means the package is installed.
     */
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        try {
            packageManager.getPackageInfo(packagename, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

        return true
    }
}
