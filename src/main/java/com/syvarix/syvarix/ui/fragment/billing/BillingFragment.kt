/*
 * Builds and runs the premium billing screen: license-key activation, purchase dialogs that list
 * offers through BillingAdapter, links to payment pages, and support contact over WhatsApp or
 * email. onCreateView inflates the layout and stores it in billingView, then wires every button.
 * Depending on PrefHelper's isCountryNotKz flag, it shows either an expandable list of payment
 * options or a WhatsApp support card. Activation goes through BillingPresenter, which reports back
 * through the BillingActions callbacks, and each callback first dismisses the shared
 * progressDialog. updatePeriodInfo fills the license period text when the view is built, after a
 * successful activation, and whenever the event bus reports a purchase while the fragment is
 * resumed.
 */
package com.syvarix.syvarix.ui.fragment.billing

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.analytics.HitBuilders
import com.syvarix.syvarix.R
import com.syvarix.syvarix.SyvaRixApp
import com.syvarix.syvarix.adapter.BillingAdapter
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.patterns.PatternSelectionFragment
import com.syvarix.syvarix.ui.slidesettings.SlideActivity
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import iammert.com.expandablelib.ExpandableLayout
import iammert.com.expandablelib.Section
import io.reactivex.disposables.Disposable
import java.net.URLEncoder
import java.util.Locale
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

/**
 * Holds its state in nullable fields that onCreateView fills. Methods that read them with !!
 * (updatePeriodInfo, onLicenseSuccess, the click handlers) may run only after the view exists.
 */
class BillingFragment : Fragment(), BillingActions {
    /**
     * Runs when activation is rejected. It dismisses the progress dialog shown by the activate
     * button, then shows an error alert whose OK button only closes it. No alert appears once the
     * fragment is detached, because activity is then null.
     */
    override fun onLicenseError() {
        progressDialog?.dismiss()
        activity?.alert {
            title(R.string.error)
            message(R.string.activation_error)
            positiveButton(R.string.ok) {
            }
        }?.show()
    }

    /**
     * Follows the same flow as onLicenseError with the network error text, so the spinner is never
     * left running behind the alert.
     */
    override fun onNetworkError() {
        progressDialog?.dismiss()
        activity?.alert {
            title(R.string.error)
            message(R.string.network_error)
            positiveButton(R.string.ok) {
            }
        }?.show()
    }

    /**
     * Set through newInstance or setMainPresenter, or taken from the host in onCreate, and may be
     * null. Every use is null-safe, so a fragment without it skips toolbar and navigation setup.
     */
    private var mainPresenter: MainActivity2? = null
    /**
     * Created anew in each onCreateView with this fragment as its callback target; it is null
     * before the first view is built.
     */
    private var billingPresenter: BillingPresenter? = null
    /**
     * Shared by the activate button, which creates and shows it, and the three result callbacks,
     * which dismiss it. Each new activation replaces the reference with a fresh dialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Root of the inflated layout. It is assigned at the start of onCreateView so that
     * updatePeriodInfo and the click handlers can look up views through it.
     */
    private var billingView: View? = null
    /**
     * Event bus subscription, opened in each onResume and disposed in each onPause, so
     * resume/pause pairs never leave two subscriptions running.
     */
    private var subscription: Disposable? = null

    /**
     * Chooses what a tapped row of the expandable payment list does in bindItemView. PARENT marks
     * the header row, which gets no click handler.
     */
    private enum class TypeOfBillingItem {
        MARKET,
        MARKET_B,
        MARKET_MAXI,
        WEB,
        SHARE,
        VIDEO,
        REPOST,
        PARENT
    }

