/*
 * Shows the cashback start screen. On creation it checks that the profile patterns are complete
 * and otherwise asks the user to fill in the profile. The view then asks CashbackMessageSender for
 * a link and shows one of two buttons: an open button that views that link, or a request button
 * that writes a WhatsApp message to support. The view also sets up the host activity's toolbar
 * with a help button. When SendLimitChecker reports no allowance, it shows a premium dialog that
 * leads to billing or another tariff, and onPause dismisses the dialogs kept in fields.
 */
package com.syvarix.syvarix.ui.fragment.CashBack

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.CashbackMessageSender
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import java.net.URLEncoder
import java.util.Locale
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert

class CashBackStartFragment : Fragment() {
    /**
     * Set by newInstance, or in onCreate after recreation. Every use is null-safe, so without a
     * host the toolbar setup and navigation are skipped.
     */
    private var mainActivity: MainActivity2? = null
    private var rootView: View? = null
    private var requestButton : Button? =null
    private var openButton : Button? =null
    private var buttonsText : TextView? =null
    /**
     * Kept so that showUpdateProfile can dismiss the previous profile dialog before it builds a
     * new one.
     */
    private var profileDialogBuilder: AlertDialogBuilder? = null
    /**
     * Kept in a field so that onPause can dismiss the premium dialog.
     */
    private var premiumDialog : androidx.appcompat.app.AlertDialog? = null
    private var alertDialog : AlertDialog? = null

    /**
     * Runs from onCreate, before the view exists. When the first-generation patterns are complete
     * it hands off to PatternUtil's cashback check; otherwise it opens the profile dialog.
     */
    private fun checkProfileForCashBack() {
        if (PrefHelper.instance.isFirstGenPatternsComplete()) {
            AppLog.logger.error("PtrnCashBack", " - Профиль заполнен проверка на кэшшаб - ")
            PatternUtil.instance.checkCashBackPattern()
        } else {
            AppLog.logger.error("PtrnCashBack", " - требуется заполнить Профиль - ")
            showUpdateProfile()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
        // Runs on every creation, recreation included, so the profile check repeats each time.
        checkProfileForCashBack()
    }


    /**
     * Builds a support message with the language, device id, license summary, app version and
     * code, marketplace tag and tariff label. Android release and device name follow on their own
     * lines, then the localized extra text. The message is URL-encoded into a WhatsApp send link
     * for the main support number.
     */
    fun sendWhatsAppMessage() {
        val lang = Locale.getDefault().language ?: "en"
        // A missing config falls back to an empty SubscriptionInfo2, so a summary can still be
        // asked for; "E2" stands in when it returns null.
        val config = ConfigUtil.instance.getConfig() ?: SubscriptionInfo2()

        // activity!! requires the fragment to be attached, which holds when this runs from the
        // request button's click.
        val txt = config.getLicenseSummary(activity!!) ?: "E2"

        // If getDeviceId throws, "Error4" stays in place and the message is still sent.
        var deviceID = "Error4"
        try {
            deviceID = PrefHelper.instance.getDeviceId()

        } catch (e: Exception) {

        }

        // Gives, for example, "Samsung - samsung - SM-A505F".
        val versionDeviceName = Build.MANUFACTURER + " - " + Build.BRAND + " - " + Build.MODEL
        val versionRelease = Build.VERSION.RELEASE ?: ""
        val c_marketplaces="DSK"
        val tarif = PrefHelper.instance.getLabel()
        val appVersion ="6.1.5"
        val appCode ="317"

        var href = "${lang} ID: $deviceID $txt $appVersion $appCode $c_marketplaces $tarif\n Android: $versionRelease\n $versionDeviceName\n"

        if (PrefHelper.instance.isCountryNotKz()) {
            href += getString(R.string.cashback_addtextmsg)
        } else {
            href += getString(R.string.cashback_addtextmsg)
        }

        // URLEncoder uses form encoding, so spaces become '+' and each newline becomes "%0A"
        // inside the text parameter.
        val hrefEncoded = URLEncoder.encode(href, "UTF-8")
        val waLink = "https://api.whatsapp.com/send?phone=${PrefHelper.instance.getMainSupportNumber()}&text=$hrefEncoded"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(waLink))
        // If the fragment is detached, context is null and nothing is launched.
        context?.startActivity(intent)
    }

