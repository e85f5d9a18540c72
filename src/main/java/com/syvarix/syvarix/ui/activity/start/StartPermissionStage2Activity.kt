/*
 * Runs the second permission step of the start flow, where the user turns on switches for
 * contacts, storage and drawing over other apps, then moves on to StartActivity. Each switch
 * either asks for the runtime permission, shows an explanatory dialog, or opens a system settings
 * screen. Results come back through onRequestPermissionsResult, and the switch states are re-read
 * in onResume and whenever a dialog closes. The dialog and rationaleShown fields carry state
 * between a denied request and the next click on a switch.
 */
package com.syvarix.syvarix.ui.activity.start

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.syvarix.syvarix.R
import com.syvarix.syvarix.utils.PermissionChecker
import databinding.ActivityStartPermissionStage2Binding
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.joda.time.DateTime

class StartPermissionStage2Activity : AppCompatActivity() {

    private val logTag = "StartPermissionStage2Activity"
    /**
     * Assigned in onCreate, before onResume first calls refreshPermissionToggles, so the lateinit
     * read never happens too early.
     */
    private lateinit var binding: ActivityStartPermissionStage2Binding

    /**
     * The three codes are distinct so that onRequestPermissionsResult and showPermissionDialog can
     * route each result or dialog back to its own switch.
     */
    private val contactsRequestCode = 2341
    private val storageRequestCode = 2344
    private val overlayRequestCode = 2347

    /**
     * Holds at most one live dialog; every place that builds a new one dismisses the old one
     * first, so two dialogs never stack.
     */
    private var dialog: AlertDialog? = null
    private var permissionsSkipped = false
    /**
     * Milliseconds from DateTime.now(), stamped just before requestPermissions so the answer time
     * can be measured against it.
     */
    private var requestTime = 0L

    /**
     * The flag is shared by the contacts and storage switches, so a fast denial on one makes the
     * next click on either switch show its dialog instead of a new request.
     */
    private var rationaleShown = false //флаг для отловки момента перехода в настройки со страницы запроса разрешений.
    // Если пользователь заблокировал доступ просьб о разрешении, то нужно отсылать его в настройки

    private fun openAppSettings(action: String, toastText: String?, requestCode: Int, fromDialog: Boolean) {
        // The package URI points the settings screen at this app's own entry rather than a general
        // list.
        val settingsIntent = Intent(action, Uri.parse("package:" + applicationContext.packageName))
        startActivityForResult(settingsIntent, requestCode)
        // A toast shows only for non-empty text that comes from a dialog; for example, the switch
        // handlers pass null and false, so no toast appears.
        if (toastText.isNullOrEmpty().not() and fromDialog) {
            toast(toastText!!)
        }
    }

