/*
 * Runs the autoresponder screen: a three-tab pager for all replies, multi-level replies and
 * settings, plus a shared search box, a master on/off switch and a banner asking for
 * notification-listener access. Child tabs call back through MultilevelStepCallbacks and
 * AutoReplyInstrumentsCallback to hand over their list adapters, which the search box then
 * filters, and to start a chain of prompts. That chain runs from the generate-autoreply check to
 * the reputation QR check, with trial and premium offers shown along the way. The field
 * alertDialog holds whichever trial or premium dialog is current so that other paths can close it,
 * and the skip flags stop prompts from appearing. On pause the fragment uploads edited replies
 * when a preference flag asks for it, then closes its open dialogs.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.content.Context
import android.content.ClipboardManager
import android.content.ClipData
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.billing.subscription.SubscriptionStatus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_AUTOREPLY_CAN_WORK_IFNPRM
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_AUTOREPLY_IS_EDIT_NEED_UPLOAD
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_AUTOREPLY_MAIN_STATE
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_B_VALID_SETTING
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_NOT_SHOW_NEED_GENERATE_AUTOREPLY
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_NOT_SHOW_NEED_GENERATE_AUTOREPLY_REPUTATION_QRCODE
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_USER_CLICK_USER_CLICK_CREATE_REPUT_QRCODE
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyInstrumentsCallback
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyListAdapter
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplySettingsFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.CreateEditAutoReplyFragment
import com.syvarix.syvarix.ui.fragment.base.BlackListSyncManager
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.NotifyListenerUtils
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.functions.Consumer
import java.io.File
import java.net.URLEncoder
import java.net.UnknownHostException
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import org.json.JSONObject
import androidx.fragment.app.FragmentPagerAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import androidx.transition.TransitionSet
import androidx.transition.ArcMotion
import androidx.transition.TransitionManager

/**
 * Implements both callback interfaces so that child tabs built by MainPagerAdapter can call back
 * into this fragment; the instance itself is passed to them as the listener.
 */
