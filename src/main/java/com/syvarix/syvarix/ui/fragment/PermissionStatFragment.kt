/*
 * Shows a status screen with one switch each for contacts, phone state, SMS sending, notification
 * policy access and the battery optimization exemption, and lets the user ask for whichever one is
 * missing. onCreateView inflates the layout into rootView and then calls initPermissionSwitches,
 * which reads every grant, sets each switch's checked state, label and clickability, and attaches
 * listeners. A listener either requests the runtime permission, or sends the user to a system
 * settings screen through a snackbar, an alert dialog or an intent. Results come back through
 * onRequestPermissionsResult and onActivityResult, and both call refreshPermissionSwitches to read
 * every grant again. The cached grant flags, rootView and permissionRequested are shared by these
 * paths, so the view must exist before any of them runs.
 */
package com.syvarix.syvarix.ui.fragment

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AppLog

import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.toast

/**
 * Each switch is locked while its access is granted, so the screen can only be used to obtain an
 * access, never to give one up.
 */
class PermissionStatFragment : Fragment() {

    /**
     * Used only to build the toolbar in onCreateView; when it is null that call is skipped.
     */
    private var titleController: MainActivity2? = null
    /**
     * Assigned in onCreateView before initPermissionSwitches runs; every switch lookup uses
     * rootView!!, so the switch methods, the snackbar and the result callbacks need a created
     * view.
     */
    var rootView: View? = null
    /**
     * Holds the latest snackbar from showPermissionSnackbar; each call replaces it, and onPause
     * and onDestroy dismiss it.
     */
    private var snackbar: Snackbar? = null
    private var firstSnackbar: Snackbar? = null

    /**
     * Stays false until a SEND_SMS request under permissionRequestCode comes back denied. After
     * that, the dialog's allow button can open the app details screen instead of asking again.
     */
    var permissionRequested = false

    /**
     * The four flags cache the last grant read by initPermissionSwitches or
     * refreshPermissionSwitches. The listeners read them to pick the label, and the contacts,
     * phone state and battery listeners also use them to reset the checked state.
     */
    var contactsGranted = false
    var phoneStateGranted = false
    var smsGranted = false
    var batteryIgnoreGranted = false

    /**
     * Every switch uses its own code. onActivityResult ignores the code and refreshes all
     * switches, and onRequestPermissionsResult inspects only permissionRequestCode.
     */
    private val phoneStateRequestCode: Int = 809
    private val contactsRequestCode: Int = 810
    private val batteryRequestCode: Int = 811
    private val settingsRequestCode: Int = 812
    private val notificationRequestCode: Int = 813
    /**
     * Used by the SMS alert dialog and by openAppDetailsSettings when that dialog sends the user
     * to the app details screen.
     */
    val permissionRequestCode: Int = 45458