    /**
     * Reads the current grants and mirrors them on the three switches, and enables the start
     * button only when all three are on.
     */
    private fun refreshPermissionToggles() {
        var contacts = true
        var storage = true
        var penetrate = true

        // Kotlin's `and` on Booleans does not short-circuit, so both permission checks always run;
        // the group counts as on only if both READ and WRITE are granted.
        contacts = contacts and (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        contacts = contacts and (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)

        storage = storage and (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        storage = storage and (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

        // Below Android M, penetrate stays true and the switch is hidden, so the button depends
        // only on contacts and storage: with both granted, true and true and true enables it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            penetrate = Settings.canDrawOverlays(applicationContext)
        } else {
            binding.overlaySwitch.visibility = View.GONE
        }

        binding.contactsSwitch.isChecked = contacts
        binding.storageSwitch.isChecked = storage
        binding.overlaySwitch.isChecked = penetrate

        if (contacts and storage and penetrate) {
            binding.goToStartButton.isActivated = true
            binding.goToStartButton.isClickable = true
            binding.goToStartButton.isEnabled = true
        } else {
            binding.goToStartButton.isActivated = false
            binding.goToStartButton.isClickable = false
            binding.goToStartButton.isEnabled = false
        }
    }

    /**
     * Wires the switches and the two navigation buttons; onCreate must call it after the binding
     * exists.
     */
    private fun bindClickListeners() {
        binding.contactsSwitch.setOnClickListener {
            // If either contacts permission is missing, the click asks for both; if both are
            // already granted, it opens the app details settings instead.
            if ((ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) or (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
				val permissions: ArrayList<String> = arrayListOf(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS)
                // After a fast denial, the flag is spent here and the dialog goes to settings,
                // because the system would no longer show its own prompt.
                if (rationaleShown) {
                    rationaleShown = false
                    val titleText = applicationContext.getString(R.string.allow_permission_contact)
                    val text = applicationContext.getString(R.string.textForallow_permission_contact)
                    showPermissionDialog(titleText, text, permissions, contactsRequestCode)
                }else {
                    // The stamp has to come before the request; onRequestPermissionsResult
                    // subtracts it from the answer time.
                    requestTime = DateTime.now().millis
                    requestPermissions(permissions.toTypedArray(), contactsRequestCode)
                }
            } else {
                openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, contactsRequestCode, false)
            }
        }
        binding.storageSwitch.setOnClickListener {
            // Same flow as the contacts switch, applied to the two external storage permissions
            // and storageRequestCode.
            if ((ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) or (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                val permissions = arrayListOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (rationaleShown) {
                    rationaleShown = false
                    val titleText = applicationContext.getString(R.string.allow_permission_file)
                    val text = applicationContext.getString(R.string.textForallow_permission_file)
                    showPermissionDialog(titleText, text, permissions, storageRequestCode)
                }else {
                    requestTime = DateTime.now().millis
                    requestPermissions(permissions.toTypedArray(), storageRequestCode)
                }
            } else {
                openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, storageRequestCode, false)
            }
        }
        binding.overlaySwitch.setOnClickListener {
            // Defaults to true so that on pre-M devices, where the overlay check does not exist,
            // the click skips the dialog.
            var canDrawOverlays = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDrawOverlays = Settings.canDrawOverlays(applicationContext)
            } else {
                binding.overlaySwitch.visibility = View.GONE
                binding.overlayHint.visibility = View.GONE
            }
            // Without overlay rights the user first sees an explanation dialog; passing a null
            // list makes its positive button open the overlay settings screen.
            if (!canDrawOverlays) {
                val titleText = applicationContext.getString(R.string.allow_permission_always_on)
                val text = applicationContext.getString(R.string.textForallow_permission_always_on, getString(R.string.app_name))
                showPermissionDialog(titleText, text, null, overlayRequestCode)
            } else {
                val myIntent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:$packageName"))

                // applicationContext is not an Activity, so the platform expects
                // FLAG_ACTIVITY_NEW_TASK; the flag is added for SDK 23 and below and for 28 and
                // above, so on SDK 26, for example, the intent goes out without it.
                if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) or (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                applicationContext?.startActivity(myIntent)
            }
        }
        binding.goToStartButton.setOnClickListener {
            startActivity<StartActivity>()
            finish()
        }
        binding.continueButton.setOnClickListener {
            // Moves on when the checker reports every permission granted or permissionsSkipped is
            // set; otherwise an optional-permission dialog offers to skip or to stay and turn them
            // on.
            if (PermissionChecker(applicationContext).isAllGranted() or permissionsSkipped) {
                startActivity<StartActivity>()
                finish()
            } else {
                // Closes any dialog that is still open before this one replaces it in the shared
                // field.
                dialog?.dismiss()
                dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.why_need_permission_optional))
                    .setMessage(getString(R.string.this_permission_can_help_main_func_in_background))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.skip)) { _, _ ->
                        startActivity<StartActivity>()
                        // Skipping goes straight to StartActivity and closes this screen, so the
                        // back button does not return here.
                        finish()
                    }
                    .setPositiveButton(getString(R.string.turn_on)) { dialog, _ ->
                        dialog.dismiss()
                    }.create()
                dialog?.show()
            }
        }
    }

    /**
     * Shows a dialog whose positive button leads to settings: a null list means the overlay
     * screen, otherwise codePermissions picks the app details screen together with a matching
     * toast.
     */
    private fun showPermissionDialog(textTitle: String?, text: String, arrayPermission: ArrayList<String>?, codePermissions: Int?) {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle(textTitle)
            .setMessage(text)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.permission_allow)) { dialog, _ ->
                dialog.dismiss()
                // A null list marks the overlay case, which has no runtime permissions to send to
                // the app details page.
                if (arrayPermission == null) {
                    val myIntent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:$packageName"))

                    if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) or (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    applicationContext?.startActivity(myIntent)
                } else {
                    when {
                        codePermissions == contactsRequestCode -> {
                            // Opens settings through openAppSettings with fromDialog true, so the
                            // toast tells the user which item to switch on.
                            openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.toast_check_on_contact), contactsRequestCode, true)
                        }
                        codePermissions == storageRequestCode -> {
                            openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.toast_check_on_storage), storageRequestCode, true)
                        }
                        codePermissions == overlayRequestCode -> {
                            val myIntent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:$packageName"))
                            if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) or (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            applicationContext?.startActivity(myIntent)
                        }
                    }
                }
            }
            .setOnDismissListener {
                // Runs on any close, whether by the button, back or an outside tap, so the
                // switches catch up with whatever changed.
                refreshPermissionToggles()
            }
            .create()
        dialog?.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStartPermissionStage2Binding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        // Listeners are bound once here; the switch states themselves are set in onResume.
        bindClickListeners()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            contactsRequestCode -> {
                // An empty grantResults array, as when a request is cancelled, does nothing;
                // otherwise only the first entry is checked, which is READ_CONTACTS here.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val currentTime = DateTime.now().millis
                    //запрос шел меньше секунды назад - значит пользователь выбрал "больше не запрашивать разрешения"
                    if (currentTime - requestTime < 1000) {
                        rationaleShown = true
                        val titleText = applicationContext.getString(R.string.allow_permission_contact)
                        val text = applicationContext.getString(R.string.textForallow_permission_contact)
                        showPermissionDialog(titleText, text, arrayListOf<String>(
                            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                            , contactsRequestCode)
                    }
                }
            }
            storageRequestCode -> {
                // Mirrors the contacts branch; the first entry here is READ_EXTERNAL_STORAGE.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val currentTime = DateTime.now().millis
                    //запрос шел меньше секунды назад - значит пользователь выбрал "больше не запрашивать разрешения"
                    if (currentTime - requestTime < 1000) {
                        rationaleShown = true
                        val titleText = applicationContext.getString(R.string.allow_permission_file)
                        val text = applicationContext.getString(R.string.textForallow_permission_file)
                        showPermissionDialog(titleText, text, arrayListOf<String>(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE), storageRequestCode)
                    }
                }
            }
            overlayRequestCode -> {
                // Follows the same timing rule, but passes a null list so the dialog sends the
                // user to the overlay settings screen.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val currentTime = DateTime.now().millis
                    //запрос шел меньше секунды назад - значит пользователь выбрал "больше не запрашивать разрешения"
                    if (currentTime - requestTime < 1000) {
                        rationaleShown = true
                        val titleText = applicationContext.getString(R.string.allow_permission_always_on)
                        val text = applicationContext.getString(R.string.textForallow_permission_always_on, getString(R.string.app_name))
                        showPermissionDialog(titleText, text, null, overlayRequestCode)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from any settings screen resumes the activity, so the switches and the start
        // button reflect grants that were made outside the app.
        refreshPermissionToggles()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
