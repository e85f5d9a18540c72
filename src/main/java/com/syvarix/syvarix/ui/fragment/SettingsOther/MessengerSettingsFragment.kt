/*
 * Builds the messenger settings screen from an XML preference resource, fills two list preferences
 * in code, and keeps each list summary showing its chosen entry. The two lists filled in code are
 * the installed messenger packages and the wait seconds. onCreatePreferences finds and caches the
 * preferences in fields that setupMessengerList, setupWaitAfterSendEntries and the change listener
 * then use, so those lookups must come first. While the fragment is resumed,
 * onSharedPreferenceChanged reapplies the stored value and summary for each watched key, and a new
 * default messenger also rewrites the stored send order through syncSendOrder. The host activity,
 * held in mainActivity, supplies the toolbar and opens the send helper screen.
 */
package com.syvarix.syvarix.ui.fragment.SettingsOther

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceDialogFragmentCompat
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.SendLimitChecker

/**
 * The listener is registered in onResume and unregistered in onPause, so preference changes reach this
 * fragment only between those two calls.
 */
class MessengerSettingsFragment : PreferenceFragmentCompat(),SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cached preferences stay null until onCreatePreferences runs, and also when their key is
     * missing from the XML, so every use goes through a safe call.
     */
    private var defaultWhatsAppPref: ListPreference? = null
    private var defaultMessengerPref: ListPreference? = null
    private var waitAfterSendPref: ListPreference? = null
    private var sendJktPref: Preference? = null
    private var sendToMessengerPref: ListPreference? = null
    private var showWaFileSentContactPref: ListPreference? = null
    private var addContactListPref: ListPreference? = null
    private var callIgnorePrefixPref: ListPreference? = null
    /**
     * Set by newInstance or taken from the host in onCreate; null leaves the toolbar untouched and
     * makes the send helper click do nothing.
     */
    private  var mainActivity: MainActivity2? = null
    /**
     * The last recommendation dialog shown by onResume, so that onPause can dismiss it.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * The click listener reads this at click time rather than at setup, so a host set later is
     * still used.
     */
    fun getMainActivity(): MainActivity2? {
        return mainActivity
    }

    fun setMainActivity(mainActivity: MainActivity2?) {
        this.mainActivity = mainActivity
    }

    companion object {
        // get log tag
        val logTag: String
            get() = LOG_TAG

        /**
         * Used as the tag for this fragment's log lines.
         */
        private val LOG_TAG: String = "MessangerSettingsFragment"

        /**
         * The activity is kept only in a field, not in arguments. A fragment the system recreates
         * through the no-argument constructor takes mainActivity from its host in onCreate; every
         * use of it is still null-guarded.
         */
        fun newInstance(mainActivity: MainActivity2?): MessengerSettingsFragment {
            val fragment = MessengerSettingsFragment()
            fragment.setMainActivity(mainActivity)
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // set the toolbar title and take its right button
        val toolbar: ImageButton? = mainActivity?.createToolbar(R.string.pref_title_messanger_settings, false)?.findViewById(R.id.rightButton)
        // show the help button
        toolbar?.visibility = View.VISIBLE
        // set resource image for rights button
        toolbar?.setImageResource(R.drawable.ic_live_help)
        // set click listener for rights button
        toolbar?.setOnClickListener {
            // Clicking the help button hands a view intent for the help page to whatever app
            // handles web links.
            val urlIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://help.example/messenger-settings")
            )
            startActivity(urlIntent)
        }
        // The preference base class builds the list view itself, so only the toolbar setup is
        // added here.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy can run after state has been saved, and a plain commit would then throw, so
        // the removal uses commitAllowingStateLoss.
        val fm = getFragmentManager()
        if (fm != null) {
            // remove the first PreferenceDialogFragmentCompat fragment still held by the fragment manager
            val dialogFragments = fm.fragments.filterIsInstance<PreferenceDialogFragmentCompat>()
            if (dialogFragments.isNotEmpty()) {
                val transaction = fm.beginTransaction()
                transaction.remove(dialogFragments.first())
                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Offers only messenger packages that getPackageInfo reports as installed. Entry names and
     * package values are added in pairs, so the name at index i always belongs to the package at
     * index i.
     */
    private fun setupMessengerList() {
        val foundMessengers = ArrayList<CharSequence>()
        val foundMessengerNames = ArrayList<CharSequence>()

        // The non-null assertion needs the fragment to be attached; this runs from
        // onCreatePreferences, where it is.
        val isWhatsappBusinessFound = isPackageInstalled("com.whatsapp.w4b", context!!.packageManager)
        val isWhatsappFound = isPackageInstalled("com.whatsapp", context!!.packageManager)
        // The plain package is added before the business one, so with both installed it sits at
        // index 0.
        if (isWhatsappFound) {
            foundMessengerNames.add("WhatsApp")
            foundMessengers.add("com.whatsapp")
        }
        if (isWhatsappBusinessFound) {
            foundMessengerNames.add("WhatsApp Busness")
            foundMessengers.add("com.whatsapp.w4b")
        }

        // Replacing both arrays drops any older choices, so the stored value may no longer match
        // any of them.
        defaultWhatsAppPref?.setEntries(foundMessengerNames.toTypedArray())
        defaultWhatsAppPref?.setEntryValues(foundMessengers.toTypedArray())
        // getEntry finds the stored value among the new values and returns its name, or null when
        // that package is no longer present.
        var value = defaultWhatsAppPref?.getEntry()
        // With none installed, both arrays are empty and nothing else changes. With exactly one,
        // that package is forced and stored. With two, the previous getEntry() is passed to setSummary.
        if (foundMessengers.size < 2) {
            if (foundMessengerNames.size == 1) {
                value =
                    "Установлена только ${foundMessengerNames[0]}. Установите другие версии для возможности выбора"
                // The summary is set twice, and the last call wins, showing the forced entry with
                // a leading space.
                defaultWhatsAppPref?.setSummary(foundMessengerNames[0])
                defaultWhatsAppPref?.setValue(foundMessengers[0].toString())
                defaultWhatsAppPref?.setSummary(" ${defaultWhatsAppPref?.getEntry()}")

                // The forced package is also written through PrefHelper, so readers of that store
                // get it even if the user never opens this list.
                PrefHelper.getInstance().setString(
                    PrefHelper.Key.PREF_KEY_DEFAULT_WHTP,
                    defaultWhatsAppPref?.getValue()
                )
            }
        } else {
             defaultWhatsAppPref?.setSummary(value)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        // The root key is ignored and the whole resource is inflated; every findPreference below
        // depends on this call running first.
        setPreferencesFromResource(R.xml.pref_settings_messanger, null)

        callIgnorePrefixPref = findPreference(PrefHelper.Key.KEY_PREF_CALL_IGNORE_PREFIX_MESSENGER.name) as ListPreference?
        callIgnorePrefixPref?.setSummary(callIgnorePrefixPref?.getEntry())
        // Assigned before setupMessengerList, which works only on this field.
        defaultWhatsAppPref = findPreference(PrefHelper.Key.PREF_KEY_DEFAULT_WHTP.name) as ListPreference?
        setupMessengerList()
        // Must be set before setupWaitAfterSendEntries, which fills this field.
        waitAfterSendPref = findPreference(PrefHelper.Key.PREF_KEY_SEC_WAIT_AFTER_SEND_FILE.name) as ListPreference?
        setupWaitAfterSendEntries()
        sendJktPref = findPreference(PrefHelper.Key.PREF_KEY_SEND_JKT.name) as Preference?
        defaultMessengerPref = findPreference(PrefHelper.Key.DEF_MESSENGER.name) as ListPreference?
        defaultMessengerPref?.setSummary(defaultMessengerPref?.getEntry())
        sendToMessengerPref = findPreference(PrefHelper.Key.SEND_TO_MESSENGER.name) as ListPreference?
        sendToMessengerPref?.setSummary(sendToMessengerPref?.getEntry())
        showWaFileSentContactPref =
            findPreference(PrefHelper.Key.KEY_PREF_SHOW_WAFILE_SENDED_CONTACT.name) as ListPreference?
        showWaFileSentContactPref?.setSummary(showWaFileSentContactPref?.getEntry())
        addContactListPref =
            findPreference(PrefHelper.Key.KEY_PREF_DELAFT_ADD_CONTLST_WHITH_FILE.name) as ListPreference?
        addContactListPref?.setSummary(addContactListPref?.getEntry())

        // The three stored forms of the default package are read only to log them side by side.
        val prefPacket1 = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_DEFAULT_WHTP)
        val prefPacket2 = PrefHelper.getInstance().getString2(PrefHelper.Key.PREF_KEY_DEFAULT_WHTP)
        val prefPacket3 = PrefHelper.getInstance().getDefaultWhatsappPackage()
        AppLog.e(LOG_TAG, "s1 = $prefPacket1 - s2 = $prefPacket2 - s3 = $prefPacket3")

        ConfigUtil.instance.getConfig()
        val isAutoTicEnabled = PrefHelper.getInstance().isAutoTicSendMessenger()

        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs after the helper screen is shown.
        sendJktPref?.setOnPreferenceClickListener {
            val  mainActivity = getMainActivity()
            if (mainActivity != null) {
                mainActivity.showFragment(
                    MessengerSendHelperFragment.newInstance(getMainActivity()),
                    MessengerSendHelperFragment.logTag,
                    true
                )
            }
            false
        }

        // No subscription check here. onResume sets this text again with that check.
        if (isAutoTicEnabled) {
            sendJktPref?.setSummary(getString(R.string.pref_autosend_on))
        } else {
            sendJktPref?.setSummary(getString(R.string.pref_autosend_off))
        }
    }

    /**
     * Called on every resume, so the summary follows any subscription or auto-send change made on
     * other screens.
     */
    override fun onResume() {
        super.onResume()
        val isAutoTicEnabled = PrefHelper.getInstance().isAutoTicSendMessenger()

        // Without an active subscription, the plain auto-send title is shown whatever the on/off
        // flag holds.
        if (!SendLimitChecker.hasActiveSubscription()) {
            sendJktPref?.setSummary(getString(R.string.pref_name_auto_send_jkt))
        } else {
            if (isAutoTicEnabled) {
                sendJktPref?.setSummary(getString(R.string.pref_autosend_on))
            } else {
                sendJktPref?.setSummary(getString(R.string.pref_autosend_off))
            }
        }
        // Kept paired with the unregister in onPause.
        preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this)
        // The flag reads as true when it was never stored, so the first visit shows the dialog. It
        // is shown again on each resume while the flag stays true.
        if(PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_NEED_SHOW_RECOMENDATION))
        {
            val alertDialog = AlertDialogUtils.showRecommendationDialog(context!!)
            // Kept so onPause can dismiss it.
            this.alertDialog = alertDialog
            alertDialog?.show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the register in onResume, so changes made while paused trigger no summary
        // updates.
        preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this)
        alertDialog?.dismiss()
    }

    /**
     * Each branch reads the new string from the changed store and sets it on the cached list. It
     * then sets the summary from getEntry on the same preference, found again by key. A stored
     * value outside the list's values gives a null entry and an empty summary.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == PrefHelper.Key.PREF_KEY_DEFAULT_WHTP.name) {
            val pref: ListPreference? = findPreference(key) as ListPreference?
            defaultWhatsAppPref?.setValue(sharedPreferences?.getString(key, ""))
            pref?.setSummary(defaultWhatsAppPref?.getEntry())
            // Mirrors the chosen package into PrefHelper under the same key, like the forced case
            // in setupMessengerList.
            PrefHelper.getInstance().setString(
                PrefHelper.Key.PREF_KEY_DEFAULT_WHTP,
                defaultWhatsAppPref?.getValue()
            )
            PrefHelper.getInstance().getString2(PrefHelper.Key.PREF_KEY_DEFAULT_WHTP)
        }
        else if (key == PrefHelper.Key.DEF_MESSENGER.name) {
            val pref: ListPreference? = findPreference(key) as ListPreference?
            defaultMessengerPref?.setValue(sharedPreferences?.getString(key, ""))
            pref?.setSummary(defaultMessengerPref?.getEntry())
            // Runs after the new default messenger value is set, so syncSendOrder reads the
            // updated choice.
            syncSendOrder()
        }
        else if (key == PrefHelper.Key.PREF_KEY_SEC_WAIT_AFTER_SEND_FILE.name) {
            val pref: ListPreference? = findPreference(key) as ListPreference?
            waitAfterSendPref?.setValue(sharedPreferences?.getString(key, "6"))
            pref?.setSummary(waitAfterSendPref?.getEntry())
        }
        else if (key == PrefHelper.Key.SEND_TO_MESSENGER.name) {
            val pref: ListPreference? = findPreference(key) as ListPreference?
            sendToMessengerPref?.setValue(sharedPreferences?.getString(key, ""))
            pref?.setSummary(sendToMessengerPref?.getEntry())
        }
        else if (key == PrefHelper.Key.KEY_PREF_SHOW_WAFILE_SENDED_CONTACT.name) {
            val pref: ListPreference? = findPreference(key) as ListPreference?
            showWaFileSentContactPref?.setValue(sharedPreferences?.getString(key, ""))
            pref?.setSummary(showWaFileSentContactPref?.getEntry())
        }
        else if (key == PrefHelper.Key.KEY_PREF_DELAFT_ADD_CONTLST_WHITH_FILE.name) {
            val pref: ListPreference? = findPreference(key) as ListPreference?
            addContactListPref?.setValue(sharedPreferences?.getString(key, ""))
            pref?.setSummary(addContactListPref?.getEntry())
        }
        else if (key == PrefHelper.Key.KEY_PREF_CALL_IGNORE_PREFIX_MESSENGER.name) {
            val pref: ListPreference? = findPreference(key) as ListPreference?
            callIgnorePrefixPref?.setValue(sharedPreferences?.getString(key, ""))
            pref?.setSummary(callIgnorePrefixPref?.getEntry())
        }
    }

    /**
     * Moves the stored send order to the partner value that matches the default messenger. 1 and 3
     * go with a default of "1", and 2 and 4 with any other default. For example, a stored 4 with
     * default "1" becomes 3, and a stored 1 with default "2" becomes 2. Values already matching,
     * and values outside 1 to 4, are left as they are.
     */
    fun syncSendOrder() {
        val isWhatsApp: Boolean =
            PrefHelper.getInstance().getDefMessenger() == "1"
        val iHotToSend = PrefHelper.getInstance().getHowToSendMessengerFirst()
        when (iHotToSend) {
            4 -> if ( isWhatsApp ) PrefHelper.getInstance().setInt(3, PrefHelper.Key.KEY_HOW_TO_SEND_MSNGR_FIRST)
            3 -> if (!isWhatsApp ) PrefHelper.getInstance().setInt(4, PrefHelper.Key.KEY_HOW_TO_SEND_MSNGR_FIRST)
            2 -> if ( isWhatsApp ) PrefHelper.getInstance().setInt(1, PrefHelper.Key.KEY_HOW_TO_SEND_MSNGR_FIRST)
            1 -> if (!isWhatsApp ) PrefHelper.getInstance().setInt(2, PrefHelper.Key.KEY_HOW_TO_SEND_MSNGR_FIRST)
        }
        // The value is read again only so the log shows the order before and after.
        val iHotToSend2 = PrefHelper.getInstance().getHowToSendMessengerFirst()
        AppLog.e(
            "hwtsendwhavibsms",
            " - isWhatsApp = $isWhatsApp - iHotToSend = $iHotToSend" +
                    " - iHotToSend2 = $iHotToSend2"
        )
    }

    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for an unknown package, so reaching the
            // next line means it was found.
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // fill the choices for the wait after sending a file
    fun setupWaitAfterSendEntries() {

        // Entries and values hold the same strings, so the summary shows the stored seconds value
        // itself, such as "6".
        val entries: Array<CharSequence?> =
            arrayOf("1", "2", "3", "4", "6", "10", "15", "20")
        val values: Array<CharSequence?> =
            arrayOf("1", "2", "3", "4", "6", "10", "15", "20")
        waitAfterSendPref?.setEntries(entries)
        waitAfterSendPref?.setEntryValues(values)
        // A stored value not in this list, for example "5", makes getEntry null and leaves the
        // summary empty.
        val currentValue = waitAfterSendPref?.getEntry()
        waitAfterSendPref?.setSummary(currentValue)
    }

}