    companion object {

        /**
         * The controller is kept in a field, not in the arguments bundle. A fragment rebuilt by
         * the system through the no-arg constructor takes it from its activity in onCreate.
         */
        fun newInstance(control: MainActivity2?): PermissionStatFragment {
            val fragment = PermissionStatFragment()
            fragment.setTitleController(control)
            return fragment
        }

        /**
         * Returned by getStatusKey for callers outside this class; nothing in this class reads it.
         */
        private val permissionStatusKey = "APPLIC_PERMISSION_STATUS"

        fun getStatusKey(): String {
            return permissionStatusKey
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its controller from the activity.
        if (titleController == null) titleController = activity as? MainActivity2

        getArguments()?.let {
            val param1 = it.getString("param1")
            val param2 = it.getString("param2")
        }
    }

    /**
     * The order of steps matters: first the toolbar, then inflation, then rootView is stored, and
     * only then are the switches initialised, because they look up views through rootView.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {


        // Runs before the layout exists, with the permission screen's title string.
        titleController?.createToolbar(
                R.string.prefs_permission_status_fragment_title, false)

        val view = inflater.inflate(R.layout.fragment_permission_stat, container, false)
        rootView = view

        AppLog.logger.info("-----> frg_test_snack_bar   1--> ", "onCreateView")

        // Must come after rootView is assigned, since every lookup inside uses rootView!!.
        initPermissionSwitches()

        return view
    }

    /**
     * Shows the SMS explanation dialog only when SEND_SMS is not held and the preference flag is
     * not set. For example, with the grant false and the flag false the dialog appears. With the
     * flag true nothing is shown, and the SMS listener then simply resets the switch.
     */
    private fun showSmsPermissionAlert() {

        // getContext()!! requires the fragment to be attached, which holds while its switches can
        // be tapped.
        val perm_granted_send_smsNotes =
                ContextCompat.checkSelfPermission(getContext()!!, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

        val not_show_smsNotes =
                PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG)

        // Both conditions must hold: a held permission or a set flag each suppress the dialog.
        val show_alert_send_smsNotes = !perm_granted_send_smsNotes && !not_show_smsNotes


        if (show_alert_send_smsNotes) {

            val msgHtml = getString(R.string.alert_message_need_perm_send_sms)
            // The preference key travels with the message so that the dialog is tied to the same
            // flag checked above.
            showPermissionAlertDialog(msgHtml!!, PrefHelper.Key.KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG)

        }

    }


    /**
     * Returns without doing anything when the package is already exempt from battery optimization.
     * Otherwise it tries three intents, from the most specific to the most general. A fallback
     * runs only when the intent before it throws ActivityNotFoundException. Each one is started
     * under batteryRequestCode, so the return lands in onActivityResult and refreshes the
     * switches.
     */
    private fun openBatteryOptimizationSettings(bottomAction: Int, bottomText: String, toastText: String) {

        var mIntent: Intent?
        val currentApiVersion = Build.VERSION.SDK_INT

        // Read again on every call rather than taken from batteryIgnoreGranted, so the early
        // return reflects the current state.
        val pm = getContext()!!.getSystemService(Context.POWER_SERVICE) as PowerManager

        if (pm.isIgnoringBatteryOptimizations(getContext()!!.packageName)) {

            // ignoring the optimization

        } else {

            try {

                // First choice: the system's request dialog for this one package, addressed
                // through a package: URI.
                mIntent = Intent(

                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        , Uri.parse("package:" + getContext()!!.packageName)
                )

                // The empty branch leaves API 24 and newer without a flag. Only older levels get
                // FLAG_ACTIVITY_NEW_TASK. The two fallbacks below use the same split.
                if (currentApiVersion > 23) {
                } else {
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // No toast follows this start, because this dialog names the app itself.
                startActivityForResult(mIntent, batteryRequestCode)

            } catch (e1: ActivityNotFoundException) {

                // Second choice: the general list of optimization exemptions, which takes no
                // package URI, so the user has to find the app in it.
                try {
                    mIntent = Intent(
                            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    )

                    if (currentApiVersion > 23) {
                    } else {
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }


                    startActivityForResult(mIntent, batteryRequestCode)

                    // The toast is raised only after startActivityForResult returned without
                    // throwing, and it tells the user what to do on the list screen.
                    Toast.makeText(
                            getContext(),
                            getContext()?.getString(R.string.activity_not_found_battery_ignore_alert),
                            Toast.LENGTH_LONG
                    ).show()

                } catch (e2: ActivityNotFoundException) {
                    // Last choice: the top-level settings screen, paired with its own instruction
                    // toast below.
                    mIntent = Intent(Settings.ACTION_SETTINGS)

                    if (currentApiVersion > 23) {
                    } else {
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    startActivityForResult(mIntent, batteryRequestCode)

                    Toast.makeText(getContext(),
                            getContext()?.getString(R.string.activity_not_found_battery_ignore),
                            Toast.LENGTH_LONG
                    ).show()
                }

            }
        }

    }


    /**
     * Builds a custom-view dialog around the given message. Its "don't show" title and checkbox
     * are hidden, so the user can only pick OK or allow.
     */
    private fun showPermissionAlertDialog(msg: String, not_show_checkBoxKey: PrefHelper.Key) {

        // The cast requires the context hosting this fragment to be a MainActivity; the builder
        // below uses the same cast.
        val layoutInflater = (getContext() as MainActivity).layoutInflater

        // A null root is passed because the dialog, not a parent view, will own this layout.
        val view = layoutInflater.inflate(R.layout.messenger_alert, null, false)
        val messageText = view.findViewById<TextView>(R.id.messageText)

        messageText.setText(msg)

        val dontShowText = view.findViewById<TextView>(R.id.tvTitle)
        dontShowText.setVisibility(View.GONE)
        val checkBox = view.findViewById<CheckBox>(R.id.messenger_checkbox)
        checkBox.setVisibility(View.GONE)


        val alertBuilder = AlertDialogBuilder((getContext() as MainActivity))
        alertBuilder.customView(view)
        // OK closes the dialog and does nothing else.
        alertBuilder.positiveButton(R.string.ok) {
        }
        // Allow chooses how to ask. On the first try (permissionRequested false) it requests
        // SEND_SMS directly. After a denial it opens the app details screen when the system no
        // longer offers a rationale and the permission is still missing; otherwise it requests
        // again.
        alertBuilder.negativeButton(R.string.permission_allow) {

            if (permissionRequested) {

                val showRationale = shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
                val perm_granted = ContextCompat.checkSelfPermission(getContext()!!, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

                // Reads as "no rationale and not granted". For example, after a denial with "don't
                // ask again", showRationale is false and perm_granted is false, so the settings
                // screen opens.
                if (!(showRationale or perm_granted)) {


                    openAppDetailsSettings(permissionRequestCode)

                } else {


                    requestPermissions(
                            arrayOf(Manifest.permission.SEND_SMS), permissionRequestCode)
                }

            } else {
                requestPermissions(
                        arrayOf(Manifest.permission.SEND_SMS), permissionRequestCode)

            }


        }


        alertBuilder.show()


    }

    /**
     * Opens this app's details page under the given request code and then raises an instruction
     * toast. The return reaches onActivityResult, which refreshes every switch.
     */
    private fun openAppDetailsSettings(permissionRequestCode: Int) {

// если запрос отменилсяийи доступа нет

        startActivityForResult(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                , Uri.parse("package:" + getContext()!!.packageName)
        ),
                permissionRequestCode)

        getContext()?.toast(R.string.snack_bar_text_permission_need_sms_state_Toast_Instructions)

    }


    /**
     * Shows a long snackbar over rootView whose GO action opens a settings screen under
     * requestCode and then shows toastText. Only the contacts, phone state and notification
     * switches use it.
     */
    private fun showPermissionSnackbar(action: String, text: String, toastText: String, requestCode: Int) {

        AppLog.logger.info("-----> frg_test_snack_bar   5 --> ", " -- cnack bar create")

        // rootView!! requires the fragment's view to exist when the snackbar is built.
        snackbar = Snackbar.make(this.rootView!!, text, Snackbar.LENGTH_LONG)

        val sbView = snackbar!!.getView()
        // R.id.snackbar_text is the text view inside the Material snackbar layout; its size is
        // reduced so the longer message fits.
        val textView = sbView.findViewById(R.id.snackbar_text) as TextView
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text becomes 9dp.
        textView.setTextSize(1, 9f)

        snackbar?.setAction("GO", View.OnClickListener {

            AppLog.logger.info("-----> frg_test_snack_bar   5_1 --> ", " -- snack bar clicked go --")

            // Notification policy settings open without a package URI. Every other code opens the
            // given action with this app's package: URI, for example the app details screen for
            // contactsRequestCode.
            when (requestCode) {

                notificationRequestCode -> {

                    startActivityForResult(
                            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                            , notificationRequestCode)

                }

                else -> startActivityForResult(Intent(
                        action
                        , Uri.parse("package:" + getContext()!!.packageName)
                ),
                        requestCode)

            }


            // The toast follows the start call, with the instructions meant for the screen that
            // was just opened.
            Toast.makeText(
                    getContext(),
                    toastText,
                    Toast.LENGTH_LONG
            ).show()

        })
        snackbar?.show()


    }

    /**
     * Repeats one pattern for five switches: read the grant, set the checked state, label and
     * clickability, then attach a listener. The listeners end by putting the switch back to a
     * known grant value, because the request or settings screen answers later, through the result
     * callbacks.
     */
    private fun initPermissionSwitches() {


        //--->>CONTACTS
        AppLog.logger.info("-----> frg_test_snack_bar   2 --> ", " fSetCheckStatus ")

        // requireContext throws when the fragment is not attached; this runs from onCreateView,
        // where it is attached.
        contactsGranted = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts).setChecked(contactsGranted)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts).setText(getString(
                if (contactsGranted) R.string.preference_perms_stat_contacts_on
                else R.string.preference_perms_stat_contacts_off)
        )
        // A granted switch is made unclickable, so its listener can only be reached while the
        // permission is missing.
        if (contactsGranted) {

            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts)!!.setClickable(false)
        } else {
            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts)!!.setClickable(true)
        }