    /**
     * One row of the expandable list. icon is the leading image; funcIcon is the trailing
     * indicator, whose selected state the renderer and listeners tie to expansion.
     */
    private data class ExpandData(val type: TypeOfBillingItem, val title: String, val icon: Int, val funcIcon: Int)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainPresenter == null) mainPresenter = activity as? MainActivity2
    }

    /**
     * Builds the screen in a fixed order: analytics hit, toolbar, presenter, then the layout and
     * its handlers. updatePeriodInfo runs last inside the layout block, because it reads
     * billingView, which is assigned at the top of that block.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        (activity?.application as SyvaRixApp).mTracker.run {
            // Sends one screen-view hit named after this class each time the view is created,
            // including after returning from the back stack.
            setScreenName(BillingFragment::class.java.simpleName)
            setAppId(activity?.applicationInfo?.packageName)
            send(HitBuilders.ScreenViewBuilder().build())
        }
        // Marks the billing tab as current in the host's menu. Both this step and the toolbar step
        // are skipped when mainPresenter is null.
        mainPresenter?.setTabPosition(MainMenuAdapter.billingType)
        // The toolbar's right button becomes a WhatsApp support shortcut that runs the same
        // sendWhatsApp as the support card.
        mainPresenter?.createToolbar(R.string.main_menu_billing, true)
            ?.findViewById<ImageButton>(R.id.rightButton)?.apply {
                visibility = View.VISIBLE
                setImageResource(R.drawable.ic_send_whatsapp)
                setOnClickListener {
                    sendWhatsApp()
                }
            }
        // A presenter is made per view, so a presenter cleared in onStop is replaced when the view
        // is rebuilt.
        billingPresenter = BillingPresenter(this)

        val view = inflater.inflate(R.layout.fragment_billing, container, false)
                .apply {
                    // Must come first in the block: the activate handler and updatePeriodInfo both
                    // dereference billingView with !!.
                    billingView = this
                    // Trims the typed key and activates it only if something is left. For example,
                    // "  AB12  " becomes "AB12" (length 4) and is sent, while "   " trims to an
                    // empty string and only shows the empty-license alert.
                    findViewById<Button>(R.id.ID_MAIN_BILLING_BTN_ACTIVATE)
                        .setOnClickListener {
                            getBillingView()!!.findViewById<EditText>(R.id.ID_MAIN_BILLING_EDT_LICENSE).text.toString().trim().apply {
                                if (length != 0) {
                                    // This dialog stays on screen until onLicenseSuccess,
                                    // onLicenseError or onNetworkError dismisses it.
                                    progressDialog = ProgressDialog(activity).apply {
                                        setMessage(getString(R.string.activate))
                                    }
                                    progressDialog?.show()
                                    // Inside apply on the trimmed String, this is the trimmed key,
                                    // not the fragment.
                                    getBillingPresenter()?.activateLicense(this)
                                } else {
                                    onLicenseEmpty()
                                }
                            }
                        }

                    findViewById<Button>(R.id.ID_MAIN_BILLING_BTN_NO_PREMIUM)
                        .setOnClickListener {
                            // Opens the license transfer page in whichever app handles the link.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/payment/license_transfer")))
                        }

                    // The Google Play card opens the purchase dialog with BillingAdapter's default
                    // arguments. Unlike the expandable-list rows, this card is never disabled
                    // while its dialog is open.
                    findViewById<RelativeLayout>(R.id.ID_MAIN_BILLING_GOOGLE_PLAY_LAY)
                        .apply {
                            setOnClickListener {
                                AnalyticsTracker(this@BillingFragment.context).trackEvent(
                                        AnalyticsTracker.clicksCategory,
                                        AnalyticsTracker.userClickPremiumGoogle
                                )
                                // Requires an attached fragment; context!! throws otherwise.
                                val builder = AlertDialogBuilder(this@BillingFragment.context!!)
                                val view = layoutInflater.inflate(R.layout.dialog_purchase, null, false)
                                builder.customView(view)
                                // Because the dialog cannot be cancelled, the cancel image is the
                                // only way to close it, and it also tells the main presenter that
                                // the dialog was closed.
                                builder.cancellable(false)
                                view.findViewById<RecyclerView>(R.id.ID_DIALOG_PURCHASE_RECYCLER_VIEW).apply {
                                    layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                                    // The offer list is supplied by BillingAdapter from the main
                                    // presenter and the activity. activity!! throws if the
                                    // fragment is detached.
                                    adapter = BillingAdapter(getMainPresenter(), activity!!)
                                }
                                view.findViewById<ImageView>(R.id.ID_DIALOG_PURCHASE_CANCEL).setOnClickListener {
                                    builder.dismiss()
                                    getMainPresenter()?.onPurchaseDialogClosed()
                                }

                                view.findViewById<RelativeLayout>(R.id.ID_DIALOG_PURCHASE_SLIDES_LAY).setOnClickListener {
                                    activity?.apply {
                                        // Opens SlideActivity with three slide images and
                                        // FROM_HELP set to true; this does nothing if the fragment
                                        // is detached.
                                        startActivity<SlideActivity>("IMAGE_ARRAY" to arrayListOf<Int>(
                                                    R.drawable.p_group1, R.drawable.p_group2, R.drawable.p_group3
                                            ), "FROM_HELP" to true)
                                    }
                                }

                                // The blink animation plays on the dialog's image while the dialog
                                // is shown.
                                val animBlink: Animation = AnimationUtils.loadAnimation(this@BillingFragment.context, R.anim.blink)
                                view.findViewById<ImageView>(R.id.ID_DIALOG_PURCHASE_BLINK_IMAGE).startAnimation(animBlink)
                                builder.show()
                            }
                        }

                    // When isCountryNotKz is true, the WhatsApp card is hidden and the expandable
                    // payment list is set up. Otherwise the list container is hidden and the
                    // WhatsApp card is shown and wired to sendWhatsApp.
                    if (PrefHelper.getInstance().isCountryNotKz) {
                        findViewById<CardView>(R.id.ID_MAIN_BILLING_CARD_WHATS_APP).visibility = View.GONE
                        findViewById<ExpandableLayout>(R.id.ID_BILLING_EXPAND_LAYOUT)
                                .apply {
                                    // Parent and child rows share bindItemView. The parent row
                                    // also shows its expanded state on the trailing icon.
                                    setRenderer(object : ExpandableLayout.Renderer<ExpandData, ExpandData> {
                                        override fun renderChild(itemView: View, child: ExpandData, parentPosition: Int, childPosition: Int) {
                                            val isKz = mutableListOf("RU", "KZ", "BY", "UA").contains(PrefHelper.getInstance()[PrefHelper.Key.COUNTRIES] ?: "RU")
                                            // Forces the row layout visible before binding, so
                                            // child rows always show their tappable area.
                                            itemView.findViewById<RelativeLayout>(R.id.ID_BILLING_EXPAND_PARENT_LAY).visibility = View.VISIBLE
                                            bindItemView(itemView, child)
                                        }

                                        override fun renderParent(view: View, parent: ExpandData, isExpanded: Boolean, parentPosition: Int) {
                                            // The trailing icon's selected state mirrors whether
                                            // the section is open.
                                            view.findViewById<ImageView>(R.id.ID_BILLING_EXPAND_ITEM_FUNC_ICON)
                                                    .isSelected = isExpanded
                                            bindItemView(view, parent)
                                        }
                                    })
                                    // Exactly one section is added: a header row plus the payment
                                    // options built by createExpandItems.
                                    addSection(createExpandItems())
                                    // On expand, the trailing icon is selected and a CardView row
                                    // is raised to elevation 4. The collapse listener undoes both,
                                    // setting the icon unselected and elevation back to 0.
                                    setExpandListener { position: Int, id: ExpandData, subChildItem: View ->
                                        SendLimitChecker.getInstance()
                                        subChildItem.findViewById<ImageView>(R.id.ID_BILLING_EXPAND_ITEM_FUNC_ICON).isSelected = true
                                        if (subChildItem is CardView) subChildItem.cardElevation = 4.0f
                                    }
                                    setCollapseListener { position: Int, id: ExpandData, subChildItem: View ->
                                        subChildItem.findViewById<ImageView>(R.id.ID_BILLING_EXPAND_ITEM_FUNC_ICON).isSelected = false
                                        if (subChildItem is CardView) subChildItem.cardElevation = 0.0f
                                    }
                                }
                    } else {
                        // In this branch the expandable list is never configured; the WhatsApp
                        // card replaces it.
                        findViewById<LinearLayout>(R.id.ID_MAIN_BILLING_NOT_KZ_LAY).visibility = View.GONE
                        findViewById<CardView>(R.id.ID_MAIN_BILLING_CARD_WHATS_APP).visibility = View.VISIBLE
                        findViewById<CardView>(R.id.ID_MAIN_BILLING_CARD_WHATS_APP)?.setOnClickListener {
                            sendWhatsApp()
                        }
                    }

                    val isRecomended = mutableListOf("RU", "KZ", "BY", "UA").contains(PrefHelper.getInstance()[PrefHelper.Key.COUNTRIES] ?: "RU")
                    // This card is made visible in both country branches.
                    findViewById<CardView>(R.id.ID_MAIN_BILLING_CARD_FOR_WHATS_APP)
                        .visibility = View.VISIBLE

                    // Fills the license period text now that billingView is set.
                    updatePeriodInfo()

                    // The different-tariff button opens one of two URL resources, chosen by the
                    // same isCountryNotKz flag as the rest of the screen.
                    findViewById<Button>(R.id.ID_MAIN_BILLING_DIFFERENT_TARIFF_BTN)
                            ?.setOnClickListener {
                                val intent = Intent(Intent.ACTION_VIEW)
                                if (PrefHelper.getInstance().isCountryNotKz) {
                                    intent.data = Uri.parse(getString(R.string.url_different_tariff))
                                } else {
                                    intent.data = Uri.parse(getString(R.string.url_different_tariff_kz))
                                }
                                startActivity(intent)
                            }
                }
        return view
    }

    /**
     * Shows the license period from the current config. When no config exists yet, it falls back
     * to a freshly built SubscriptionInfo2. getLicenseDescription returns a pair: first fills the
     * valid-from text and second the validity text. Requires an attached activity and a built
     * view, since both are forced with !!.
     */
    override fun updatePeriodInfo() {
        var info = ConfigUtil.getInstanceLazy().config
        if (info == null)
            info = SubscriptionInfo2()
        info.apply {
            val expiryDate = getLicenseDescription(activity!!)
            billingView!!.findViewById<TextView>(R.id.ID_MAIN_BILLING_PREMIUM_VALID_FROM).text = expiryDate.first
            billingView!!.findViewById<TextView>(R.id.ID_MAIN_BILLING_PREMIUM_VALID_TIME).text = expiryDate.second

            // For flagged records, two line breaks and a settings hint are appended after the
            // validity text. If the fragment has lost its context, the appended part becomes the
            // text "null".
            if (isRecordFlagged()) {
                billingView!!.findViewById<TextView>(R.id.ID_MAIN_BILLING_PREMIUM_VALID_TIME).text = billingView!!.findViewById<TextView>(R.id.ID_MAIN_BILLING_PREMIUM_VALID_TIME).text.toString()
                        .plus("\n\n")
                        .plus(context?.getString(R.string.billing_settings_forlicense))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Listens for bus events while resumed. Each item is cast to a pair of event key and
        // Bundle, and only the purchased-event key triggers a refresh of the period text.
        subscription = EventBus.getInstanceLazy().observe()
                .subscribe({
                    (it as Pair<String, Bundle>).let {
                        if (it.first == EventBus.getBillingPurchasedEvent()) {
                            updatePeriodInfo()
                        }
                    }
                }, {
                    // Errors are only printed; the subscription then ends until the next onResume
                    // opens a new one.
                    it.printStackTrace()
                })
    }

    override fun onStop() {
        super.onStop()
        // Asks the presenter to clear itself; a new presenter comes with the next onCreateView.
        getBillingPresenter()?.clear()
    }

    override fun onPause() {
        super.onPause()
        // Disposes the subscription opened in onResume, so no refresh reaches the view while the
        // fragment is paused.
        subscription?.apply {
            if (!isDisposed) dispose()
        }
    }

    /**
     * Runs after successful activation. It closes the spinner and refreshes the period text. It
     * then empties the key field for the next entry and offers a button that jumps to the pattern
     * selection screen.
     */
    override fun onLicenseSuccess() {
        progressDialog?.dismiss()
        updatePeriodInfo()
        billingView!!.findViewById<EditText>(R.id.ID_MAIN_BILLING_EDT_LICENSE).setText("")
        activity?.alert {
            message(R.string.activation_succces)
            positiveButton(R.string.go_to_pattern_fragment) {
                // The jump happens only if a main presenter is attached; otherwise the button just
                // closes the alert.
                mainPresenter?.showFragment(PatternSelectionFragment.newInstance(getMainPresenter()), PatternSelectionFragment.tag, false)
            }
        }?.show()
    }

    /**
     * Builds the single section of the expandable list. The header row (PARENT) carries the arrows
     * icon, and the four options under it each open a page or a purchase dialog.
     */
    private fun createExpandItems(): Section<ExpandData, ExpandData> {
        val child1 = ExpandData(
                TypeOfBillingItem.PARENT,
                getString(R.string.fragment_billing_premium_pay),
                R.drawable.ic_billing_coins,
                R.drawable.arrows_set)

        val child2 = ExpandData(
                TypeOfBillingItem.WEB,
                getString(R.string.fragment_billing_premium_site),
                R.drawable.ic_site_cart,
                R.drawable.ic_triple_dot_24dp)

        val child3 = ExpandData(
                TypeOfBillingItem.MARKET,
                getString(R.string.fragment_billing_premium_google_play),
                R.drawable.ic_google_play,
                R.drawable.ic_triple_dot_24dp)

        val child5 = ExpandData(
                TypeOfBillingItem.MARKET_B,
                getString(R.string.fragment_billing_premium_google_play_tarif2),
                R.drawable.ic_google_play,
                R.drawable.ic_triple_dot_24dp)

        val child6 = ExpandData(
                TypeOfBillingItem.MARKET_MAXI,
                getString(R.string.fragment_billing_premium_google_play_tarif_maxi),
                R.drawable.ic_google_play,
                R.drawable.ic_triple_dot_24dp)

        return Section<ExpandData, ExpandData>().apply {
            parent = child1
            // The list order gives the display order: site payment, then the three Google Play
            // tariffs.
            children = mutableListOf(child2, child3, child5, child6)
            // The section starts collapsed, so the collapse-state icon and elevation 0 apply at
            // first render.
            expanded = false
        }
    }

    fun getMainPresenter(): MainActivity2? {
        return mainPresenter
    }

    fun setMainPresenter(presenter: MainActivity2?) {
        mainPresenter = presenter
    }

    fun getBillingPresenter(): BillingPresenter? {
        return billingPresenter
    }

    /**
     * Null until onCreateView has inflated the layout.
     */
    fun getBillingView(): View? {
        return billingView
    }

    fun getProgressDialog(): ProgressDialog? {
        return progressDialog
    }

    /**
     * Replaces the shared dialog that the license callbacks dismiss.
     */
    fun setProgressDialog(progressDialog: ProgressDialog?) {
        this.progressDialog = progressDialog
    }

    /**
     * Opens a WhatsApp chat with support, with a prefilled message describing the device and
     * license. The support number comes from PrefHelper, chosen by isCountryNotKz.
     */
    private fun sendWhatsApp() {
        val locale = Locale.getDefault()
        val lang = locale.language ?: "en"
        // With no config, it falls back to a default SubscriptionInfo2. A null summary becomes the
        // literal marker "E2".
        val licence = (ConfigUtil.getInstanceLazy().config ?: SubscriptionInfo2())
                .getLicenseSummary(activity!!) ?: "E2"

        // Any exception while reading the device id is swallowed, and the literal marker "Error4"
        // is sent instead.
        val deviceId = try {
            PrefHelper.getInstance().deviceId
        } catch (ignored: Exception) {
            "Error4"
        }

        val deviceDescription = Build.MANUFACTURER + " - " + Build.BRAND + " - " + Build.MODEL

        val build = Build.VERSION.RELEASE ?: ""
        val myLabel = PrefHelper.getInstance().label
        val bottom = if (PrefHelper.getInstance().isCountryNotKz) {
            getString(R.string.write_you_question)
        } else {
            getString(R.string.write_you_question_kz)
        }

        // The message starts with language, device id and license on one line, then the label, the
        // Android release, the manufacturer/brand/model line and a closing question text. For
        // example, it may begin "en ID: abc123 X" before the fixed text and label.
        val msg = StringBuilder("")
        msg.apply {
            append(lang).append(" ID: ").append(deviceId).append(' ').append(licence)
            append(" 6.1.5 317 DSK ").append(myLabel)
            append("\n Android: ").append(build)
            append("\n ").append(deviceDescription)
            append("\n").append(bottom)
        }

        // The message is URL-encoded as UTF-8 so it fits in the text parameter; spaces become '+'
        // and line breaks become %0A.
        val phone = "https://api.whatsapp.com/send?phone=${if (PrefHelper.getInstance().isCountryNotKz) {
            PrefHelper.getInstance().mainSupportNumber
        } else {
            PrefHelper.getInstance().supportNumberKz
        }}&text=" + URLEncoder.encode(msg.toString(), "UTF-8")

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(phone))
        // Started through the context, so nothing happens when the fragment is detached.
        context?.startActivity(intent)
    }

    /**
     * Binds icon, trailing icon and title for any row. Every row except PARENT also gets a click
     * handler that dispatches on the row's type.
     */
    private fun bindItemView(view: View, parent: ExpandData) = with(view) {
        findViewById<ImageView>(R.id.ID_BILLING_EXPAND_PARENT_ICON).setImageResource(parent.icon)
        findViewById<ImageView>(R.id.ID_BILLING_EXPAND_ITEM_FUNC_ICON).setImageResource(parent.funcIcon)

        findViewById<TextView>(R.id.ID_BILLING_EXPAND_TEXT_VIEW)
                .apply {
                    text = parent.title
                }
        view.let {
            // The header row gets no click handler here, so tapping it only expands or collapses
            // the section.
            if (parent.type != TypeOfBillingItem.PARENT) {
                findViewById<RelativeLayout>(R.id.ID_BILLING_EXPAND_PARENT_LAY)
                        .apply {
                            isClickable = true
                            // Inside this apply, isClickable and findViewById refer to the row
                            // layout itself.
                            setOnClickListener {
                                isClickable = true
                                // Built on every click but used only by the VIDEO branch's
                                // WhatsApp and email messages.
                                val sDeviceDesc = "ID: ${PrefHelper.getInstance().deviceId}\n"
                                when (parent.type) {
                                    TypeOfBillingItem.WEB -> {
                                        AnalyticsTracker(this@BillingFragment.context).trackEvent(
                                                AnalyticsTracker.clicksCategory,
                                                AnalyticsTracker.userClickPremiumSite
                                        )
                                        Intent().apply {
                                            action = Intent.ACTION_VIEW
                                            data = Uri.parse(getString(R.string.url_payment_on_site_2))
                                            startActivity(this)
                                        }
                                    }

                                    TypeOfBillingItem.REPOST -> {
                                        AnalyticsTracker(this@BillingFragment.context).trackEvent(
                                                AnalyticsTracker.clicksCategory,
                                                AnalyticsTracker.userClickPremiumFree
                                        )
                                        Intent().apply {
                                            action = Intent.ACTION_VIEW
                                            val countries = PrefHelper.getInstance()[PrefHelper.Key.COUNTRIES] ?: "RU"
                                            // Picks one repost page when the stored country is
                                            // exactly "RU" (including when no country is stored,
                                            // which defaults to "RU") and a different page for any
                                            // other value.
                                            data = Uri.parse(if ("RU" == countries)
                                                "https://vendor.example/repost/?utm_source=billing&utm_medium=repost_ru" else
                                                "http://partner-site.example/repost.html?utm_source=billing&utm_medium=repost_en")

                                            startActivity(this)
                                        }
                                    }

                                    // Disables the row before opening the dialog so repeated taps
                                    // cannot stack dialogs. The dialog's cancel image re-enables
                                    // the row.
                                    TypeOfBillingItem.MARKET -> {
                                        isClickable = false // запрет повторных Клик Событий
                                        AnalyticsTracker(this@BillingFragment.context).trackEvent(
                                                AnalyticsTracker.clicksCategory,
                                                AnalyticsTracker.userClickPremiumGoogle
                                        )
                                        val builder = AlertDialogBuilder(this@BillingFragment.context!!)
                                        val view = layoutInflater.inflate(R.layout.dialog_purchase, null, false)
                                        builder.customView(view)
                                        builder.cancellable(false)
                                        // Unlike the Google Play card's dialog, this one replaces
                                        // the info text with the billing alert title.
                                        view.findViewById<TextView>(R.id.ID_DIALOG_PURCHASE_INFO_TEXT).apply {
                                            text = getString(R.string.billing_alert_title)
                                        }
                                        view.findViewById<RecyclerView>(R.id.ID_DIALOG_PURCHASE_RECYCLER_VIEW).apply {
                                            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                                            adapter = BillingAdapter(getMainPresenter(), activity!!)
                                        }
                                        // findViewById on the row layout returns the layout
                                        // itself, since it carries that id. This makes the row
                                        // tappable again before the dialog closes.
                                        view.findViewById<ImageView>(R.id.ID_DIALOG_PURCHASE_CANCEL).setOnClickListener {
                                            findViewById<RelativeLayout>(R.id.ID_BILLING_EXPAND_PARENT_LAY).apply {
                                                isClickable = true
                                            }
                                            builder.dismiss()
                                        }

                                        view.findViewById<RelativeLayout>(R.id.ID_DIALOG_PURCHASE_SLIDES_LAY).setOnClickListener {
                                            activity?.apply {
                                                startActivity<SlideActivity>(
                                                        "IMAGE_ARRAY" to arrayListOf<Int>(
                                                                R.drawable.p_group1,
                                                                R.drawable.p_group2,
                                                                R.drawable.p_group3
                                                        ),
                                                        "FROM_HELP" to true
                                                )
                                            }
                                        }

                                        val animBlink: Animation = AnimationUtils.loadAnimation(this@BillingFragment.context, R.anim.blink)
                                        view.findViewById<ImageView>(R.id.ID_DIALOG_PURCHASE_BLINK_IMAGE).startAnimation(animBlink)
                                        builder.show()
                                    }

                                    // Matches the MARKET branch except for its own dialog title
                                    // and info text and the extra argument 1 passed to
                                    // BillingAdapter.
                                    TypeOfBillingItem.MARKET_B -> {
                                        isClickable = false // запрет повторных Клик Событий
                                        AnalyticsTracker(this@BillingFragment.context).trackEvent(
                                                AnalyticsTracker.clicksCategory,
                                                AnalyticsTracker.userClickPremiumGoogle
                                        )
                                        val builder = AlertDialogBuilder(this@BillingFragment.context!!)
                                        val view = layoutInflater.inflate(R.layout.dialog_purchase, null, false)
                                        builder.customView(view)
                                        builder.cancellable(false)
                                        view.findViewById<TextView>(R.id.dialog_title).apply {
                                            text = getString(R.string.fragment_billing_premium_google_play_tarif2)
                                        }
                                        view.findViewById<TextView>(R.id.ID_DIALOG_PURCHASE_INFO_TEXT).apply {
                                            text = getString(R.string.billing_alert_title_plan2)
                                        }
                                        view.findViewById<RecyclerView>(R.id.ID_DIALOG_PURCHASE_RECYCLER_VIEW).apply {
                                            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                                            adapter = BillingAdapter(getMainPresenter(), activity!!, 1)
                                        }
                                        view.findViewById<ImageView>(R.id.ID_DIALOG_PURCHASE_CANCEL).setOnClickListener {
                                            findViewById<RelativeLayout>(R.id.ID_BILLING_EXPAND_PARENT_LAY).apply {
                                                isClickable = true
                                            }
                                            builder.dismiss()
                                        }
                                        view.findViewById<RelativeLayout>(R.id.ID_DIALOG_PURCHASE_SLIDES_LAY).setOnClickListener {
                                            activity?.apply {
                                                startActivity<SlideActivity>(
                                                        "IMAGE_ARRAY" to arrayListOf<Int>(
                                                                R.drawable.p_group1,
                                                                R.drawable.p_group2,
                                                                R.drawable.p_group3
                                                        ),
                                                        "FROM_HELP" to true
                                                )
                                            }
                                        }
                                        val animBlink: Animation = AnimationUtils.loadAnimation(this@BillingFragment.context, R.anim.blink)
                                        view.findViewById<ImageView>(R.id.ID_DIALOG_PURCHASE_BLINK_IMAGE).startAnimation(animBlink)
                                        builder.show()
                                    }

                                    // Matches the MARKET_B branch with the maxi tariff texts and
                                    // the extra argument 2 passed to BillingAdapter.
                                    TypeOfBillingItem.MARKET_MAXI -> {
                                        isClickable = false // запрет повторных Клик Событий
                                        AnalyticsTracker(this@BillingFragment.context).trackEvent(
                                                AnalyticsTracker.clicksCategory,
                                                AnalyticsTracker.userClickPremiumGoogle
                                        )
                                        val builder = AlertDialogBuilder(this@BillingFragment.context!!)
                                        val view = layoutInflater.inflate(R.layout.dialog_purchase, null, false)
                                        builder.customView(view)
                                        builder.cancellable(false)
                                        view.findViewById<TextView>(R.id.dialog_title).apply {
                                            text = getString(R.string.fragment_billing_premium_google_play_tarif_maxi)
                                        }
                                        view.findViewById<TextView>(R.id.ID_DIALOG_PURCHASE_INFO_TEXT).apply {
                                            text = getString(R.string.billing_alert_title_plan_maxi)
                                        }
                                        view.findViewById<RecyclerView>(R.id.ID_DIALOG_PURCHASE_RECYCLER_VIEW).apply {
                                            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                                            adapter = BillingAdapter(getMainPresenter(), activity!!, 2)
                                        }
                                        view.findViewById<ImageView>(R.id.ID_DIALOG_PURCHASE_CANCEL).setOnClickListener {
                                            findViewById<RelativeLayout>(R.id.ID_BILLING_EXPAND_PARENT_LAY).apply {
                                                isClickable = true
                                            }
                                            builder.dismiss()
                                        }
                                        view.findViewById<RelativeLayout>(R.id.ID_DIALOG_PURCHASE_SLIDES_LAY).setOnClickListener {
                                            activity?.apply {
                                                startActivity<SlideActivity>(
                                                        "IMAGE_ARRAY" to arrayListOf<Int>(
                                                                R.drawable.p_group1,
                                                                R.drawable.p_group2,
                                                                R.drawable.p_group3
                                                        ),
                                                        "FROM_HELP" to true
                                                )
                                            }
                                        }
                                        val animBlink: Animation = AnimationUtils.loadAnimation(this@BillingFragment.context, R.anim.blink)
                                        view.findViewById<ImageView>(R.id.ID_DIALOG_PURCHASE_BLINK_IMAGE).startAnimation(animBlink)
                                        builder.show()
                                    }

                                    TypeOfBillingItem.SHARE -> {
                                        // Only asks the main presenter to hide its progress
                                        // indicator; no dialog is opened.
                                        mainPresenter?.hideProgress()
                                    }

                                    TypeOfBillingItem.VIDEO -> {
                                        // Opens a non-cancellable video help dialog. It offers
                                        // WhatsApp and email contact, and its cancel image
                                        // restores the row's clickability.
                                        isClickable = false // запрет повторных Клик Событий
                                        val builder = AlertDialogBuilder(this@BillingFragment.context!!)
                                        val view = layoutInflater.inflate(R.layout.dialog_video, null, false)
                                        builder.customView(view)
                                        builder.cancellable(false)
                                        view.findViewById<TextView>(R.id.ID_DIALOG_VIDEO_DETECRIBE).apply {
                                            // Both texts are parsed as HTML. The title also gets
                                            // LinkMovementMethod so the links in it can be tapped.
                                            text = Html.fromHtml(getString(R.string.fragment_billing_premium_video_decr))
                                        }
                                        view.findViewById<TextView>(R.id.ID_DIALOG_VIDEO_TITLE_TEXT).apply {
                                            text = Html.fromHtml(getString(R.string.dialog_billing_video))
                                            movementMethod = LinkMovementMethod.getInstance()
                                        }
                                        view.findViewById<ImageView>(R.id.ID_DIALOG_VIDEO_CANCEL).setOnClickListener {
                                            findViewById<RelativeLayout>(R.id.ID_BILLING_EXPAND_PARENT_LAY).apply {
                                                isClickable = true
                                            }
                                            builder.dismiss()
                                        }
                                        // Sends the device id line followed by the video header to
                                        // the main support number, URL-encoded into the WhatsApp
                                        // link.
                                        view.findViewById<RelativeLayout>(R.id.ID_DIALOG_VIDEO_SEND_WHATSAPP).setOnClickListener {
                                            Intent().apply {
                                                action = Intent.ACTION_VIEW
                                                // Расширенное Описание
                                                val sbDeviceDesc = StringBuilder(sDeviceDesc).apply {
                                                    append(getString(R.string.billing_video_header)).append("\n")
                                                }
                                                data = Uri.parse("https://api.whatsapp.com/send?phone=${PrefHelper.getInstance().mainSupportNumber}&text=" + URLEncoder.encode(sbDeviceDesc.toString(), "UTF-8"))
                                                this@BillingFragment.context?.startActivity(this)
                                            }
                                        }

                                        // Reuses createEmailIntent. Putting EXTRA_SUBJECT again
                                        // replaces its default subject, and the body carries the
                                        // same device line and header as the WhatsApp message.
                                        view.findViewById<RelativeLayout>(R.id.ID_DIALOG_VIDEO_SEND_EMAIL).setOnClickListener {
                                            val emailDescription = getString(R.string.email_description_billing)
                                            val emailSubject = getString(R.string.email_subject_billing)
                                            createEmailIntent().apply {
                                                putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                                                putExtra(Intent.EXTRA_TEXT, sDeviceDesc + getString(R.string.billing_video_header) + "\n")
                                                startActivity(Intent.createChooser(this, emailDescription))
                                            }
                                        }
                                        builder.show()
                                    }

                                    else -> {
                                    }
                                }
                            }
                        }
            }
        }
    }

    /**
     * Builds an ACTION_SEND email intent addressed to support with a default subject. Callers may
     * override the extras before starting it.
     */
    fun createEmailIntent(): Intent {
        val emailSubject = getString(R.string.email_intent_subject)
        return Intent(Intent.ACTION_SEND)
                .apply {
                    data = Uri.parse("mailto:")
                    type = "text/html"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
                    putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                }
    }

    /**
     * Shown when the activate button is pressed with an empty or whitespace-only key. It needs no
     * spinner handling because none was shown.
     */
    fun onLicenseEmpty() {
        activity?.alert {
            title(R.string.error)
            message(R.string.empty_license)
            positiveButton(R.string.ok) {
            }
        }?.show()
    }

    companion object {
        /**
         * Fixed key under which the host can register and find this fragment.
         */
        val TAG = "BillingFragment"

        fun getTag(): String {
            return TAG
        }

        /**
         * The JVM name is needed because this property's default getter would also be called
         * getTag and clash with the function above.
         */
        @get:JvmName("tagValue")
        val tag: String get() = TAG

        /**
         * Attaches the main presenter; a recreated fragment takes it from its host in onCreate.
         */
        fun newInstance(presenter: MainActivity2?): BillingFragment {
            val fragment = BillingFragment()
            fragment.setMainPresenter(presenter)

            return fragment
        }
    }
}
