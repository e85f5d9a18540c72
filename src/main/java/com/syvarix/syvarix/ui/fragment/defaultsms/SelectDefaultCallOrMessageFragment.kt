/*
 * A settings screen for SMS access: it shows whether READ_SMS, SEND_SMS and RECEIVE_SMS are
 * granted and whether this app is the default SMS handler, and lets the user fix each one or open
 * the message list. onCreateView inflates the layout, fills the button labels through
 * updatePermissionButtons and wires the click handlers. Each permission button asks for its
 * permission at runtime; after an earlier denial, when Android no longer offers a rationale, it
 * opens a dialog that leads to the app's system settings instead. onRequestPermissionsResult
 * records denials in the three flags, and onResume and each result refresh the labels.
 */
package com.syvarix.syvarix.ui.fragment.defaultsms

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.provider.Telephony
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.messagelist.MessageListFragment
import org.jetbrains.anko.toast

class SelectDefaultCallOrMessageFragment : Fragment() {

    companion object {
        /**
         * Returned by getFragmentTag, so callers can find this fragment by tag.
         */
        private val FRAGMENT_TAG: String = "SelectDefaultCallOrMessage"

        fun getFragmentTag(): String {
            return FRAGMENT_TAG
        }

        /**
         * activityHost is kept in a plain field, not in arguments, so a fragment the system
         * recreates takes it from its host activity in onCreateView.
         */
        fun newInstance(activityHost: MainActivity2?): SelectDefaultCallOrMessageFragment {
            val fragment: SelectDefaultCallOrMessageFragment = SelectDefaultCallOrMessageFragment()
            fragment.activityHost = activityHost
            return fragment
        }
    }

    /**
     * Opens the system details page for this package, built as "package:" plus the package name,
     * and shows a toast right after launching it. context!! throws if the fragment is not
     * attached.
     */
    private fun openAppSettings(requestCode: Int) {
        val packageName: String = context!!.packageName
        val intent: Intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
        startActivityForResult(intent, requestCode)
        context?.toast(R.string.toast_need_permission_read_sms)
    }

    /**
     * Provides the toolbar, the tab position and fragment navigation. While it is null, every call
     * through it is skipped by the safe calls.
     */
    public var activityHost: MainActivity2? = null
    /**
     * Set in onCreateView. The label and listener updates look up their buttons here and do
     * nothing while it is null.
     */
    private var rootView: View? = null

    /**
     * The three request codes differ, so onRequestPermissionsResult can tell which permission a
     * result is for. For example, 45454 means READ_SMS.
     */
    val readSmsRequestCode: Int = 45454
    val receiveSmsRequestCode: Int = 45455
    val sendSmsRequestCode: Int = 45456

    /**
     * This class only ever sets these flags to true, on a denied result. A true flag together with
     * shouldShowRequestPermissionRationale returning false selects the settings dialog instead of
     * a new runtime request.
     */
    var isReadSmsDenied: Boolean = false
    var isReceiveSmsDenied: Boolean = false
    var isSendSmsDenied: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val param1: String? = arguments?.getString("param1")
        val param2: String? = arguments?.getString("param2")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A fragment the system recreates has no host set through newInstance, so it falls back to
        // the attached activity when that is a MainActivity2.
        if (activityHost == null) activityHost = activity as? MainActivity2
        activityHost?.createToolbar(R.string.menu_item_caller_smser, false)
        activityHost?.setTabPosition(MainMenuAdapter.separatorType)

        rootView = inflater.inflate(
            R.layout.fragment_select_default_call_or_message,
            container,
            false
        )

        // This must run after inflation, because it finds its buttons inside rootView.
        updatePermissionButtons()