        // The label is chosen from contactsGranted, not from isChecked, so it keeps showing the
        // real grant while the switch moves. Turning the switch off only updates the label.
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts)
                .setOnCheckedChangeListener { buttonView, isChecked ->

                    rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts).setText(getString(
                            if (contactsGranted) R.string.preference_perms_stat_contacts_on
                            else R.string.preference_perms_stat_contacts_off)
                    )

                    // This sets the same value the switch already has, so it does not fire the
                    // listener again.
                    rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts).setChecked(isChecked)
                    if (isChecked) {

                        AppLog.logger.info("-----> frg_test_snack_bar   4 --> ", " fSetCheckStatus Contact Check Edit" +
                                " isChecked == " + isChecked.toString())


                        // True when the system says a rationale should be shown or the permission
                        // is already held. When neither is true, the snackbar route to settings is
                        // taken instead of a request dialog.
                        val SHOULD_REQ = shouldShowRequestPermissionRationale(
                                Manifest.permission.READ_CONTACTS) || (
                                ContextCompat.checkSelfPermission(requireContext(),
                                        android.Manifest.permission.READ_CONTACTS
                                ) == PackageManager.PERMISSION_GRANTED)
// if условие (не запрашиватьь И доступ не даан) то открываем settings

                        if (!SHOULD_REQ) {

                            AppLog.logger.info("-----> frg_test_snack_bar   4_1 --> ", " fSetCheckStatus Contact Check SHOULD_REQ == false ")

// если запрос отменилсяйи доступа нет

                            showPermissionSnackbar( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    getString(R.string.preference_perms_stat_attention_share),
                                    getString(R.string.snack_bar_text_permission_need_contacts_Toast_Instructions),
                                    contactsRequestCode)

                        } else {
                            AppLog.logger.info("-----> frg_test_snack_bar   4_2 --> ", " fSetCheckStatus Contact Check SHOULD_REQ == true ")

                            // Asks for read and write contacts together under contactsRequestCode.
                            // The reply reaches onRequestPermissionsResult, which only refreshes
                            // for this code.
                            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS,
                                    Manifest.permission.WRITE_CONTACTS), contactsRequestCode)


                        }

                        // With contactsGranted false this turns the switch back off. That change
                        // fires the listener again with isChecked false, and that run only resets
                        // the label.
                        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts).setChecked(contactsGranted)

                    }
                }

        //---<<CONTACTS ________

        //PHONE_STATE
        phoneStateGranted = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        // The phone state block follows the contacts pattern, with READ_PHONE_STATE and
        // phoneStateRequestCode.
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate).setChecked(phoneStateGranted)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate).setText(getString(
                if (phoneStateGranted) R.string.preference_perms_stat_phonestat_on
                else R.string.preference_perms_stat_phonestat_off)
        )
        if (phoneStateGranted) {

            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate)!!.setClickable(false)
        } else {
            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate)!!.setClickable(true)
        }

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate)
                .setOnCheckedChangeListener { buttonView, isChecked ->

                    rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate).setText(getString(
                            if (phoneStateGranted) R.string.preference_perms_stat_phonestat_on
                            else R.string.preference_perms_stat_phonestat_off)
                    )

                    // This listener does not echo isChecked back onto the switch before deciding.
                    if (isChecked) {

                        val SHOULD_REQ = shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) || (
                                ContextCompat.checkSelfPermission(requireContext(),
                                        android.Manifest.permission.READ_PHONE_STATE
                                ) == PackageManager.PERMISSION_GRANTED)
