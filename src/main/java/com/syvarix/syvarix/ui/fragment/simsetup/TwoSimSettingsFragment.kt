/*
 * Shows and maintains the dual-SIM settings screen: which subscription sends messages, which
 * receives calls, and three switches whose state lives in PrefHelper. onCreatePreferences inflates
 * the preference XML, looks up each preference by its PrefHelper.Key name and wires the click and
 * change listeners. onStart then fills both SIM lists from SimUtils.getActiveSubscriptions and
 * reads the switch states back from PrefHelper. If the subscription list is not yet available, a
 * loading dialog is shown, and the subscriptions listener rebuilds both lists once the system
 * reports a change. Between onResume and onPause the fragment also reacts to shared-preference
 * writes by syncing list values and summaries.
 */
package com.syvarix.syvarix.ui.fragment.simsetup

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.SubscriptionManager.OnSubscriptionsChangedListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.SimCallChecker
import com.syvarix.syvarix.utils.SimUtils
import org.jetbrains.anko.toast

class TwoSimSettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled in onCreatePreferences and null when the XML has no preference with that key, which
     * every later use tolerates through safe calls.
     */
    private var simToSendPref: ListPreference? = null
    private var simToCallsPref: ListPreference? = null
    private var inverseIconPref: SwitchPreference? = null
    private var callSendSimPref: SwitchPreference? = null
    private var newMethodSimIdPref: SwitchPreference? = null
    private var setSimIdPref: Preference? = null

    private var subscriptionsListener: OnSubscriptionsChangedListener? = null

    /**
     * The single loading dialog shown while subscriptions are unavailable; it is cleared in onStop
     * and whenever a new one replaces it.
     */
    private var progressDialog: ProgressDialog? = null


    /**
     * Host activity used to set the toolbar and to open the SIM-ID fragment; it is public so that
     * newInstance can set it before the fragment is attached.
     */
    var mainCallback: MainActivity2? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainCallback == null) mainCallback = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The toolbar title is set before the preference list view is built; with a null
        // mainCallback the toolbar is left as it was.
        mainCallback?.createToolbar(R.string.pref_title_sim_settings, false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Removes exactly the two listeners onResume adds. Keep the two methods paired so neither listener
     * outlives the other.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen
            .sharedPreferences
            .unregisterOnSharedPreferenceChangeListener(this)
        val subscriptionManager = SubscriptionManager.from(context)
        subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionsListener)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen
            .sharedPreferences
            .registerOnSharedPreferenceChangeListener(this)
        val subscriptionManager = SubscriptionManager.from(context)
        subscriptionManager.addOnSubscriptionsChangedListener(subscriptionsListener)
    }

    override fun onStart() {
        super.onStart()
        // Both lists are rebuilt on every start so that a SIM change made while the screen was
        // hidden shows up; either call may open the loading dialog.
        populateSendSimList()
        populateCallSimList()

        // The state the switch shows comes from PrefHelper through setChecked; the default value
        // only matters for a preference with nothing stored.
        inverseIconPref?.setDefaultValue(false)
        inverseIconPref?.setSummary(getString(R.string.pref_sim_inverse_title))
        inverseIconPref?.setChecked(PrefHelper.getInstance().isInverseIcon)

        callSendSimPref?.setDefaultValue(true)
        callSendSimPref?.setSummary(getString(R.string.prefs_sms_send_call_discr))
        callSendSimPref?.setChecked(PrefHelper.getInstance().isCallSendSim)

        newMethodSimIdPref?.setDefaultValue(true)
        newMethodSimIdPref?.setChecked(PrefHelper.getInstance().isSimIdentifierNewMethod)

        // A one-time flag: it is set the first time this screen reaches onStart and never cleared here.
        if (!PrefHelper.getInstance().isOpen2SimSettings) {
            PrefHelper.getInstance().setOpen2SimSettings()
        }

    }

    override fun onStop() {
        // Dismissed before super.onStop so the dialog does not stay attached to a window that is
        // going away; onStart shows a new one if the lists are still unavailable.
        progressDialog?.dismiss()
        progressDialog = null
        super.onStop()
    }

    /**
     * Builds the call-SIM choices: one entry per active subscription plus a final default entry.
     * Titles are the one-based slot and the carrier, and values are the subscription id as text;
     * for example, slot 0 with id 3 gives the title "#1 <carrier>" and the value "3". When the
     * lookup returns null, no entry is set and the loading dialog is shown instead.
     */
    private fun populateCallSimList() {
        val titles = ArrayList<CharSequence>()
        val values = ArrayList<CharSequence>()
        val context = this.context
        if (context != null) {
            if (SimUtils.getActiveSubscriptions(context) != null) {
                val subscriptions: List<SubscriptionInfo>? = SimUtils.getActiveSubscriptions(context)
                if (subscriptions != null) {
                    for (subscription in subscriptions) {
                        titles.add("#${subscription.simSlotIndex + 1} ${subscription.carrierName}")
                        values.add(subscription.subscriptionId.toString())
                    }
                    titles.add(getString(R.string.default_sim_call))
                    values.add(SimUtils.getDefaultSimValue())
                    simToCallsPref?.setEntries(titles.toTypedArray())
                    simToCallsPref?.setEntryValues(values.toTypedArray())
                    // The summary shows the selected SIM's name when SimUtils reports a selection,
                    // and the default label otherwise; setValue then selects the entry whose value
                    // equals the string stored in PrefHelper.
                    simToCallsPref?.setSummary(if (SimUtils.isCallSimSelected()) SimUtils.getCallSimName(context) else getString(R.string.default_sim_call))
                    simToCallsPref?.setDefaultValue(PrefHelper.getInstance().simToGetCalls)
                    simToCallsPref?.setValue(PrefHelper.getInstance().simToGetCalls)
                }
            } else {
                showLoadingDialog()
            }
        }
        view?.invalidate()
    }

    /**
     * Same shape as populateCallSimList, but for the send list, with the message default label as
     * its last entry.
     */
    private fun populateSendSimList() {
        val titles = ArrayList<CharSequence>()
        val values = ArrayList<CharSequence>()
        val context = this.context
        if (context != null) {
            if (SimUtils.getActiveSubscriptions(context) != null) {
                val subscriptions: List<SubscriptionInfo>? = SimUtils.getActiveSubscriptions(context)
                if (subscriptions != null) {
                    for (subscription in subscriptions) {
                        titles.add("#${subscription.simSlotIndex + 1} ${subscription.carrierName}")
                        values.add(subscription.subscriptionId.toString())
                    }
                    titles.add(getString(R.string.default_sim))
                    values.add(SimUtils.getDefaultSimValue())
                }
                simToSendPref?.setEntries(titles.toTypedArray())
                simToSendPref?.setEntryValues(values.toTypedArray())
                simToSendPref?.setSummary(if (SimUtils.isSendSimSelected()) SimUtils.getSendSimName(context) else getString(R.string.default_sim))
                simToSendPref?.setDefaultValue(PrefHelper.getInstance().simToSend)
                simToSendPref?.setValue(PrefHelper.getInstance().simToSend)
            } else {
                showLoadingDialog()
            }
        }
        view?.invalidate()
    }

    /**
     * The previous dialog is dismissed first because onStart fills both lists in one pass and each can
     * call this. Without that, two dialogs would stack and only the last would stay referenced.
     * The dialog is cancelable and closes through DismissOnCancelListener.
     */
    private fun showLoadingDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        // The arguments after the message request an indeterminate spinner and a cancelable
        // dialog, and pass the listener that dismisses it on cancel.
        progressDialog = ProgressDialog.show(
                context,
                getString(R.string.journal_fragment_pop_menu_title),
                getString(R.string.settings_two_sim_loading),
                true, true, DismissOnCancelListener
        )
    }

    /**
     * Runs during onCreate, before onStart and onResume use the fields it fills. Preferences are
     * looked up by the enum constant's name, so renaming a Key constant needs the same change to
     * the key in the XML.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.two_sim_preferences, null)
        simToSendPref = findPreference(PrefHelper.Key.SIM_TO_SEND.name) as ListPreference?
        simToCallsPref = findPreference(PrefHelper.Key.SIM_TO_GET_CALLS.name) as ListPreference?
        inverseIconPref = findPreference(PrefHelper.Key.INVERSE_ICON.name) as SwitchPreference?
        callSendSimPref = findPreference(PrefHelper.Key.KEY_CALL_SEND_SIM.name) as SwitchPreference?
        setSimIdPref = findPreference(PrefHelper.Key.KEY_FRG_PREF_SET_SIM_ID.name)
        newMethodSimIdPref = findPreference(PrefHelper.Key.PREF_KEY_SIM_IDINTIFIER_NEW_METHOD.name) as SwitchPreference?

        if (setSimIdPref != null){
            setSimIdPref!!.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    // SubscriptionManager exists from API 22, so older devices get a toast instead
                    // of the SIM assignment screen.
                    if (Build.VERSION.SDK_INT >= 22) {
                        if (mainCallback != null) {
                            mainCallback!!.showFragment(
                                SetSimFirstSecondFragment.newInstance(mainCallback),
                                SetSimFirstSecondFragment.TAG,
                                true
                            )
                        }
                    } else {
                        context?.toast(
                            getString(R.string.pref_sim_alert_androidv16)
                        )
                    }
                    // Returning false tells the preference library that the click was not consumed
                    // here.
                    return false
                }
            })
        }


        // Built here so that onResume can register this same instance and onPause can remove it. When
        // subscriptions change, it closes any loading dialog and rebuilds both SIM lists.
        subscriptionsListener = object : OnSubscriptionsChangedListener() {
            override fun onSubscriptionsChanged() {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                populateCallSimList()
                populateSendSimList()
                super.onSubscriptionsChanged()
            }
        }

        // The inverse-icon switch is only shown when the setting is already on. Because visibility
        // is decided only here, a switch turned off stays visible until the preferences are built
        // again.
        if (!PrefHelper.getInstance().isInverseIcon) {
            inverseIconPref?.setVisible(false)
        }
        inverseIconPref?.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                val ph = PrefHelper.getInstance()
                // For a SwitchPreference, newValue is a Boolean. It is written to PrefHelper and
                // read back so the switch shows what was stored, and returning true lets the
                // preference accept the change.
                ph.isInverseIcon = newValue as Boolean
                inverseIconPref?.setChecked(PrefHelper.getInstance().isInverseIcon)
                return true
            }
        })

        callSendSimPref?.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                val ph = PrefHelper.getInstance()
                // Same write-and-read-back pattern as the inverse-icon switch.
                ph.isCallSendSim = newValue as Boolean
                callSendSimPref?.setChecked(PrefHelper.getInstance().isCallSendSim)
                return true
            }
        })


        newMethodSimIdPref?.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                val ph = PrefHelper.getInstance()
                // Same write-and-read-back pattern; the stored flag then triggers SIM re-detection
                // through onSharedPreferenceChanged while the screen is resumed.
                ph.isSimIdentifierNewMethod = newValue as Boolean
                newMethodSimIdPref?.setChecked(PrefHelper.getInstance().isSimIdentifierNewMethod)
                return true
            }
        })

        // Repeats what onStart does so the switch is correct as soon as the preferences are built,
        // before the first start.
        newMethodSimIdPref?.setDefaultValue(true)
        newMethodSimIdPref?.setChecked(PrefHelper.getInstance().isSimIdentifierNewMethod)

    }

    /**
     * This is only called between onResume and onPause, since those register and unregister it. Keys are
     * matched by the PrefHelper.Key enum names, the same names used with findPreference in
     * onCreatePreferences.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == PrefHelper.Key.SIM_TO_SEND.name) {
            val preference = findPreference(key) as ListPreference?
            simToSendPref?.setValue(sharedPreferences?.getString(key, PrefHelper.getInstance().simToSend).toString())
            preference?.setSummary(simToSendPref?.getEntry())
        } else if (key == PrefHelper.Key.SIM_TO_GET_CALLS.name) {
            val preference = findPreference(key) as ListPreference?
            simToCallsPref?.setValue(sharedPreferences?.getString(key, PrefHelper.getInstance().simToGetCalls).toString())
            preference?.setSummary(simToCallsPref?.getEntry())
        } else if (key == PrefHelper.Key.KEY_NEW_METHOD_SET_SIM_ID.name) {

        } else if (key == PrefHelper.Key.PREF_KEY_SIM_IDINTIFIER_NEW_METHOD.name) {
            // Changing the identification method reruns SIM detection in a fixed order. State is
            // initialized, the saved identification is cleared, detection runs with this
            // fragment's context, and the saved result is cleared again. requireContext cannot
            // fail here, because this listener is only registered while the fragment is resumed.
            if (Build.VERSION.SDK_INT >= 22) {
                SimCallChecker.initSimIdentification()
                SimCallChecker.resetSavedSimIdentification()
                SimCallChecker.detectSimIdentification(requireContext())
                SimCallChecker.resetSavedSimIdentification()
                AppLog.e("SIMManager2", " - Старт получения SIM IID- ")
            }
        }
    }

    companion object {
        /**
         * Tag that the host uses to identify this fragment.
         */
        val TAG = "TwoSIMSettingsFragment"

        /**
         * mainCallback is assigned here, or from the host activity in onCreate on recreation.
         * While it is null, the toolbar is not set up and the SIM-ID click opens nothing.
         */
        fun newInstance(c: MainActivity2?): TwoSimSettingsFragment {
            val fragment = TwoSimSettingsFragment()
            fragment.mainCallback = c
            return fragment
        }
    }

    /**
     * A single cancel listener shared by every loading dialog; it holds no state, so one object
     * serves them all.
     */
    object DismissOnCancelListener :  DialogInterface.OnCancelListener {
        override fun onCancel(dialogInterface: DialogInterface) {
            dialogInterface.dismiss()
        }
    }
}
