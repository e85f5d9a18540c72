/*
 * Builds and runs the integration settings screen. Each switch, spinner, checkbox and text field
 * loads its value from PrefHelper when the view is built and writes its own key back on change.
 * Options gated by SendLimitChecker are forced off when the tariff or subscription check fails;
 * switching them on then shows a toast or an upsell dialog. The main switch shows or hides
 * dependent switches, sends a one-time tutorial request on first enable and cancels tagged
 * WorkManager jobs when turned off. onCreate must fill the WhatsApp reading lists before
 * onCreateView builds their spinner.
 */
package com.syvarix.syvarix.ui.fragment.integration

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
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.work.WorkManager
import com.google.android.material.textfield.TextInputEditText
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2 as SubscriptionInfo
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.WhatsappAccessibilityService
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.service.WorkManagerKey
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.SettingsOther.PlannerSettingsFragment
import com.syvarix.syvarix.ui.fragment.otherservice.OtherServiceIntegration
import com.syvarix.syvarix.ui.fragment.otherservice.OtherServiceListFragment
import com.syvarix.syvarix.ui.fragment.otherservicelog.LogListOtherServiceFragment
import com.syvarix.syvarix.ui.fragment.integration.statistics.IntegrationStatisticsFragment
import com.syvarix.syvarix.utils.AccessibilityChecker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotifyListenerUtils
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import java.net.URLEncoder
import java.util.Locale
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import org.joda.time.DateTime

/**
 * Keeps its host in mainActivity, which builds the toolbar and shows other fragments. rootView
 * holds the inflated layout and every view lookup goes through it, so the many rootView!! accesses
 * assume onCreateView has already run.
 */
class IntegrationFragment : Fragment() {
    private var mainActivity: MainActivity2? = null

    var rootView: View? = null
    /**
     * Adapter for the WhatsApp reading spinner. It is built over whtpReadingTitles in onCreateView
     * and returned by getReadingAdapter.
     */
    private var readingAdapter: ArrayAdapter<String>? = null
    /**
     * Adapter over spamPeriodTitles that the spam period spinner displays.
     */
    private var spamPeriodAdapter: ArrayAdapter<String>? = null

    /**
     * Both arrays come from resources and are matched by index: the title at position i is stored
     * as spamPeriodValues[i]. The two arrays must therefore keep the same length and order.
     */
    private var spamPeriodTitles: Array<String>? = null
    private var spamPeriodValues: Array<Int>? = null

    /**
     * Edit boxes of the other-server form. They are looked up in setupButtons and filled from the
     * four fields below.
     */
    private var otherServerUrlEdit: TextInputEditText? = null
    private var otherServerApiKeyEdit: TextInputEditText? = null
    private var otherServerManagerIdEdit: TextInputEditText? = null
    private var otherServerDeviceNameEdit: TextInputEditText? = null

    /**
     * Buttons of the same screen, all found and wired in setupButtons.
     */
    private var otherServerTestButton: Button? = null
    private var otherServerSaveButton: Button? = null
    private var openOtherServiceButton: Button? = null
    private var openOtherServiceLogsButton: Button? = null
    private var statisticsButton: AppCompatButton? = null

    // work  SPINNER
    private var whtpReadingTitles = ArrayList<String>()
    /**
     * Parallel lists for the reading spinner, filled in onCreate. Index 0 is always the entry for
     * all apps with value 0, followed by 1 and 2 for whichever WhatsApp apps are installed. A
     * spinner position is used directly as the index into this list.
     */
    private var whtpReadingValues = ArrayList<Int>()

    // END work  SPINNER

    private val writeSettingsRequestCode = 2341

    /**
     * Read from PrefHelper once, when the fragment object is constructed. The Save button
     * overwrites both these fields and the matching preference keys, so the two stay in step while
     * the fragment lives.
     */
    private var otherServerUrl = PrefHelper.getInstance().getOtherServerUrl()
    private var otherServerApiKey = PrefHelper.getInstance().getOtherServerApiKey()
    private var otherServerManagerId = PrefHelper.getInstance().getOtherServerManagerId()
    private var otherServerDeviceName = PrefHelper.getInstance().getOtherServerDeviceName()

    /**
     * Creates an ACTION_SEND intent for the support mailbox with the generic email subject.
     * Callers can add or replace extras before launching it.
     */
    fun buildSupportEmailIntent(): Intent {
        val subject: String = getString(R.string.email_intent_subject)

        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.data = Uri.parse("mailto:")

        emailIntent.type = "text/html"

        // EXTRA_EMAIL expects a String array, so the single recipient is wrapped in arrayOf.
        emailIntent.putExtra("android.intent.extra.EMAIL", arrayOf("support@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)

        return emailIntent
    }

    // send email support
    fun sendEmailWithId() {
        // Reuses the support intent but gives it a different subject and a body that starts with
        // the device ID, so support can tell which install wrote. The user then picks the mail app
        // from a chooser.
        val chooserTitle: String = getString(R.string.email_shooser_title)
        val subject = getString(R.string.email_subject)
        val emailIntent: Intent = buildSupportEmailIntent()

        // Putting the same extra key again replaces the subject set in buildSupportEmailIntent.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            "ID: " + PrefHelper.getInstance()
                .getDeviceId() + "\n " + getString(R.string.email_description_phone)
        )
        startActivity(Intent.createChooser(emailIntent, chooserTitle))
    }

    /**
     * Refreshes state that can change while the fragment is in the background. Permission switches
     * are rebound, and the integration, read-notify and Viber-contact switches are reloaded from
     * prefs, since the user may come back from the system settings screens this fragment opens.
     */
    override fun onResume() {
        super.onResume()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bindPermissionSwitches()
        }
        val integrationOn = PrefHelper.getInstance()
            .getServiceFlag(PrefHelper.Key.INTEGRATION)

        // Setting isChecked does not run this switch's click listener, so nothing is written back
        // to prefs. Only the check mark is refreshed, not the switch text.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch).isChecked = integrationOn

        val needSetRead = PrefHelper.getInstance()
            .getBoolean(PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY)
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_set_read_inc_msg).isChecked =
            needSetRead