// if условие (не запрашиватьь И доступ не даан) то открываем settings

                        if (!SHOULD_REQ) {

// если запрос отменилсяйи доступа нет

                            showPermissionSnackbar( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    getString(R.string.preference_perms_stat_attention_share),
                                    getString(R.string.snack_bar_text_permission_need_phone_state_Toast_Instructions),
                                    phoneStateRequestCode)

                        } else {

                            // Only READ_PHONE_STATE is requested, under phoneStateRequestCode.
                            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), phoneStateRequestCode)

                        }

                        // Resets the switch to the cached grant from the last read, which is false
                        // while the switch is still clickable.
                        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate).setChecked(phoneStateGranted)

                    }
                }

        // SMS
        smsGranted = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        // The SMS block does not request directly from the switch; it goes through the explanation
        // dialog.
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms).setChecked(smsGranted)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms).setText(getString(
                if (smsGranted) R.string.preference_perms_stat_sendsms_on
                else R.string.preference_perms_stat_sendsms_off)
        )
        if (smsGranted) {

            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms)!!.setClickable(false)
        } else {
            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms)!!.setClickable(true)
        }

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms)
                .setOnCheckedChangeListener { buttonView, isChecked ->

                    rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms).setText(getString(
                            if (smsGranted) R.string.preference_perms_stat_sendsms_on
                            else R.string.preference_perms_stat_sendsms_off)
                    )

                    // The dialog only appears when the switch is turned on.
                    if (isChecked) {

                        showSmsPermissionAlert()
                    }

                    // Reads the live grant instead of smsGranted. Because the dialog and any
                    // request answer later, this is usually false right after a tap, so the switch
                    // goes back off until refreshPermissionSwitches runs.
                    val perm_send_sms_granted = ContextCompat.checkSelfPermission(getContext()!!, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                    rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms).setChecked(perm_send_sms_granted)
                }

        // SEND_NOTIFICATION
        val notificationManager = getContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification policy access is granted in system settings, not through a runtime dialog.
        // When it is already granted, the switch is locked.
        val notificationPolicyAccessGranted = notificationManager.isNotificationPolicyAccessGranted

        // The notification block reads the live access state each time rather than keeping a
        // field.
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_notify_bespokoit).setChecked(notificationPolicyAccessGranted)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_notify_bespokoit).setText(getString(
                if (notificationPolicyAccessGranted) R.string.preference_perms_stat_notify_bespokoit_on
                else R.string.preference_perms_stat_notify_bespokoit_off)
        )
        // There is no else here, unlike the other blocks; refreshPermissionSwitches sets
        // clickability both ways.
        if (notificationPolicyAccessGranted) {

            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_notify_bespokoit)!!.setClickable(false)
        }

            // The listener is attached whatever the access was when the view was built.
            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_notify_bespokoit)
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        if (isChecked) {

                            // Read again at tap time, so access granted after the view was built
                            // is seen.
                            val notificationPolicyAccessGranted1 = notificationManager.isNotificationPolicyAccessGranted
                            val showRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NOTIFICATION_POLICY)

                            // With no rationale and no access, the snackbar leads to the
                            // notification policy settings. Any other case issues a runtime
                            // request under notificationRequestCode.
                            if (!showRationale && !notificationPolicyAccessGranted1) {

                                showPermissionSnackbar(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                                        getString(R.string.snack_bar_text_permission_need_notify_bespokoit),
                                        getString(R.string.snack_bar_text_permission_need_notify_bespokoit_Toast_Instructions),
                                        notificationRequestCode)

                            } else {


                                requestPermissions(
                                        arrayOf(Manifest.permission.ACCESS_NOTIFICATION_POLICY),
                                        notificationRequestCode
                                )

                            }

                            // Resets the switch to the access value read at the start of this tap.
                            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_notify_bespokoit).setChecked(notificationPolicyAccessGranted1)
                        }
                    }

        // BATTERY IGNORE
        val pkg = getContext()!!.packageName
        // The battery block reads the exemption through PowerManager, since it is not a runtime
        // permission grant.
        val powerManager = getContext()!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Cached so the listener below can reset the switch without calling PowerManager again.
        batteryIgnoreGranted = powerManager.isIgnoringBatteryOptimizations(pkg)
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore).setChecked(batteryIgnoreGranted)


        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore).setText(getString(
                if (batteryIgnoreGranted) R.string.preference_perms_stat_whitelist_on
                else R.string.preference_perms_stat_whitelist_off)
        )
        // As with the other switches, an exempt app cannot be toggled here.
        if (batteryIgnoreGranted) {

            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore)!!.setClickable(false)
        } else {
            rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore)!!.setClickable(true)
        }

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore)
                .setOnCheckedChangeListener { buttonView, isChecked ->

                    if (isChecked) {

                        val pm = getContext()!!.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // Read at tap time, so the check reflects the current exemption state.
                        val isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(getContext()!!.packageName)
                        val showRationale = shouldShowRequestPermissionRationale(
                                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

                        // Both branches end in openBatteryOptimizationSettings, which itself
                        // returns early when the exemption is already held.
                        if (!isIgnoringOptimizations && !showRationale) {


                            openBatteryOptimizationSettings(
                                    1,
                                    getString(R.string.snack_bar_text_permission_need_battery_ignor),
                                    getString(R.string.snack_bar_text_permission_need_battery_attentionignore)
                            )

                        } else {


                            openBatteryOptimizationSettings(
                                    0,
                                    getString(R.string.snack_bar_text_permission_need_battery_ignor),
                                    getString(R.string.snack_bar_text_permission_need_battery_ignor_state_Toast_Instructions)
                            )

                        }
                        // Uses the cached batteryIgnoreGranted from the last init or refresh, not
                        // the value read a few lines above.
                        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore).setChecked(batteryIgnoreGranted)

                    }
                }

        AppLog.logger.info("-----> frg_test_snack_bar   3 --> ", " fSetCheckStatus ")

    }

    /**
     * Every return from a settings screen or intent started here, whatever its request code or
     * result, re-reads all grants.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        AppLog.logger.info("-----> frg_test_snack_bar   6 --> ", " -- ON ACTIVITY RESULT --")

        refreshPermissionSwitches()


    }

    /**
     * Re-reads the same five grants as initPermissionSwitches and sets the checked state, label
     * and clickability, but attaches no listeners. Each flag is assigned before its setChecked
     * call, so a listener fired by that change already reads the new value.
     */
    private fun refreshPermissionSwitches() {

        contactsGranted = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts).setChecked(contactsGranted)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts).setText(getString(
                if (contactsGranted) R.string.preference_perms_stat_contacts_on
                else R.string.preference_perms_stat_contacts_off)
        )

        // Clickability is set both ways here, the inverse of the grant.
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_contacts).setClickable(!(contactsGranted))

        phoneStateGranted = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate).setChecked(phoneStateGranted)


        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate).setText(getString(
                if (phoneStateGranted) R.string.preference_perms_stat_phonestat_on
                else R.string.preference_perms_stat_phonestat_off)
        )
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_phonestate).setClickable(!(phoneStateGranted))


        // SMS
        smsGranted = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms).setChecked(smsGranted)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms).setText(getString(
                if (smsGranted) R.string.preference_perms_stat_sendsms_on
                else R.string.preference_perms_stat_sendsms_off)
        )
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_sms).setClickable(!(smsGranted))


        // SEND_NOTIFICATION
        val notificationManager = getContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification access is read into a local value, since it has no cached field.
        val notificationPolicyAccessGranted = notificationManager.isNotificationPolicyAccessGranted

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_notify_bespokoit).setChecked(notificationPolicyAccessGranted)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_notify_bespokoit).setText(getString(
                if (notificationPolicyAccessGranted) R.string.preference_perms_stat_notify_bespokoit_on
                else R.string.preference_perms_stat_notify_bespokoit_off)
        )
        // Unlike initPermissionSwitches, this also makes the notification switch clickable again
        // when access is missing.
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_notify_bespokoit).setClickable(!(notificationPolicyAccessGranted))


        // BATTERY IGNORE
        val pkg = getContext()!!.packageName
        val pm = getContext()!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Updates the cache that the battery listener uses to reset its switch.
        batteryIgnoreGranted = pm.isIgnoringBatteryOptimizations(pkg)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore).setChecked(batteryIgnoreGranted)

        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore).setText(getString(
                if (batteryIgnoreGranted) R.string.preference_perms_stat_whitelist_on
                else R.string.preference_perms_stat_whitelist_off)
        )
        rootView!!.findViewById<SwitchCompat>(R.id.switch_fragment_permstat_batteryignore).setClickable(!(batteryIgnoreGranted))

    }

    /**
     * Only the SMS dialog's code is inspected, and only its first result; an empty result array
     * skips the check. For example, a denial with "don't ask again" gives no rationale and opens
     * the app details screen under settingsRequestCode. Every call then refreshes all switches.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        if (requestCode == permissionRequestCode && grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

            // Set on any denial under this code, so the next allow in the SMS dialog checks the
            // rationale first.
            permissionRequested = true
// если отмена - проверяем не стоит ли never ask to ON (never ask checked)
            // если never ask again включена в этой проверке то открываем Дополнительный интент

            val showRationale = shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
            if (!showRationale) {

                openAppDetailsSettings(settingsRequestCode)
            }

        }
        AppLog.logger.info("-----> frg_test_snack_bar   7 --> ", " -- ON REQUES PERMISSION RESULT --")
        // Runs for every request code, so the contacts, phone state and notification requests
        // update their switches here.
        refreshPermissionSwitches()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing on destroy keeps a snackbar from staying on rootView after the fragment is
        // gone.
        snackbar?.dismiss()
        firstSnackbar?.dismiss()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        // Both snackbars are dismissed on every pause, so one shown before leaving for a settings
        // screen is gone on return.
        snackbar?.dismiss()
        firstSnackbar?.dismiss()
    }


    /**
     * Called by newInstance. The value is not saved across recreation, so onCreate fills it from
     * the host activity instead.
     */
    fun setTitleController(_titleController: MainActivity2?) {
        this.titleController = _titleController
    }

}
