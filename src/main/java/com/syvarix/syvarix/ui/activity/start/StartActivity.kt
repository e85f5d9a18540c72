/*
 * Launch screen that obtains phone-related runtime permissions, records SIM identity, and then
 * sends the user on to the first-run screen or to MainActivity with a "target" extra. onCreate
 * registers a listener for subscription changes. It also runs initSimAndTags, but only if
 * READ_PHONE_STATE is already granted. onStart asks for permissions through checkPhonePermission
 * and, once it is granted, runs processSimCards, which also starts a config fetch through
 * ConfigPresenter. Results from the system permission dialog and from the app details screen both
 * go to fCheckAfterReqPermInAppSettings, which shows a snackbar through fReqFromDialog while the
 * permission is still denied. As StartScreenView, showLoader forwards to the next screen and
 * finishes, and onStartFinished offers a retry.
 */
package com.syvarix.syvarix.ui.activity.start

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.PrefHelper.Key
import com.syvarix.syvarix.model.receiver.AlarmReceiver
import com.syvarix.syvarix.ui.activity.first.FirstActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AppLogBuffer
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PermissionChecker
import com.syvarix.syvarix.utils.SimCallChecker
import com.syvarix.syvarix.utils.SimSettingsHelper
import com.syvarix.syvarix.utils.SimUtils

import io.reactivex.functions.Consumer

import java.io.IOException

import org.jetbrains.anko.alert
import org.jetbrains.anko.contentView
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import org.joda.time.DateTime

class StartActivity : AppCompatActivity(),StartScreenView {

    companion object {
        private val TAG = "StartActivity"
    }

    /**
     * Created in onCreate and cleared in every onStop, so calls go through ?. and do nothing when
     * it is null.
     */
    var presenter: ConfigPresenter? = null
    /**
     * Used both for the runtime permission dialog and for the app details screen, so both results
     * take the same branch in fCheckAfterReqPermInAppSettings.
     */
    private val PERMISSIONS_REQUEST_CODE = 909
    private val SETTING_REQUEST_TO_CHECK_PERMISSION = 911
    /**
     * Set in initSimAndTags and replaced in onNewIntent. showLoader reads its "target" extra and
     * falls back to defaults while it is null.
     */
    private var mIntent: Intent? = null
    /**
     * True while the permission snackbar is on screen, so fReqFromDialog never stacks a second
     * one.
     */
    private var bSnackeShow = false