    companion object {
        private const val TAG = "CashBackStartFragment"
        fun newInstance(mainActivity: MainActivity2?): CashBackStartFragment {
            // mainActivity is set here rather than through arguments; a fragment that the system
            // recreates takes it from its activity in onCreate.
            return CashBackStartFragment().also { it.mainActivity = mainActivity }
        }

        /**
         * Same value as TAG, exposed outside the class.
         */
        val tag: String
            get() = TAG
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_cash_back_start, container, false)
        // LinkMovementMethod makes links in the title string clickable. API 22 and later get
        // cashback_desc2; older devices get the _v4 variant.
        val txtv: TextView? = rootView?.findViewById(R.id.frg_cashbackstart_titletext)
        txtv?.movementMethod = LinkMovementMethod.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            txtv?.text = context?.getString(R.string.cashback_desc2)
        } else {
            txtv?.text = context?.getString(R.string.cashback_desc2_v4)
        }
        txtv?.linksClickable = true
        requestButton =rootView?.findViewById(R.id.frg_cashbackstart_btn_request)
        openButton =rootView?.findViewById(R.id.frg_cashbackstart_btn_open)
        buttonsText =rootView?.findViewById(R.id.frg_cashbackstart_txtv_btns)
        var href = ""

        // getCashbackLink returns a pair: first says whether a link is available, second is the
        // link. The click listener captures href as it is at view creation, and it stays "" when
        // no link exists; the open button is hidden in that case.
        val cashbackMessageSender = CashbackMessageSender(context!!)
        val hrefPairTmp = cashbackMessageSender.getCashbackLink()
        // For example, (true, link) shows only the open button with the "open" hint, and (false,
        // _) shows only the request button with the "request access" hint.
        if (hrefPairTmp.first) {
            val cashbackPrepay = hrefPairTmp.first
            href = hrefPairTmp.second
            requestButton?.visibility = View.GONE
            openButton?.visibility = View.VISIBLE
            buttonsText?.text = getString(R.string.cashback_click_btnforopencash)
        } else {
            requestButton?.visibility = View.VISIBLE
            openButton?.visibility = View.GONE
            buttonsText?.text = getString(R.string.cashback_click_btnforreqacces)
        }



        // The request button only composes the WhatsApp message; all data is gathered at the
        // moment of the click.
        requestButton?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                sendWhatsAppMessage()
            }
        })
        openButton?.setOnClickListener(View.OnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)))
        })
        // Needs mainActivity; without a host the toolbar stays unchanged.
        setupHelpButton()

        var isCanSendCashBackSMS = false
        // Sending counts as allowed when isAllow is true or messageLimits is non-empty. For
        // example, isAllow=false with a null or empty messageLimits leads to the premium dialog.
        val (isAllow, messageLimits) = SendLimitChecker.cashBackLimitState
        if (isAllow || !messageLimits.isNullOrEmpty()) {
            isCanSendCashBackSMS = true
        }
        if (isCanSendCashBackSMS.not()) {
            // Because this is in onCreateView, the dialog appears again whenever the view is
            // recreated, for example on return from the back stack.
            showNeedPremiumDialog()
        }

        return rootView
    }

    /**
     * Selects the about tab in the host menu and builds the toolbar with the cashback title. It
     * then shows the right button with a help icon that opens the help document in a viewer.
     */
    private fun setupHelpButton() {
        mainActivity?.setTabPosition(MainMenuAdapter.aboutType)
        val toolbarLay = mainActivity?.createToolbar(R.string.main_menu_cashback, true)
        val rightButton :ImageButton?  = toolbarLay?.findViewById(R.id.rightButton)
        rightButton?.setVisibility(View.VISIBLE)
        rightButton?.setImageResource(R.drawable.ic_live_help)

        rightButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit")))
            }
        })
    }

    /**
     * Dismissing the earlier dialog first stops repeated calls from stacking dialogs.
     * cancellable(false) leaves "fill profile" as the only way out, and it opens ProfileFragment.
     */
    private fun showUpdateProfile() {
        profileDialogBuilder?.dismiss()
        profileDialogBuilder = context?.alert {
            message(getString(R.string.for_work_need_fill_profile))
            positiveButton(getString(R.string.btn_fill_profile)) {
                mainActivity?.showFragment(ProfileFragment.newInstance(mainActivity), ProfileFragment.getTag(), false)
                dismiss()
            }
            cancellable(false)
            show()
        }

    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Dismissing here keeps the premium dialog from staying on screen after the fragment leaves
     * the foreground.
     */
    override fun onPause() {
        super.onPause()
        premiumDialog?.dismiss()
        alertDialog?.dismiss()
    }

    /**
     * Does nothing when there is no config. Each time it runs, it resets the open journal count to
     * "0" before building the message.
     */
    fun showNeedPremiumDialog() {
        val config = ConfigUtil.instance.getConfig()
        if (config != null) {
            var outtext: String
            PrefHelper.instance.setOpenJournalCount("0")
            val limit = config.smsInDay
            var remains = 0
            if (null != limit) {
                remains = limit.toInt()
            }
            outtext = ""


            outtext = if (config.textWhatsapp != null) {
                ("""
                    $outtext${getString(R.string.alert_body_needpremium_cashback)}
                    """.trimIndent())
            } else {
                ("""
                    $outtext${getString(R.string.alert_body_needpremium_cashback)}
                    """.trimIndent())
            }
            // context!! requires the fragment to be attached. The negative button opens a tariff
            // page, the positive button moves to BillingFragment, and "X" only closes.
            // setCancelable(true) also lets back or an outside tap close the dialog.
            premiumDialog = context!!.let {
                androidx.appcompat.app.AlertDialog.Builder(it)
                    .setTitle(getString(R.string.fragment_billing_free_title))
                    .setMessage(outtext)
                    .setNegativeButton(R.string.billing_open_differen_tarif,
                        DialogInterface.OnClickListener { di, _ ->
                            di.dismiss()
                            val intent = Intent(Intent.ACTION_VIEW)
                            // Outside KZ the general tariff URL is used; otherwise the KZ-specific
                            // one.
                            if (PrefHelper.instance.isCountryNotKz()) {
                                intent.data = Uri.parse(getString(R.string.url_different_tariff))
                            } else {
                                intent.data = Uri.parse(getString(R.string.url_different_tariff_kz))
                            }
                            startActivity(intent)
                        })
                    .setPositiveButton(R.string.get_premium_buy,
                        DialogInterface.OnClickListener { di, _ ->
                            mainActivity?.let {
                                // The dialog is closed after navigation; without a host, the
                                // button only closes the dialog.
                                it.showFragment(BillingFragment.newInstance(mainActivity), BillingFragment.getTag(), false)
                            }

                            di.dismiss()
                        })
                    .setNeutralButton("X",
                        DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                    .setCancelable(true).create()
            }
            premiumDialog?.show()
        }
    }
}
