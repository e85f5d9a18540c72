/*
 * Builds and shows the app's alert dialogs and wires their buttons to a WhatsApp support chat, an
 * external install link, a tab switch or a pattern deletion. Each public show method builds one
 * dialog from the Context it is given, and some of them cast that Context to MainActivity. Two of
 * them end in openWhatsAppChat, which packs locale, device id, license summary and device model
 * into one URL-encoded WhatsApp link. The object keeps the last new-call dialog, the last
 * recommendation dialog and the last progress view in fields, and each new call of the matching
 * method replaces them. Small private listener classes at the end hold the button and link
 * actions, and some of them call back into this object.
 */
package com.syvarix.syvarix.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.adapter.PatternsAdapter
import com.syvarix.syvarix.model.AppConfig
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainView
import com.syvarix.syvarix.ui.fragment.billing.BillingConfig
import java.net.URLEncoder
import java.util.Locale
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import androidx.appcompat.app.AlertDialog as CompatAlertDialog

/**
 * Stateless except for the three fields below, which are shared by every caller because this is a
 * singleton object.
 */
object AlertDialogUtils {
    /**
     * Holds the dialog from the latest showNewCallDialog call; reading it before that first call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: AlertDialog
    /**
     * The view inflated by the latest showProgressDialog call, replaced on every call and null
     * until then.
     */
    private var progressView: View? = null
    /**
     * Set only by showNewCallRecommendationDialog and replaced by each call; reading it before the
     * first call throws.
     */
    lateinit var recommendationDialog: AlertDialog

    /**
     * Opens a WhatsApp chat with the given number, pre-filled with device details followed by
     * textFromContact; despite its name, whatsAppMessange is used as the phone number in the link.
     */
    private fun openWhatsAppChat(
            context: Context?,
            textFromContact: String,
            whatsAppMessange: String?
    ) {
        val curLocale: Locale = Locale.getDefault()
        // Falls back to "en" when the locale reports no language.
        val lang = if (curLocale.language != null) curLocale.language else "en"

        // Uses a default AppConfig when no config is loaded, then "E2" when it has no license
        // summary; the !! throws before any intent is built if context is null.
        val license = (ConfigUtil.getInstanceLazy().config ?: AppConfig()).getLicenseSummary(context!!) ?: "E2"

        // A failing device-id read is replaced by "Error4" so the chat can still open.
        val deviceId = try {
            PrefHelper.getInstance().deviceId
        } catch (e: Exception) {
            "Error4"
        }
        val device = Build.MANUFACTURER + " - " + Build.BRAND + " - " + Build.MODEL
        val androidVersion = if(Build.VERSION.RELEASE != null) Build.VERSION.RELEASE else ""
        // Layout of the pre-filled text is one header line, the Android release, the device line,
        // a blank line, then the caller's text.
        val debuginfo = "$lang ID: $deviceId $license 6.1.5 317 DSK ${PrefHelper.getInstance().debugLabel}\n Android: $androidVersion\n $device\n\n$textFromContact"
        // URLEncoder uses form encoding, so a space becomes "+" and each newline becomes "%0A",
        // which keeps the whole text inside the text query parameter.
        val encodedInfo = URLEncoder.encode(debuginfo, "UTF-8")


        val url = "https://api.whatsapp.com/send?phone=$whatsAppMessange&text=" + encodedInfo
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context?.startActivity(i)
    }


