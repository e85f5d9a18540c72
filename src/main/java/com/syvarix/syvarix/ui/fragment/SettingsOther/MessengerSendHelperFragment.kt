/*
 * Shows and edits the messenger-sending settings. onCreateView inflates the layout, loads each
 * stored PrefHelper flag into its switch, and wires listeners that write every change straight
 * back. Options that need a paid plan are gated by SendLimitChecker: when the tariff is inactive,
 * their stored flags are forced off on open, and any attempt to enable them opens
 * showTariffUpgradeDialog. That dialog's trial path calls ApiClient and then refreshes the
 * switches. onResume checks again whether WhatsappAccessibilityService is running, and the
 * remaining methods open system screens or the support contact dialog.
 */
package com.syvarix.syvarix.ui.fragment.SettingsOther

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.WhatsappAccessibilityService
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.ServiceRunningChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import java.net.URLEncoder

/**
 * Every view field is nullable and is set only in onCreateView, so calls made before the view
 * exists do nothing through the safe-call operators.
 */
class MessengerSendHelperFragment : Fragment() {
    /**
     * Inflated layout, returned from onCreateView; refreshAccessibilityState does nothing while
     * this is null.
     */
    private var rootView: View? = null

    /**
     * This private field shadows the Fragment's own activity property inside this class. It is set
     * through newInstance or setActivity; a fragment that the system recreates with its empty
     * constructor takes it from its host activity in onCreate.
     */
    private var activity: MainActivity2? = null

    /**
     * The auto-send switch is also turned on from firstMessengerSwitch's listener and after a
     * trial activation succeeds, so its label and stored flag are updated in those places as well.
     */
    var autoSendSwitch: SwitchCompat? = null
    var preloadChatSwitch: SwitchCompat? = null
    var saveMessageSwitch: SwitchCompat? = null
    var sendSmsIfBlockedSwitch: SwitchCompat? = null
    var firstMessengerSwitch: SwitchCompat?= null
    private var addToContactSwitch: SwitchCompat? = null
    private var maxDisplayTimeButton: Button?= null
    private var editPermissionButton: Button?= null
    /**
     * This row is visible only while auto-send is on: the stored flag decides at startup, and
     * autoSendSwitch's listener decides afterwards.
     */
    var maxTimeLayout: LinearLayout? = null
    private var accessibilityNeedCheckSwitch: SwitchCompat? = null

    private var spinnerAdapter: ArrayAdapter<String>? = null
    /**
     * The labels and sendOrderValues are parallel lists: the spinner shows the label at index i,
     * and the value at the same index is what gets stored when that label is picked.
     */
    private var sendOrderLabels: ArrayList<String> = ArrayList()
    var sendOrderValues = ArrayList<Int>()