    /**
     * Returns true when READ_PHONE_STATE is granted or the device runs API 22 or lower. Otherwise
     * it asks for all seven permissions in one dialog and returns false; the answer arrives in
     * onRequestPermissionsResult. Only READ_PHONE_STATE is checked, so true does not mean the
     * other six are granted.
     */
    private fun checkPhonePermission():Boolean {
        try {
            // Runtime permissions exist only from API 23; below that they are granted at install,
            // so the method falls through to true.
            if (android.os.Build.VERSION.SDK_INT > 22) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("lgtg_AiD", "req PERMISSION_READ_PHONE_STATE")
                    requestPermissions(arrayOf( Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_CODE)
                    // False makes onStart skip processSimCards; the permission callback runs it
                    // later if access is granted.
                    return false
                }
            }
        }
        catch (ie: IOException){
            Log.i("lgtg_AiD", "catch exp  req PERMISSION_READ_PHONE_STATE")
            ie.printStackTrace()
            return false
        }
        finally {
            Log.i("lgtg_AiD", "finally req PERMISSION_READ_PHONE_STATE")
        }
        return true
    }

    /**
     * The app details screen is opened with PERMISSIONS_REQUEST_CODE, so returning from it runs
     * the same check as the runtime dialog result, except SIM processing, which onStart has
     * already done by then.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLog.logger.info("-- START --", " -- onActivityResult 1 -- RequestCode ==" + requestCode.toString() + "--- bSnackeShow = " + bSnackeShow)
        if (requestCode == PERMISSIONS_REQUEST_CODE && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            initSimAndTags()
        } else {
            // Reached when the request code differs or the permission is still denied; in the
            // denied case the snackbar is shown again.
            fCheckAfterReqPermInAppSettings(requestCode)
        }
    }


    /**
     * Opens this app's details screen in system settings. Because it uses
     * PERMISSIONS_REQUEST_CODE, coming back lands in onActivityResult like a dialog result. The
     * toast tells the user what to enable there.
     */
    fun fOpenApllicationSettingToAceptPerm(){
        AppLog.logger.info("-- START --", " -- fOpenApllicationSettingToAceptPerm 1 start -- bSnackeShow = " + bSnackeShow)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        startActivityForResult(intent, PERMISSIONS_REQUEST_CODE )
        Toast.makeText(this, R.string.snack_bar_text_permission_need_phone_state_Toast_Instructions, Toast.LENGTH_LONG).show()
    }

    /**
     * Shows an indefinite snackbar whose action either asks for the permissions again or opens app
     * settings. It does nothing while a snackbar is already showing.
     */
    fun fReqFromDialog(){
        AppLog.logger.info("-- START --", " -- fReqFromDialog 1 -- ")
        if(!bSnackeShow) {
            AppLog.logger.info("-- START --", " -- fReqFromDialog 1_1 -- bSnackeCreate = " + bSnackeShow)
            val mSnackBar = Snackbar.make(contentView!!, R.string.snack_bar_text_permission_need_phone_state, Snackbar.LENGTH_INDEFINITE)
            val view:View = mSnackBar.view
            val tv = view.findViewById<TextView>(R.id.snackbar_text)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f)
            mSnackBar.setAction(R.string.snack_bar_text_permission_need_phone_state_ButtonText, object : View.OnClickListener {
                override fun onClick(v: View) {

                    AppLog.logger.info("-- START --", " -- fReqFromDialog 1_2  == IN ACTION SNACK ==  -- bSnackeCreate = " + bSnackeShow)

                    when {
                        android.os.Build.VERSION.SDK_INT < 23 -> TODO("VERSION.SDK_INT < M")
                        // This is false when the system will no longer show the permission dialog,
                        // for example after "don't ask again". In that case the user is sent to
                        // app settings, because a plain request would return denied at once.
                        !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE) -> fOpenApllicationSettingToAceptPerm()


                        // The dialog can still be shown, so the same seven permissions are
                        // requested again, with the result going to onRequestPermissionsResult.
                        android.os.Build.VERSION.SDK_INT >= 23 -> requestPermissions(arrayOf( Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_CODE)
                    }
                    // Cleared before dismissing, so a later denial can show a new snackbar.
                    bSnackeShow = false
                    mSnackBar.dismiss()
                }
            })
            mSnackBar.show()
            // Set only after show, so the guard at the top blocks repeats until the action is
            // tapped or the activity restarts.
            bSnackeShow = true
            AppLog.logger.info("-- START --", " -- fReqFromDialog 1_3 -- bSnackeShow = " + bSnackeShow)
        }
    }

    /**
     * Shared handler for permission results from the dialog and from the settings screen. It reads
     * the current READ_PHONE_STATE state and does not use the returned grant arrays. When the
     * permission is granted and the code is PERMISSIONS_REQUEST_CODE, initSimAndTags runs before
     * processSimCards. When it is denied, the snackbar path is taken.
     */
    fun fCheckAfterReqPermInAppSettings(requestCode:Int){
        AppLog.logger.info("-- START --", " -- fCheckAfterReqPermInAppSettings 1 start -- bSnackeShow = " + bSnackeShow)
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == PERMISSIONS_REQUEST_CODE)
            {
                initSimAndTags()
            }
            // Runs for any request code once the permission is granted, and each run starts
            // another fetchConfig.
            processSimCards()

            if (requestCode == SETTING_REQUEST_TO_CHECK_PERMISSION)
            {

                processSimCards()
            }
        }
        else
        {
            fReqFromDialog()
        }
    }


    /**
     * The onSubscriptionsChanged handler is registered once here. initSimAndTags runs
     * here only if the permission is already granted; otherwise the permission callback runs it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        println("start activity")
        // Must exist before onStart, because processSimCards calls fetchConfig on it.
        presenter = ConfigPresenter(this)
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            val onSubscriptionsChangedListener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() {
                    if (android.os.Build.VERSION.SDK_INT >= 22) {
                        // On each subscription change the stored sub IDs are refreshed. A null or
                        // empty list is skipped, which leaves the previous values in place.
                        SimUtils.getSimInfoPairs(applicationContext)?.takeIf { it.isNotEmpty() }?.let{
                            SimSettingsHelper.setSubIdsForSims(it)
                        }
                    }
                }
            }
            SubscriptionManager.from(applicationContext).addOnSubscriptionsChangedListener(onSubscriptionsChangedListener)
        }

        try {
            // Only READ_PHONE_STATE gates the early call; without it, the permission callback runs
            // initSimAndTags later.
            val bCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            if (bCheck) {
                initSimAndTags()
            }

        } catch (ie: Exception) {
            ie.getStackTrace()
        }

    }



    /**
     * Sends the device_id tag to OneSignal and sets the Crashlytics user ID once, guarded by a
     * preference that defaults to true. It stores the launching intent for showLoader. Under the
     * new SIM identifier method it loads subscription info through SimCallChecker and resets the
     * log buffer.
     */
    fun initSimAndTags(){
        if (PrefHelper.instance.getBooleanDefaultTrue(Key.KEY_ONE_SIGNAL_NEED_SET_TAG)) {
            com.syvarix.syvarix.utils.AppLog.logger.info("PrefHelper", " - Установка тега в OneSignal  - ")
            OneSignal.sendTag("device_id", PrefHelper.instance.getDeviceId())
            FirebaseCrashlytics.getInstance().setUserId(PrefHelper.instance.getDeviceId())
            // Cleared only after both calls, so if either throws, the flag stays set and the tag
            // is sent again on a later run.
            PrefHelper.instance.setBooleanValue(Key.KEY_ONE_SIGNAL_NEED_SET_TAG, false)
        } else {
            AppLog.logger.info("PrefHelper", " - Установка тега в OneSignal уже была - ")
        }

        // showLoader depends on this copy. Until this method runs (or onNewIntent does), mIntent
        // is null.
        mIntent = intent
        com.syvarix.syvarix.utils.AppLog.logger.info(TAG, "Set intent from onCreate() "+intent?.getStringExtra("target"))


        if(PrefHelper.instance.isSimIdentifierNewMethod()){
            if (android.os.Build.VERSION.SDK_INT >= 22) {
                SimCallChecker.isCheckEnabled()
                SimCallChecker.isSubInfoLoaded()
                SimCallChecker.loadSubscriptions(this)
                SimCallChecker.isSubInfoLoaded()

                com.syvarix.syvarix.utils.AppLog.logger.info("SIMManager2", " - Старт получения SIM IID- ")
                AppLogBuffer.resetLog()
            }
        }

    }

    /**
     * Always starts a config fetch first. Then it reads the SIM list and stores its sub IDs, and
     * returns early on API below 22 or when there are no SIMs. In journal mode it stores a SIM
     * hash and compares the number of distinct SIMs in the last 50 calls with the number
     * installed. Otherwise it compares the hash with the stored one to detect a SIM change.
     */
    fun processSimCards(){
        presenter?.fetchConfig()
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            // The elvis return leaves the method when the list is null or empty, so subs has at
            // least one entry below.
            val subs = SimUtils.getSimInfoPairs(applicationContext)?.takeIf { it.isNotEmpty() }?.also {
                SimSettingsHelper.setSubIdsForSims(it)
            } ?: return
            if(PrefHelper.instance.isSetSimIdFromJournal()) {

                // хэш ICCID первых двух SIM-карт
                val sAllSimId = if (subs!!.isNotEmpty()) subs!![0].second.iccId.toString() else ""

                val sAllSimId2 = if ((subs.size > 1)) subs!![1].second.iccId.toString() else ""


                // Only the first two SIMs count, in list order. Example: one SIM means its ICCID
                // string is hashed alone; two SIMs listed in swapped order give a different
                // concatenation and usually a different hash.
                val hashcode = (sAllSimId+sAllSimId2).hashCode()

                if(subs!!.isNotEmpty())
                {
                    PrefHelper.instance.setStringValue(Key.KEY_HASH_SIM_INSTALLED, hashcode.toString())
                }

                // 4 - 1 evaluates to 3, so this is the start of the day three days before today;
                // in this branch it is only logged.
                var  time = DateTime.now().withTimeAtStartOfDay().minusDays(4 - 1)
                val timeMillis = time.millis
                AppLog.logger.info("Test_perfomance", " - StartActivity - CallLogUtilOnlyFromSim - getCallsCount - time - "+timeMillis)
                // Without call log access, KEY_SET_SIM_ID_FRM_JRNL is not cleared, so journal mode
                // is tried again on the next start.
                if (PermissionChecker(applicationContext).canReadCallLog()) {
                    // Errors from the call query go to StackTraceConsumer, which only prints them,
                    // so no flag below is updated on failure.
                    CallLogUtil(applicationContext).getCalls(50).subscribe(
                            Consumer<List<CallLogItem>> { listOfCalls ->
                                var callsMap = listOfCalls.groupBy { it.fromSim }

                                // The distinct fromSim values, sorted. With three distinct values,
                                // only the smallest and the largest reach updateSimStatus.
                                val keys = callsMap.keys.toSortedSet()
                                // Runs only when calls came from more than one SIM and isUpdated
                                // returns true.
                                if(keys.size > 1 && SimSettingsHelper.isUpdated()){
                                    SimSettingsHelper.updateSimStatus(Pair(first= keys.first(), second = keys.last()))


                                }

                                // Example: two SIMs installed but the last 50 calls all came from
                                // one gives 1 != 2, so the flag is set and a toast shows both
                                // counts.
                                if(keys.size != subs.size)
                                {
                                    PrefHelper.instance.setBooleanValue(Key.KEY_COUNT_SIM_FRM_JRNL_NOT_EQUAL, true)
                                    applicationContext.longToast(getString(R.string.toast_setsimid_kolvoneravno, subs?.size.toString(), keys.size.toString()))
                                }
                                else
                                {
                                    PrefHelper.instance.setBooleanValue(Key.KEY_COUNT_SIM_FRM_JRNL_NOT_EQUAL, false)
                                }
                            }, StackTraceConsumer.instance
                    )
                    // Cleared once the call log is readable, so later starts take the hash
                    // comparison branch instead.
                    PrefHelper.instance.setBooleanValue(Key.KEY_SET_SIM_ID_FRM_JRNL, false)
                }
                else
                {
                    com.syvarix.syvarix.utils.AppLog.logger.info("SetEventSeeForOldCall", " - Установка сим карт с помощью журнала невозможно, требуется доступ к журналу - ")

                }
            }
            else
            {

                // хэш ICCID первых двух SIM-карт
                 val sAllSimId = if (subs!!.isNotEmpty()) subs!![0].second.iccId.toString() else ""

                val sAllSimId2 = if ((subs.size > 1)) subs!![1].second.iccId.toString() else ""


                val hashcode = (sAllSimId+sAllSimId2).hashCode()

                if(subs!!.isNotEmpty())
                {
                        // On a changed SIM hash, the toast shows only if no save is already
                        // pending. A second change before the settings are saved therefore updates
                        // the hash without another toast.
                        if(hashcode.toString() !=PrefHelper.instance.getHashSimInstalled())
                        {
                            if(!PrefHelper.instance.isSaveSimSettingsNeeded()) {
                                applicationContext.longToast(R.string.toast_simid_editsim)
                            }
                            PrefHelper.instance.setStringValue(Key.KEY_HASH_SIM_INSTALLED, hashcode.toString())
                            PrefHelper.instance.setBooleanValue(Key.KEY_NEES_SAVE_SIM_SETTINGS, true)
                        }
                }

                 var  time = DateTime.now().withTimeAtStartOfDay().minusDays(4 - 1)
                time.millis
            }
        }
    }

    /**
     * Does not call super; it hands every request code to the shared check, which reads the
     * permission state again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        fCheckAfterReqPermInAppSettings(requestCode)
    }





    /**
     * Runs on every return to the screen, including after the settings screen or the permission
     * dialog.
     */
    override fun onStart() {
        super.onStart()
        // A snackbar from before the stop no longer blocks a new one.
        bSnackeShow = false

        if(checkPhonePermission()) {
            try {
                processSimCards()
            }
            catch (e: Exception){
                // Exceptions from SIM processing are logged and swallowed, so the activity keeps
                // running without SIM data.
                AppLog.logger.info("API28Test", " - error onStart - msg = "+e.message+" - ")
                e.printStackTrace()
                e.getStackTrace()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        bSnackeShow = false
        // The presenter is cleared on each stop; the next onStart starts a new fetchConfig through
        // processSimCards.
        presenter?.clear()
    }

    /**
     * Routes to FirstActivity while FIRST_RUN is unset. Otherwise it routes to MainActivity with a
     * target taken from mIntent, then finishes in every case.
     */
    override fun showLoader() {
        if (!PrefHelper.instance.getServiceFlag(Key.FIRST_RUN)) {
            startActivity<FirstActivity>()
        } else {
            val actualPreferences = getSharedPreferences("material_intro_preferences", 0)
            // Counts the entries in the intro screen's preferences; at least four entries together
            // with completed pattern generation lead to the normal path below.
            var show = actualPreferences.all.size >= 4
            val test = actualPreferences.all.containsKey("settings")

            if (!PrefHelper.instance.isFirstGenPatternsComplete() && !show) {
                println("$TAG:===>>> ${mIntent?.getStringExtra("target")}")

                // Pattern generation is not yet complete, so the default target is TARGET_PATTERN
                // unless the intent supplies one.
                startActivity<MainActivity>( "target" to (mIntent?.getStringExtra("target") ?: NotificationUtil.TARGET_PATTERN)
                )
            } else {
                // Marked complete here, so later launches skip the pattern branch even when it was
                // entered only because of the intro preferences.
                PrefHelper.instance.setFirstGenPatternsComplete(true)
                if (test) {
                    PrefHelper.instance.setOpenFirstTimeSettings()
                }
                // The elvis makes target non-null; the isNullOrEmpty branch below is taken only
                // for an empty extra, which is forwarded unchanged rather than replaced by
                // TARGET_JOURNAL.
                val target =mIntent?.getStringExtra("target")?:NotificationUtil.TARGET_JOURNAL


                if(target.isNullOrEmpty()) {
                    println("$TAG:===>>> ${mIntent?.getStringExtra("target")}")
                    startActivity<MainActivity>("target" to target)
                }
                else if (target == NotificationUtil.TARGET_OPEN_CHATMSGS){
                    println("$TAG:===>>> ${mIntent?.getStringExtra("target")}")
                // For the chat target, the number and encoded text extras are copied too, using
                // placeholder strings when a key is missing.
                startActivity<MainActivity>(
                                "target" to target,
                                AlarmReceiver.Number to mIntent?.extras!!.getString(AlarmReceiver.Number,"Number Start Act"),
                                AlarmReceiver.ENCODED_TEXT to mIntent?.extras!!.getString(AlarmReceiver.ENCODED_TEXT,"TEXt Start Act"))
                }
                else {
                    println("$TAG:===>>> ${mIntent?.getStringExtra("target")}")
                    startActivity<MainActivity>(
                        "target" to target
                    )
                }
            }
        }
        // Reached on every path, so StartActivity never stays behind the screen it opened.
        finish()
    }

    override fun onStartFinished() {
        // Shows the network error dialog. The replay button runs fetchConfig again, and the next
        // result comes back through these same view callbacks.
        alert {
            message(R.string.network_error)
            positiveButton(R.string.replay) {
                presenter?.fetchConfig()
            }
        }.show()
    }

    /**
     * Replaces mIntent so a later showLoader uses the new target. The log above the assignment
     * still prints the previous target.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        AppLog.logger.info(TAG, "Set intent from onNewIntent()")
        println("$TAG:=ONNEWINTENT==>>> ${mIntent?.getStringExtra("target")}")
        mIntent = intent
    }
}