class AutoReplysMsgFragmentSt3 : Fragment(), MultilevelStepCallbacks, SearchView.OnQueryTextListener,
    AutoReplyInstrumentsCallback {
    private var rootView: View? = null
    /**
     * Set by newInstance, or taken from the host in onCreate after re-creation; while it is null,
     * the toolbar and navigation steps are skipped through safe calls.
     */
    internal var mainActivity: MainActivity2? = null
    private var viewPager: ViewPager? = null
    private  var tabLayout: TabLayout? = null
    /**
     * Assigned only when the device runs Lollipop or newer; otherwise it stays null and
     * updateMainState changes nothing on screen.
     */
    var mainStateSwitch: Switch? = null
    private var notifyPermissionLayout: LinearLayout? = null
    private var permissionButton: Button? = null
    private var mainPagerAdapter: MainPagerAdapter? = null
    private var searchView: SearchView? = null
    private var tabAndSearchLayout : LinearLayout? = null
    /**
     * Single slot for the trial, support-related and free-premium dialogs; each show method
     * overwrites it, so only the newest one can be closed through this field.
     */
    var alertDialog: android.app.Dialog? = null
    private var autoReplyDialog: AlertDialogBuilder? = null
    /**
     * When true, checkGenerateAutoReply skips the generate prompt and goes straight to the
     * reputation QR check; helpers set it through setLoading.
     */
    var skipGenerateDialog = false
    private var updateProfileDialog: AlertDialogBuilder? = null
    /**
     * Holds the fragment that getItem created most recently, which need not be the tab now on
     * screen; updateMainState casts it to AutoReplySettingsFragment and reports a failed cast.
     */
    var currentFragment: Fragment? = null
    /**
     * One-shot flags: each trial offer appears at most once per fragment instance, and a shown
     * variant offer also blocks the business-plus offer.
     */
    private var bplusShown = false
    private var variantShown = false
    /**
     * Drives getCount and getPageTitle, so the number of tabs is the size of this list.
     */
    private var tabTitles : List<String> = emptyList()
    /**
     * Used only to pick the starting page and the offscreen page limit in onCreateView.
     */
    private var tabPositions : List<Int> = emptyList()

    /**
     * Handed over by the child tabs; the search box filters these adapters and onCreateAlert
     * reloads them, with each call skipped while an adapter is still null.
     */
    private var allRepliesAdapter: AutoReplyListAdapter? = null
    private var multiLevelAdapter: MultiLevelReplyAdapter? = null
    private var multiDialog: AlertDialogBuilder? = null

    companion object {
        private const val TAG = "AutoReplysMsgFrgSt3"
        /**
         * Both accessors return the same TAG, so the back stack and lookups find this fragment
         * under one name.
         */
        fun getFragmentTag(): String = TAG
        fun getTag(): String = TAG

        // what the fragment's dialog helpers reach through
        fun getMainActivity(fragment: AutoReplysMsgFragmentSt3): MainActivity2? = fragment.mainActivity
        /**
         * Companion accessors that let the dialog helper classes reach private fields and methods
         * of a given fragment instance.
         */
        fun getReputationDialog(fragment: AutoReplysMsgFragmentSt3): AlertDialogBuilder? = fragment.reputationQrDialog
        fun getGenerateDialog(fragment: AutoReplysMsgFragmentSt3): AlertDialogBuilder? = fragment.autoReplyDialog
        fun setGenerateDialog(fragment: AutoReplysMsgFragmentSt3, dialog: AlertDialogBuilder?) { fragment.autoReplyDialog = dialog }
        fun showEmptyProfileError(fragment: AutoReplysMsgFragmentSt3) = fragment.updateProfileDialog()
        /**
         * Uses the text as both the clip label and its content; does nothing once the fragment has
         * no context, because every call is made through safe calls.
         */
        fun copyText(fragment: AutoReplysMsgFragmentSt3, text: String) {
            val clipboard = fragment.context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText(text, text))
        }

        /**
         * The activity is stored in a field, not in the arguments. A fragment re-created through
         * the no-arg constructor takes it from its host in onCreate.
         */
        fun newInstance(mainView: MainActivity2): AutoReplysMsgFragmentSt3 {
            val fragment = AutoReplysMsgFragmentSt3()
            fragment.mainActivity = mainView
            return fragment
        }
    }

    /**
     * When true, checkReputationQr never starts QR generation; helpers set it through
     * setInProgress.
     */
    var skipReputationQr = false

    // the same steps under the names the dialog helpers use
    var premiumDialog: android.app.AlertDialog? = null
    /**
     * Exposes the inflated progress view of the reputation QR dialog, or null before
     * showReputationQrProgress has run.
     */
    val dialogView: View? get() = reputationQrView
    /**
     * Moves on to the reputation QR check, because setReputationVisible(false) calls
     * checkReputationQr.
     */
    fun next() = setReputationVisible(false)
    fun setLoading(loading: Boolean) { skipGenerateDialog = loading }
    fun setInProgress(inProgress: Boolean) { skipReputationQr = inProgress }
    fun markGenerating() = showReputationQrProgress()
    fun onTariffLimitReached() = showMaximumTrialDialog()
    fun showProfileEmptyError() = updateProfileDialog()
    /**
     * Loads the user profile through ContactVcfHelper; ReputationQrGenerateConsumer receives the
     * result and ReputationQrErrorLogger receives any error. context!! throws if the fragment is
     * detached. No scheduler is set here, so the thread depends on the observable.
     */
    private fun generateReputationQr() {
        val mainContext = context!!
        ContactVcfHelper(mainContext).getProfileObservable()
            .subscribe(ReputationQrGenerateConsumer(this@AutoReplysMsgFragmentSt3),
                ReputationQrErrorLogger
            )
    }

    /**
     * Opens the system notification-listener settings through the action string and then shows a
     * long toast that explains the permission. The NEW_TASK flag is left off only for SDK levels
     * above M and below P: SDK 26 starts without it, while SDK 22 or 29 adds it. The activity is
     * started from the application context. Any exception is only logged.
     */
    private fun openNotificationSettings() {
        try {
            val currentapiVersion = Build.VERSION.SDK_INT
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                if (currentapiVersion > Build.VERSION_CODES.M && currentapiVersion < Build.VERSION_CODES.P) {
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.applicationContext?.startActivity(intent)
                Toast.makeText(
                    context,
                    context?.getString(R.string.service_notify_listener_need_perm_description), Toast.LENGTH_LONG
                ).show()

            } else if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                @Suppress("DEPRECATION") val intent =
                    Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")

                if (currentapiVersion > Build.VERSION_CODES.M && currentapiVersion < Build.VERSION_CODES.P) {
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.applicationContext?.startActivity(intent)
                Toast.makeText(
                    context,
                    context?.getString(R.string.service_notify_listener_need_perm_description), Toast.LENGTH_LONG
                ).show()

            } else {
                context?.getString(R.string.sdk_version_forlistener22v)
            }
        } catch (ex: Exception) {
            AppLog.info(
                TAG,
                " - ошибка открытия разрешения чтения уведомления  - "
            )
        }
    }

    /**
     * Converts the path to a content URI through the FileProvider authority and offers it as
     * image/jpeg through a chooser. A missing file shows a toast; any exception shows the same
     * toast, logs the error and reports it.
     */
    private fun shareQrFile(filePath: String) {
        try {

            val file = File(filePath)
            if (file.exists()) {
                val uriImage = FileProvider.getUriForFile(
                    context!!,
                    "com.syvarix.syvarix.provider", file
                )
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, uriImage)
                shareIntent.type = "image/jpeg"
                startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share)))

            } else {
                context?.toast(R.string.file_exist_problem)
            }
        } catch (ex: Exception) {
            context?.toast(R.string.file_exist_problem)
            AppLog.error(
                reputationQrTag,
                " - Share QR ERROR  = ${ex.message} - "
            )

            ErrorReporter.report("$TAG ShareQR", ex)
        }
    }

    /**
     * The positive button opens the support dialog. The negative button attempts trial activation,
     * but only when SendLimitChecker.hasExtraOption() is true; otherwise it shows a toast saying
     * the trial was already used.
     */
    private fun showBplusTrialDialog() {
        var builder = AppCompatAlertDialog.Builder(context!!)
        builder.setPositiveButton(R.string.alert_for_need_tarif_busness_plus_ok) { _, _ ->
            this.showSupportDialog()
        }
        builder.setNegativeButton(R.string.alert_for_need_tarif_busness_plus_try) { _, _ ->
            context?.toast(getString(R.string.popitka_activacii_test2_bplus))

            if (SendLimitChecker.hasExtraOption()) {
                // No observeOn is set on activateTrial, so this consumer runs on whatever thread
                // the call emits on; only the config reload below is moved to the main thread.
                ApiClient.getInstance().activateTrial().subscribe(object : Consumer<SubscriptionStatus> {
                    override fun accept(status: SubscriptionStatus) {
                        val expired = status.isExpired()
                        // Fails only when the status is both inactive and expired. For example,
                        // active false and expired false still passes and reloads the config.
                        if (status.isActive().or(!status.isExpired())) {
                            ApiClient.getInstance().loadConfig()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Consumer<SubscriptionInfo2> {
                                    override fun accept(config: SubscriptionInfo2?) {
                                        // The config is saved before the null check, so a null
                                        // result is passed to saveConfig as well.
                                        ConfigUtil.getInstance().saveConfig(config)

                                        if (config != null) {
                                            val subStatus = config.getSubscriptionStatus()

                                            if (subStatus != null) {
                                                if (!subStatus.isExpired()) {
                                                    this@AutoReplysMsgFragmentSt3.context
                                                        ?.toast(getString(R.string.popitka_activacii_test2_bplus_completed))

                                                }
                                            }
                                        }
                                    }
                                }, NullSafeStackTracePrinter)
                        }
                        // Logs the activation result whether or not the config reload ran.
                        AppLog.info(
                            TAG,
                            " Response Activate trial 2 - state = ${status.isActive()}"
                        )
                    }
                }, StackTracePrinter)


            } else {
                context?.toast(getString(R.string.popitka_activacii_test2_bplus_ushe_bila))
            }
        }
        var allMesage = getString(R.string.autoreply_list_have_file_no_premium)
        builder.setTitle(getString(R.string.fragment_billing_free_title))
        builder.setMessage(SpannableString(allMesage))
        builder.setCancelable(true)
        // Kept in alertDialog so that onBackStep, retry and the other dismiss paths can
        // close it.
        alertDialog = builder.create()
        alertDialog?.show()
    }

    /**
     * Follows the same activation flow as showBplusTrialDialog, but with the maximum-tariff
     * message; helpers reach it through onTariffLimitReached.
     */
    private fun showMaximumTrialDialog() {
        var builder = AppCompatAlertDialog.Builder(context!!)

        builder.setPositiveButton(R.string.alert_for_need_tarif_maximum_ok) { _, _ ->
            this.showSupportDialog()
        }
        builder.setNegativeButton(R.string.alert_for_need_tarif_busness_plus_try) { _, _ ->
            context?.toast(getString(R.string.popitka_activacii_test2_bplus))

            if (SendLimitChecker.hasExtraOption()) {
                ApiClient.getInstance().activateTrial().subscribe(object : Consumer<SubscriptionStatus> {
                    override fun accept(status: SubscriptionStatus) {
                        val expired = status.isExpired()
                        if (status.isActive().or(!status.isExpired())) {
                            ApiClient.getInstance().loadConfig()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Consumer<SubscriptionInfo2> {
                                    override fun accept(config: SubscriptionInfo2?) {
                                        ConfigUtil.getInstance().saveConfig(config)
                                        if (config != null) {
                                            val subStatus = config.getSubscriptionStatus()
                                            if (subStatus != null) {
                                                if (!subStatus.isExpired()) {
                                                    // After a successful activation, the reputation QR
                                                    // is generated again at once, which the other two
                                                    // trial dialogs do not do.
                                                    this@AutoReplysMsgFragmentSt3.generateReputationQr()
                                                    this@AutoReplysMsgFragmentSt3.context
                                                        ?.toast(getString(R.string.popitka_activacii_test2_bplus_completed))
                                                }
                                            }
                                        }
                                    }
                                }, NullSafeStackTracePrinter)
                        }
                        AppLog.info(
                            TAG,
                            " Response Activate trial 2 - state = ${status.isActive()}"
                        )
                    }
                }, StackTracePrinter)
            } else {
                context?.toast(getString(R.string.popitka_activacii_test2_bplus_ushe_bila))
            }
        }
        var allMesage = getString(R.string.autoreply_for_create_qrreputation_needmaximum)
        builder.setTitle(getString(R.string.fragment_billing_free_title))
        builder.setMessage(SpannableString(allMesage))
        builder.setCancelable(true)
        alertDialog = builder.create()
        alertDialog?.show()
    }

    /**
     * Follows the same activation flow as showBplusTrialDialog, with the variant message; retry
     * shows it at most once.
     */
    private fun showVariantTrialDialog() {
        var builder = AppCompatAlertDialog.Builder(context!!)

        builder.setPositiveButton(R.string.alert_for_need_tarif_maximum_ok) { _, _ ->
            this.showSupportDialog()
        }
        builder.setNegativeButton(R.string.alert_for_need_tarif_busness_plus_try) { _, _ ->
            context?.toast(getString(R.string.popitka_activacii_test2_bplus))

            if (SendLimitChecker.hasExtraOption()) {
                ApiClient.getInstance().activateTrial().subscribe(object : Consumer<SubscriptionStatus> {
                    override fun accept(status: SubscriptionStatus) {
                        val expired = status.isExpired()
                        if (status.isActive().or(!status.isExpired())) {
                            ApiClient.getInstance().loadConfig()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Consumer<SubscriptionInfo2> {
                                    override fun accept(config: SubscriptionInfo2?) {
                                        ConfigUtil.getInstance().saveConfig(config)
                                        if (config != null) {
                                            val subStatus = config.getSubscriptionStatus()
                                            if (subStatus != null) {
                                                if (!subStatus.isExpired()) {
                                                    this@AutoReplysMsgFragmentSt3.context
                                                        ?.toast(getString(R.string.popitka_activacii_test2_bplus_completed))
                                                }
                                            }
                                        }
                                    }
                                }, NullSafeStackTracePrinter)
                        }
                        AppLog.info(
                            TAG,
                            " Response Activate trial 2 - state = ${status.isActive()}"
                        )
                    }
                }, StackTracePrinter)


            } else {
                context?.toast(getString(R.string.popitka_activacii_test2_bplus_ushe_bila))
            }
        }
        var allMesage = getString(R.string.autoreply_list_have_variant_no_premium)
        builder.setTitle(getString(R.string.fragment_billing_free_title))
        builder.setMessage(SpannableString(allMesage))
        builder.setCancelable(true)
        alertDialog = builder.create()
        alertDialog?.show()
    }

    /**
     * Builds an ACTION_SEND intent addressed to the support mailbox with a default subject;
     * sendEmail replaces that subject and adds the body.
     */
    private fun createEmailIntent(): Intent {
        val emailSubject = getString(R.string.email_intent_subject)
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.type = "text/html"
        emailIntent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf("support@mail.example")
        )
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)

        return emailIntent
    }

    /**
     * Closes any earlier profile dialog before building a new one, so at most one is held at a
     * time; UpdateProfileDialogBuilder fills in its content.
     */
    private fun updateProfileDialog() {
        updateProfileDialog?.dismiss()

        updateProfileDialog = context?.alert {
            UpdateProfileDialogBuilder(this@AutoReplysMsgFragmentSt3).invoke(this)
        }
    }

    /**
     * The body starts with the device ID from PrefHelper on its own line, followed by the
     * description string.
     */
    private fun sendEmail() {
        val chooserTitle = getString(R.string.email_shooser_title)
        val emailSubject = getString(R.string.email_subject)
        val emailIntent = createEmailIntent()
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            "ID: " + PrefHelper.getInstance().getDeviceId() + "\n " + getString(
                R.string
                    .email_description_phone
            )
        )

        startActivity(Intent.createChooser(emailIntent, chooserTitle))
    }

    /**
     * Shows the premium dialog each time tab 1 is selected while the tariff is inactive; nothing
     * appears if the fragment has no activity.
     */
    private fun checkPremium() {
        if (!SendLimitChecker.isTariffActive()) {
            activity?.alert {
                PremiumDialog(this@AutoReplysMsgFragmentSt3).buildPremiumDialog(this)
            }?.show()
        }
    }

    /**
     * The first tap on the QR dialog button opens the help document and relabels the button; any
     * tap made while this is true closes the dialog.
     */
    private var reputationQrOpened = false

    private val reputationQrTag = "AutoReplyMainTabQR"
    private var reputationQrDialog: AlertDialogBuilder? = null
    private var reputationQrView: View? = null
    /**
     * Builds the in-progress QR dialog: the spinner is shown, the result block is hidden, and the
     * dialog is stored so that helpers can reach it through getReputationDialog and dialogView.
     * Both casts require the context to be a MainActivity.
     */
    private fun showReputationQrProgress() {
        val message =
            getString(R.string.autoreply_gen_reputation_qrcode_alert_message_in_process)

        reputationQrView =
            (context as MainActivity).layoutInflater.inflate(
                R.layout.alert_progress_dialog_create_reput_qrcode_reply,
                null,
                false
            )

        reputationQrView?.findViewById<TextView>(R.id.reputationQrMessageText)?.text =
            message
        reputationQrView?.findViewById<ProgressBar>(R.id
            .reputationQrProgress)?.visibility = View.VISIBLE
        reputationQrView?.findViewById<ConstraintLayout>(R.id.reputationQrResultLayout)?.visibility =
            View.GONE
        reputationQrView?.findViewById<Button>(R.id.reputationQrButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (reputationQrOpened) {
                        reputationQrDialog?.dismiss()
                    } else {
                        reputationQrView?.findViewById<Button>(R.id.reputationQrButton)?.setText(R.string.ok)
                        reputationQrOpened = true

                        this@AutoReplysMsgFragmentSt3.context?.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://docs.google.com/document/d/EXAMPLE_QR_HELP_DOC/edit")
                            )
                        )
                    }
                }
            })

        // Sets the first label after the listener is attached; the listener changes it to OK after
        // the first tap.
        reputationQrView?.findViewById<Button>(R.id.reputationQrButton)
            ?.setText(R.string.only_more_details)

        val builder = AlertDialogBuilder(context as MainActivity)
        builder.customView(reputationQrView!!)
        // Not cancellable, so the dialog closes only through the button or the helpers.
        builder.cancellable(false)
        reputationQrDialog = builder.show()

    }

    /**
     * Called from onFinish. When the preference is unset and skipGenerateDialog is false, it loads
     * the profile for GenerateAutoReplyConsumer; otherwise it goes directly to the reputation QR
     * check.
     */
    private fun checkGenerateAutoReply() {
        var bNotShowGenerateAutoReply = PrefHelper.getInstance().getBoolean(
            KEY_NOT_SHOW_NEED_GENERATE_AUTOREPLY
        )

        // The non-short-circuit and works the same as && here because both operands are plain
        // booleans.
        if ((bNotShowGenerateAutoReply == false) and (!skipGenerateDialog)) {
            ContactVcfHelper(context!!).getProfileObservable()
                .subscribe(GenerateAutoReplyConsumer(this@AutoReplysMsgFragmentSt3), PageErrorLogger)
        } else {
            setReputationVisible(false)
        }
    }

    override fun setMultilevelCallback(adapterAllMultiReply: MultiLevelReplyAdapter?) {
        multiLevelAdapter = adapterAllMultiReply
    }

    /**
     * true starts QR generation directly; false goes through checkReputationQr, which applies the
     * preference and skip checks first.
     */
    override fun setReputationVisible(bNeedShow: Boolean) {
        if (bNeedShow) {
            this.generateReputationQr()
        } else {
            checkReputationQr()
        }
    }

    /**
     * Stores the adapter, then runs the reputation QR check unless the generate dialog is on
     * screen. With no generate dialog, the elvis operator yields false and the check runs.
     */
    override fun setSpecUtils(adapterAllAutoReplys: AutoReplyListAdapter?) {
        allRepliesAdapter = adapterAllAutoReplys
        val bNeedGenerateAutoReply = autoReplyDialog?.dialog?.isShowing ?: false

        if (bNeedGenerateAutoReply == false) {
            setReputationVisible(false)
        }
    }

    /**
     * A fragment re-created by the system has no activity set by newInstance, so it takes its host
     * here if that host is a MainActivity2.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Sets up the toolbar and its help button, the search box, the tab pager and the create
     * button. The help button and the create button depend on mainActivity or the SDK level.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val tabLabels = listOf(
            getString(R.string.tab_title_all_replys),
            getString(R.string.tab_title_multi_level),
            getString(R.string.tab_title_settings)
        )

        rootView = inflater.inflate(R.layout.fragment_auto_replys_msg_fragment_st3, container, false)
        val setupRegion = mainActivity?.createToolbar(R.string.nav_titile_autoresponder, true)
        val toolbarButton = setupRegion?.findViewById<ImageButton>(R.id.rightButton)
        toolbarButton?.apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_live_help)
            setOnClickListener(View.OnClickListener {
                this@AutoReplysMsgFragmentSt3.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://docs.google.com/document/d/EXAMPLE_AUTOREPLY_HELP_DOC/edit")
                    )
                )
            })
        }

        searchView = rootView?.findViewById(R.id.toolbar_search_view)
        tabAndSearchLayout = rootView?.findViewById(R.id.lnrka_tab_and_search)
        searchView?.visibility = View.VISIBLE
        searchView?.setOnQueryTextListener(this@AutoReplysMsgFragmentSt3)

        mainActivity?.setTabPosition(
            MainMenuAdapter.autoReplyTabPosition()
        )

        tabLayout = rootView?.findViewById(R.id.frg_autoreply_msgst3_tablayout)
        viewPager = rootView?.findViewById(R.id.frg_autoreply_msgst3_viewpager)

        tabTitles = tabLabels
        // indexOf(0) is 0, so the pager starts on the first tab. A limit of 3 keeps all three
        // pages alive once they are created.
        tabPositions = listOf(0, 1, 2)
        mainPagerAdapter = MainPagerAdapter(this)

        viewPager?.adapter = mainPagerAdapter
        viewPager?.currentItem = tabPositions.indexOf(0)
        viewPager?.offscreenPageLimit  = tabPositions.size

        tabLayout?.setupWithViewPager(viewPager)

        // Below Lollipop, the create area and the create button are hidden and a notice is shown
        // instead, and mainStateSwitch stays null.
        val sdkAvailabe = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        if (sdkAvailabe) {
            rootView?.findViewById<LinearLayout>(R.id.lnrka_need_sdkversionupst3)?.visibility = View.GONE
            rootView?.findViewById<FloatingActionButton>(R.id.fltbtn_create_autoreplymsgst3)?.setOnClickListener(object : View.OnClickListener
            { override fun onClick(v: View?) {
                mainActivity?.showFragment(
                    CreateEditAutoReplyFragment.newInstance(mainActivity),
                    CreateEditAutoReplyFragment.getFragmentTag(), true
                    )
            }})

            mainStateSwitch = rootView?.findViewById(R.id.autoreply_swt_autoreplly_statest3)
        } else {
            rootView?.findViewById<ConstraintLayout>(R.id.cnstrt_create_autoreplymsgst3)?.visibility = View.GONE
            rootView?.findViewById<FloatingActionButton>(R.id.fltbtn_create_autoreplymsgst3)?.visibility = View.GONE
            rootView?.findViewById<LinearLayout>(R.id.lnrka_need_sdkversionupst3)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.autoreply_txtv_need_sdkversionupst3)?.setText(
                context?.resources?.getText(R.string.sdk_version_forlistener22v)
            )
        }

        val root = rootView?.findViewById<ViewGroup>(R.id.scene_root)
        // Animates the next layout change under the search view along an arc with an accelerating
        // curve, after a delay of 2000 ms.
        val transient = TransitionSet()

        transient.setPathMotion(ArcMotion())
        transient.setStartDelay(2000)
        transient.setInterpolator(AccelerateInterpolator())

        TransitionManager.beginDelayedTransition(searchView!!, transient)
        transient.addListener(EmptyTransitionListener())

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            // Tabs 0 and 1 show the search box and tab 2 hides it. Tab 1 also runs the premium
            // check, and tabs 0 and 2 close pagerDialog.
            override fun onPageSelected(position: Int) {
                AppLog.debug(
                    TAG,
                    "onPageSelected, position = $position"
                )
                when (position) {
                    0 -> {

                        showSearchView()
                        pagerDialog?.dismiss()
                    }
                    1 -> {
                        showSearchView()
                        checkPremium()
                    }
                    2 -> {
                        hideSearchView()
                        pagerDialog?.dismiss()
                    }
                }
            }
        })

        return rootView
    }

    /**
     * Builds a support dialog from a custom layout. The messaging row opens a URL that carries the
     * support number and the device ID; the email row sends an email and closes the dialog; the
     * close button closes it through DismissClickListener. Any exception is reported. This dialog
     * is not stored in alertDialog.
     */
    fun showSupportDialog() {
        try{

            val supportView = layoutInflater.inflate(R.layout.support_dialog, null)
            supportView.findViewById<TextView>(R.id.textView2).text = getString(R.string.alert_click_buy_tarif_title)
            supportView.findViewById<TextView>(R.id.textView5).text = getString(R.string.alert_click_buy_tarif_text)
            supportView.findViewById<TextView>(R.id.textView6).text = ""
            supportView.findViewById<TextView>(R.id.textView6).visibility = View.GONE
            supportView.findViewById<RelativeLayout>(R.id.supportWhatsappLayout).setOnClickListener {
                // URLEncoder encodes the colon, the space and the newline, so "ID: 42\n" becomes
                // "ID%3A+42%0A".
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + PrefHelper.getInstance().getMainSupportNumber() + "&text=" + URLEncoder.encode("ID: "+PrefHelper.getInstance().getDeviceId()+"\n", "UTF-8")))
                context?.startActivity(intent)
            }

            val builder = AppCompatAlertDialog.Builder(context!!)
            builder.setView(supportView)
            val createSupportDialog = builder.create()

            supportView.findViewById<RelativeLayout>(R.id.supportEmailLayout).setOnClickListener{
                sendEmail()
                createSupportDialog?.dismiss()
            }

            supportView.findViewById<Button>(R.id.supportCloseButton).setOnClickListener(DismissClickListener(createSupportDialog))

            createSupportDialog?.show()

        } catch (ex: Exception) {
                ErrorReporter.report(TAG, ex)
        }
    }


    /**
     * Appears only when a config is loaded and it has no active subscription; it then resets the
     * open-journal count to "0". It is called on every resume on Lollipop or newer and when
     * turning the switch on is blocked, so it keeps reappearing while there is no subscription.
     */
    fun showChatBotPremiumAlert() {
        val config = ConfigUtil.getInstance().getConfig()
        if (config != null) {
            if (!config.hasAnyActiveSubscription()) {
                PrefHelper.getInstance().setOpenJournalCount("0")

                val builder = AppCompatAlertDialog.Builder(context!!)
                var allMesage = ""

                // When the config has no text, an empty string fills the message placeholder
                // instead.
                if (config.getTextWhatsapp() != null) {
                    allMesage = "" +
                            getString(
                                R.string.alert_new_body_needpremium_chatbot,
                                config.getTextWhatsapp()
                            )

                } else {
                    allMesage = "" + getString(
                        R.string.alert_new_body_needpremium_chatbot, ""
                    )
                }
                builder.setTitle(getString(R.string.fragment_billing_free_title))
                builder.setMessage(allMesage)
                builder.setNegativeButton(R.string.billing_open_differen_tarif) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The tariff page URL depends on the country flag in PrefHelper.
                    if (PrefHelper.getInstance().isCountryNotKz()) {
                        intent.data =
                            Uri.parse(getString(R.string.url_different_tariff))
                    } else {
                        intent.data =
                            Uri.parse(getString(R.string.url_different_tariff_kz))
                    }

                    startActivity(intent)
                }
                builder.setPositiveButton(R.string.prosto_buy) { dialog: DialogInterface, _: Int ->
                    mainActivity?.showFragment(
                        BillingFragment.newInstance(mainActivity),
                        BillingFragment.getTag(), false
                    )
                    dialog.dismiss()
                }
                // The X button replaces this dialog with the free-premium dialog and keeps that
                // one in alertDialog so that later paths can close it.
                builder.setNeutralButton("X") { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    alertDialog?.dismiss()
                    alertDialog = AlertDialogUtils.showFreePremiumDialog(
                        requireContext()
                    )
                }
                builder.setCancelable(true)
                builder.create().show()
            }
        }
    }


    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Reloads both lists, for example after a reply has been created elsewhere.
     */
    override fun onCreateAlert() {
        allRepliesAdapter?.firstLoad()
        multiLevelAdapter?.refresh()
    }

    /**
     * Starts the prompt chain with the generate-autoreply check.
     */
    override fun onFinish() {
        checkGenerateAutoReply()
    }

    /**
     * The banner is worked out again on every resume, so it disappears after the user grants
     * access in settings and comes back. Below Lollipop the whole body is skipped, including the
     * premium alert and the switch refresh.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val hasNotifyListenerPermission = NotifyListenerUtils(context!!)
                .isNotificationListenerEnabled()

            notifyPermissionLayout = rootView?.findViewById(R.id.lnrka_need_notification_permissionst3)
            if (hasNotifyListenerPermission) {
                notifyPermissionLayout?.visibility = View.GONE
            } else {
                permissionButton = rootView?.findViewById(R.id.autoreply_msgs_btn_permission_notilistnrst3)
                notifyPermissionLayout?.visibility = View.VISIBLE
                permissionButton?.setOnClickListener(object : View.OnClickListener { override fun onClick(v: View?) { openNotificationSettings()}})
            }

            showChatBotPremiumAlert()
            updateMainState()
        }
    }

    /**
     * Returning false leaves submit handling to the SearchView itself; filtering happens only as
     * the text changes.
     */
    override fun onQueryTextSubmit(query: String?): Boolean { return false }

    /**
     * Sends the same query to both list filters; an adapter that is still null is skipped.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        allRepliesAdapter?.filter?.filter(newText)
        multiLevelAdapter?.filter?.filter(newText)
        return true
    }

    override fun hideSearchView() {
        val SearchFieldHeight = tabAndSearchLayout?.height
        searchView?.visibility = View.GONE
    }

    override fun showSearchView() {
        searchView?.visibility = View.VISIBLE
    }

    /**
     * Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT; WrongConstant is suppressed because it
     * is passed as a plain int.
     */
    @SuppressLint("WrongConstant")
    inner class MainPagerAdapter(private val listener: MultilevelStepCallbacks) : FragmentPagerAdapter(
        this@AutoReplysMsgFragmentSt3.getChildFragmentManager(), 1)  {
        override fun getCount(): Int {
            return tabTitles.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabTitles[position]
        }

        /**
         * FragmentPagerAdapter calls this only when the child manager does not yet hold a page for
         * that position; each new page is recorded in currentFragment. The else branch is reached
         * only if tabTitles grows past three entries.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    AutoReplyTabAllFragment.create(
                        mainActivity, listener, this@AutoReplysMsgFragmentSt3
                    ).also{fr -> currentFragment = fr}
                }
                1 -> {
                    MultiLevelReplyFragment.create(mainActivity, false, null, this@AutoReplysMsgFragmentSt3).also{fr -> currentFragment = fr}
                }
                2 -> {
                    AutoReplySettingsFragment.create(
                        mainActivity, true,
                        listener, this@AutoReplysMsgFragmentSt3
                    ).also{fr -> currentFragment = fr}
                }
                else -> {
                    MultiLevelReplyFragment.create(mainActivity, false).also{fr -> currentFragment = fr}
                }
            }
        }
    }

    /**
     * Refreshes the master switch when a child tab moves to its next step.
     */
    override fun onNextStep() {
        updateMainState()
    }

    /**
     * Reads the master state, which defaults to true. The switch is hidden while the state is on
     * and shown while it is off, so on this screen it only serves to turn the state on. The
     * listener is attached again on each call.
     */
    private fun updateMainState() {
        val bRealMainState = PrefHelper.getInstance().getBooleanDefaultTrue(
            KEY_AUTOREPLY_MAIN_STATE
        )

        mainStateSwitch?.setText(
            getString(
                if (bRealMainState) {
                    R.string.autoreply_settings_main_state_on
                } else {
                    R.string.autoreply_settings_main_state_off
                }
            )
        )

        if (bRealMainState == true) {
            mainStateSwitch?.visibility = View.GONE

        } else {
            mainStateSwitch?.visibility = View.VISIBLE
        }
        mainStateSwitch?.setChecked(bRealMainState)

        mainStateSwitch?.setOnCheckedChangeListener(object : CompoundButton
        .OnCheckedChangeListener { override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            var bMainState = isChecked

            // If the settings are not valid, the else branch forces the switch off and shows an
            // error toast without saving anything.
            val bValidSetting = PrefHelper.getInstance().getBooleanDefaultTrue(KEY_B_VALID_SETTING)
            if (bValidSetting) {
                val bSendAuMsg = SendLimitChecker.getRecipientInfo().first

                // Turning on is blocked when the recipient check fails and the
                // can-work-without-premium preference is false. setChecked(false) calls this
                // listener again with false, which saves false before the outer call continues.
                if (!bSendAuMsg && !PrefHelper.getInstance().getBooleanDefaultTrue(KEY_AUTOREPLY_CAN_WORK_IFNPRM)) {
                    mainStateSwitch?.setChecked(false)

                    val licenseCount = AdditionalWorkUtil.getLicenseCount()
                    val needUpdateMessage = this@AutoReplysMsgFragmentSt3.context?.getString(R.string.count_license_has_buy_premium, licenseCount)
                    NotificationUtil(this@AutoReplysMsgFragmentSt3.requireContext()).showNotification(this@AutoReplysMsgFragmentSt3.requireContext().getString(
                        R.string.chat_bot_not_available_need_premium), needUpdateMessage)
                    showChatBotPremiumAlert()
                    bMainState = false
                }

                // Saves the final state, which is false whenever the block above applied.
                PrefHelper.getInstance().setBoolean(
                    KEY_AUTOREPLY_MAIN_STATE,
                    bMainState
                )

                mainStateSwitch?.setText(
                    this@AutoReplysMsgFragmentSt3.getString(
                        if (bMainState) {
                            R.string.autoreply_settings_main_state_on
                        } else {
                            R.string.autoreply_settings_main_state_off

                        }
                    )
                )

                if (bMainState == true) {
                    mainStateSwitch?.visibility = View.GONE
                }

                // When the settings tab (index 2) is on screen, it is told to refresh; a failed
                // cast or call is printed and reported.
                val bCurrentTabSettings = (viewPager?.currentItem == 2)
                if (bCurrentTabSettings) {
                    try
                    {
                        (currentFragment as AutoReplySettingsFragment).updateMainState()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        ErrorReporter.report("${getFragmentTag()}_OnOffChatBot", ex)
                }
            }
            } else {
                mainStateSwitch?.setChecked(false)
                mainStateSwitch?.setText(getString(R.string.autoreply_settings_main_state_off))

                this@AutoReplysMsgFragmentSt3.context?.toast(context?.getString(R.string.error_power_on) ?: "Произошла ошибка включения")
            }
        }
    })
    }

    /**
     * Shows the business-plus offer only if neither offer has appeared yet. For example, after
     * retry has run, variantShown is true and this does nothing.
     */
    override fun onBackStep() {
        if (false == (bplusShown.or(variantShown))) {
            bplusShown = true
            alertDialog?.dismiss()
            alertDialog = null
            showBplusTrialDialog()
        }
    }

    /**
     * Depends only on variantShown, so the variant offer can still follow a business-plus offer.
     */
    override fun retry() {
        if (!variantShown) {
            variantShown = true
            alertDialog?.dismiss()
            alertDialog = null
            showVariantTrialDialog()
        }
    }

    /**
     * QR generation starts only when all four are false: the do-not-show preference,
     * skipReputationQr, the user-clicked preference, and a showing generate dialog.
     */
    fun checkReputationQr() {
        var bNotShowReputationQrGenerate = PrefHelper.getInstance().getBoolean(
            KEY_NOT_SHOW_NEED_GENERATE_AUTOREPLY_REPUTATION_QRCODE
        )

        var bUserClickedReputationQrGenerate = PrefHelper.getInstance().getBoolean(
            KEY_USER_CLICK_USER_CLICK_CREATE_REPUT_QRCODE
        )

        val bNeedGenerateAutoReply = autoReplyDialog?.dialog?.isShowing ?: false

        if ((bNotShowReputationQrGenerate.or(skipReputationQr)).or(bUserClickedReputationQrGenerate) or bNeedGenerateAutoReply) {
        } else {
            this.generateReputationQr()
        }
    }

    /**
     * The upload flag is cleared before the export starts, so a failed upload is not tried again
     * on a later pause unless something sets the flag again. The export runs on the computation
     * scheduler and reports on the main thread.
     */
    override fun onPause() {
        super.onPause()
        val bForExport = PrefHelper.getInstance().getBoolean(
            KEY_AUTOREPLY_IS_EDIT_NEED_UPLOAD)

        if (bForExport) {
            PrefHelper.getInstance().setBoolean(KEY_AUTOREPLY_IS_EDIT_NEED_UPLOAD,false)

            val syncTask = BlackListSyncManager().exportAutoReplies()
                ?.subscribeOn(Schedulers.computation())?.observeOn(AndroidSchedulers.mainThread())

             syncTask?.subscribe(object : Consumer<JSONObject> { override fun accept(result:
                                                                    JSONObject) {
                     this@AutoReplysMsgFragmentSt3.activity?.toast(getString(R.string.autoreply_export_succesfull))
                 }
            }, object : Consumer<Throwable> {
                 // HTTP 400 and 404 get their own toasts and set bProccessError, so no second
                 // toast follows. An HTTP 500 matches neither case and falls through to the
                 // generic toast; an UnknownHostException also ends with the generic toast.
                 override fun accept(error: Throwable) {
                     var bProccessError = false

                     val bHttpErroe = error is HttpException
                     if (bHttpErroe) {
                         when((error as HttpException).code())
                         {
                             400 -> {
                                 this@AutoReplysMsgFragmentSt3.activity?.toast(getString(R.string.autoreply_export_errorany))
                                 bProccessError = true
                             }
                             404 -> {
                                 this@AutoReplysMsgFragmentSt3.activity?.toast(getString(R.string.autoreply_export_post))
                                 bProccessError = true
                             }
                         }

                         if (error is UnknownHostException) {
                             this@AutoReplysMsgFragmentSt3.activity?.toast(this@AutoReplysMsgFragmentSt3.context?.resources!!.getString(R.string.autoreply_export_errorany))
                             bProccessError = true
                         }
                     }

                     if (error is UnknownHostException) {
                         this@AutoReplysMsgFragmentSt3.activity?.toast(this@AutoReplysMsgFragmentSt3.context?.resources!!.getString(R.string.autoreply_export_errorany))
                     } else if (bProccessError == false){
                         this@AutoReplysMsgFragmentSt3.activity?.toast(this@AutoReplysMsgFragmentSt3.context?.resources!!.getString(R.string.autoreply_export_errorany))
                     }
                 }
             })
        }

        // Closes the generate, multi-level and trial dialogs on every pause so that none of them
        // stays attached to a stopped screen.
        autoReplyDialog?.dismiss()
        multiDialog?.dismiss()
        alertDialog?.dismiss()
    }

    /**
     * Closed when tab 0 or tab 2 is selected.
     */
    var pagerDialog : AlertDialog? = null
    }