        // This listener is empty, so clicks on the inactive button have no effect.
        rootView?.findViewById<Button>(R.id.inactiveButton)?.setOnClickListener(View.OnClickListener { })
        // The message list opens only when this app is the default SMS handler and READ_SMS is
        // granted. Otherwise it takes the same request-or-dialog path as the READ_SMS button.
        rootView?.findViewById<Button>(R.id.messagesButton)?.setOnClickListener(View.OnClickListener {
            if (isDefaultSmsApp()) {
                val readSmsCheck: Int =
                    ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.READ_SMS
                    )
                if (readSmsCheck == PackageManager.PERMISSION_GRANTED) {
                    activityHost?.showFragment(
                        MessageListFragment.newInstance(activityHost),
                        MessageListFragment.getTag(),
                        true
                    )
                } else if (isReadSmsDenied == true) {
                    // Worked case: READ_SMS was denied before (flag true) and the rationale check
                    // returns false, so the dialog is shown. If the rationale check returns true,
                    // the permission is requested again.
                    if ((shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS) == false) and
                        (ContextCompat.checkSelfPermission(
                            context!!,
                            Manifest.permission.READ_SMS
                        ) != PackageManager.PERMISSION_GRANTED)
                    ) {
                        showPermissionDialog()
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.READ_SMS), readSmsRequestCode)
                    }
                } else {
                    requestPermissions(arrayOf(Manifest.permission.READ_SMS), readSmsRequestCode)
                }
            } else {
                // When this app is not the default handler, the click only shows this fixed toast.
                // No permission is checked.
                context?.toast("Для продолжения, требуется установить приложение обработчиком для СМС по-умолчанию")
            }
        })

        // If READ_SMS is granted, this opens the message list. Otherwise it requests the
        // permission, or shows the settings dialog after a denial with no rationale.
        rootView?.findViewById<Button>(R.id.readSmsPermissionButton)?.setOnClickListener(View.OnClickListener {
            val readSmsCheck: Int =
                ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_SMS)
            if (readSmsCheck == PackageManager.PERMISSION_GRANTED) {
                activityHost?.showFragment(
                    MessageListFragment.newInstance(activityHost),
                    MessageListFragment.getTag(),
                    true
                )
            } else if (isReadSmsDenied == true) {
                if ((shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS) == false) and
                    (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.READ_SMS
                    ) != PackageManager.PERMISSION_GRANTED)
                ) {
                    showPermissionDialog()
                } else {
                    requestPermissions(arrayOf(Manifest.permission.READ_SMS), readSmsRequestCode)
                }
            } else {
                requestPermissions(arrayOf(Manifest.permission.READ_SMS), readSmsRequestCode)
            }
        })

        // This does nothing when SEND_SMS is already granted. Otherwise it uses the same denial
        // logic as READ_SMS, with its own flag and request code.
        rootView?.findViewById<Button>(R.id.sendSmsPermissionButton)?.setOnClickListener(View.OnClickListener {
            val sendSmsCheck: Int =
                ContextCompat.checkSelfPermission(context!!, Manifest.permission.SEND_SMS)
            if (sendSmsCheck != PackageManager.PERMISSION_GRANTED) {
                if (isSendSmsDenied == true) {
                    if ((shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS) == false) and
                        (ContextCompat.checkSelfPermission(
                            context!!,
                            Manifest.permission.SEND_SMS
                        ) != PackageManager.PERMISSION_GRANTED)
                    ) {
                        showPermissionDialog()
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.SEND_SMS), sendSmsRequestCode)
                    }
                } else {
                    requestPermissions(arrayOf(Manifest.permission.SEND_SMS), sendSmsRequestCode)
                }
            }
        })

        // This follows the same pattern as the SEND_SMS button, but uses RECEIVE_SMS, its flag and
        // receiveSmsRequestCode.
        rootView?.findViewById<Button>(R.id.receiveSmsPermissionButton)?.setOnClickListener(View.OnClickListener {
            val receiveSmsCheck: Int =
                ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.RECEIVE_SMS
                )
            if (receiveSmsCheck != PackageManager.PERMISSION_GRANTED) {
                if (isReceiveSmsDenied == true) {
                    if ((shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS) == false) and
                        (ContextCompat.checkSelfPermission(
                            context!!,
                            Manifest.permission.RECEIVE_SMS
                        ) != PackageManager.PERMISSION_GRANTED)
                    ) {
                        showPermissionDialog()
                    } else {
                        requestPermissions(
                            arrayOf(Manifest.permission.RECEIVE_SMS),
                            receiveSmsRequestCode
                        )
                    }
                } else {
                    requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS), receiveSmsRequestCode)
                }
            }
        })

        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // The user may have changed permissions in settings or switched the default SMS app while
        // away, so the labels are recomputed on each return.
        updatePermissionButtons()
    }

    /**
     * Compares the system's default SMS package with this app's package name. Below API 19 it
     * always returns false.
     */
    public fun isDefaultSmsApp(): Boolean {
        val packageName: String? = context?.getPackageName()

        var isDefaultSmsApp: Boolean = false
        if (Build.VERSION.SDK_INT >= 19) {
            isDefaultSmsApp = (Telephony.Sms.getDefaultSmsPackage(context) == packageName)
        }

        return isDefaultSmsApp
    }

    /**
     * The positive button only dismisses the dialog, and the negative button opens the app
     * settings. Whichever permission led here, the settings call passes readSmsRequestCode. The
     * dialog is cancelable, so back or an outside tap also closes it.
     */
    public fun showPermissionDialog() {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context!!)
        val dismissClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i ->
            di.dismiss()
        }
        val clickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i ->
            di.dismiss()
            openAppSettings(readSmsRequestCode)
        }
        alertDialogBuilder.setPositiveButton(R.string.ok, dismissClickListener)
        alertDialogBuilder.setNegativeButton(
            R.string.snack_bar_text_permission_need_battery_ignor_ButtonText,
            clickListener
        )
        alertDialogBuilder.setTitle(getString(R.string.attention))
        alertDialogBuilder.setMessage(getString(R.string.alert_message_need_perm_read_sms))
        alertDialogBuilder.setCancelable(true)
        val alertDialog: Dialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Sets each permission button to the "on" or "off" text from its current check. On API 19 and
     * above it also labels the default-app button yes or no and gives it a click handler.
     * context!! requires the fragment to be attached.
     */
    public fun updatePermissionButtons() {
        val readSmsCheck: Int =
            ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_SMS)
        val readSmsButtonText: String =
            if (readSmsCheck == PackageManager.PERMISSION_GRANTED) getString(R.string.sms_default_title_in_mainfrg_state_perm_on) else getString(
                R.string.sms_default_title_in_mainfrg_state_perm_off
            )
        rootView?.findViewById<Button>(R.id.readSmsPermissionButton)?.setText(readSmsButtonText)

        val sendSmsCheck: Int =
            ContextCompat.checkSelfPermission(context!!, Manifest.permission.SEND_SMS)
        val sendSmsButtonText: String =
            if (sendSmsCheck == PackageManager.PERMISSION_GRANTED) getString(R.string.sms_default_title_in_mainfrg_state_perm_on) else getString(
                R.string.sms_default_title_in_mainfrg_state_perm_off
            )
        rootView?.findViewById<Button>(R.id.sendSmsPermissionButton)?.setText(sendSmsButtonText)

        val receiveSmsCheck: Int =
            ContextCompat.checkSelfPermission(context!!, Manifest.permission.RECEIVE_SMS)
        val receiveSmsButtonText: String =
            if (receiveSmsCheck == PackageManager.PERMISSION_GRANTED) getString(R.string.sms_default_title_in_mainfrg_state_perm_on) else getString(
                R.string.sms_default_title_in_mainfrg_state_perm_off
            )
        rootView?.findViewById<Button>(R.id.receiveSmsPermissionButton)?.setText(receiveSmsButtonText)

        // Each refresh sets a new listener on the default-app button, replacing the one set
        // before.
        if (Build.VERSION.SDK_INT >= 19) {

            val context: Context? = context
            val packageName: String? = context?.getPackageName()

            val isDefaultSmsApp: Boolean =
                (Telephony.Sms.getDefaultSmsPackage(context) == packageName)
            val defSmsButtonText: String =
                if (isDefaultSmsApp) getString(R.string.yes) else getString(R.string.no)
            rootView?.findViewById<Button>(R.id.defaultSmsAppButton)?.setText(defSmsButtonText)

            rootView?.findViewById<Button>(R.id.defaultSmsAppButton)
                ?.setOnClickListener(View.OnClickListener {

                    // Asks the system to make the package in the "package" extra the default SMS
                    // app. The outcome shows up in the label on the next onResume.
                    val smsIntent: Intent = Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT")
                    smsIntent.putExtra("package", packageName)
                    startActivity(smsIntent)
                })

        }

        // Below API 19 the default-app button gets a "not possible" label and a toast is shown on
        // every refresh. It gets no click handler on this path.
        if (Build.VERSION.SDK_INT < 19) {
            rootView?.findViewById<Button>(R.id.defaultSmsAppButton)
                ?.setText(getString(R.string.sms_default_title_in_mainfrg_state_smsdef_notpossible))
            context?.toast(getString(R.string.sms_default_title_in_mainfrg_toast_smsdef_notpossible))
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for one permission, so only the first entry in grantResults is
        // checked. Empty results leave the flags unchanged, and a grant does not clear a flag
        // already set.
        when (requestCode) {
            readSmsRequestCode ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    isReadSmsDenied = true
                }
            receiveSmsRequestCode ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    isReceiveSmsDenied = true
                }
            sendSmsRequestCode ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    isSendSmsDenied = true
                }
        }
        // The labels are refreshed after every result, whatever the request code.
        updatePermissionButtons()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