    /**
     * Passed to startActivityForResult when the write-settings screen is opened.
     */
    private val requestCode: Int = 2346

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host is used only when newInstance or setActivity left the field null; a host that
        // is not a MainActivity2 leaves it null, and the toolbar is then skipped.
        if (activity == null) activity = getActivity() as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false, so the fragment manager adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_messenger_send_helper, container, false)

        // Uses the field, not the host activity, so the toolbar is created only when the field
        // holds a MainActivity2.
        activity?.createToolbar(R.string.pref_title_messanger_settings, false)

        autoSendSwitch          = rootView?.findViewById<SwitchCompat>(R.id.swt_messenger_send_auto)
        preloadChatSwitch       = rootView?.findViewById<SwitchCompat>(R.id.swt_messenger_send_auto_open_preloadchat)

        maxDisplayTimeButton    = rootView?.findViewById<Button>(R.id.btn_messenger_settings_set_max_displaytime)
        editPermissionButton    = rootView?.findViewById<Button>(R.id.btn_messenger_settings_opensettingseditperm)

        maxTimeLayout           = rootView?.findViewById<LinearLayout>(R.id.lnr_messengersettings_setmaxtimeforscreenon)

        saveMessageSwitch       = rootView?.findViewById<SwitchCompat>(R.id.swt_messenger_send_savemsgmngr)
        firstMessengerSwitch    = rootView?.findViewById<SwitchCompat>(R.id.swt_messenger_send_firstmngrifnotsms)

        sendSmsIfBlockedSwitch  = rootView?.findViewById<SwitchCompat>(R.id.swt_messenger_send_auto_send_smsifblock)
        addToContactSwitch      = rootView?.findViewById<SwitchCompat>(R.id.swt_when_viber_send_ok_add_to_contact)

        accessibilityNeedCheckSwitch    = rootView?.findViewById<SwitchCompat>(R.id.swt_messenger_accebelity_not_need_check)
        // This switch is bound directly to its stored flag, with no tariff check and no label
        // change.
        accessibilityNeedCheckSwitch?.isChecked = PrefHelper.getInstance().isAccessibilityCheckNeeded()
        accessibilityNeedCheckSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_STATE_SETTINGS_NEED_CHECK_ACCEBILITY, isChecked)
        }

        // Stored auto-send flag. It is used first for the max-time row, and later set to false for
        // display when there is no active subscription, without rewriting the preference.
        var autoSendState = PrefHelper.getInstance().isAutoTicSendMessenger()


        // The row follows the stored flag, even where the switch itself is shown unchecked further
        // down because there is no subscription.
        if (autoSendState) {
            maxTimeLayout?.setVisibility(View.VISIBLE)
        } else {
            maxTimeLayout?.setVisibility(View.GONE)
        }

        // WRITE SET-----
        editPermissionButton?.setOnClickListener { requestWriteSettings() }
        // MAX SCREEN ON TIME
        maxDisplayTimeButton?.setOnClickListener { setMaxScreenOnTime() }

        // PRELOAD----------
        var preLoadChatState = PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTO_PRELOAD_CHAT)
        // Preloading counts as on when the key has never been stored.
        preloadChatSwitch?.isChecked = preLoadChatState
        preloadChatSwitch?.setText(if(preLoadChatState) R.string.swt_foropenemptywhtpifnofast_on else R.string.swt_foropenemptywhtpifnofast_off)
        // Each switch listener changes its label and persists the new state at once; nothing waits
        // for a save action.
        preloadChatSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            preloadChatSwitch?.setText(if (isChecked) R.string.swt_foropenemptywhtpifnofast_on else R.string.swt_foropenemptywhtpifnofast_off)
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTO_PRELOAD_CHAT, isChecked)
        }



        // SEND SMS IF MSNGR BLOCK
        var sndSmsIfBlockedState = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_CALL_SEND_SMSIFBLOCKED)
        sendSmsIfBlockedSwitch?.isChecked = sndSmsIfBlockedState
        sendSmsIfBlockedSwitch?.setText(if(sndSmsIfBlockedState) R.string.frg_integration_swt_send_smsifblocked_on else R.string.frg_integration_swt_send_smsifblocked_off)
        sendSmsIfBlockedSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            sendSmsIfBlockedSwitch?.setText(if (isChecked) R.string.frg_integration_swt_send_smsifblocked_on else R.string.frg_integration_swt_send_smsifblocked_off)
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_CALL_SEND_SMSIFBLOCKED, isChecked)
        }


        // SAVING MESSAGES IS ALLOWED ONLY WITH AN ACTIVE TARIFF
        val isTariffActive = SendLimitChecker.isTariffActive()
        // Unlike preloading, saving is forced off in storage, not just on screen, when the tariff
        // is inactive, so a lapsed plan clears this flag the first time the screen opens.
        var needSaveStateWithChecking = PrefHelper.getInstance().isSaveMsgMessenger()
        if (!isTariffActive) {
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_SAVE_MSG_MSNGR, false)
            needSaveStateWithChecking = false
        }

        saveMessageSwitch?.isChecked = needSaveStateWithChecking
        saveMessageSwitch?.setText(if(needSaveStateWithChecking) R.string.swt_state_on_save_msg_send_msngr else R.string.swt_state_off_save_msg_send_msngr)
        // Whichever branch runs, the switch is reset from the stored value at the end, so a
        // refused toggle snaps back. Example: with the tariff inactive, the user turns it on, the
        // preference stays false, the upgrade dialog opens and the switch returns to off.
        saveMessageSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (SendLimitChecker.isTariffActive()) {
                saveMessageSwitch?.setText(if (isChecked) R.string.swt_state_on_save_msg_send_msngr else R.string.swt_state_off_save_msg_send_msngr)
                PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_SAVE_MSG_MSNGR, isChecked)
            } else {
                showTariffUpgradeDialog()
            }
            // ANYWAY SET HERE CURRENT STATE
            saveMessageSwitch?.isChecked = PrefHelper.getInstance().isSaveMsgMessenger()
        }

        // FIRST MESSENGER IF NOT SEND SMS
        var mstate = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS)
        // As with saving, this flag is cleared in storage whenever the tariff is inactive.
        if (!isTariffActive) {
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS, false)
            mstate = false
        }

        firstMessengerSwitch?.isChecked = mstate
        firstMessengerSwitch?.setText(if(mstate) R.string.swt_state_on_send_firstmngrifnotsms else R.string.swt_state_off_send_firstmngrifnotsms)
        firstMessengerSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (SendLimitChecker.isTariffActive()) {
                // Turning this on with an active tariff also turns on saving, preloading and
                // auto-send, both on screen and in storage. Setting isChecked fires a switch's own
                // change listener whenever the state changes, so those listeners run too;
                // autoSendSwitch's listener then shows maxTimeLayout. Turning this off clears only
                // its own flag.
                if (isChecked) {
                    saveMessageSwitch?.isChecked = isChecked
                    saveMessageSwitch?.setText(if(isChecked) R.string.swt_state_on_save_msg_send_msngr else R.string.swt_state_off_save_msg_send_msngr)
                    PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_SAVE_MSG_MSNGR, isChecked)

                    preloadChatSwitch?.isChecked = isChecked
                    preloadChatSwitch?.setText(if(isChecked) R.string.swt_foropenemptywhtpifnofast_on else R.string.swt_foropenemptywhtpifnofast_off)
                    PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTO_PRELOAD_CHAT, isChecked)

                    autoSendSwitch?.isChecked = isChecked
                    autoSendSwitch?.setText(if(isChecked) R.string.pref_autosend_on else R.string.pref_autosend_off)
                    PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTOTIC_SEND_MSNGR, isChecked)
                }
                firstMessengerSwitch?.setText(if(isChecked) R.string.swt_state_on_send_firstmngrifnotsms else R.string.swt_state_off_send_firstmngrifnotsms)
                PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS, isChecked)
            } else {
                showTariffUpgradeDialog()
            }
            //  ANYWAY UPDATE
            var updateState = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS)
            firstMessengerSwitch?.isChecked = updateState
        }

        // An exception here, including one thrown by context!! while the fragment is detached, is
        // reported and skipped, so the spinner and the contact switch below are still set up.
        try {
            // AUTO MESSENGER
            if (SendLimitChecker.hasActiveSubscription()) {
                rootView?.findViewById<LinearLayout>(R.id.lnr_send_messenger_inside_ticautosend)?.setVisibility(View.VISIBLE)
            } else {
                rootView?.findViewById<LinearLayout>(R.id.lnr_send_messenger_inside_ticautosend)?.setVisibility(View.GONE)
                autoSendState = false
            }

            autoSendSwitch?.isChecked = autoSendState
            autoSendSwitch?.setText(if(autoSendState) R.string.pref_autosend_on else R.string.pref_autosend_off)

            // With an active tariff, the flag, label and max-time row follow the switch. Otherwise
            // the flag is stored as false, the switch is forced off, and the upgrade dialog is
            // shown.
            autoSendSwitch?.setOnCheckedChangeListener { bttnView, isChecked ->
                if (SendLimitChecker.isTariffActive()) {

                    PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTOTIC_SEND_MSNGR, isChecked)

                    autoSendSwitch?.setText(if(isChecked) R.string.pref_autosend_on else R.string.pref_autosend_off)
                    if (isChecked) {
                        maxTimeLayout?.setVisibility(View.VISIBLE)
                    } else {
                        maxTimeLayout?.setVisibility(View.GONE)
                    }

                } else {
                    PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTOTIC_SEND_MSNGR, false)
                    autoSendSwitch?.setText(R.string.pref_autosend_off)
                    autoSendSwitch?.setChecked(false)

                    context?.longToast(getString(R.string.toast_for_need_tarif_maximum_text))
                    showTariffUpgradeDialog()
                }
            }

            // Accebility
            val switchAccebility    = rootView?.findViewById<SwitchCompat>(R.id.swt_messenger_send_auto_accebelity)
            var ss = ServiceRunningChecker()
            // The switch shows whether the service is running now, not a stored preference.
            var isAccebilitySetted  = ss.isServiceRunning(context!!, WhatsappAccessibilityService::class.java)
            switchAccebility?.setTextOn(getString(R.string.swt_accebility_on))
            switchAccebility?.setTextOff(getString(R.string.swt_accebility_off))
            switchAccebility?.setChecked(isAccebilitySetted)

            // This is a click listener, not a change listener, so a tap only flips the switch
            // visually. The real state is read back in onResume once the user returns from the
            // accessibility screen.
            switchAccebility?.setOnClickListener(View.OnClickListener {
                if (Build.VERSION.SDK_INT >= 23) {
                    context?.toast(getString(R.string.toast_system_is_low_maby_errors))
                }
                openAccessibilitySettings()
            })

        } catch (er: java.lang.Exception) {
            ErrorReporter.report(logTag, er)
        }

        // SPINNER SENDING MSNGR FIRST
        // STARGGY WHICH SENDING FIRST:
        PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS)

        // Index 0 always holds the default-messenger entry, with value 0; the other two entries
        // depend on the default messenger setting.
        sendOrderLabels.add("Мессенджер по умолчанию -> SMS")
        sendOrderValues.add(0)

        // Values 1 and 3 are offered only when getDefMessenger returns "1", and values 2 and 4
        // otherwise, so the list always has three entries.
        if (PrefHelper.getInstance().getDefMessenger() == "1") {
            sendOrderLabels.add("WhatsApp -> Viber -> SMS")
            sendOrderValues.add(1)

            sendOrderLabels.add("WhatsApp -> Viber")
            sendOrderValues.add(3)

        } else {
            sendOrderLabels.add("Viber -> WhatsApp -> SMS")
            sendOrderValues.add(2)

            sendOrderLabels.add("Viber -> WhatsApp")
            sendOrderValues.add(4)
        }

        val sendOrderState  = PrefHelper.getInstance().getHowToSendMsngrFirstInt()
        // This ArrayAdapter over the values exists only to map the stored value to its index.
        // Example: getDefMessenger "1" gives values [0, 1, 3], and a stored 3 yields position 2,
        // which selects the third label. A stored value missing from the list, such as 2 in that
        // case, yields -1.
        var arrayAdapter    = ArrayAdapter<Int>(context!!, android.R.layout.simple_spinner_item, sendOrderValues)
        var curentPosition  = arrayAdapter.getPosition(sendOrderState)

        // The labels adapter is kept in a field and shows sendOrderLabels in the same order as
        // sendOrderValues.
        spinnerAdapter = ArrayAdapter<String>(context!!, android.R.layout.simple_spinner_item, sendOrderLabels)

        spinnerAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        rootView?.findViewById<AppCompatSpinner>(R.id.spinner_send_msngr_ordering)?.adapter = spinnerAdapter
        rootView?.findViewById<AppCompatSpinner>(R.id.spinner_send_msngr_ordering)?.setSelection(curentPosition)
        // Spinner also reports the initial selection after layout, so the value at the shown
        // position is written back once each time the screen opens.
        rootView?.findViewById<AppCompatSpinner>(R.id.spinner_send_msngr_ordering)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // setIntValue takes the value first and the key second.
                PrefHelper.getInstance().setIntValue(sendOrderValues[position], PrefHelper.Key.KEY_HOW_TO_SEND_MSNGR_FIRST)
                AppLog.e(logTag, " SPINNER SELECTED ")
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.e(logTag, " SPINNER onNothingSelected ")
            }
        }

        // BLOCKED SCREEN
        (rootView?.findViewById<TextView>(R.id.frg_msngr_settings_description_off_screen_lock)?.setMovementMethod(LinkMovementMethod.getInstance()))

        (addToContactSwitch)?.isChecked = PrefHelper.getInstance().getBoolean(PrefHelper.Key.PREF_KEY_NEED_ADD_TO_CONTACT_VIBER)
        (addToContactSwitch)?.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.PREF_KEY_NEED_ADD_TO_CONTACT_VIBER, isChecked)
        }


        // The view's listeners capture fields of this fragment and write to PrefHelper as soon as
        // the user changes a control.
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onResume() {
        super.onResume()
        // Runs on first display too, and again after the user returns from the accessibility or
        // write-settings screen.
        refreshAccessibilityState()
    }

    /**
     * Reads the service state and subscription again; called from onResume and after a trial is
     * activated. Unlike onCreateView, it also sets the switch text. It only shows or hides the
     * auto-send row and leaves the stored auto-send flag as it is.
     */
    private fun refreshAccessibilityState() {
        rootView?.let { view ->
            val accessSwitch = view.findViewById<SwitchCompat>(R.id.swt_messenger_send_auto_accebelity)
            val ss = ServiceRunningChecker()
            val isAccessibilitySetted = ss.isServiceRunning(context!!, WhatsappAccessibilityService::class.java)
            accessSwitch?.isChecked = isAccessibilitySetted
            accessSwitch?.text = if (isAccessibilitySetted) getString(R.string.swt_accebility_on) else getString(R.string.swt_accebility_off)

            if (SendLimitChecker.hasActiveSubscription()) {
                rootView?.findViewById<LinearLayout>(R.id.lnr_send_messenger_inside_ticautosend)?.setVisibility(View.VISIBLE)
            } else {
                rootView?.findViewById<LinearLayout>(R.id.lnr_send_messenger_inside_ticautosend)?.setVisibility(View.GONE)
            }
        }
    }


    /**
     * Shown whenever a paid-only switch is turned on without an active tariff. The positive button
     * leads to the support dialog, and the negative button tries to activate a trial.
     */
    fun showTariffUpgradeDialog(){

        val builder : AlertDialog.Builder = AlertDialog.Builder(context!!)

        val positiveListener = DialogInterface.OnClickListener { dialog, which ->
            showSupportDialog()
        }

        // The trial path runs only when SendLimitChecker.hasExtraOption allows it; otherwise it
        // only shows a toast.
        val tryListener = DialogInterface.OnClickListener { dialog, which ->
            context?.toast(getString(R.string.popitka_activacii_test2_bplus))

            val isCanActivationTest: Boolean = SendLimitChecker.hasExtraOption()
            if(isCanActivationTest) {
                AppLog.e(logTag," - Click Try - is Can Activation Test = " + isCanActivationTest)
                /// CREATE TRIAL ACTIVATION
                ApiClient.getInstance().createDeviceActivateTrial2().observeOn(AndroidSchedulers.mainThread()).subscribe({subscription_statustTrial ->
                    val isTrialPeriodActivated = subscription_statustTrial.isExpired()
                    val isExc: Boolean = !isTrialPeriodActivated
                    AppLog.e(logTag,  " - Click Try - fcreateDeviceActivateTrial2 !isExp = " + isExc + "  -- it.isExpired() = " + subscription_statustTrial.isExpired() + "  -- it.state = " + subscription_statustTrial.isActive)

                    // IF TRIAL TRIAL ACTIVATED OR NO EXPIRED --- REIGSTRETION DEVICE ACTIVATION
                    if (subscription_statustTrial.isActive or !subscription_statustTrial.isExpired()) {
                        // Device registration runs only when the trial response is active or not
                        // expired; otherwise only the log line after this block runs.
                        AppLog.e(logTag,  " - Click Try - fcreateDeviceActivateTrial2 Retrofit_registr_Device")
                        // Both requests deliver on the main thread, so their success handlers can
                        // change switches and show toasts directly.
                        ApiClient.getInstance().registerDevice().observeOn(AndroidSchedulers.mainThread()).subscribe({subscription ->

                            AppLog.e(logTag, " - Click Try - subscribe = it?.test_period2?.isExpired() = " + subscription?.getTestPeriod2()?.isExpired())


                            // The registration result is passed to applyConfig before it is
                            // checked for null.
                            ConfigUtil.instance.applyConfig(subscription)
                            if(subscription != null){
                                // Only an unexpired second test period counts as success; a null
                                // test period is not equal to false, so it is skipped without a
                                // toast.
                                if(subscription.getTestPeriod2()?.isExpired() == false) {
                                    context?.toast(getString(R.string.popitka_activacii_test2_bplus_completed))
                                    // Auto-send is turned on only if the new config gives an
                                    // active subscription. The switch is changed after the flag is
                                    // stored, so its listener sees the same state.
                                    if (SendLimitChecker.hasActiveSubscription()) {
                                        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTOTIC_SEND_MSNGR, true)
                                        (autoSendSwitch)?.setChecked(true)
                                        (autoSendSwitch)?.setText(R.string.pref_autosend_on)
                                    }
                                    refreshAccessibilityState()
                                }
                            }
                        }) {
                            // A failed registration is only printed; the user sees no message.
                            e -> e?.printStackTrace()
                        }

                    }

                    AppLog.e(logTag, " Response Activate trial 2 - state = " + subscription_statustTrial.isActive.toString())
                }, {
                    e -> e.printStackTrace()

                    // Only a failure of the trial request shows the network-error alert, attached
                    // to the host activity.
                    getActivity()?.alert {
                        title(R.string.error)
                        message(R.string.network_error)
                        positiveButton(R.string.ok) {}
                    }?.show()
                })

            } else {
                // Shown when hasExtraOption is false.
                context?.toast(getString(R.string.popitka_activacii_test2_bplus_ushe_bila))
            }
        }

        // The positive button opens the support dialog, and the negative button runs the trial
        // attempt above.
        builder.setPositiveButton(R.string.alert_for_need_tarif_maximum_ok, positiveListener)
        builder.setNegativeButton(R.string.alert_for_need_tarif_busness_plus_try, tryListener)

        val message : String = getString(R.string.alert_for_need_tarif_maximum_text)

        builder.setTitle(getString(R.string.alert_title_billing_needpremium_sellup))
        builder.setMessage(SpannableString(message))
        // The dialog can be dismissed with back or an outside tap, which triggers neither
        // listener.
        builder.setCancelable(true)
        val alertDialog : Dialog = builder.create()
        alertDialog.show()

    }