    /**
     * Offers to open a store page for a file manager; the negative button only closes the dialog.
     */
    fun showInstallFileManagerDialog(context: Context) {
        val appLinkProMods = "https://play.google.com/store/apps/details?id=com.alphainventor.filemanager"
        val message = context.getString(R.string.if_error_select_file_you_can_download_app)

        val title = context.getString(R.string.file_attach_error)
        CompatAlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.install) { dialog, _ ->
                    dialog.dismiss()
                    // Opening the link can fail when no app handles the URL, so errors are
                    // reported and shown as a toast instead of being thrown from the click.
                    try {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(appLinkProMods))
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            // API 24 and 25: start without the new-task flag
                        } else {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        // The intent is started from the application context, not from the
                        // dialog's context, with the flag set or left off above.
                        context.applicationContext?.startActivity(i)
                    } catch (e: Exception) {
                        CrashReporter.report("AlertDialogUtilsopen_unblock_disp_link", e)
                        val errs = context.getString(R.string.error_open_link_for_install_file_manager)
                        context.toast(errs)
                    }
                }
                .setNegativeButton(R.string.get_premium_buy_later) { dialog, _ -> dialog.dismiss() }
                .show()
    }


    /**
     * Shows a message with one OK button that only dismisses it.
     */
    fun showMessageDialog(context: Context, sDialogText: String, sDialogTextTitle: String?) {

        CompatAlertDialog.Builder(context)
                .apply {
                    // A null or empty title leaves the dialog without a title.
                    if(!sDialogTextTitle.isNullOrEmpty())
                    setTitle(sDialogTextTitle)
                    setMessage(sDialogText)
                    setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                }
                .show()

    }

    /**
     * Returns the dialog already shown, so callers can dismiss it themselves.
     */
    fun showFreePremiumDialog(context: Context): CompatAlertDialog {
        val dialog = CompatAlertDialog.Builder(context)
                .setTitle(context.getString(R.string.question_want_get_free_premium))
                .setMessage(context.getString(R.string.we_will_give_premium_free))
                .setPositiveButton(R.string.prost_want) { dialog, _ ->
                    dialog.dismiss()
                    val freePremNumber = BillingConfig.getInstance().freePremNumber
                    // Prefers the billing config's number; when it is null or empty, the main
                    // support number is used instead.
                    val supportNumWa = if (freePremNumber.isNullOrEmpty()) PrefHelper.getInstance().mainSupportNumber else freePremNumber
                    val wantePremioum = context.getString(R.string.want_free_premium)
                    // The chat text is the want_free_premium string, placed after the device
                    // details.
                    openWhatsAppChat(
                        context,
                        wantePremioum,
                        supportNumWa
                    )
                }
                .setNegativeButton(R.string.get_premium_buy_later) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        return dialog
    }

    /**
     * Shows a cancellable error message with no buttons; the user closes it by tapping outside or
     * pressing back.
     */
    fun showNetworkErrorDialog(context: Context): AlertDialog? {
        val d = AlertDialogBuilder(context)
        d.title(R.string.error)
        d.message(R.string.network_error)
        d.cancellable(true)
        d.show()
        // The dialog Anko built in show(), returned for the caller to dismiss.
        return d.dialog
    }

    /**
     * The context must be a MainActivity, otherwise the cast throws ClassCastException.
     */
    fun showProgressDialog(context: Context, sTitleCreateProcess: String): AlertDialog? {
        val mainactivity = (context as MainActivity)
        progressView = mainactivity.layoutInflater
                .inflate(R.layout.alert_progress_dialog_create_reput_qrcode_reply, null, false)
        progressView?.findViewById<TextView>(R.id.progressTitle)?.text = sTitleCreateProcess
        progressView?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        progressView?.findViewById<ConstraintLayout>(R.id.progressResultLayout)?.visibility = View.GONE
        progressView?.findViewById<Button>(R.id.progressDetailsButton)?.setText(R.string.only_more_details)

        val d = AlertDialogBuilder(mainactivity)
        // The dialog cannot be cancelled by the user, so the caller has to dismiss the returned
        // dialog when the work ends.
        d.customView(progressView!!)
        d.cancellable(false)
        d.show()

        return d.dialog
    }

    /**
     * Builds a help dialog whose steps depend on the device brand and returns it without showing
     * it; the caller must call show().
     */
    fun showRecommendationDialog(context: Context): AlertDialog {
        val mainactivity = (context as MainActivity)
        val recomendationView = mainactivity.layoutInflater.inflate(R.layout.alert_recomendation_for_correct_work, null, false)
        // Brand matches ignore case, so a BRAND of "SAMSUNG" or "samsung" both match.
        val isBrandSams = android.os.Build.BRAND.equals("Samsung", ignoreCase = true)
        val isBrandHuawei = android.os.Build.BRAND.equals("Huawei", ignoreCase = true)
        val isBrandHonor = android.os.Build.BRAND.equals("Honor", ignoreCase = true)
        val isBrandXiomi = android.os.Build.BRAND.equals("Xiaomi", ignoreCase = true)


        // Hides the step texts of the other brands; on any brand not listed here every step text
        // stays visible.
        if (isBrandSams || isBrandHonor || isBrandHuawei|| isBrandXiomi) {
            if (isBrandSams) {
                recomendationView.findViewById<TextView>(R.id.commonStep1)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.commonStep2)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.xiaomiStep1)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.xiaomiStep2)?.visibility = View.GONE
            } else if (isBrandHonor || isBrandHuawei) {
                recomendationView.findViewById<TextView>(R.id.samsungStep1)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.samsungStep2)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.xiaomiStep1)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.xiaomiStep2)?.visibility = View.GONE
            } else if (isBrandXiomi) {
                recomendationView.findViewById<TextView>(R.id.samsungStep1)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.samsungStep2)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.samsungStep1)?.visibility = View.GONE
                recomendationView.findViewById<TextView>(R.id.samsungStep2)?.visibility = View.GONE
            }
        }



        // The negative button saves the opt-out before closing, and the positive button opens the
        // support chat.
        val dialogRecomendation = AlertDialog.Builder(context)
                .setView(recomendationView)
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.dialog_problem_close)) { dialog, _ ->
                    val checkBox = recomendationView.findViewById<CheckBox>(R.id.dontShowAgainCheckBox)
                    // The preference is written only when the box is checked, so closing with it
                    // unchecked keeps the dialog enabled for later.
                    checkBox?.let {
                        if (checkBox.isChecked) {
                            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_NEED_SHOW_RECOMENDATION, false)
                        }
                    }
                    dialog.dismiss()
                }
                .setPositiveButton(
                    context.getString(R.string.btmdlg_action_for_contact_chatbot_openwh),
                    RecommendationOpenClickListener(isBrandSams, context, isBrandXiomi, isBrandHuawei, isBrandHonor)
                )
                .create()

        return dialogRecomendation
    }

    /**
     * Shows the new-call notice with the call count and a tip that opens the recommendation
     * dialog; the positive button closes it and the negative one opens the journal tab.
     */
    fun showNewCallDialog(context: Context, mainView: MainView, callCount: Int) {
        val dialog2 = AlertDialog.Builder(context)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.event_new_call_close), NewCallCloseListener())
                .setNegativeButton(context.getString(R.string.event_new_call_go_to_journal), NewCallJournalListener(mainView))


        // With a non-null root, View.inflate attaches the layout to the new LinearLayout and
        // returns that wrapper, so the lookups below search its children.
        val hintDialog = View.inflate(context, R.layout.new_call_dialog_event, LinearLayout(context))

        val textView= hintDialog.findViewById<TextView>(R.id.data)
        // callCount fills the format argument of the string, so 3 calls puts "3" into the message.
        textView.text = context.getString(R.string.event_new_call_message, callCount)

        val spanRec = SpannableString(context.getText(R.string.new_call_recommendation))
        // The italic style and the click span both cover the whole tip text, from index 0 to its
        // length.
        spanRec.setSpan(StyleSpan(Typeface.ITALIC), 0, spanRec.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val newCallRecommendationSpan = NewCallRecommendationSpan(context, callCount)
        spanRec.setSpan(newCallRecommendationSpan, 0, spanRec.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // The tip opens the recommendation dialog both through its span and through the TextView's
        // own click listener.
        hintDialog.findViewById<TextView>(R.id.link).also {
            it.text = spanRec
            it.setOnClickListener(NewCallLinkClickListener(context, callCount))
        }

        hintDialog.findViewById<TextView>(R.id.data).movementMethod = LinkMovementMethod.getInstance()

        // Replaces the previously stored dialog; the new one has never been shown, so the check
        // below always shows it.
        dialog = dialog2
                .setView(hintDialog).create()

        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Asks for confirmation before deleting the pattern with the given id through PatternUtil.
     */
    fun showPatternDeleteDialog(patternsAdapter: PatternsAdapter, context: Context, id: String) {
        context.alert(PatternDeleteDialogBuilder(context, id, patternsAdapter)).show()
    }

    /**
     * Stores and shows a dialog explaining the tip; both of its buttons only dismiss it.
     */
    fun showNewCallRecommendationDialog(context: Context) {
        recommendationDialog = AlertDialog.Builder(context)
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.event_new_call_recommendation_btn_neg), RecommendationNegativeClickListener())
                .setView(View.inflate(context, R.layout.new_call_dialog_event_recommendation, LinearLayout(context)))
                .create()

        // The positive button is added only when the default locale language is "ru"; in every
        // other language only the negative button appears.
        if (Locale.getDefault().language == "ru") {
            recommendationDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.event_new_call_recommendation_btn_suc),
                    RecommendationPositiveClickListener(context)
            )
        }

        if (!recommendationDialog.isShowing) recommendationDialog.show()
    }

    // Button and link handlers of the dialogs above.

    /** "Open in WhatsApp": asks support in WhatsApp, naming the brand whose steps were shown. */
    private class RecommendationOpenClickListener(
            private val isBrandSams: Boolean, private val context: Context, private val isBrandXiomi: Boolean,
            private val isBrandHuawei: Boolean, private val isBrandHonor: Boolean
    ) : DialogInterface.OnClickListener {
        /**
         * Chooses the brand text in a fixed order, so the first flag that is true wins, and falls
         * back to Build.BRAND when none is set.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            val brand = when {
                isBrandSams -> "Samsung"
                isBrandXiomi -> "Xiaomi"
                isBrandHuawei -> "Huawei"
                isBrandHonor -> "Honor"
                else -> Build.BRAND
            }
            // That brand text becomes the chat message, sent to the main support number.
            openWhatsAppChat(context, brand, PrefHelper.getInstance().mainSupportNumber)
        }
    }

    private class NewCallCloseListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
    }

    /**
     * Closes the dialog, then switches the main screen to the journal tab.
     */
    private class NewCallJournalListener(private val mainView: MainView) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            mainView.setTabPosition(MainMenuAdapter.journalType)
        }
    }

    /** The tip under the new-call count opens the recommendation dialog. */
    private class NewCallRecommendationSpan(private val context: Context, private val callCount: Int) : ClickableSpan() {
        /**
         * Opens a new recommendation dialog on each click; the stored field then points to the
         * newest one.
         */
        override fun onClick(widget: View) = showNewCallRecommendationDialog(context)
    }

    /**
     * Does the same as the span above for clicks on the whole TextView.
     */
    private class NewCallLinkClickListener(private val context: Context, private val callCount: Int) : View.OnClickListener {
        override fun onClick(v: View) = showNewCallRecommendationDialog(context)
    }

    /** Asks before deleting the pattern; the list reloads once it is deleted. */
    private class PatternDeleteDialogBuilder(
            private val context: Context, private val id: String, private val patternsAdapter: PatternsAdapter
    ) : (AlertDialogBuilder) -> Unit {
        /**
         * Fills the Anko builder passed in by alert(), with a yes button that deletes and a no
         * button that only closes.
         */
        override fun invoke(builder: AlertDialogBuilder) {
            builder.message(R.string.accept_delete)
            builder.positiveButton(R.string.yes) {
                // Deletion runs asynchronously: on success the adapter reloads its patterns, and
                // on error the failure is reported and the list is left as it is.
                PatternUtil.getInstance().deletePattern(id).subscribe({ patternsAdapter.loadPatterns() }, {
                    ErrorReporter.report("AlertDialogUtils.deletePattern", it)
                })
                // The dialog closes right after the subscription starts, without waiting for the
                // deletion to finish.
                dismiss()
            }
            builder.negativeButton(R.string.no) { dismiss() }
        }
    }

    /**
     * Only closes the recommendation dialog.
     */
    private class RecommendationNegativeClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
    }

    /**
     * Also only closes the dialog; it is the positive button shown in the "ru" locale.
     */
    private class RecommendationPositiveClickListener(private val context: Context) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
    }
}
