/*
 * Builds the settings screen from the preferences XML and keeps each list preference's summary in
 * step with its stored value. onCreatePreferences looks up preferences into fields, sets their
 * starting summaries, limits the symbol-replacement list by tariff and country, and wires clicks
 * that open sub-screens through the host MainActivity2. Between onResume and onPause the fragment
 * is registered as a SharedPreferences listener, and onSharedPreferenceChanged refreshes the
 * matching field's value and summary; a send-method change also goes through applySendMethod. On
 * API 23 and above, onCreatePreferences checks the battery-optimization exemption and then
 * SEND_SMS, offering dialogs that lead to system settings or the permission request, with
 * smsPermissionRequestCode and permissionDenied linking the request, its result and the next tap.
 */
package com.syvarix.syvarix.ui.fragment

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat

import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.SettingsOther.MessengerSettingsFragment
import com.syvarix.syvarix.ui.fragment.SettingsOther.PlannerSettingsFragment
import com.syvarix.syvarix.ui.fragment.blacklist.BlackListFragment
import com.syvarix.syvarix.ui.fragment.calls.settings.PushCallSettingsFragment
import com.syvarix.syvarix.ui.fragment.country.CountriesFragment
import com.syvarix.syvarix.ui.fragment.help.NotifySettingsFragment
import com.syvarix.syvarix.ui.fragment.integration.IntegrationFragment
import com.syvarix.syvarix.ui.fragment.simsetup.TwoSimSettingsFragment
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.SendLimitChecker

import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.toast
import org.jetbrains.anko.longToast

import java.util.Locale