/// SCREEN---------

    fun requestWriteSettings() {
        // Below API 23 nothing happens, not even a toast.
        if (Build.VERSION.SDK_INT >= 23) {
            // The package URI opens the write-settings page for this app.
            startActivityForResult(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" +context?.packageName)), requestCode)
            context?.longToast(getString(R.string.toast_settings_set_max_screen_on_time))
        }
    }

    fun setMaxScreenOnTime() {
        if (Build.VERSION.SDK_INT >= 23) {
            // The old timeout is read only for the log line.
            val timeOld = Settings.System.getInt(
                context?.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT)
            AppLog.e(logTag, "SEc ScRENN OFF 1 = " + timeOld.toString())
            // canWrite becomes true once the user has granted the permission on the screen opened
            // by requestWriteSettings.
            if (Settings.System.canWrite(context)) {
                try {
                    // Integer.MAX_VALUE milliseconds is stored as the screen-off timeout.
                    Settings.System.putInt(context?.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                    context?.toast(getString(R.string.toast_settings_set_max_screen_on_time_completed))
                } catch (e:Exception) {
                    context?.toast(getString(R.string.toast_settings_set_max_screen_on_time_error))
                }
            } else {
                context?.toast(getString(R.string.toast_settings_set_max_screen_on_time_error_need_perm))
            }
            // The timeout is read again so the log shows whether the write took effect.
            val timeNew = Settings.System.getInt(
                context?.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT)
            AppLog.e(logTag, "SEc ScRENN OFF 2 = " + timeNew.toString())
        } else {
            // Below API 23, a long toast replaces the setting change.
            context?.longToast(getString(R.string.toast_settings_set_max_screen_on_time_error_system_low))
        }
    }

    /**
     * The activity is started from the application context, so no result comes back here; the new
     * state is picked up in onResume.
     */
    private fun openAccessibilitySettings() {
        AppLog.e(logTag, "ACTION RECEIVE OPEN ACCESSIBILITY")

        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

        // NEW_TASK is added on all API levels except 24 and 25
        if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 26) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        }

        context?.applicationContext?.startActivity(intent)
        // The instruction toast is shown after the settings screen has been launched.
        context?.longToast(getString(R.string.toast_instuction_for_on_accebility))

    }


    /**
     * Builds a send intent addressed to the support mailbox with a default subject;
     * sendSupportEmail replaces the subject and adds the body.
     */
    fun createSupportEmailIntent(): Intent {
        val subject = getString(R.string.email_intent_subject)
        val i = Intent(Intent.ACTION_SEND)
        i.data = Uri.parse("mailto:")
        i.type = "text/html"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, subject)
        return i
    }

    /**
     * Lets the user pick a mail app through a chooser. The body carries the device ID from
     * PrefHelper, so support can identify the device.
     */
    fun sendSupportEmail() {
        val chooserTitle = getString(R.string.email_shooser_title)
        val subject = getString(R.string.email_subject)
        val supportEmailIntent = createSupportEmailIntent()
        supportEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        supportEmailIntent.putExtra(Intent.EXTRA_TEXT, "ID: " + PrefHelper.getInstance().getDeviceId() + "\n " + getString(R.string.email_description_phone))
        startActivity(Intent.createChooser(supportEmailIntent, chooserTitle))
    }


    /**
     * Fills the shared support_dialog layout with tariff-purchase text and hides its third text
     * view. Any exception while building it is reported instead of being thrown.
     */
    fun showSupportDialog() {
        try {
            val layoutInflater: LayoutInflater = this.layoutInflater
            val dialogView: View = layoutInflater.inflate(R.layout.support_dialog, null)

            val builder = AlertDialog.Builder(context!!)
            builder.setView(dialogView)
            val alertDialog = builder.create()

            (dialogView.findViewById<TextView>(R.id.textView2)).text = getString(R.string.alert_click_buy_tarif_title)
            (dialogView.findViewById<TextView>(R.id.textView5)).text = getString(R.string.alert_click_buy_tarif_text)
            (dialogView.findViewById<TextView>(R.id.textView6)).text = ""
            (dialogView.findViewById<TextView>(R.id.textView6)).visibility = View.GONE

            // Opens a WhatsApp chat with the stored main support number, prefilled with the device
            // ID. This tile does not dismiss the dialog.
            dialogView.findViewById<RelativeLayout>(R.id.dialog_ic_wtsp_layout).setOnClickListener(View.OnClickListener {
                var pref        = PrefHelper.getInstance()
                val mainSupport = pref.getMainSupportNumber()
                val userDevId   = pref.getDeviceId()

                val shareBody90 = "ID: "

                // The ID line is URL-encoded for the query string. Example: device ID "abc"
                // becomes "ID%3A+abc%0A", because the space encodes as "+", the colon as %3A and
                // the newline as %0A.
                val encodedUserId = URLEncoder.encode(shareBody90 + userDevId + "\n" , "UTF-8")
                val url         = "https://api.whatsapp.com/send?phone="+ mainSupport +"&text=" + encodedUserId
                val intent      = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context?.startActivity(intent)
            })


            // Launches the email chooser and then dismisses the dialog.
            dialogView.findViewById<RelativeLayout>(R.id.dialog_ic_email_layout).setOnClickListener({

                sendSupportEmail()
                alertDialog?.dismiss()


            })

            // The close button only dismisses; no preference changes.
            dialogView.findViewById<Button>(R.id.btn_close_support_dialog).setOnClickListener({
                alertDialog?.dismiss()

            })

            alertDialog?.show()

        } catch (e: java.lang.Exception) {
            // Errors are reported under this fragment's log tag.
            ErrorReporter.report(logTag, e)
        }

    }

// COMPANION OBJ--------

    companion object {
        /**
         * Tag used for every log line and error report in this fragment.
         */
        val logTag: String = "MessengerSendHelperFragment"

        /**
         * Use this factory so the toolbar host is set. A fragment that the system recreates takes
         * it from its host activity in onCreate.
         */
        fun newInstance(mainActivity: MainActivity2?): MessengerSendHelperFragment {

            val fragment : MessengerSendHelperFragment = MessengerSendHelperFragment()
            // The host is set before the fragment is attached, so onCreate keeps it and does not
            // read getActivity().
            fragment.setActivity(mainActivity)

            return fragment

        }
    }


    /**
     * The field is read in onCreate and onCreateView, so this has an effect only if it is called
     * before the view is created.
     */
    fun setActivity(mainActivity: MainActivity2?) {
        this.activity = mainActivity
    }

}