        // поле для добавления в контакты вайбер.
        val pref_key_need_add_to_contact_viber_integration =
            PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.PREF_KEY_NEED_ADD_TO_CONTACT_VIBER_INTEGRATION)
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_add_contact_viber_send_ok).isChecked =
            pref_key_need_add_to_contact_viber_integration
    }

    // открывает экран разрешения на изменение системных настроек
    fun openWriteSettings() {
        // Opens the system page where the user can let this package change system settings, which
        // setMaxScreenOnTime needs; the package URI points that page at this app. Any result comes
        // back under writeSettingsRequestCode, and a long toast says what to do there.
        val intent = Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:" + context?.packageName)
        )
        startActivityForResult(intent, writeSettingsRequestCode)
        context?.let {
            it.longToast(
                getString(R.string.toast_settings_set_max_screen_on_time)
            )
        }
    }

    // установка максимальной длительности подсветки экрана.
    fun setMaxScreenOnTime() {
        // Settings.System.canWrite and the write grant exist only from API 23, so older systems
        // get only a toast. On newer systems the screen timeout is read and logged before and
        // after the write, which shows in the log whether the value actually changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val i = Settings.System.getInt(
                context?.contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT
            )
            AppLog.logger.log(TAG, "SEc ScRENN OFF 1 = $i")

            // can write check
            if (Settings.System.canWrite(context)) {
                try {
                    // Int.MAX_VALUE is the largest value the Int setting can hold. Any exception
                    // from the write produces only an error toast.
                    Settings.System.putInt(
                        context?.contentResolver,
                        Settings.System.SCREEN_OFF_TIMEOUT,
                        Int.MAX_VALUE
                    )
                    // completed
                    context?.let {
                        it.toast(
                            getString(R.string.toast_settings_set_max_screen_on_time_completed)
                        )
                    }
                } catch (e: Exception) {
                    context?.let {
                        it.toast(
                            getString(R.string.toast_settings_set_max_screen_on_time_error)
                        )
                    }
                }
            } // error need WRite perms
            else {
                // Without the grant nothing is written; the user has to go through
                // openWriteSettings first.
                context?.let {
                    it.toast(
                        getString(R.string.toast_settings_set_max_screen_on_time_error_need_perm)
                    )
                }
            }
            val i1 = Settings.System.getInt(
                context?.contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT
            )
            AppLog.logger.log(TAG, "SEc ScRENN OFF 2 = $i1")
        } else { // error system VERSION OLD
            context?.let {
                it.longToast(
                    getString(R.string.toast_settings_set_max_screen_on_time_error_system_low)
                )
            }
        }
    }

    /**
     * Shows the spam period choices and keeps KEY_PREF_INTEGRATION_SPAM_PERIOD in step with the
     * selection. A second adapter over the numeric values exists only to find the position of the
     * stored value, because the displayed adapter holds titles.
     */
    private fun setupSpamPeriodSpinner() {
        spamPeriodTitles = context?.resources?.getStringArray(R.array.pref_integra_spam_period_titles)
        spamPeriodValues = context?.resources?.getIntArray(R.array.pref_integra_spam_period_values)
            ?.toTypedArray()
        val spamPeriodCurrValue: Int = PrefHelper.getInstance().getIntegrationSpamPeriod()
        val spamPeriodAdapterValues =
            ArrayAdapter(context!!, android.R.layout.simple_spinner_item, spamPeriodValues!!)
        // getPosition compares with equals and returns -1 when the stored period is not among the
        // resource values. Example: with values 5, 10, 30 and a stored 10, the position is 1, so
        // the title at index 1 is preselected.
        val defSpamPeriodSpinnerId = spamPeriodAdapterValues.getPosition(spamPeriodCurrValue)
        spamPeriodAdapter = ArrayAdapter(
            context!!,
            android.R.layout.simple_spinner_item, spamPeriodTitles!!
        )
        spamPeriodAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The adapter is set before setSelection so the position refers to its items.
        rootView!!.findViewById<AppCompatSpinner>(R.id.spinner_integraspamperiod).adapter = spamPeriodAdapter
        rootView!!.findViewById<AppCompatSpinner>(R.id.spinner_integraspamperiod)
            .setSelection(defSpamPeriodSpinnerId)

        // обработчик нажатий на спинер
        rootView!!.findViewById<AppCompatSpinner>(R.id.spinner_integraspamperiod)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Maps the position back through spamPeriodValues and stores the number, not the
            // title. The spinner also reports its initial selection once laid out, which only
            // writes the stored value again.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
                val intValue = spamPeriodValues!![i]
                PrefHelper.getInstance()
                    .setIntValue(intValue, PrefHelper.Key.KEY_PREF_INTEGRATION_SPAM_PERIOD)
                AppLog.logger.log(TAG, " SPINNER SELECTED ")
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.logger.log(TAG, " SPINNER onNothingSelected ")
            }
        }
    }

    /**
     * Keeps the two where-use checkboxes mutually exclusive and stores the code. 0 checks the
     * first box and clears the second; 1 does the opposite; any other code leaves the boxes alone
     * but is still stored. Setting isChecked here runs the checkboxes' own listeners again. They
     * settle because the repeated call finds both boxes already in the wanted state and fires no
     * further change.
     */
    private fun applyWhereUseCode(code: Int) {
        when (code) {
            0 -> {
                rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_first)?.isChecked = true
                rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_second)?.isChecked = false
            }

            1 -> {
                rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_first)?.isChecked = false
                rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_second)?.isChecked = true
            }

        }
        PrefHelper.getInstance()
            .setIntValue(code, PrefHelper.Key.KEY_INTEGRATION_SPEC_CODE_WHERE_USE)
    }

    /**
     * Puts the device ID on the clipboard and also offers it through a plain-text share chooser.
     * The user can paste the ID even if they cancel the chooser, and the toast confirms the copy.
     */
    private fun shareIdByEmail() {
        val deviceId = PrefHelper.getInstance().getDeviceId()
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.data = Uri.parse("mailto:")
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, deviceId)

        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip =
            ClipData.newPlainText("text", deviceId)
        clipboard.setPrimaryClip(clip)
        startActivity(
            Intent.createChooser(
                sharingIntent,
                resources.getString(R.string.fragment_integration_chooser)
            )
        )
        activity?.let { it.toast(R.string.key_in_clipboard) }
    }

    /**
     * Same flow as shareIdByEmail but for any given text; the special code screen uses it. The
     * text is both copied to the clipboard and sent as EXTRA_TEXT.
     */
    private fun shareTextByEmail(textForShare: String) {
        val tm = activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.data = Uri.parse("mailto:")
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, textForShare)

        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip =
            ClipData.newPlainText("text", textForShare)
        clipboard.setPrimaryClip(clip)
        startActivity(
            Intent.createChooser(
                sharingIntent,
                resources.getString(R.string.fragment_integration_chooser)
            )
        )
        activity?.let { it.toast(R.string.key_in_clipboard) }
    }

    // dialog
    private fun dialog(dialogType: Int) { // alert select
        // Upsell dialog shown when a paid option is switched on without a subscription. dialogType
        // is only forwarded to TrialDialogClickListener. Callers pass 0 for the chat switch, 1 for
        // messenger-first, 2 for API URL reports and 3 for sent-SMS reports.
        val builder = AlertDialog.Builder(context!!)

        // OK opens the support dialog; the other button asks the server for the trial.
        val okListener = DialogInterface.OnClickListener { dialogInterface, i ->
            showSupportDialog()
        }
        val noListener = DialogInterface.OnClickListener { dialogInterface, i ->
            dialogInterface.dismiss()
        }
        builder.setPositiveButton(R.string.alert_for_need_tarif_busness_plus_ok, okListener)
        builder.setNegativeButton(R.string.alert_for_need_tarif_busness_plus_try, TrialDialogClickListener(this, dialogType))


        var buyNowMsgRu: String =
            getString(R.string.alert_for_need_tarif_busness_plus_text)
        var message = buyNowMsgRu
        builder.setTitle(getString(R.string.alert_title_billing_needpremium_sellup))
        builder.setMessage(SpannableString(message))
        builder.setCancelable(true)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    // id and alternative buy dialog
    private fun showSupportDialog() {
        // Inflates the shared support layout, replaces its title and text, and hides the third
        // text view. It then wires two contact rows: the messenger row opens a chat link to the
        // support number from prefs, and the email row sends the ID email. A failure while
        // building the dialog is only reported to ErrorReporter and shows nothing to the user.
        try {
            val dialogView: View = layoutInflater.inflate(R.layout.support_dialog, null)

            dialogView.findViewById<TextView>(R.id.textView2).text =
                (getString(R.string.alert_click_buy_tarif_title))
            dialogView.findViewById<TextView>(R.id.textView5).text =
                (getString(R.string.alert_click_buy_tarif_text))
            dialogView.findViewById<TextView>(R.id.textView6).text = ""
            dialogView.findViewById<TextView>(R.id.textView6).visibility = View.GONE

            val messengerView =
                dialogView.findViewById<RelativeLayout>(R.id.layout_support_whatsapp)
            messengerView.setOnClickListener {
                val prefs = PrefHelper.getInstance()
                val supportPhone = prefs.getSupportWhatsappPhone()
                val deviceId = prefs.getDeviceId()
                // The message carries the device ID and is URL-encoded as UTF-8 so it survives as
                // a query parameter. For the ID abc the text becomes ID%3A+abc%0A.
                val text = URLEncoder.encode(
                    "ID: " + deviceId + "\n", "UTF-8"
                )
                val url = "https://api.whatsapp.com/send?phone=$supportPhone&text=$text"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context?.startActivity(intent)
            }

            val dialogBuilder = AlertDialog.Builder(context!!)

            dialogBuilder.setView(dialogView)
            // The dialog is created before the click listeners so that they can close it.
            val dialog: AlertDialog = dialogBuilder.create()

            val emailBtnClose =
                dialogView.findViewById<RelativeLayout>(
                    R.id.layout_support_email
                )
            // Email launches the chooser first and then closes this dialog.
            emailBtnClose.setOnClickListener {
                sendEmailWithId()
                dialog.dismiss()
            }

            val btnOk = dialogView.findViewById<Button>(R.id.btn_support_ok)
            btnOk.setOnClickListener { dialog.dismiss() }
            dialog.show()
        } catch (e1: Exception) {
            ErrorReporter.logError(TAG, e1)
        }
    }

    /**
     * Builds the toolbar through the host, inflates the layout, then loads and wires every control
     * in turn. The helpers called near the end (setupSpamPeriodSpinner, setupSpecCodeViews,
     * setupButtons) rely on rootView already being set. The reading spinner here uses the lists
     * that onCreate filled.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null mainActivity no toolbar group is returned, so the help button is not set up;
        // the rest of the screen is unaffected.
        val toolbarGroup =
            mainActivity?.createToolbar(R.string.fragment_integration_title, false)
        val rightButton =
            toolbarGroup?.findViewById<ImageButton>(R.id.rightButton)
        rightButton?.visibility = View.VISIBLE

        rightButton?.setImageResource(R.drawable.ic_live_help)
        // The help button opens an external document in a viewer app.
        rightButton?.setOnClickListener {
            val i = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://docs.example/document/integration-help/edit")
            )
            startActivity(i)
        }
        rootView = inflater.inflate(R.layout.fragment_integration, container, false)

        val isServiceIntegrationOn: Boolean = PrefHelper.getInstance()
            .getServiceFlag(PrefHelper.Key.INTEGRATION)
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch
        ).isChecked = isServiceIntegrationOn

        // The replace-symbol switch is shown only for CIS countries. The same variable is then
        // reused for the stored preference.
        var needReplaceSymbolRuEng = PrefHelper.getInstance().isCisCountry()
        // The tariff is checked once here and the result is captured by the listener below. A
        // tariff change while the screen is open therefore takes effect only after the view is
        // recreated.
        val tariffValid = SendLimitChecker.isTariffActive()

        rootView!!.findViewById<SwitchCompat>(R.id.integration_replace_symbol_ru_eng).visibility =
            if (needReplaceSymbolRuEng) View.VISIBLE else View.GONE

        needReplaceSymbolRuEng =
            PrefHelper.getInstance().isNeedReplaceSymbolRuEngIntegration()
        val isShowReplaceSymbolRuEng =
            rootView!!.findViewById<SwitchCompat>(R.id.integration_replace_symbol_ru_eng)

        // Without a valid tariff the preference is cleared each time the view is built, so a value
        // saved under an earlier tariff cannot stay active.
        if (!tariffValid) {
            PrefHelper.getInstance()
                .setBooleanValue(
                    PrefHelper.Key.KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_INTEGRATION,
                    false
                )
            needReplaceSymbolRuEng = false
        }
        isShowReplaceSymbolRuEng.isChecked = needReplaceSymbolRuEng
        // With a valid tariff the new state is stored. Otherwise the switch is turned back off
        // with a toast and false is stored.
        rootView!!.findViewById<SwitchCompat>(R.id.integration_replace_symbol_ru_eng)
            .setOnCheckedChangeListener { btn, b ->
                if (tariffValid) {
                    PrefHelper.getInstance()
                        .setBooleanValue(
                            PrefHelper.Key.KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_INTEGRATION,
                            b
                        )
                } else {
                    context?.let {
                        it.longToast(
                            context?.getString(R.string.available_on_maxi) ?:
                            "Доступно на Максимальном тарифе"
                        )
                    }
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.integration_replace_symbol_ru_eng
                    ).isChecked = false
                    PrefHelper.getInstance()
                        .setBooleanValue(
                            PrefHelper.Key.KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_INTEGRATION,
                            false
                        )
                }
            }

        // Like the other dependent switches, fast send is visible only while integration is on.
        // The main switch's click handler updates this visibility when integration changes.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_fast_send).visibility =
            if (PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)) View.VISIBLE else View.GONE

        // init s_fast_send
        val fastSend_switch =
            rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_fast_send)
        // The state comes from getServiceFlag and the label uses the matching on or off wording.
        fastSend_switch.isChecked =
            PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.KEY_INTEGRA_FAST_SEND)
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_fast_send)
            .setText(if (PrefHelper.getInstance()
                    .getServiceFlag(PrefHelper.Key.KEY_INTEGRA_FAST_SEND)
            ) R.string.fragment_integration_switch_fast_send_on else R.string.fragment_integration_switch_fast_send_off)
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_fast_send)
            .setOnCheckedChangeListener { compoundButton, bool ->
                PrefHelper.getInstance()
                    .setBooleanValue(PrefHelper.Key.KEY_INTEGRA_FAST_SEND, bool)
                rootView!!.findViewById<SwitchCompat>(
                    R.id.fragment_integration_switch_fast_send
                ).setText(if (bool) R.string.fragment_integration_switch_fast_send_on else R.string.fragment_integration_switch_fast_send_off)
                // Fast send and messenger-first exclude each other. Turning fast send on clears
                // the messenger-first switch, which runs that switch's own listener with false.
                if (bool) { // off other
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_firstmsngr_ifsms
                    ).isChecked = !bool
                }
            }

        // init s_report_apiurl
        val reportApiUrlOn: Boolean
        // Reporting to the API URL needs an active subscription. Without one the stored flag is
        // cleared at each view build, so it is off both in prefs and on screen.
        if (SendLimitChecker.hasActiveSubscription()) {
            reportApiUrlOn = PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL)
        } else {
            PrefHelper.getInstance()
                .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL, false)
            reportApiUrlOn = false
        }
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_reportapi).isChecked =
            reportApiUrlOn
        // lisneter
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_send_reportapi
        ).setOnCheckedChangeListener { compoundButton, bool ->
            if (bool) {
                // Switching on checks the subscription again at tap time. Without one, the switch
                // is reset, the flag cleared and upsell dialog type 2 opened; the reset calls this
                // listener again with false, which stores false once more. Switching off always
                // stores false.
                if (SendLimitChecker.hasActiveSubscription()) {
                    // Assigning the value the switch already has does not fire the listener again.
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_send_reportapi
                    ).isChecked = bool
                    PrefHelper.getInstance()
                        .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL, bool)
                } else {
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_send_reportapi
                    ).isChecked = false
                    PrefHelper.getInstance()
                        .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL, false)
                    dialog(2)
                }
            } else {
                PrefHelper.getInstance()
                    .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL, bool)
            }
        }

        // init s_report_sms_sended
        val reportSmsSendedOn: Boolean
        // Same gating as the API URL report, applied to the sent-SMS report flag and using dialog
        // type 3.
        if (SendLimitChecker.hasActiveSubscription()) {
            reportSmsSendedOn = PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_SMSSENDDED)
        } else {
            PrefHelper.getInstance()
                .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_SMSSENDDED, false)
            reportSmsSendedOn = false
        }
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_reportapidelevsms).isChecked =
            reportSmsSendedOn
        // lisneter
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_send_reportapidelevsms
        ).setOnCheckedChangeListener { compoundButton, bool ->
            if (bool) {
                if (SendLimitChecker.hasActiveSubscription()) {
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_send_reportapidelevsms
                    ).isChecked = true
                    PrefHelper.getInstance()
                        .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_SMSSENDDED, bool)
                } else {
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_send_reportapidelevsms
                    ).isChecked = false
                    PrefHelper.getInstance()
                        .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_SMSSENDDED, false)
                    dialog(3)
                }
            } else {
                PrefHelper.getInstance()
                    .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_SMSSENDDED, bool)
            }
        }

        // The main switch label follows the stored INTEGRATION flag.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch).setText(
            if (PrefHelper.getInstance()
                    .getServiceFlag(PrefHelper.Key.INTEGRATION)
            ) R.string.fragment_integration_switch_on else R.string.fragment_integration_switch_off
        )
        //обработчик переключаеля
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch)
            .setOnClickListener {
                // A click listener runs only on user taps, not when code sets isChecked. By the
                // time onClick runs the switch has already toggled, so isChecked holds the state
                // the user asked for.
                var isChecked =
                    rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch).isChecked

                rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch).isChecked = isChecked

                var prefs = PrefHelper.getInstance()

                // KEY_B_VALID_SETTING reads as true when it was never stored. Only an explicit
                // false blocks enabling and leads to the error branch below.
                val isValidSettings: Boolean
                        = prefs.getBooleanDefaultTrue(PrefHelper.Key.KEY_B_VALID_SETTING)

                if (isValidSettings) {
                    // The new state is saved first, so the visibility checks below, which read
                    // INTEGRATION back from prefs, see the new value.
                    prefs.setBooleanValue(
                        PrefHelper.Key.INTEGRATION, isChecked
                    )
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch
                    ).setText(if (isChecked) R.string.fragment_integration_switch_on else R.string.fragment_integration_switch_off)
                    // Each dependent switch is shown only while integration is on.
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_fast_send
                    ).visibility =
                        if (PrefHelper.getInstance()
                                .getServiceFlag(PrefHelper.Key.INTEGRATION)
                        ) View.VISIBLE else View.GONE
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_firstmsngr_ifsms
                    ).visibility =
                        if (PrefHelper.getInstance()
                                .getServiceFlag(PrefHelper.Key.INTEGRATION)
                        ) View.VISIBLE else View.GONE
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_prefix_sms
                    ).visibility =
                        if (PrefHelper.getInstance()
                                .getServiceFlag(PrefHelper.Key.INTEGRATION)
                        ) View.VISIBLE else View.GONE
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_prefix_messenger
                    ).visibility =
                        if (PrefHelper.getInstance()
                                .getServiceFlag(PrefHelper.Key.INTEGRATION)
                        ) View.VISIBLE else View.GONE
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_send_smsifblocked
                    ).visibility =
                        if (PrefHelper.getInstance()
                                .getServiceFlag(PrefHelper.Key.INTEGRATION)
                        ) View.VISIBLE else View.GONE
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_prefix_sms
                    ).visibility =
                        if (PrefHelper.getInstance()
                                .getServiceFlag(PrefHelper.Key.INTEGRATION)
                        ) View.VISIBLE else View.GONE
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_prefix_messenger
                    ).visibility =
                        if (PrefHelper.getInstance()
                                .getServiceFlag(PrefHelper.Key.INTEGRATION)
                        ) View.VISIBLE else View.GONE

                    // Only the first time integration is switched on does the app send a tutorial
                    // request with device and profile details. KEY_REQUESTED_INTEGRATION_TUTORIAL
                    // records that the request went through.
                    if (isChecked) {
                        val wasRequestedTutorial = prefs.getBoolean(
                            PrefHelper.Key.KEY_REQUESTED_INTEGRATION_TUTORIAL
                        )
                        if (!wasRequestedTutorial) {
                            // The contact observable emits a pair of a result flag and a
                            // BusinessCard. flatMap turns that pair into the sendTutorials call,
                            // so the request goes out only after the contact data has been read.
                            ContactVcfHelper(requireContext())
                                .getContactObservable()
                                .flatMap { pair ->

                                    val resultFlag = pair.first
                                    var businessCard: BusinessCard? = null
                                    var contactsFullInfo = ""
                                    // Flag 1 means a business card is available. Any other flag
                                    // puts a fixed text into the message saying the profile is not
                                    // filled or not saved.
                                    if (resultFlag == 1) {
                                        businessCard = pair.second
                                        val whatsapp: String? = businessCard?.getWhatsapp()
                                        // Empty WhatsApp or phone fields become a fixed not-filled
                                        // text. Otherwise the number is normalized and every plus
                                        // sign is removed to fit the chat link prefix; for
                                        // example, a normalized +15550001234 becomes 15550001234.
                                        val formatWhtsapp = if (whatsapp.isNullOrEmpty()) {
                                            "Не заполнен"
                                        } else {
                                            PrefixUtil.getInstanceLazy()
                                                .normalizeNumber(businessCard?.getWhatsapp() ?: "")
                                                .replace("+", "")
                                        }
                                        val phone: String? = businessCard?.getPhone()
                                        var mobilPhoneStr = "Не заполнен"
                                        if (!phone.isNullOrEmpty()) {
                                            mobilPhoneStr = PrefixUtil.getInstanceLazy()
                                                .normalizeNumber(businessCard?.getPhone() ?: "")
                                                .replace("+", "")
                                        }

                                        contactsFullInfo =
                                            "\n wa.me/${formatWhtsapp} " +
                                                    "\n wa.me/${mobilPhoneStr} " +
                                                    "\n ${businessCard?.getCompany()} "
                                    } else { // not filled
                                        contactsFullInfo =
                                            "Профиль не заполнен или не сохранен"
                                    }

                                    // Falls back to en if the default locale reports no language.
                                    val lang = Locale.getDefault().language ?: "en"
                                    // Without a stored config a default SubscriptionInfo is used,
                                    // so getLicenseSummary always has an object to work on. A null
                                    // summary becomes a fixed short code.
                                    val sub = ConfigUtil.instance.getConfig()
                                        ?: SubscriptionInfo()
                                    var licenseInfo2 = sub.getLicenseSummary(requireContext()) ?: "E2"
                                    // Failures of getDeviceId are swallowed, and the message then
                                    // carries a fixed error text in place of the ID.
                                    var deviceId = "Error4"
                                    try {
                                        deviceId =
                                            PrefHelper.getInstance().getDeviceId()
                                    } catch (e: Exception) {
                                    }
                                    // device data
                                    val deviceInfo =
                                        Build.MANUFACTURER + " - " + Build.BRAND + " - " + Build.MODEL
                                    val androidRelease = Build.VERSION.RELEASE ?: ""
                                    // Message layout: language, ID, license summary, a fixed build
                                    // label and the PrefHelper label. Then come the Android
                                    // release, maker, brand and model, the contact block, and a
                                    // closing note marking the first enabling.
                                    val message = lang + " ID: " + deviceId +
                                            " " + licenseInfo2 +
                                            " 6.1.5 317 DSK " + PrefHelper.getInstance().getLabel() +
                                            "\n Android: " + androidRelease +
                                            "\n " + deviceInfo +
                                            "\n " + contactsFullInfo +
                                            "\n Первое включение интеграции"
                                    // need show support in chat prefixs
                                    val supportDevIdMain = prefs.getSupportDevId()
                                    // A missing or empty super-user support number is replaced by
                                    // a fixed default before the request is sent.
                                    var superUserSupportNumber_ =
                                        prefs.getString2(PrefHelper.Key.KEY_SUPER_USER_SUPPORT_NUMBER)
                                            ?: ""
                                    if (superUserSupportNumber_.isEmpty()) {
                                        superUserSupportNumber_ = "70000000000"
                                    }

                                    ApiClient.getInstance().sendTutorials(
                                        supportDevIdMain,
                                        superUserSupportNumber_,
                                        message
                                    )
                                }.subscribe(
                                    {
                                        // The flag is set only on success, so a failed request is
                                        // retried the next time the user turns integration on.
                                        // Errors are only printed.
                                        PrefHelper.getInstance().setBooleanValue(
                                            PrefHelper.Key.KEY_REQUESTED_INTEGRATION_TUTORIAL,
                                            true
                                        )
                                    },
                                    { error -> error.printStackTrace() }
                                )
                        } else {
                            AppLog.logger.log(TAG, "- Запрос туториала интеграции УЖЕ БЫЛ -")
                        }

                    }
                    // Turning integration off shows a toast and cancels all WorkManager jobs under
                    // five tags, so queued sends and checks stop. It also resets two last-alarm
                    // time prefs to the same fixed string.
                    if (!isChecked) {
                        context?.let {
                            it.toast(
                                context?.getString(R.string.all_integration_is_off) ?:
                                "Все интеграции отключены!"
                            )
                        }

                        // cancelAllWorkByTag matches by tag, so every job enqueued under these
                        // enum names is cancelled, whether pending or running; work with other
                        // tags is untouched.
                        WorkManager.getInstance(
                            requireContext()
                        ).cancelAllWorkByTag(
                            WorkManagerKey.TAG_WORK_SEND_WHATS_APP_API.name
                        )
                        WorkManager.getInstance(
                            requireContext()
                        ).cancelAllWorkByTag(
                            WorkManagerKey.TAG_WORK_SEND_WHATS_AUTOREPLY_API.name
                        )
                        WorkManager.getInstance(
                            requireContext()
                        ).cancelAllWorkByTag(
                            WorkManagerKey.TAG_WORK_SEND_FILE_WHTP_API.name
                        )
                        WorkManager.getInstance(
                            requireContext()
                        ).cancelAllWorkByTag(
                            WorkManagerKey.TAG_WORK_CHECK_MSNGR_WHTSAPP_API.name
                        )
                        WorkManager.getInstance(
                            requireContext()
                        ).cancelAllWorkByTag(
                            WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name
                        )

                        prefs.setStringValue(PrefHelper.Key.KEY_LAST_TIME_ALARM_B, "10000")
                        prefs.setStringValue(PrefHelper.Key.KEY_LAST_TIME_ALARM_INTEGRATION, "10000")
                    }
                } else {
                    // With invalid settings the switch is forced off, its label set to off and
                    // INTEGRATION stored as false, whatever the user tapped.
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch
                    ).isChecked = false
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch
                    ).setText(R.string.fragment_integration_switch_off)

                    prefs.setBooleanValue(PrefHelper.Key.INTEGRATION, false)
                    context?.let {
                        it.toast(
                            context?.getString(R.string.error_power_on) ?:
                            "Произошла ошибка включения"
                        )
                    }
                }
            }

        // init s_prefix_sms
        val prefixSmsIsOn = PrefHelper.getInstance().getBooleanDefaultTrue(
            PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_SMS
        )
        // KEY_INTEGRATION_IGNORE_PREFIX_SMS reads as true when unset, so this switch starts on for
        // a fresh install.
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_prefix_sms
        ).isChecked = prefixSmsIsOn
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_prefix_sms
        ).setText(
            getText(if (prefixSmsIsOn) R.string.integration_prefix_sms_state_on else R.string.integration_prefix_sms_state_off)
        )
        // lisneter
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_prefix_sms
        ).setOnCheckedChangeListener { compoundButton, bool ->
            PrefHelper.getInstance()
                .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_SMS, bool)
            // The label is chosen from the value just stored.
            rootView!!.findViewById<SwitchCompat>(
                R.id.fragment_integration_switch_prefix_sms
            ).setText(
                if (PrefHelper.getInstance()
                        .getBooleanDefaultTrue(PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_SMS)
                ) getText(R.string.integration_prefix_sms_state_on) else getText(R.string.integration_prefix_sms_state_off)
            )

        }


        // init s_prefix_messenger
        val prefixMessengerIsOn = PrefHelper.getInstance().getBoolean(
            PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_MESSENGER
        )
        // The prefix messenger switch is loaded with getBoolean, stores every change, and updates
        // its label in its listener.
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_prefix_messenger
        ).isChecked = prefixMessengerIsOn
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_prefix_messenger
        ).setText(
            getText(if (prefixMessengerIsOn) R.string.integration_prefix_messenger_state_on else R.string.integration_prefix_messenger_state_off)
        )
        // lisneter
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_prefix_messenger
        ).setOnCheckedChangeListener { compoundButton, bool ->
            PrefHelper.getInstance()
                .setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_MESSENGER, bool)
            rootView!!.findViewById<SwitchCompat>(
                R.id.fragment_integration_switch_prefix_messenger
            ).setText(
                if (PrefHelper.getInstance()
                        .getBooleanDefaultTrue(PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_MESSENGER)
                ) getText(R.string.integration_prefix_messenger_state_on) else getText(R.string.integration_prefix_messenger_state_off)
            )
        }

        // settings swt_fastSendMessenger
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_firstmsngr_ifsms
        ).isChecked =
            PrefHelper.getInstance()
                .getBooleanDefaultTrue(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION)
        // Messenger-first reads as true when unset, and its label reflects the stored value.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_firstmsngr_ifsms).setText(
            getText(
                if (PrefHelper.getInstance()
                        .getBooleanDefaultTrue(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION)
                ) R.string.swt_state_on_send_firstmngrifnotsms else R.string.swt_state_off_send_firstmngrifnotsms
            )
        )
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_firstmsngr_ifsms
        ).setOnCheckedChangeListener { compoundButton, bool ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Requires API 21 and an active subscription. With both, the choice is stored;
                // turning it on clears fast send and shows the send-SMS-if-blocked switch, and
                // turning it off hides that switch. Without a subscription, the flag is cleared,
                // the switch reset, the dependent switch hidden and upsell dialog type 1 opened.
                // On older systems the switch is only reset with a toast.
                if (SendLimitChecker.hasActiveSubscription()) {
                    PrefHelper.getInstance().setBooleanValue(
                        PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION,
                        bool
                    )
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_firstmsngr_ifsms
                    ).setText(
                        if (PrefHelper.getInstance().getBooleanDefaultTrue(
                                PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION
                            )
                        ) getText(R.string.swt_state_on_send_firstmngrifnotsms) else getText(R.string.swt_state_off_send_firstmngrifnotsms)
                    )
                    if (bool) {
                        // Clearing fast send runs the fast send listener with false, which stores
                        // false for KEY_INTEGRA_FAST_SEND and updates its label.
                        rootView!!.findViewById<SwitchCompat>(
                            R.id.fragment_integration_switch_fast_send
                        ).isChecked = !bool
                        rootView!!.findViewById<SwitchCompat>(
                            R.id.fragment_integration_switch_send_smsifblocked
                        ).visibility = View.VISIBLE
                    } else {
                        rootView!!.findViewById<SwitchCompat>(
                            R.id.fragment_integration_switch_send_smsifblocked
                        ).visibility = View.GONE
                    }
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_send_smsifblocked
                    ).visibility = if (bool) View.VISIBLE else View.GONE
                } else {
                    PrefHelper.getInstance().setBooleanValue(
                        PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION,
                        false
                    )
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_firstmsngr_ifsms
                    ).setText(
                        if (PrefHelper.getInstance().getBooleanDefaultTrue(
                                PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION
                            )
                        ) getText(R.string.swt_state_on_send_firstmngrifnotsms) else getText(R.string.swt_state_off_send_firstmngrifnotsms)
                    )
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_firstmsngr_ifsms
                    ).isChecked = false
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_send_smsifblocked
                    ).visibility = View.GONE
                    dialog(1)
                }
            } else { // error system VERSION OLD
                rootView!!.findViewById<SwitchCompat>(
                    R.id.fragment_integration_switch_firstmsngr_ifsms
                ).isChecked = false
                context?.let {
                    it.longToast(
                        getString(R.string.toast_settings_set_max_screen_on_time_error_system_low)
                    )
                }
            }
        }
        // Dependent switches start hidden when integration is off, matching what the main switch
        // handler does when it changes.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_firstmsngr_ifsms).visibility =
            if (PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)) View.VISIBLE else View.GONE
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_smsifblocked).visibility =
            if (PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)) View.VISIBLE else View.GONE
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_prefix_sms).visibility =
            if (PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)) View.VISIBLE else View.GONE
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_prefix_messenger).visibility =
            if (PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)) View.VISIBLE else View.GONE

        //вкладка настройки.
        rootView!!.findViewById<Button>(R.id.fragment_integration_btn_settings).setOnClickListener {
            // Pops the top back stack entry first, then asks the host to show the planner settings
            // fragment.
            val manager: FragmentManager? = fragmentManager
            manager?.popBackStack()
            mainActivity?.showFragment(
                PlannerSettingsFragment.newInstance(mainActivity),
                PlannerSettingsFragment.getTag(), true
            )

        }

        val descriptionOffScreenLock =
            rootView!!.findViewById<TextView>(R.id.frg_integration_description_off_screen_lock)
        // LinkMovementMethod makes links inside the description text clickable.
        descriptionOffScreenLock.movementMethod = LinkMovementMethod.getInstance()

        rootView!!.findViewById<Button>(R.id.fragment_integration_btn_share_id)
            .setOnClickListener {
                // With an active subscription and integration off, the integration switch is shown
                // as on before sharing. Setting isChecked does not run that switch's click
                // listener, so the INTEGRATION preference is not changed. The ID is shared in both
                // branches.
                val conf: SubscriptionInfo? = ConfigUtil.instance.getConfig()
                val existActiveSubscribe: Boolean = conf != null && conf.hasAnyActiveSubscription()
                val isVerifyFromServerOn =
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch
                    ).isChecked

                if (existActiveSubscribe && !isVerifyFromServerOn) {
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch
                    ).isChecked = true
                    shareIdByEmail()
                } else {
                    shareIdByEmail()
                }

            }
        rootView!!.findViewById<AppCompatButton>(R.id.fragment_integration_btn_instruction)
            .setOnClickListener {
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://docs.example/document/integration-guide/edit")
                )
                startActivity(i)
            }
        // notify listener
        rootView!!.findViewById<Button>(R.id.fragment_integration_btn_notify_listener_settings)
            .setOnClickListener {
                openNotificationListenerSettings()
            }
        // textOn and textOff are the labels a SwitchCompat draws on its thumb when showText is
        // enabled. The text beside the switch is set separately in bindPermissionSwitches.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_permission)
            .textOn = getString(R.string.state_read_notifications_on)
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_permission)
            .textOff = getString(R.string.state_read_notifications_off)
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_notify_listener_permission_2
        ).textOn = getString(R.string.state_read_notifications_on)
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_notify_listener_permission_2
        ).textOff = getString(R.string.state_read_notifications_off)
        // The second notification switch only opens the system settings. Its checked state comes
        // from the real permission in bindPermissionSwitches.
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_notify_listener_permission_2
        ).setOnClickListener {
            openNotificationListenerSettings()
        }
        // accessibility switch
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_accessibility_service)
            .textOn = getString(R.string.swt_accebility_on)
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_accessibility_service)
            .textOff = getString(R.string.swt_accebility_off)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // onResume calls this again, so the switches are rebound each time the fragment comes
            // back.
            bindPermissionSwitches()
        }
        // The chat status switch and its two option blocks show as on only when a subscription is
        // active and KEY_CHAT_AMO_STATE is on. Without a subscription the state is forced off in
        // prefs and on screen.
        if (SendLimitChecker.hasActiveSubscription()) {
            val isOnChatAmo = PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)

            val isShowSettingsChatAmo =
                rootView!!
                    .findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_chatstatus
                    )
            isShowSettingsChatAmo.isChecked = isOnChatAmo
            isShowSettingsChatAmo.setText(if (isOnChatAmo) getString(R.string.chat_amo_crm_on) else getString(R.string.chat_amo_crm_off))

            rootView!!.findViewById<LinearLayoutCompat>(
                R.id.lnr_options_chats
            ).visibility =
                if (isOnChatAmo) View.VISIBLE else View.GONE
            rootView!!.findViewById<LinearLayout>(
                R.id.lnr_dop_setmaxtimeforscreenon
            ).visibility =
                if (isOnChatAmo) View.VISIBLE else View.GONE

        } else {
            rootView!!.findViewById<SwitchCompat>(
                R.id.fragment_integration_switch_chatstatus
            ).isChecked = false
            rootView!!.findViewById<SwitchCompat>(
                R.id.fragment_integration_switch_chatstatus
            ).setText(getString(R.string.chat_amo_crm_off))
            rootView!!.findViewById<LinearLayoutCompat>(
                R.id.lnr_options_chats
            ).visibility = View.GONE
            rootView!!.findViewById<LinearLayout>(
                R.id.lnr_dop_setmaxtimeforscreenon
            ).visibility = View.GONE

            PrefHelper.getInstance()
                .setBooleanValue(PrefHelper.Key.KEY_CHAT_AMO_STATE, false)
        }
        rootView!!.findViewById<SwitchCompat>(
            R.id.fragment_integration_switch_chatstatus
        ).setOnCheckedChangeListener { compoundButton, bool ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With a subscription the state is stored and both option blocks follow it.
                // Without one, the state is cleared, the switch reset and upsell dialog type 0
                // opened. Before API 21 the switch is only reset with a toast.
                if (SendLimitChecker.hasActiveSubscription()) {
                    PrefHelper.getInstance()
                        .setBooleanValue(PrefHelper.Key.KEY_CHAT_AMO_STATE, bool)

                    val isShowSettingsChatAmo =
                        rootView!!.findViewById<SwitchCompat>(
                            R.id.fragment_integration_switch_chatstatus
                        )
                    isShowSettingsChatAmo.setText(if (bool) getString(R.string.chat_amo_crm_on) else getString(R.string.chat_amo_crm_off))

                    if (bool) {
                        rootView!!.findViewById<LinearLayoutCompat>(
                            R.id.lnr_options_chats
                        ).visibility = View.VISIBLE
                        rootView!!.findViewById<LinearLayout>(
                            R.id.lnr_dop_setmaxtimeforscreenon
                        ).visibility = View.VISIBLE

                    } else {
                        rootView!!.findViewById<LinearLayoutCompat>(
                            R.id.lnr_options_chats
                        ).visibility = View.GONE
                        rootView!!.findViewById<LinearLayout>(
                            R.id.lnr_dop_setmaxtimeforscreenon
                        ).visibility = View.GONE
                    }
                } else {

                    PrefHelper.getInstance()
                        .setBooleanValue(PrefHelper.Key.KEY_CHAT_AMO_STATE, false)
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_chatstatus
                    ).setText(getString(R.string.chat_amo_crm_off))
                    rootView!!.findViewById<SwitchCompat>(
                        R.id.fragment_integration_switch_chatstatus
                    ).isChecked = false
                    rootView!!.findViewById<LinearLayoutCompat>(
                        R.id.lnr_options_chats
                    ).visibility = View.GONE
                    dialog(0)
                }
            } else { // error system VERSION OLD
                rootView!!.findViewById<SwitchCompat>(
                    R.id.fragment_integration_switch_chatstatus
                ).isChecked = false
                context?.let {
                    it.longToast(
                        getString(R.string.toast_settings_set_max_screen_on_time_error_system_low)
                    )
                }
            }
        }
        // The stored reading choice is a value, not a position, so a temporary adapter over
        // whtpReadingValues turns it into a position. If the chosen app is no longer installed,
        // its value is missing from the list and getPosition returns -1.
        val readingIndex =
            PrefHelper.getInstance().getNindaiWhtpRead()
        val defReadingSpinnerId =
            ArrayAdapter(context!!, android.R.layout.simple_spinner_item, whtpReadingValues)
                .getPosition(readingIndex)
        readingAdapter =
            ArrayAdapter(context!!, android.R.layout.simple_spinner_item, whtpReadingTitles)
        readingAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        rootView!!.findViewById<AppCompatSpinner>(R.id.spinner_kakoi_whtp_reading).adapter = readingAdapter
        rootView!!.findViewById<AppCompatSpinner>(R.id.spinner_kakoi_whtp_reading)
            .setSelection(defReadingSpinnerId)

        // spinner KEY_NINDAI_WHTP_READ
        rootView!!.findViewById<AppCompatSpinner>(R.id.spinner_kakoi_whtp_reading)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Position i indexes both lists because onCreate filled them in pairs. Example: with
            // only the business app installed the values are [0, 2], so picking the second title
            // stores 2.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {

                val msg = readingAdapter?.getItem(i)
                val intValue = whtpReadingValues[i]
                PrefHelper.getInstance().setIntValue(
                    intValue, PrefHelper.Key.KEY_NINDAI_WHTP_READ
                )
                AppLog.logger.log(TAG, " SPINNER SELECTED ")
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.logger.log(TAG, " SPINNER onNothingSelected ")
            }
        }
        // write settings permission
        rootView!!.findViewById<Button>(R.id.fragment_integration_btn_write_settings)
            .setOnClickListener { openWriteSettings() }

        // set max screen on time listener
        rootView!!.findViewById<Button>(R.id.fragment_integration_btn_screen_on_time)
            .setOnClickListener { setMaxScreenOnTime() }

        // accessibility options contact
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactfromapppush).isChecked =
            PrefHelper.getInstance()
                .getBooleanDefaultTrue(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT_FILE)
        // Of the three notification-forwarding options, the contact-file one reads as true when
        // unset and the contact and group ones as false. Their visibility is handled in
        // bindPermissionSwitches.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactpush).isChecked =
            PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT)
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_grouppush).isChecked =
            PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_GROUP)

        // default value send sms if blocked - ON
        var isOnSendSmsIfBlockedState =
            PrefHelper.getInstance()
                .getBooleanDefaultTrue(
                    PrefHelper.Key.KEY_INTEGRATION_SEND_SMSIFBLOCKED
                )
        // The label is set from the same value, so label and state agree.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_smsifblocked).isChecked =
            isOnSendSmsIfBlockedState
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_smsifblocked).setText(
            if (isOnSendSmsIfBlockedState) getString(R.string.frg_integration_swt_send_smsifblocked_on) else
                getString(R.string.frg_integration_swt_send_smsifblocked_off)
        )
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactfromapppush)
            .setOnCheckedChangeListener { _, isChecked ->
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT_FILE, isChecked
                )
            }

        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactpush)
            .setOnCheckedChangeListener { _, isChecked ->
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT, isChecked
                )
            }

        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_grouppush)
            .setOnCheckedChangeListener { _, isChecked ->
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_GROUP, isChecked
                )
            }
        // Stores the new state and updates the label through compoundButton, which is this same
        // switch.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_smsifblocked)
            .setOnCheckedChangeListener { compoundButton, bool ->
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.KEY_INTEGRATION_SEND_SMSIFBLOCKED, bool
                )
                compoundButton.setText(
                    if (bool) getString(R.string.frg_integration_swt_send_smsifblocked_on) else getString(
                        R.string.frg_integration_swt_send_smsifblocked_off
                    )
                )
            }

        // Must run after the inflate, because it looks up the spinner through rootView!!.
        setupSpamPeriodSpinner()
        // only patterns
        val onlyPatterns = PrefHelper.getInstance()
            .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_ONLY_PATTERN)
        // The only-patterns flag reads as false when unset and is stored on every change.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_onlypatterns).isChecked =
            onlyPatterns
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_onlypatterns)
            .setOnCheckedChangeListener { _, isChecked ->
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.KEY_INTEGRATION_SEND_ONLY_PATTERN, isChecked
                )
            }


        // These helpers find their views through rootView and must stay after the inflate call.
        setupSpecCodeViews()
        setupButtons()

        // status
        if (SendLimitChecker.isTariffActive()) {
            // Marking incoming messages as read is a tariff feature. With an active tariff the
            // switch shows and stores its value on tap. Without one it is forced off, every tap
            // resets it with a toast, and the preference is cleared right away.
            val needReadNotifyOn = PrefHelper.getInstance().getBoolean(
                PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY
            )
            rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_set_read_inc_msg)
                .isChecked = needReadNotifyOn
            rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_set_read_inc_msg)
                .setOnClickListener {
                    val needSetRead =
                        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_set_read_inc_msg).isChecked
                    PrefHelper.getInstance().setBooleanValue(
                        PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY,
                        needSetRead
                    )
                }
        } else {
            rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_set_read_inc_msg)
                .isChecked = false
            rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_set_read_inc_msg)
                .setOnClickListener {
                    rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_set_read_inc_msg)
                        .isChecked = false
                    context?.let { it1 ->
                        it1.longToast(
                            context?.getString(R.string.available_on_maxi) ?:
                            "Доступно на Максимальном тарифе"
                        )
                    }
                    PrefHelper.getInstance().setBooleanValue(
                        PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY,
                        false
                    )
                }
            PrefHelper.getInstance().setBooleanValue(
                PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY,
                false
            )
        }


        // поле для добавления в контакты вайбер.
        val pref_key_need_add_to_contact_viber_integration_ =
            PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.PREF_KEY_NEED_ADD_TO_CONTACT_VIBER_INTEGRATION)
        // The Viber contact option uses a click listener that reads the switch after it has
        // toggled; onResume reloads it from prefs.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_add_contact_viber_send_ok)
            .isChecked =
            pref_key_need_add_to_contact_viber_integration_
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_add_contact_viber_send_ok)
            .setOnClickListener {
                val need_add_viber_contact_onn =
                    rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_add_contact_viber_send_ok).isChecked
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.PREF_KEY_NEED_ADD_TO_CONTACT_VIBER_INTEGRATION,
                    need_add_viber_contact_onn
                )
            }
        return rootView
    }

    /**
     * Wires the statistics, other-service and log buttons and the other-server form. Statistics
     * opens in every case. The other-service screens need an active tariff, and the log button is
     * offered only for CIS countries and hidden elsewhere.
     */
    private fun setupButtons() {
        // stat
        statisticsButton = rootView?.findViewById(R.id.btn_frg_integration_statisticks)
        statisticsButton?.setOnClickListener {
            mainActivity?.showFragment(
                IntegrationStatisticsFragment.newInstance(mainActivity),
                IntegrationStatisticsFragment.getLogTag(), true
            )
        }
        // other service
        openOtherServiceButton = rootView?.findViewById(R.id.integration_btn_open_other_service)
        openOtherServiceButton?.setOnClickListener {

            if (SendLimitChecker.isTariffActive()) {
                // Each tap with an active tariff starts OtherServiceIntegration and then shows its
                // list screen.
                OtherServiceIntegration().start()
                mainActivity?.showFragment(
                    OtherServiceListFragment.newInstance(mainActivity),
                    OtherServiceListFragment.tag, true
                )
            } else {

                context?.let {
                    it.longToast(
                        context?.getString(R.string.available_on_maxi) ?:
                        "Доступно на Максимальном тарифе"
                    )
                }
            }

        }

        openOtherServiceLogsButton = rootView?.findViewById(R.id.integration_btn_open_other_service_logs)
        var isCisCountry = PrefHelper.getInstance().isCisCountry()
        if (isCisCountry) {
            openOtherServiceLogsButton?.setOnClickListener {

                if (SendLimitChecker.isTariffActive()) {
                    mainActivity?.showFragment(
                        LogListOtherServiceFragment.newInstance(mainActivity),
                        LogListOtherServiceFragment.getTag(), true
                    )
                } else {

                    context?.let {
                        it.longToast(
                            context?.getString(R.string.available_on_maxi) ?:
                            "Доступно на Максимальном тарифе"
                        )
                    }
                    // Without a tariff, tapping the log button also clears PREF_KEY_NEED_LOGGER
                    // besides showing the toast.
                    PrefHelper.getInstance().setBooleanValue(
                        PrefHelper.Key.PREF_KEY_NEED_LOGGER, false
                    )
                }

            }
        } else {
            openOtherServiceLogsButton?.visibility = View.GONE
        }
        // Each edit box is filled from its field, which holds the value read from prefs at
        // construction or last saved.
        otherServerUrlEdit =
            rootView?.findViewById(R.id.integration_other_server_edtxt_url)
        otherServerUrlEdit?.setText(otherServerUrl)
        otherServerApiKeyEdit =
            rootView?.findViewById(R.id.integration_other_server_edtxt_api_key)
        otherServerApiKeyEdit?.setText(otherServerApiKey)
        otherServerManagerIdEdit =
            rootView?.findViewById(R.id.integration_other_server_edtxt_manager_id)
        otherServerManagerIdEdit?.setText(otherServerManagerId)
        otherServerDeviceNameEdit =
            rootView?.findViewById(R.id.integration_other_server_edtxt_device_name)
        otherServerDeviceNameEdit?.setText(otherServerDeviceName)

        otherServerSaveButton =
            rootView?.findViewById(R.id.integration_other_server_btn_save)
        otherServerTestButton =
            rootView?.findViewById(R.id.integration_other_server_btn_test)
        // Save copies each edit box into its field, then stores the field under its preference
        // key. The four pairs are independent, so their order does not matter.
        otherServerSaveButton?.setOnClickListener {
            setOtherServerUrl(getOtherServerUrlEdit()?.text.toString())
            PrefHelper.getInstance().setStringValue(
                PrefHelper.Key.KEY_OTHER_SERVER_GET_URL,
                getOtherServerUrl()
            )
            setOtherServerApiKey(getOtherServerApiKeyEdit()?.text.toString())
            PrefHelper.getInstance().setStringValue(
                PrefHelper.Key.KEY_OTHER_SERVER_GET_APIKEY,
                getOtherServerApiKey()
            )
            setOtherServerManagerId(getOtherServerManagerIdEdit()?.text.toString())
            PrefHelper.getInstance().setStringValue(
                PrefHelper.Key.KEY_OTHER_SERVER_GET_MANAGER_ID,
                getOtherServerManagerId()
            )
            setOtherServerDeviceName(getOtherServerDeviceNameEdit()?.text.toString())
            PrefHelper.getInstance().setStringValue(
                PrefHelper.Key.KEY_OTHER_SERVER_GET_DEVICENAME,
                getOtherServerDeviceName()
            )
        }
        // Testing saves nothing; sendTestRequest reads the values it sends itself.
        otherServerTestButton?.setOnClickListener {
            sendTestRequest()
        }
    }

    /**
     * Accessors for the in-memory other-server values. They touch only the fields, never prefs.
     */
    fun getOtherServerUrl(): String {
        return otherServerUrl
    }

    fun setOtherServerUrl(url: String) {
        this.otherServerUrl = url
    }

    /**
     * Sends one sample record to the server given in the form and shows the raw response or an
     * error code as a long toast. URL, API key and manager ID come from the edit boxes, and
     * nothing is saved.
     */
    private fun sendTestRequest() {
        val url = otherServerUrlEdit?.text.toString()
        val apiKey = otherServerApiKeyEdit?.text.toString()
        val managerId = otherServerManagerIdEdit?.text.toString()
        val deviceName = otherServerDeviceNameEdit?.text.toString()

        // An empty URL stops here with a toast, and no request is made.
        if (url.length == 0) {
            context?.let { it.toast("Заполните url") }
        } else {

            try {

                // Scheme and trailing slash are checked case-insensitively but only warned about.
                // A URL with neither an http or https prefix nor a trailing slash shows both
                // toasts and is still sent.
                val urlHttps_ = url.startsWith("https://", true)
                val urlHttp_ = url.startsWith("http://", true)
                val urlEnd_ = url.endsWith("/", true)
                if (!urlHttps_ && !urlHttp_) {
                    context?.let { it.toast("Возможно URL не правильный") }
                }
                if (!urlEnd_) {
                    context?.let { it.toast("Возможно потребуется добавить / в конец url") }
                }

                // The record timestamp is the current time in milliseconds, taken from Joda-Time.
                val date = DateTime.now()
                // observeOn moves the result and error callbacks to the main thread, so they can
                // show toasts.
                ApiClient.getInstance().sendOtherServerData(
                    url,
                    apiKey,
                    5,
                    0,
                    0,
                    "Test",
                    "+71113332211",
                    "Test message",
                    "Test status message",
                    date.getMillis(),
                    managerId,
                    otherServerDeviceName,
                    ""
                ).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { result ->
                        context?.let { it1 ->
                            it1.longToast(
                                "Ответ = $result"
                            )
                        }
                    },
                    { errorResult ->
                        errorResult.printStackTrace()
                        context?.let { it.longToast("Error #309") }
                    }
                )
            } catch (pe: Exception) {
                // Catches exceptions thrown while the request is built or subscribed and reports
                // them. Errors from the request itself arrive in the error callback above instead.
                context?.let { it.toast("Ошибка создания запроса") }
                ErrorReporter.logError(TAG + "_sendOtherServerTest", pe)
            }
        }
    }

    /**
     * Sets up the special code views: an edit box with save and share buttons, a check switch, and
     * two checkboxes for where the code is used. The check switch can be turned on only when the
     * entered code matches the saved one.
     */
    private fun setupSpecCodeViews() {
        val chbxSpecCode = rootView?.findViewById<SwitchCompat>(R.id.swt_spec_code_check)

        val savedSpecCode = PrefHelper.getInstance()
            .getString2(PrefHelper.Key.KEY_INTEGRATION_SPEC_CODE) ?: ""

        val edtxCodeSpecCode =
            rootView?.findViewById<TextInputEditText>(R.id.edtx_spec_code)
        edtxCodeSpecCode?.setText(
            savedSpecCode
        )

        val btnSaveSpecCode =
            rootView?.findViewById<AppCompatButton>(R.id.btn_spec_code_save)

        // Saving stores the text as entered, even when empty. An empty code also turns the check
        // switch off, whose listener then stores the check state as false.
        btnSaveSpecCode?.setOnClickListener {
            val enteredSpecCode = edtxCodeSpecCode?.text?.toString() ?: ""
            PrefHelper.getInstance().setStringValue(
                PrefHelper.Key.KEY_INTEGRATION_SPEC_CODE,
                enteredSpecCode
            )
            if (enteredSpecCode.isEmpty()) {
                chbxSpecCode?.isChecked = false
            }
        }
        rootView?.findViewById<AppCompatButton>(R.id.btn_spec_code_share)
            ?.setOnClickListener {
                // Sharing uses the text in the box, whether saved or not; an empty box only shows
                // a toast.
                val enteredSpecCode: String? = edtxCodeSpecCode?.text?.toString()

                if (enteredSpecCode.isNullOrEmpty()) {
                    context?.let {
                        it.longToast(
                            getString(R.string.integration_toast_need_inser_spec_code))
                    }
                } else {
                    shareTextByEmail(enteredSpecCode)
                }
            }

        // Only the stored values 0 and 1 check a box; any other value leaves both boxes as the
        // layout defines them.
        val codeWhereUse = PrefHelper.getInstance()
            .getIntegrationSpecCodeWhereUse()
        when (codeWhereUse) {
            0 -> {
                rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_first)?.isChecked = true
                rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_second)?.isChecked = false
            }

            1 -> {
                rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_first)?.isChecked = false
                rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_second)?.isChecked = true
            }
        }

        // Listeners are attached after the initial state is set, so loading does not write prefs.
        // Example: checking the first box calls applyWhereUseCode(0), which clears the second.
        // That runs the second box's listener with false, which calls applyWhereUseCode(0) again,
        // finds both boxes already correct and stores 0.
        rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_first)
            ?.setOnCheckedChangeListener { _, isChecked: Boolean ->
                if (isChecked) {
                    applyWhereUseCode(0)
                } else {
                    // Unchecking the first box selects the second, so one box always stays
                    // checked.
                    applyWhereUseCode(1)
                }
            }
        rootView?.findViewById<AppCompatCheckBox>(R.id.chbx_spec_code_where_use_second)
            ?.setOnCheckedChangeListener { _, isChecked: Boolean ->
                if (isChecked) {
                    applyWhereUseCode(1)
                } else {
                    applyWhereUseCode(0)
                }
            }


        val checkSpecCodeState = PrefHelper.getInstance()
            .getBoolean(
                PrefHelper.Key.KEY_INTEGRATION_CHECK_SPEC_CODE_STATE
            )
        // The stored state is applied before the listener is attached, so loading writes nothing.
        chbxSpecCode?.isChecked = checkSpecCodeState
        chbxSpecCode?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            if (isChecked) {
                // Compares the current box text with the saved code. Example: saved abc and typed
                // abcd fail with a toast. If nothing was ever saved, getString2 can return null,
                // and even an empty box then fails, because an empty string does not equal null.
                val enteredSpecCode = edtxCodeSpecCode?.text?.toString()
                val savedSpecCode = PrefHelper.getInstance()
                    .getString2(PrefHelper.Key.KEY_INTEGRATION_SPEC_CODE)
                val isSpecCodeEqual = enteredSpecCode == savedSpecCode

                if (!isSpecCodeEqual) {
                    context?.let {
                        it.longToast(
                            getString(R.string.integration_toast_saved_not_equal_edtx)
                        )
                    }
                    // Resetting the switch runs this listener again with false, which stores
                    // false.
                    chbxSpecCode.isChecked = false
                } else {
                    // An equal but empty code is rejected too. The state is stored as false and
                    // the switch reset.
                    if (enteredSpecCode.isNullOrEmpty()) {
                        context?.let {
                            it.longToast(
                                getString(R.string.integration_toast_need_inser_spec_code)
                            )
                        }
                        PrefHelper.getInstance()
                            .setBooleanValue(
                                PrefHelper.Key.KEY_INTEGRATION_CHECK_SPEC_CODE_STATE,
                                false
                            )
                        chbxSpecCode.isChecked = false
                    } else {
                        PrefHelper.getInstance()
                            .setBooleanValue(
                                PrefHelper.Key.KEY_INTEGRATION_CHECK_SPEC_CODE_STATE,
                                isChecked
                            )
                    }

                }
            } else {
                PrefHelper.getInstance()
                    .setBooleanValue(
                        PrefHelper.Key.KEY_INTEGRATION_CHECK_SPEC_CODE_STATE,
                        isChecked
                    )
            }
        }
    }

    /**
     * Fills the WhatsApp reading lists before onCreateView builds the spinner. The all-apps entry
     * with value 0 comes first, followed by one entry for each installed WhatsApp app.
     */
    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
        whtpReadingTitles.add(getString(R.string.chat_amo_whos_whtp_read_all))

        whtpReadingValues.add(0)
        addInstalledWhatsappOptions()
    }

    // добавляет в спиннер установленные версии WhatsApp
    private fun addInstalledWhatsappOptions() {
        // Checks two package names and adds a title and value pair for each one present: 1 for the
        // regular app and 2 for the business app. Title and value are added together so the
        // indexes stay aligned. context!! requires the fragment to be attached, which holds in
        // onCreate.
        var whatsApp_packagename = "com.whatsapp"
        if (isPackageInstalled(whatsApp_packagename, context!!.packageManager)) {
            whtpReadingTitles.add("WhatsApp")
            whtpReadingValues.add(1)
        }
        var whatsBusness_packagename = "com.whatsapp.w4b"
        if (isPackageInstalled(whatsBusness_packagename, context!!.packageManager)) {
            whtpReadingTitles.add("WhatsApp Busness")
            whtpReadingValues.add(2)
        }
    }

    /**
     * Returns the reading adapter, or null before onCreateView has built it.
     */
    fun getReadingAdapter(): ArrayAdapter<String>? {
        return readingAdapter
    }

    /**
     * Returns the live list, not a copy, so changing it changes what the spinner positions map to.
     */
    fun getWhtpReadingValues(): ArrayList<Int> {
        return whtpReadingValues
    }

    /**
     * The public property rootView already generates a JVM getter named getRootView. This explicit
     * function therefore needs another JVM name to avoid a clash; from Kotlin both return the same
     * view.
     */
    @JvmName("rootViewOrNull") fun getRootView(): View? {
        return rootView
    }

    /**
     * Opens the system accessibility settings through the application context and shows a toast
     * with the explanation. NEW_TASK is added on API 23 and below and on API 26 and above; on 24
     * and 25 the intent is sent without it.
     */
    private fun openAccessibilityService() {
        AppLog.logger.log(IntegrationFragment.TAG, "ACTION RECEIVE OPEN ACCESSIBILITY")
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        val sdkVersion: Int = Build.VERSION.SDK_INT
        if (sdkVersion <= Build.VERSION_CODES.M || sdkVersion >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context?.applicationContext?.startActivity(intent)
        context?.let {
            it.longToast(
                getString(R.string.service_notify_listener_need_perm_description)
            )
        }
    } // end openAccessibilityService

    /**
     * Opens the notification access page: from API 22 with the Settings constant, on API 21 with
     * the action as a literal string, and below that nothing opens. NEW_TASK is added on API 23
     * and below and from API 28. Any exception, such as having no activity for the action, is
     * logged and swallowed.
     */
    private fun openNotificationListenerSettings() {
        try {
            var sdkVersion: Int = Build.VERSION.SDK_INT
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val intent =
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                sdkVersion = Build.VERSION.SDK_INT
                if (sdkVersion <= Build.VERSION_CODES.M || sdkVersion >= Build.VERSION_CODES.P) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.applicationContext?.startActivity(intent)
                // The toast explaining what to enable appears right after the settings screen is
                // started.
                Toast.makeText(
                    context,
                    context?.getString(R.string.service_notify_listener_need_perm_description),
                    Toast.LENGTH_LONG
                ).show()
            } else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                val intent =
                    Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                sdkVersion = Build.VERSION.SDK_INT
                if (sdkVersion <= Build.VERSION_CODES.M || sdkVersion >= Build.VERSION_CODES.P) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.applicationContext?.startActivity(intent)
                Toast.makeText(
                    context,
                    context?.getString(R.string.service_notify_listener_need_perm_description),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                context?.getString(R.string.sdk_version_forlistener22v)
            }
        } catch (e: java.lang.Exception) {
            AppLog.logger.log(IntegrationFragment.TAG, " - ошибка открытия разрешения чтения уведомления  - ")
        }
    }

    /**
     * Reads the real state of notification access, the listener component, the running listener
     * and the WhatsApp accessibility service, and sets the matching switches from it. The
     * listeners created here capture these values, so some of them call this method again to
     * refresh after acting.
     */
    private fun bindPermissionSwitches() { // looked notification listener enabled
        // Three separate NotifyListenerUtils instances are created over the same context; their
        // results are held as newInt, enabled and state_listen.
        val newInt =
            NotifyListenerUtils(context!!).isNotificationListenerEnabled()
        val enabled: Boolean =
            NotifyListenerUtils(context!!).isComponentEnabled()
        val state_listen: Boolean =
            NotifyListenerUtils(context!!).ensureListenerRunning()
        val isEnabled =
            AccessibilityChecker().isServiceEnabled(
                context!!,
                WhatsappAccessibilityService::class.java
            )

        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_permission).isChecked =
            newInt
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_permission_2).isChecked =
            newInt

        // Removes the listener before setting isChecked, so the programmatic change does not write
        // KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN. The listener is set again below.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_push)
            .setOnCheckedChangeListener(null)
        // Without notification access the push switch shows off regardless of the stored value,
        // which itself reads as true when unset.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_push).isChecked =
            if (newInt) PrefHelper.getInstance()
                .getBooleanDefaultTrue(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN) else newInt
        // Without access the three sub-options are hidden. With access their visibility is left as
        // it is until the push switch changes.
        if (!newInt) {

            rootView!!
                .findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactfromapppush).visibility =
                View.GONE
            rootView!!
                .findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactpush).visibility =
                View.GONE
            rootView!!
                .findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_grouppush).visibility =
                View.GONE
        }

        // With access, the choice is stored and the three sub-options follow it. Without access,
        // the switch is turned back off and a toast asks to enable notification access first.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_push)
            .setOnCheckedChangeListener { compoundButton, bool ->
                if (newInt) {
                    PrefHelper.getInstance()
                        .setBooleanValue(
                            PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN,
                            bool
                        )
                    if (!bool) {
                        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactfromapppush).visibility =
                            View.GONE
                        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactpush).visibility =
                            View.GONE
                        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_grouppush).visibility =
                            View.GONE
                    } else {
                        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactfromapppush).visibility =
                            View.VISIBLE
                        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_contactpush).visibility =
                            View.VISIBLE
                        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_grouppush).visibility =
                            View.VISIBLE
                    }

                } else {

                    rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_amo_push).isChecked =
                        false
                    context!!.toast(
                        getString(R.string.toast_notifilistener_need_enabled)
                    )
                }
            }

        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_permission).setText(
            if (newInt) getString(R.string.state_read_notifications_on) else getString(R.string.state_read_notifications_off)
        )
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_permission_2).setText(
            if (newInt) getString(R.string.state_read_notifications_on) else getString(R.string.state_read_notifications_off)
        )


        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_component).isChecked =
            enabled
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_running).isChecked =
            state_listen
        // set listener
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_component)
            .setOnClickListener { v ->
                if (!enabled) {
                    NotifyListenerUtils(context!!).ensureListenerRunning()
                }
                context!!.toast(
                    getString(R.string.toast_ifnoton_notifilistener_clickbtn)
                )
                bindPermissionSwitches()
            }
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_running)
            .setOnClickListener { v ->
                if (!state_listen) {
                    NotifyListenerUtils(context!!).ensureListenerRunning()
                }
                bindPermissionSwitches()
            }
        // Tapping the permission switch only opens the settings page. The switch is corrected on
        // the next bind, at the latest in onResume.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_notify_listener_permission)
            .setOnClickListener { v ->
                openNotificationListenerSettings()
            }

        // accessibility options
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_accessibility_service).isChecked =
            isEnabled
        // Shows whether WhatsappAccessibilityService is enabled; tapping the switch opens
        // accessibility settings instead of changing anything directly.
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_accessibility_service)
            .setText(if (isEnabled) getString(R.string.swt_accebility_on) else getString(R.string.swt_accebility_off))
        rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_accessibility_service)
            .setOnClickListener { v ->
                openAccessibilityService()
            }
    }

    companion object {
        /**
         * mainActivity is kept in a field, not in the arguments Bundle. An instance the system
         * recreates through the no-arg constructor takes it from its host activity in onCreate.
         */
        fun newInstance(mainActivity_: MainActivity2?): IntegrationFragment {
            val f = IntegrationFragment()
            f.setMainActivity(mainActivity_)
            return f
        }

        /**
         * Exposes TAG, the same string used in this class's log lines.
         */
        fun getTag(): String {
            return TAG
        }

        private val TAG = "IntegrationFragment"
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the next
     * line means the package was found. Only that exception is caught here.
     */
    fun isPackageInstalled(
        packagename: String,
        packageManager: PackageManager
    ): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    /**
     * Returns the host set by newInstance or taken from the activity in onCreate; it is null
     * before either has run.
     */
    fun getMainActivity(): MainActivity2? {
        return mainActivity
    }

    fun setMainActivity(mainActivity_: MainActivity2?) {
        mainActivity = mainActivity_
    }

    /**
     * Null until setupSpamPeriodSpinner runs.
     */
    fun getSpamPeriodValues(): Array<Int>? {
        return spamPeriodValues
    }

    /**
     * These return the edit boxes found in setupButtons, or null before that call.
     */
    fun getOtherServerUrlEdit(): TextInputEditText? {
        return otherServerUrlEdit
    }

    fun getOtherServerApiKeyEdit(): TextInputEditText? {
        return otherServerApiKeyEdit
    }

    fun getOtherServerManagerIdEdit(): TextInputEditText? {
        return otherServerManagerIdEdit
    }

    fun getOtherServerDeviceNameEdit(): TextInputEditText? {
        return otherServerDeviceNameEdit
    }

    /**
     * Plain accessors for the in-memory copies; prefs are written only by the Save handler.
     */
    fun getOtherServerApiKey(): String {
        return otherServerApiKey
    }

    fun setOtherServerApiKey(otherServerApiKey: String) {
        this.otherServerApiKey = otherServerApiKey
    }

    fun getOtherServerManagerId(): String {
        return otherServerManagerId
    }

    fun setOtherServerManagerId(otherServerManagerId: String) {
        this.otherServerManagerId = otherServerManagerId
    }

    fun getOtherServerDeviceName(): String {
        return otherServerDeviceName
    }

    fun setOtherServerDeviceName(otherServerDeviceName: String) {
        this.otherServerDeviceName = otherServerDeviceName
    }

}