/**
 * The fragment is its own SharedPreferences listener, so it only hears changes between onResume
 * and onPause.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

            /**
             * Host used for the toolbar, the tab position and every sub-screen navigation. Each
             * use goes through a safe call, so with no host these calls silently do nothing.
             */
            private var mainView: MainActivity2? = null
            /**
             * These fields stay null until onCreatePreferences runs, and each one stays null if
             * the XML has no preference under its key. onSharedPreferenceChanged reads them to
             * rebuild summaries.
             */
            private var swipeEnabledPref: ListPreference? = null
            private var smsAfterCallPref: ListPreference? = null
            private var smsReplyPeriodPref: ListPreference? = null
            private var smsSendModePref: ListPreference? = null
            private var smsSendContactsPref: ListPreference? = null
            private var newCallsPref: ListPreference? = null
            private var helpToastPref: ListPreference? = null
            private var journalLoadingDaysPref: ListPreference? = null
            private var delayCallsPref: ListPreference? = null
            private var priorityNotifPref: ListPreference? = null
            private var showWebsearchPref: ListPreference? = null
            private var displayDaystatPref: ListPreference? = null
            private var nolimitMissedPref: ListPreference? = null
            private var replaceSymbolPref: ListPreference? = null
            private var sendMethodPref: ListPreference? = null
            private var callIgnorePrefixPref: ListPreference? = null
            private var blackListPref: Preference? = null
            private var pushCallSettingsPref: Preference? = null
            private var integrationPref: Preference? = null
            private var countriesPref: Preference? = null
            private var simSettingsPref: Preference? = null
            private var permissionStatusPref: Preference? = null
            private var notifySettingsPref: Preference? = null
            private var messengerSettingsPref: Preference? = null
            private var plannerPref: Preference? = null

    /**
     * Turns the stored country code into a country name in the device's default locale, for
     * example "DE" gives "Germany" under an English locale. With no stored code it falls back to
     * the default_country string.
     */
    private fun getCountryName(): String{
        val country: String? = PrefHelper.getInstance().getString2(PrefHelper.Key.COUNTRIES)
        return if (country!=null){
            Locale("",country).displayName
        } else getString(R.string.default_country)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainView == null) mainView = activity as? MainActivity2
    }

    /**
     * The toolbar and tab belong to the host activity, so they are set up here before the
     * preference list view itself is built.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // createToolbar returns the toolbar's view group; if the host is missing, viewGroup is
        // null and the help button setup below is skipped.
        val viewGroup = mainView?.createToolbar(R.string.main_menu_settings, true)
        mainView?.setTabPosition(MainMenuAdapter.settingsType)

        // The right-hand toolbar button is turned into a help button that opens the settings help
        // page through an ACTION_VIEW intent.
        viewGroup?.findViewById<ImageButton>(R.id.rightButton)?.run {
                visibility = View.VISIBLE
                setImageResource(R.drawable.ic_live_help)
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/document/settings-help"))
                        startActivity(intent)
                    }
                })
            }

        // The returned view is the preference list built by PreferenceFragmentCompat; the toolbar
        // stays part of the host's layout.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // убираем оставшиеся фрагменты настроек из FragmentManager
        getFragmentManager()?.run {
            // Only the first PreferenceDialogFragmentCompat found is removed; if several are present, the rest stay.
            getFragments().filterIsInstance(PreferenceDialogFragmentCompat::class.java)
                    .apply {
                        if (!isEmpty()) {
                            val fragment = first()
                            beginTransaction().run {
                                remove(fragment)
                                // commitAllowingStateLoss lets the removal go through even when
                                // onDestroy runs after the host has saved its state, where a plain
                                // commit would throw IllegalStateException.
                                commitAllowingStateLoss()
                            }
                        }
                    }
        }
    }

    override fun onPause() {
        super.onPause()
        // Removal here pairs with registration in onResume. Moving one without the other leaves the
        // listener attached, or never attached.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStart() {
    super.onStart()
        // The country text is set here rather than in onCreatePreferences, so it is rebuilt every time onStart runs and
        // reflects the current COUNTRIES value.
        countriesPref?.setSummary(getString(R.string.selected_country,getCountryName()))
    }

    /**
     * Lookups, starting summaries and click listeners are all set here once per creation of the
     * preference screen. Later value changes reach the summaries only through
     * onSharedPreferenceChanged.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preferences,rootKey)
        // Each cast to ListPreference? gives null when the key is absent, but a preference of
        // another type under that key would throw ClassCastException.
        smsAfterCallPref = findPreference(PrefHelper.Key.SMS_AfterCall.name) as ListPreference?
        smsReplyPeriodPref = findPreference(PrefHelper.Key.SMS_ReplyPeriod.name) as ListPreference?
        smsSendModePref = findPreference(PrefHelper.Key.SMS_SendMode.name) as ListPreference?
        smsSendContactsPref = findPreference(PrefHelper.Key.SMS_SendContacts.name) as ListPreference?
        replaceSymbolPref = findPreference(PrefHelper.Key.KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_CALL.name) as ListPreference?

        // Замена символов видна только для стран СНГ
        val isLatviaCountry = PrefHelper.getInstance().isCisCountry()
        // setVisible is given the isCisCountry result as it stands when onCreatePreferences runs. A later change is not
        // reflected until onCreatePreferences runs again.
        replaceSymbolPref?.setVisible(isLatviaCountry)

        // Tariff flag read once here; the click listener below captures this local, so a tariff
        // change takes effect only when the screen is created again.
        var isUniqNeedFEATURE = true
        if (!(SendLimitChecker.isTariffActive())){
            isUniqNeedFEATURE = false
            // Without an active tariff, the list is cut to the single value "0" with the
            // unavailable label, and setSummary is given the max-tariff note.
            replaceSymbolPref?.setEntryValues(arrayOf("0"))
            replaceSymbolPref?.setEntries(arrayOf(getContext()?.getString(R.string.pref_name_auto_send_jkt_not_acces) ?: "Не доступно"))
            replaceSymbolPref?.setSummary(getString(R.string.available_on_maxi))
        }else{
            // With an active tariff the summary is the replace_symbol_analog_for_uniq string. The
            // literal with the current entry is used only when getContext() is null. After a
            // change, onSharedPreferenceChanged replaces this summary with that literal followed
            // by the chosen entry.
            replaceSymbolPref?.setSummary(getContext()?.getString(R.string.replace_symbol_analog_for_uniq) ?: "Уникализирует сообщения и уменьшает вероятность блокировки аккаунта или попадания в спам: ${replaceSymbolPref?.getEntry()}")
        }

        // The callback returns the tariff flag and shows a toast when the flag is off.
        // isUniqNeedFEATURE is fixed when onCreatePreferences runs and is not re-read afterwards.
        replaceSymbolPref?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                if (!isUniqNeedFEATURE) getContext()?.longToast(getContext()?.getString(R.string.available_on_maxi) ?: "Доступно на Максимальном тарифе")
                return isUniqNeedFEATURE
            }
        })


        // These list preferences get plain summaries below and are refreshed by matching branches
        // in onSharedPreferenceChanged.
        newCallsPref = findPreference(PrefHelper.Key.NEW_CALLS.name) as ListPreference?
        helpToastPref = findPreference(PrefHelper.Key.HELP_TOAST.name) as ListPreference?
        journalLoadingDaysPref = findPreference(PrefHelper.Key.JOURNAL_LOADING_DAYS.name) as ListPreference?
        showWebsearchPref = findPreference(PrefHelper.Key.SHOW_WEBSEARCH.name) as ListPreference?
        delayCallsPref = findPreference(PrefHelper.Key.DELAY_CALLS.name) as ListPreference?
        priorityNotifPref = findPreference(PrefHelper.Key.PRIORITET_NOTIF.name) as ListPreference?
        nolimitMissedPref = findPreference(PrefHelper.Key.NOLIMIT_MISSED.name) as ListPreference?
        displayDaystatPref = findPreference(PrefHelper.Key.DISPLAY_DAYSTAT.name) as ListPreference?


        integrationPref = findPreference(PrefHelper.Key.INTEGRATION.name)
        // These are plain preferences that act as entries into other screens; they hold no list
        // value of their own.
        blackListPref = findPreference(PrefHelper.Key.BLACK_LIST.name)
        pushCallSettingsPref = findPreference(PrefHelper.Key.PUSH_CALL_SETTINGS.name)
        countriesPref = findPreference(PrefHelper.Key.COUNTRIES.name)
        simSettingsPref = findPreference(PrefHelper.Key.SIM_SETTINGS.name)
        messengerSettingsPref = findPreference(PrefHelper.Key.MESSENGER_SETTINGS.name)
        plannerPref = findPreference(PrefHelper.Key.KEY_PREF_PLANNER_15_ENABLED.name)



        // The summary is the entry matching the stored value; getEntry returns null when the
        // stored value is not among the entry values.
        callIgnorePrefixPref = findPreference(PrefHelper.Key.KEY_PREF_CALL_IGNORE_PREFIX_SMS.name) as ListPreference?
        callIgnorePrefixPref?.setSummary(callIgnorePrefixPref?.getEntry())

        // The swipe summary is pref_summary_swipe_enabled, then a space, then the current entry;
        // onSharedPreferenceChanged rebuilds it in the same format.
        swipeEnabledPref = findPreference(PrefHelper.Key.KEY_SWIPE_ENABLED.name) as ListPreference?
        swipeEnabledPref?.run {
            setSummary("${getString(R.string.pref_summary_swipe_enabled)} ${swipeEnabledPref?.getEntry()}")
        }


        // This summary and those of the reply period and delay preferences pass the entry into a
        // format string, while the others below use the entry alone. onSharedPreferenceChanged
        // uses the same format for each key.
        smsAfterCallPref?.run {
            setSummary(getString(R.string.pref_title_sms_after_call_descriptioin,getEntry()))
        }
        smsReplyPeriodPref?.run {
            setSummary(getString(R.string.pref_title_sms_reply_period_format,getEntry()))
        }
        smsSendModePref?.run {
            setSummary(getEntry())
        }
        smsSendContactsPref?.run {
            setSummary(getEntry())
        }
        helpToastPref?.run {
            setSummary(getEntry())
        }
        journalLoadingDaysPref?.run {
            setSummary(getEntry())
        }
        newCallsPref?.run {
            setSummary(getEntry())
        }
        showWebsearchPref?.run {
            setSummary(getEntry())
        }
        displayDaystatPref?.run {
            setSummary(getEntry())
        }
        delayCallsPref?.run {
            setSummary(getString(R.string.pref_sms_read_history_period_format,getEntry()))
        }
        priorityNotifPref?.run {
            setSummary(getEntry())
        }
        nolimitMissedPref?.run {
            setSummary(getEntry())
        }

        // Blacklist and integration get fixed summaries that do not depend on any stored value.
        blackListPref?.run {
            setSummary(getString(R.string.blacklist_details))
        }
        integrationPref?.run {
            setSummary(getString(R.string.fragment_integration_title))
        }
        // Each navigation listener below asks the host to show a new sub-screen instance under its
        // tag. It returns false, so the preference's default click handling also runs afterwards.
        countriesPref?.run {
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener{
                override fun onPreferenceClick(preference: Preference): Boolean {
                    mainView?.showFragment(CountriesFragment.newInstance(mainView),CountriesFragment.getTag(),true)
                    return false
                }
            })
        }
        blackListPref?.run {
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener{
                override fun onPreferenceClick(preference: Preference): Boolean {
                    mainView?.showFragment(BlackListFragment.newInstance(mainView),BlackListFragment.tag,true)
                    return false
                }
            })
        }
        pushCallSettingsPref?.run {
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    mainView?.showFragment(PushCallSettingsFragment.create(mainView),"PushCallSettingsFragment",true)
                    return false
                }
            })
        }
        integrationPref?.run {
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener{
                override fun onPreferenceClick(preference: Preference): Boolean {
                    mainView?.showFragment(IntegrationFragment.newInstance(mainView),IntegrationFragment.getTag(),true)
                    return  false
                }
            })
        }
        simSettingsPref?.run {
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener{
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // API 22 and above opens the two-SIM screen; older devices get only a toast
                    // and no navigation.
                    if ( Build.VERSION.SDK_INT >= 22 ){
                        mainView?.showFragment(TwoSimSettingsFragment.newInstance(mainView),TwoSimSettingsFragment.TAG,true)
                    }else {
                        getContext()?.toast(getString(R.string.pref_sim_alert_androidv16))
                    }
                    return false
                }
            })
        }

        messengerSettingsPref?.run {
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener{
                override fun onPreferenceClick(preference: Preference): Boolean {
                    mainView?.showFragment(MessengerSettingsFragment.newInstance(mainView),MessengerSettingsFragment.logTag,true)
                    return false
                }
            })
        }

        // Looked up by a literal key rather than a PrefHelper.Key name.
        permissionStatusPref = findPreference("APPLIC_PERMISSION_STATUS")
        // Above LOLLIPOP_MR1 means API 23 or later, the level where runtime permissions start.
        // There the preference opens the permission status screen; below it, the click only shows
        // a toast repeating the summary.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            permissionStatusPref?.run {
                setSummary(getString(R.string.preference_permissions_status_make_on))
                setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener{
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        mainView?.showFragment(PermissionStatFragment.newInstance(mainView),PermissionStatFragment.getStatusKey(),true)
                        return false
                    }
                })
            }
        } else{
            permissionStatusPref?.run {
                setSummary(getString(R.string.preference_permissions_status_make_off))
                setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        Toast.makeText(getContext(), getString(R.string.preference_permissions_status_make_off),Toast.LENGTH_LONG).show()
                        return false
                    }
                })
            }

        }
        notifySettingsPref = findPreference("PREF_KEY_NOTIFYSETTINGS")
        notifySettingsPref?.run {
            // Above N_MR1 means API 26 or later, the level where notification channels exist.
            // There the notification settings screen opens; otherwise a toast repeats the summary.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ){
                setSummary(getString(R.string.preference_frg_notifychannel_make_on))
                setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        mainView?.showFragment(NotifySettingsFragment.newInstance(mainView),NotifySettingsFragment.getTag(),true)
                        return false
                    }
                })
            } else {
                setSummary(getString(R.string.preference_frg_notifychannel_make_off))
                setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        Toast.makeText(getContext(), getString(R.string.preference_frg_notifychannel_make_off),Toast.LENGTH_LONG).show()
                        return false
                    }
                })
            }
        }

        // The starting summary is a fixed text. Once the value changes, onSharedPreferenceChanged
        // replaces it with the chosen method's title.
        sendMethodPref = findPreference("KEY_METOD_SEND_SMS") as ListPreference?
        sendMethodPref?.run {
            setSummary(getString(R.string.preference_send_type_message_make_on))
        }


        // Unlike the other sub-screens, the planner entry gets no summary here.
        plannerPref?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference): Boolean {
                mainView?.showFragment(PlannerSettingsFragment.newInstance(mainView),PlannerSettingsFragment.getTag(),true)
                return false
            }
        })

        // при отключённой оптимизации батареи проверяем разрешение на отправку SMS
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkBatteryOptimization()) {

                    // The && above only reaches this block on API 23 or later when
                    // checkBatteryOptimization returned true. When it returns false, its own
                    // notification and alert are shown instead and the SMS check is skipped.
                    val permission = ContextCompat.checkSelfPermission(getContext()!!, Manifest.permission.SEND_SMS)
                    var isSMSPermissionGranted = if (permission == PackageManager.PERMISSION_GRANTED) true else false
                    // The SEND_SMS alert appears only while KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG is
                    // false and the permission is missing. Ticking the box and tapping the
                    // negative button in that alert sets this key to true, which stops it from
                    // appearing again.
                    if (!(PrefHelper.getInstance().getBooleanValue(PrefHelper.Key.KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG)) && !isSMSPermissionGranted){
                        val message: String = getString(R.string.alert_message_need_perm_send_sms)
                        showSendSmsAlert(message, PrefHelper.Key.KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG)
                    }

        }

    }

    /**
     * Returns true only when the app is already exempt from battery optimization. Otherwise it
     * posts the battery notification, shows the whitelist alert while
     * KEY_NEED_SHOW_ALERT_WHITELIST is true, and returns false. It is only called on API 23 or
     * later, where isIgnoringBatteryOptimizations exists.
     */
    private fun checkBatteryOptimization(): Boolean{
        var rez = true
        val packageName = getContext()?.packageName
        val pm = getContext()?.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            // всплывающее уведомление о батарее
            NotificationUtil(getContext()!!).showBatteryIgnoreNotification()
            // The whitelist alert's negative button sets this flag to false when its box is
            // ticked, and after that only the notification is shown.
            var isNeedShowWhiteListAlert: Boolean = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_NEED_SHOW_ALERT_WHITELIST)
            if (isNeedShowWhiteListAlert)
                showWhiteListAlert(getContext()?.getString(R.string.snack_bar_text_permission_need_battery_ignor)!!)

            rez = false
        }

        return rez
    }

    /**
     * только для Canceled Permission
     */
    private fun openAppDetails(intReqCode: Int) {
        // Opens the system details screen for this package, where a permission can be switched on
        // by hand; the toast that follows tells the user what to do there.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.parse("package:" + getContext()!!.packageName)
        intent.data = uri
        startActivityForResult(intent, intReqCode)
        getContext()?.toast(R.string.snack_bar_text_permission_need_sms_state_Toast_Instructions)
    }

    /**
     * One request code ties together the requestPermissions request, the startActivityForResult launch in openAppDetails and the match
     * in onRequestPermissionsResult, so all three change together.
     */
    val smsPermissionRequestCode = 45467
    /**
     * Set to true on the first SEND_SMS denial and never set back to false in this class. The
     * send-SMS alert's positive button reads it to choose between asking again and opening app
     * details.
     */
    var permissionDenied = false
        private set

    /**
     * Handles only smsPermissionRequestCode. An empty grantResults array, as happens when the
     * request is cancelled, changes nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode == smsPermissionRequestCode) {
            // Only the first result is checked, matching the single SEND_SMS entry in the request
            // array.
            if ((grantResults.size > 0) && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                permissionDenied = true
                // After a denial, a false from shouldShowRequestPermissionRationale for SEND_SMS sends the user to the app's details
                // screen instead of asking again.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    openAppDetails(smsPermissionRequestCode)
                }
            }
        }

    }

    /**
     * Both this alert and showSendSmsAlert use the messenger_alert layout with its title hidden,
     * so the message text and checkbox are the whole content.
     */
    private fun showWhiteListAlert(strText: String){
        val alertView = (getContext() as MainActivity).layoutInflater.inflate(R.layout.messenger_alert,null,false)
        alertView.findViewById<TextView>(R.id.tvMessage).text = strText
        val titleView = alertView.findViewById<TextView>(R.id.tvTitle)
        titleView.visibility = View.GONE

        val builder = AlertDialogBuilder(getContext() as MainActivity)
        builder.apply {
            customView(alertView)
            // The positive button tries three screens in turn: the exemption request for this
            // package, then the battery-optimization list, then the main settings. Each fallback
            // runs only when the previous startActivity throws ActivityNotFoundException and shows
            // a toast saying which screen opened.
            positiveButton(R.string.permission_allow
            ) {
                try{
                    val uri = Uri.parse("package:" + getContext()!!.packageName)
                    val i = Build.VERSION.SDK_INT
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,uri)
                    // From API 24 through 27 the intent is started without FLAG_ACTIVITY_NEW_TASK;
                    // at every other level the flag is added. The two fallbacks below use the same
                    // rule.
                    if (  i > 23 && i < 28 ){

                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    getContext()?.applicationContext?.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    try{
                        val i = Build.VERSION.SDK_INT
                        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        if (  i > 23 && i < 28 ){
                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        getContext()?.applicationContext?.startActivity(intent)
                        Toast.makeText(getContext(),
                                getContext()?.getString(R.string.activity_not_found_battery_ignore_alert),
                                Toast.LENGTH_LONG).show()
                    }catch (e: ActivityNotFoundException) {
                        val i = Build.VERSION.SDK_INT
                        val intent = Intent(Settings.ACTION_SETTINGS)
                        if (  i > 23 && i < 28 ){
                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        getContext()?.applicationContext?.startActivity(intent)
                        Toast.makeText(getContext(),
                                getContext()?.getString(R.string.activity_not_found_battery_ignore),
                                Toast.LENGTH_LONG).show()
                    }
                }
                // Runs after whichever launch went through and cancels a notification by its fixed
                // id through NotificationUtil.
                val notifUtils: NotificationUtil = NotificationUtil(getContext()!!)
                notifUtils.cancelNotification(505602)
            }
            // Ticking the box stores false under KEY_NEED_SHOW_ALERT_WHITELIST, so
            // checkBatteryOptimization stops showing this alert. With the box clear, nothing is
            // stored and the alert returns the next time the check finds the app not exempt.
            negativeButton(R.string.get_premium_buy_later){
                val checkBox = alertView.findViewById<CheckBox>(R.id.messenger_checkbox)
                val isNeedShowAlert: Boolean = !(checkBox.isChecked)
                if (!isNeedShowAlert) {
                    PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_NEED_SHOW_ALERT_WHITELIST, isNeedShowAlert)
                }
            }
            show()
        }
    }

    /**
     * The key passed in is the flag that the negative button writes. onCreatePreferences passes
     * KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG, the same flag it checks before calling this method.
     */
    private fun showSendSmsAlert(strText: String,key: PrefHelper.Key){
        val alertView = (getContext() as MainActivity).layoutInflater.inflate(R.layout.messenger_alert,null,false)
        alertView.findViewById<TextView>(R.id.tvMessage).text = strText
        val titleView = alertView.findViewById<TextView>(R.id.tvTitle)
        titleView.visibility = View.GONE

        val builder = AlertDialogBuilder(getContext() as MainActivity)
        builder.apply {
            customView(alertView)
            positiveButton(R.string.permission_allow){
                // The first tap always asks through requestPermissions. After a denial, it opens the app's details
                // screen only when shouldShowRequestPermissionRationale is false and SEND_SMS is still not granted; otherwise it
                // asks again.
                if ( (permissionDenied)){
                    // The infix and evaluates both sides, so checkSelfPermission runs even when
                    // the rationale check alone decides the result.
                    if ( !shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)  and
                            (ContextCompat.checkSelfPermission(getContext()!!, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) ){
                        openAppDetails(smsPermissionRequestCode)
                    }else {
                        requestPermissions(arrayOf(Manifest.permission.SEND_SMS),smsPermissionRequestCode)
                    }
                } else {
                    requestPermissions(arrayOf(Manifest.permission.SEND_SMS),smsPermissionRequestCode)
                }
            }
            // The meaning is the reverse of the whitelist alert: a ticked box stores true under
            // the given key. For example, ticking the box and tapping this button sets
            // KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG to true. With the box clear, nothing is written.
            negativeButton(R.string.get_premium_buy_later){
                val checkBox = alertView.findViewById<CheckBox>(R.id.messenger_checkbox)
                val isNeedShowAlert: Boolean = checkBox.isChecked
                if (isNeedShowAlert) {
                    PrefHelper.getInstance().setBooleanValue(key, isNeedShowAlert)
                }
            }

            show()
        }
    }

    /**
     * Each branch copies the freshly stored value into the field looked up in onCreatePreferences, then passes setSummary
     * the text built from it. Missing values fall back to an empty string, except send method
     * ("2") and swipe ("1"). A null key matches no branch, because Kotlin's equals on a null
     * String returns false.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
                // A null key carries no preference name to match, so nothing is refreshed.
                if (key == null) return

                if(key.equals(PrefHelper.Key.SMS_AfterCall.name)) {
                    // pref is looked up again under the changed key. The field holds the
                    // preference found under the same key in onCreatePreferences, so setValue goes
                    // through the field and the summary through pref.
                    val pref = findPreference(key) as ListPreference?
                    smsAfterCallPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(smsAfterCallPref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.SMS_ReplyPeriod.name)) {
                    val pref = findPreference(key) as ListPreference?
                    smsReplyPeriodPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(getString(R.string.pref_title_sms_reply_period_format,smsReplyPeriodPref?.getEntry()))
                    }
                }else if(key.equals(PrefHelper.Key.SMS_SendContacts.name)) {
                    val pref = findPreference(key) as ListPreference?
                    smsSendContactsPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(smsSendContactsPref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.SMS_SendMode.name)) {
                    val pref = findPreference(key) as ListPreference?
                    smsSendModePref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(smsSendModePref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_CALL.name)) {
                    val pref = findPreference(key) as ListPreference?
                    replaceSymbolPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary("Уникализирует сообщения и уменьшает вероятность блокировки аккаунта или попадания в спам: ${replaceSymbolPref?.getEntry()}")
                    }
                }else if(key.equals(PrefHelper.Key.HELP_TOAST.name)) {
                    val pref = findPreference(key) as ListPreference?
                    helpToastPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(helpToastPref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.JOURNAL_LOADING_DAYS.name)) {
                    val pref = findPreference(key) as ListPreference?
                    journalLoadingDaysPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(journalLoadingDaysPref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.NEW_CALLS.name)) {
                    val pref = findPreference(key) as ListPreference?
                    newCallsPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(newCallsPref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.SHOW_WEBSEARCH.name)) {
                    val pref = findPreference(key) as ListPreference?
                    showWebsearchPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(showWebsearchPref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.DELAY_CALLS.name)) {
                    val pref = findPreference(key) as ListPreference?
                    delayCallsPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(getString(R.string.pref_sms_read_history_period_format,delayCallsPref?.getEntry()))
                    }
                }else if(key.equals(PrefHelper.Key.PRIORITET_NOTIF.name)) {
                    val pref = findPreference(key) as ListPreference?
                    priorityNotifPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(priorityNotifPref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.NOLIMIT_MISSED.name)) {
                    val pref = findPreference(key) as ListPreference?
                    nolimitMissedPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(nolimitMissedPref?.getEntry())
                    }
                }else if(key.equals(PrefHelper.Key.DISPLAY_DAYSTAT.name)) {
                    val pref = findPreference(key) as ListPreference?
                    displayDaystatPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(displayDaystatPref?.getEntry())
                    }
                } else if(key.equals(PrefHelper.Key.KEY_METOD_SEND_SMS.name)) {
                    val pref = findPreference(key) as ListPreference?
                    sendMethodPref?.setValue(sharedPreferences?.getString(key, "2"))
                    val arraysMethods: Array<String> = getContext()!!.resources.getStringArray(R.array.pref_send_type_message_titles)
                    pref?.run {
                        // The stored string is used as an index into
                        // pref_send_type_message_titles, not as an entry lookup. For example, a
                        // stored "1" produces the selected_method prefix followed by the title at
                        // index 1.
                        setSummary("${getContext()!!.resources.getString(R.string.preference_send_type_message_selected_method)}${arraysMethods[Integer.parseInt(sharedPreferences?.getString(key,"2")!!)]}")
                    }
                    // The stored choice is only a request. applySendMethod writes the method this
                    // SDK level can use into PrefHelper, which may differ from the value shown in
                    // the list.
                    applySendMethod(Integer.parseInt(sharedPreferences?.getString(key,"2")!!))
                }else if(key.equals(PrefHelper.Key.KEY_SWIPE_ENABLED.name)) {
                    val pref = findPreference(key) as ListPreference?
                    swipeEnabledPref?.setValue(sharedPreferences?.getString(key, "1"))
                    pref?.run{
                        setSummary("${getString(R.string.pref_summary_swipe_enabled)} ${swipeEnabledPref?.getEntry()}")
                    }
                    // After the summary is refreshed, the value held by the preference is also
                    // written through PrefHelper under KEY_SWIPE_ENABLED.
                    PrefHelper.getInstance().setStringValue(PrefHelper.Key.KEY_SWIPE_ENABLED,swipeEnabledPref?.getValue())
                }else if(key.equals(PrefHelper.Key.KEY_PREF_CALL_IGNORE_PREFIX_SMS.name)) {
                    val pref = findPreference(key) as ListPreference?
                    callIgnorePrefixPref?.setValue(sharedPreferences?.getString(key, ""))
                    pref?.run {
                        setSummary(callIgnorePrefixPref?.getEntry())
                    }
                }
    }

    /**
     * Stores the send method through setSendSmsMethod, stepping down to a method the device
     * supports and showing a toast naming the substitute. For example, value 1 on API 21 stores
     * "2", and value 2 on API 18 stores "3". Values 0 and 3 are stored as given, and any other
     * value stores nothing.
     */
    private fun applySendMethod(value: Int){
        val versionCode = Build.VERSION.SDK_INT
        when (value){
            0 -> {
                PrefHelper.getInstance().setSendSmsMethod(value.toString())
            }
            // Method 1 needs API 23. API 19 to 22 gets method 2, and anything older gets method 3.
            1 -> {
                if( versionCode >= 23){
                    PrefHelper.getInstance().setSendSmsMethod(value.toString())
                }else if(versionCode >= 19) {
                    PrefHelper.getInstance().setSendSmsMethod(2.toString())
                    val arrays = getContext()!!.resources.getStringArray(R.array.pref_send_type_message_titles)
                    val message = getContext()!!.resources.getString(R.string.preference_send_type_message_version_error) + " " + arrays[2]
                    Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show()
                } else {
                    PrefHelper.getInstance().setSendSmsMethod(3.toString())
                    val arrays = getContext()!!.resources.getStringArray(R.array.pref_send_type_message_titles)
                    val message = getContext()!!.resources.getString(R.string.preference_send_type_message_version_error) + " " + arrays[3]
                    Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show()
                }
            }
            // Method 2 needs API 19; below it, method 3 is stored instead.
            2 -> {
                if (versionCode >= 19) {
                    PrefHelper.getInstance().setSendSmsMethod(value.toString())
                } else {
                    PrefHelper.getInstance().setSendSmsMethod(3.toString())
                    val arrays = getContext()!!.resources.getStringArray(R.array.pref_send_type_message_titles)
                    val message = getContext()!!.resources.getString(R.string.preference_send_type_message_version_error) + " " + arrays[3]
                    Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show()
                }
            }
            3 -> {
                PrefHelper.getInstance().setSendSmsMethod(value.toString())
            }
            else -> {}
        }
    }

    companion object {

        private val TAG = "SettingsFragment"

        /**
         * Returns the fixed TAG; a caller outside the class uses it as SettingsFragment.getTag().
         */
        fun getTag() = TAG

        /**
         * mainView is set here. A fragment that the system recreates takes it from its activity
         * in onCreate.
         */
        fun newInstance(mainView: MainActivity2): SettingsFragment {
            val instance = SettingsFragment()
            // The companion can write the private mainView field directly; no arguments Bundle
            // carries it, so it is not kept when the system recreates the fragment.
            instance.mainView = mainView
            return instance
        }

    }

}
