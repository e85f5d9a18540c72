/*
 * Edits a business-card profile and saves it; on the first save it also builds SMS and WhatsApp
 * message templates and sends follow-up server requests. Field values go from the views into the
 * shared profile object through readProfileFromViews or readFieldsIntoProfile. ProfilePresenter
 * persists the profile and reports back through the ProfileListener callbacks: onProfileLoaded,
 * onProfileSaved, onErrorChanged and onStatusChanged. The first-generation flag in PrefHelper
 * decides whether a loaded profile prompts for template generation and whether createAutoReply
 * runs saveProfileWithPatterns. onCreateView must run before any method that reads views, because
 * it inflates viewProfile and creates presenter.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.ShapeType

import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.rengwuxian.materialedittext.MaterialEditText
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.messaging.template.MessageFormat
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.base.BlackListSyncManager
import com.syvarix.syvarix.ui.fragment.patterns.PatternViewPagerFragment
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.SendLimitChecker

import co.mobiwise.materialintro.view.MaterialIntroView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Locale

import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

class ProfileFragment : Fragment(), ProfileListener {
    /**
     * Root of the inflated layout, and every findViewById here goes through it. Any method that
     * touches it before onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var viewProfile: View
    /**
     * The card being edited. It starts empty and is replaced in onProfileLoaded and
     * onProfileSaved. Both view readers write into this same object, so readProfileFromViews
     * returns this instance and not a copy.
     */
    private var profile = BusinessCard()
    /**
     * Created in onCreateView with this fragment as its listener, so its callbacks arrive in the
     * ProfileListener overrides below.
     */
    lateinit var presenter: ProfilePresenter
    /**
     * Used for the toolbar, the tab position and showFragment navigation. Every use is a safe
     * call, so those steps are skipped while it is null.
     */
    var mainActivity: MainActivity2? = null

    /**
     * Carries a detected phone or WhatsApp change from the last view read to the next
     * onProfileSaved.
     */
    private var profileChanged = false


    /**
     * Uses the server pattern list only to choose a path. A non-empty list saves the views through
     * uploadProfile without generating anything. An empty list generates templates with the
     * default headers and cleanup set to false. Any error also ends in generation: a 404 sets
     * cleanup to true, so the run finishes with cleanupPatterns. Any other error uses false and
     * finishes with syncPatterns.
     */
    private fun loadTemplatesFromServer() {
        PatternUtil.getInstanceLazy().getAllPatterns()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.size > 0) {
                    // Patterns already exist, so nothing is generated.
                    uploadProfile()

                } else {
                    val header = buildHeaders()
                    // No pattern exists yet. cleanup is false, so the generation chain ends by
                    // calling syncPatterns.
                    saveProfileWithPatterns(profile, header, false)
                }

            }, { t ->
                var cleanup = false
                // Only a 404 changes the outcome. A 400 only adds a toast, and the generation
                // below still runs.
                if (t is HttpException) {
                    if (t.code() == HTTP_BAD_REQUEST) {
                        activity?.toast("HTTP_BAD_REQUEST ")
                    } else if (t.code() == HTTP_NOT_FOUND) {
                        cleanup = true

                    }
                } else if (t is UnknownHostException) {
                    AppLog.logger.error("GetTamplate", "Error pattern upd UnknownHostException = " + t.toString())
                    activity?.toast(context?.resources!!.getString(R.string.push_call_internet_error))


                }
                // Runs for every error type. A 400 or an unknown host therefore shows two toasts:
                // the specific one and this generic one.
                AppLog.logger.error("GetTamplate", "Error Pattern get from Server = " + t.toString())
                activity?.longToast(context?.resources!!.getString(R.string.toast_error_loading_pattern_from_server))

                // Generation continues after a failed fetch and uses the same default headers as
                // the empty-list case.
                val header = buildHeaders()
                saveProfileWithPatterns(profile, header, cleanup)



            })
    }

    /**
     * Builds the default header set from four string resources: incoming and outgoing, positive
     * and negative. It needs viewProfile for the context, so it only works after onCreateView.
     */
    fun buildHeaders(): MessageFormat {
        val header = MessageFormat()
        header.setInPosHeader(viewProfile.context.getString(R.string.inPosHeader))
        header.setOutNegHeader(viewProfile.context.getString(R.string.outNegHeader))
        header.setOutPosHeader(viewProfile.context.getString(R.string.outPosHeader))
        header.setInNegHeader(viewProfile.context.getString(R.string.inNegHeader))
        return header
    }

    /**
     * Entry point for the generate button in the alert from onProfileLoaded. It checks the profile
     * as currently held, without reading the views first, and needs company, description and phone
     * before it fetches from the server.
     */
    fun generatePatternsIfNeeded() {
        if (!isBasicDataFilled(profile)) {
            activity?.alert {
                message(R.string.error_required_fields)
                positiveButton(R.string.ok) { dismiss() }
            }?.show()

            return
        }
        loadTemplatesFromServer()
    }

    /**
     * Copies seven view fields into profile in place and trims each value. It also sets
     * profileChanged when the phone or WhatsApp value differs from the stored one.
     */
    private fun readProfileFromViews(): BusinessCard {

        profile?.let { profile ->
            val m1: MaterialEditText = viewProfile.findViewById(R.id.profile_company)

            profile.setCompany(m1.text.toString().trim())


            val m2: MaterialEditText = viewProfile.findViewById(R.id.profile_description)

            profile.setDescription(m2.text.toString().trim())

            val m6: MaterialEditText = viewProfile.findViewById(R.id.profile_site)

            profile.setSite(m6.text.toString().trim())

            val m7: MaterialEditText = viewProfile.findViewById(R.id.profile_name)

            profile!!.setName(m7.text.toString().trim());

            val m5: MaterialEditText = viewProfile.findViewById(R.id.profile_phone)

            val newPhone = m5.text.toString().trim()

            // Comparison ignores case. A changed phone or WhatsApp number forces the card request
            // in onProfileSaved. This field is private and onProfileSaved sets it back to false.
            if (!(newPhone.equals(profile.getPhone(), true))) profileChanged = true

            profile.setPhone(newPhone)

            // getWhatsappNumber turns a field that holds exactly the prefix into an empty string.
            // Example with prefix P: the text "P" is stored as "", but the text "P " does not
            // equal P, so after this trim it is stored as "P".
            val newWhatsapp = getWhatsappNumber().trim()
            if (!(newWhatsapp.equals(profile.getWhatsapp(), true))) profileChanged = true

            profile.setWhatsapp(newWhatsapp)

            val m4: MaterialEditText = viewProfile.findViewById(R.id.profile_social_viber)

            profile.setViber(m4.text.toString().trim())

        }
        return profile
    }

    /**
     * Site, name, WhatsApp and Viber are optional. Only company, description and phone must be
     * non-blank.
     */
    private fun isBasicDataFilled(profile: BusinessCard): Boolean {

        return !profile.getCompany().isNullOrBlank() && !profile.getDescription().isNullOrBlank() && !profile.getPhone().isNullOrBlank()

    }


    companion object {
        /**
         * Used as the back-stack and transaction tag, as a log tag, and as the prefix for error
         * reports.
         */
        val TAG = "ProfileFragment_Test"

        /**
         * The activity is held in a field, not in arguments. A fragment the system recreates
         * through the no-argument constructor takes mainActivity from its host activity in
         * onCreate.
         */
        fun newInstance(c: MainActivity2?): ProfileFragment {
            val f = ProfileFragment()
            f.mainActivity = c

            return f
        }


        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Unlike readProfileFromViews, this stores the WhatsApp text as it stands, with the prefix
     * kept, and never touches profileChanged. It uses requireView, so it throws if the view is
     * gone. It runs before the social screen opens.
     */
    private fun readFieldsIntoProfile() {
        profile?.let { profile ->

            val m1: MaterialEditText = requireView().findViewById(R.id.profile_company)
            profile.setCompany(m1.text.toString().trim())

            val m2: MaterialEditText = requireView().findViewById(R.id.profile_description)
            profile.setDescription(m2.text.toString().trim())

            val m4: MaterialEditText = requireView().findViewById(R.id.profile_social_viber)
            profile.setViber(m4.text.toString().trim())

            val m5: MaterialEditText = requireView().findViewById(R.id.profile_social_whatsapp)
            profile.setWhatsapp(m5.text.toString().trim())

            val m6: MaterialEditText = requireView().findViewById(R.id.profile_phone)
            profile.setPhone(m6.text.toString().trim())

            val m7: MaterialEditText = requireView().findViewById(R.id.profile_site)
            profile.setSite(m7.text.toString().trim())

            val m8: MaterialEditText = requireView().findViewById(R.id.profile_name)
            profile!!.setName(m8.text.toString().trim());

        }
    }


    /**
     * Shared by the save button and the retry button in onErrorChanged. Both save whatever the
     * views hold at that moment.
     */
    private fun savePresenter() {
        presenter.updateProfile(readProfileFromViews())
    }

    /**
     * The SMS patterns are collected first. Each WhatsApp pattern load below is then part of this
     * chain and adds its patterns to allTemplates, so the later steps see the full list. A failed
     * WhatsApp load is logged and skipped.
     */
    fun saveProfileWithPatterns(profile: BusinessCard, header: MessageFormat, cleanup: Boolean) {
        // The catch only covers exceptions thrown while the chain is built and subscribed. Errors
        // that arrive later go to the subscriber's error lambda.
        try {
            // A single accumulator that the map steps of all three loads add to. The chain runs
            // the loads in order, so each later step sees the entries added before it.
            val allTemplates = ArrayList<SmsPattern?>()

            PatternUtil.getInstanceLazy().loadPatternsForProfile(
                profile, header, PatternUtil.PatternType.SMS_TYPE
            )
                .map { list ->
                    allTemplates.addAll(list)
                    // The emitted value is only a signal. Each following flatMap ignores it and
                    // uses allTemplates directly.
                    true
                }
                .flatMap { Observable.just(allTemplates.isNotEmpty()) }
                .flatMap { u ->
                    val headerLocal = MessageFormat()
                    headerLocal.setInPosHeader(viewProfile.context.getString(R.string.inPosHeader))
                    // LOLLIPOP_MR1 is API 22. Older devices get the _v4 variants of the
                    // template-only outgoing header and the missed-call header.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        headerLocal.setOutNegHeader(viewProfile.context.getString(R.string.out_template_only_header))
                    } else {
                        headerLocal.setOutNegHeader(viewProfile.context.getString(R.string.out_template_only_header_v4))
                    }
                    headerLocal.setOutPosHeader(viewProfile.context.getString(R.string.outPosHeader))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        headerLocal.setInNegHeader(viewProfile.context.getString(R.string.missed_template_only_header))
                    } else {
                        headerLocal.setInNegHeader(viewProfile.context.getString(R.string.missed_template_only_header_v4))
                    }
                    // First WhatsApp load. It uses the template-only headers and this variant
                    // takes the fragment context.
                    PatternUtil.getInstanceLazy().loadPatternsForProfileWithContext(
                        profile, headerLocal, PatternUtil.PatternType.WHATSAPP_TYPE, context
                    )
                        .map { result ->
                            allTemplates.addAll(result)
                            true
                        }
                        .doOnError { it.printStackTrace() }
                        .onErrorReturnItem(true)
                }
                .flatMap { Observable.just(allTemplates.isNotEmpty()) }
                .flatMap { u ->

                    val headerLocal = MessageFormat()

                    headerLocal.setInPosHeader(viewProfile.context.getString(R.string.inPosHeader))

                    headerLocal.setOutNegHeader(viewProfile.context.getString(R.string.outNegHeader))

                    headerLocal.setOutPosHeader(viewProfile.context.getString(R.string.outPosHeader))

                    headerLocal.setInNegHeader(viewProfile.context.getString(R.string.inNegHeader))

                    // Second WhatsApp load, this time with the default headers and without a
                    // context. allTemplates can therefore hold WhatsApp entries from both loads.
                    PatternUtil.getInstanceLazy().loadPatternsForProfile(
                        profile, headerLocal, PatternUtil.PatternType.WHATSAPP_TYPE
                    )
                        .map { result ->
                            allTemplates.addAll(result)
                            true
                        }
                        .doOnError { it.printStackTrace() }
                        .onErrorReturnItem(true)
                }
                .map { _ ->


                    for (t in allTemplates) {
                        // Reset for each template, so each one gets the header exactly once per
                        // run.
                        var text = ""

                        text = text.plus("\n")

                        text += getString(R.string.socialHeader)
                        text += "\n"


                        t?.setText(t.getText() + text)

                    }
                }
                .flatMap { Observable.just(allTemplates.isNotEmpty()) }
                .doOnError { it.printStackTrace() }
                .subscribe({ isTemplatesGenerationFinish ->

                    ApiClient.getInstance().createTemplates2(Gson().toJson(allTemplates))
                        .subscribe({ jsonObject ->
                        }, { throwable ->
                            throwable.printStackTrace()
                        })

                    // Set as soon as the chain emits, whatever the upload does. From then on
                    // createAutoReply does nothing, and onProfileLoaded skips the first-time
                    // prompt.
                    PrefHelper.getInstance().isFirstGenPatternsComplete = true
                    presenter.updateProfile(profile)

                    EventBus.getInstanceLazy().postUpdatePatternState()
                    // Opens the SMS tab of the pattern pager after generation. This is skipped
                    // when mainActivity is null.
                    mainActivity?.showFragment(
                        PatternViewPagerFragment.newInstance(
                            mainActivity,
                            PatternUtil.PatternType.SMS_TYPE
                        ), PatternViewPagerFragment.Companion.getTag(), true
                    )
                    activity?.longToast(getString(R.string.patterns_generate_successfully))
                    // cleanup comes from the caller. Only the 404 path in loadTemplatesFromServer
                    // passes true.
                    if (!cleanup) {
                        PatternUtil.getInstanceLazy().syncPatterns()
                    } else {
                        PatternUtil.getInstanceLazy().cleanupPatterns()
                    }

                }, { t ->

                    t?.printStackTrace()

                    activity?.longToast(R.string.error)


                    // Reported under this fragment's tag with a ".createTemplates" suffix, so the
                    // report names the stage that failed.
                    ErrorReporter.report(ProfileFragment.getTag() + ".createTemplates", t)
                })
        } catch (e: Exception) {
            AppLog.logger.error("API28TestST2", " - Error saveProfileWithPatterns  = " + e.message + " - ")



            e.printStackTrace()
        }

    }


    /**
     * Shows a rectangular intro overlay on the company field. The info text is rendered from the
     * HTML string resource, and the overlay is keyed by a fixed usage id. onRefresh calls it.
     */
    fun showEditHint() {
        val sequenceEdit = MaterialIntroView.Builder(activity)
        sequenceEdit.setTarget(viewProfile.findViewById<MaterialEditText>(R.id.profile_company))
        sequenceEdit.enableDotAnimation(false)
        sequenceEdit.enableFadeAnimation(false)
        sequenceEdit.setFocusType(Focus.ALL)
        sequenceEdit.setShape(ShapeType.RECTANGLE)
        sequenceEdit.enableIcon(false)
        sequenceEdit.setIdempotent(false)
        sequenceEdit.dismissOnTouch(false)
        sequenceEdit.performClick(true)
        sequenceEdit.setInfoText(Html.fromHtml(viewProfile.context.getString(R.string.showcase_profile_edit)))
        sequenceEdit.setUsageId("profile_edit_red_lock")
        sequenceEdit.setListener { }
        sequenceEdit.show()
    }


    /**
     * Writes profile into the views. A null field clears its view.
     */
    fun fillFields() {

        val editCompany: MaterialEditText = viewProfile.findViewById(R.id.profile_company)
        editCompany.setText(if (profile.getCompany() != null) Editable.Factory.getInstance().newEditable(profile.getCompany()) else null)

        val editIntroText: MaterialEditText = viewProfile.findViewById(R.id.profile_description)
        editIntroText.setText(if (profile.getDescription() != null) Editable.Factory.getInstance().newEditable(profile.getDescription()) else null)

        val editSite: MaterialEditText = viewProfile.findViewById(R.id.profile_site)
        editSite.setText(if (profile.getSite() != null) Editable.Factory.getInstance().newEditable(profile.getSite()) else null)

        val editName: MaterialEditText = viewProfile.findViewById(R.id.profile_name)
        editName.setText(if (profile.getName() != null) Editable.Factory.getInstance().newEditable(profile.getName()) else null)

        val editPhone: MaterialEditText = viewProfile.findViewById(R.id.profile_phone)
        editPhone.setText(if (profile.getPhone() != null) Editable.Factory.getInstance().newEditable(profile.getPhone()) else null)

        val editWhatsapp: MaterialEditText = viewProfile.findViewById(R.id.profile_social_whatsapp)
        // An empty WhatsApp value is shown as the prefix alone, and getWhatsappNumber turns that
        // back into an empty string on read. A null value clears the field.
        editWhatsapp.setText(
            if (profile.getWhatsapp() != null) Editable.Factory.getInstance()
                .newEditable(profile.getWhatsapp()!!.let {
                    if (it.isEmpty()) PrefixUtil.getInstanceLazy().getPrefix() else it
                }) else null
        )

        val editViber: MaterialEditText = viewProfile.findViewById(R.id.profile_social_viber)
        editViber.setText(if (profile.getViber() != null) Editable.Factory.getInstance().newEditable(profile.getViber()) else null)


        val url = profile.getUrl()

        // The promotion block is only made visible when the card has a url. When url is null
        // nothing is hidden here, so the layout's own visibility applies.
        if (url != null) {


            val promoCard = viewProfile.findViewById<CardView>(R.id.promotion_card)
            promoCard.visibility = View.VISIBLE
            val link = viewProfile.context.getString(R.string.promotion_url_base) + url

            // Stores the full link, base plus card url, for use outside this fragment.
            PrefHelper.getInstance().setStringValue(PrefHelper.Key.KEY_PROMOTION_URL, link)

            val containerCardPromotionLink = viewProfile.findViewById<RelativeLayout>(R.id.url_layout)
            containerCardPromotionLink.visibility = View.VISIBLE
            val textShortLink = viewProfile.findViewById<TextView>(R.id.promotion_url)
            textShortLink.text = link

            // The switch mirrors the stored preference. The switch listener in onViewCreated
            // changes both together.
            if (PrefHelper.getInstance().isPromotion()) {
                val switch = viewProfile.findViewById<SwitchCompat>(R.id.switchPromotion)
                switch.isChecked = true

            } else {
                val switch = viewProfile.findViewById<SwitchCompat>(R.id.switchPromotion)
                switch.isChecked = false
            }
        }
    }


    /**
     * The request code given to the social fragment as its target. onActivityResult only accepts
     * results that carry this code.
     */
    private val socialRequestCode = 80808


    // Returns false only when every profile field is blank.
    private fun isProfileEmpty(profile: BusinessCard): Boolean {
        if (profile.company.isNullOrBlank() &&
            profile.description.isNullOrBlank() &&
            profile.url.isNullOrBlank() &&
            profile.email.isNullOrBlank() &&
            profile.viber.isNullOrBlank() &&
            profile.whatsapp.isNullOrBlank() &&
            profile.facebook.isNullOrBlank() &&
            profile.vk.isNullOrBlank() &&
            profile.instagram.isNullOrBlank() &&
            profile.site.isNullOrBlank() &&
            profile.name.isNullOrBlank() &&
            profile.twitter.isNullOrBlank() &&
            profile.skype.isNullOrBlank() &&
            profile.ok.isNullOrBlank() &&
            profile.youtube.isNullOrBlank() &&
            profile.appstore.isNullOrBlank() &&
            profile.googlePlay.isNullOrBlank() &&
            profile.location.isNullOrBlank() &&
            profile.telegram.isNullOrBlank()
        ) {
            return false
        } else return true
    }


    /**
     * Only acts while first generation is incomplete. It starts template generation without
     * waiting for it. It then checks the auto-reply list right away on the calling thread: the
     * filter passes only a non-empty list, so createProfileReplies runs only when replies already
     * exist. An empty list ends the chain silently.
     */
    fun createAutoReply() {


        if (!PrefHelper.getInstance().isFirstGenPatternsComplete) {

            val header = buildHeaders()

            saveProfileWithPatterns(profile, header, false)




            Observable.just(profile)
                .flatMap { Observable.just(AutoReplyMsgUtils.getInstanceLazy().getList().isEmpty()) }
                .filter { isListNull -> !isListNull }
                .flatMap { isEmpty ->
                    AppLog.logger.error(
                        "CreateAutoReply",
                        " - flatMap generate getList = isEmpty = " + isEmpty
                    )
                    // Throws if the fragment is detached when this step runs.
                    AutoReplyMsgUtils.getInstanceLazy().createProfileReplies(profile, context!!)
                }
                .subscribe {
                    AppLog.logger.error("CreateAutoReply", " - Save Flow Complete - ")
                }
        }
    }


    /**
     * Emits a single true in either branch. When first generation is incomplete,
     * createProfileObservable emits true; otherwise the false is mapped to true. Callers cannot
     * tell the two cases apart.
     */
    fun observeAfterSave(): Observable<Boolean> {
        return Observable.just(1)
            .flatMap {
                Observable.just(!PrefHelper.getInstance().isFirstGenPatternsComplete)
            }.flatMap { firstTime ->
                if (firstTime) {
                    createProfileObservable()
                } else {
                    Observable.just(false).map { true }
                }
            }
    }

    /**
     * Emits exactly one true.
     */
    fun createProfileObservable(): Observable<Boolean> {
        return Observable.just(1)
            .flatMap { Observable.just(true) }
            .map { it }
    }

    /**
     * Reads the views, which also updates profileChanged, and then saves through the presenter
     * only after the local pattern load succeeds. If the load fails, the error is printed and
     * nothing is saved. The outer Observable.just only wraps the Disposable that the inner
     * subscribe returns.
     */
    private fun uploadProfile() {

        val r = readProfileFromViews()


        Observable.just(PatternUtil.getInstanceLazy().loadAllPatterns()
            .subscribe({ localPatterns ->
                observeAfterSave().subscribe { presenter.updateProfile(r) }
            }, {
                it.printStackTrace()
            }))
    }


    /**
     * Takes the result from ProfileSocialFragment. The keys match the bundle built in
     * onViewCreated. The values only go into profile, so they are saved with the next save.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == socialRequestCode && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val b: Bundle? = data.getBundleExtra("socialData")
                if (b != null) {
                    profile!!.setVk(b.getString("vk"))
                    profile!!.setFacebook(b.getString("fb"))
                    profile!!.setTwitter(b.getString("twitter"))
                    profile!!.setInstagram(b.getString("instagram"))
                    profile!!.setTelegram(b.getString("telegram"))
                    profile!!.setSkype(b.getString("skype"))
                    profile!!.setEmail(b.getString("email"))
                    // getString with a default returns "" when the key is missing. The fields read
                    // without a default become null in that case.
                    profile!!.setOk(b.getString("ok", ""))
                    profile!!.setYoutube(b.getString("youtube", ""))
                    profile!!.setAppstore(b.getString("appstore", ""))
                    profile!!.setGooglePlay(b.getString("googleplay", ""))
                    profile!!.setLocation(b.getString("location"))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
        // Runs on every creation of the fragment, including re-creation by the system.
        AdditionalWorkUtil.addPendingContacts(requireContext())


    }

    /**
     * Returns "" when the text equals the prefix, ignoring case. Otherwise it returns the raw text
     * untrimmed, and the caller trims it.
     */
    fun getWhatsappNumber(): String {
        var result = ""
        val m5: MaterialEditText = viewProfile.findViewById(R.id.profile_social_whatsapp)
        val num = m5.text.toString()
        if (!num.equals(PrefixUtil.getInstanceLazy().getPrefix(), ignoreCase = true)) {
            result = num
        }
        return result

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        // The toolbar is created before the layout is inflated. Without mainActivity there is no
        // toolbar and no help button.
        val toolbar: ViewGroup? = mainActivity?.createToolbar(R.string.fragment_profile_title, true)
        mainActivity?.setTabPosition(MainMenuAdapter.profileType)

        viewProfile = inflater.inflate(R.layout.fragment_profile, container, false)
        presenter = ProfilePresenter(this)


        val rightButton: ImageButton? = toolbar?.findViewById(R.id.rightButton)
        rightButton?.visibility = View.VISIBLE
        rightButton?.setImageResource(R.drawable.ic_live_help)
        // Opens the help page in an external viewer with ACTION_VIEW.
        rightButton?.setOnClickListener {

            val url =
                "https://help.example/profile"
            val source = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(source)
        }







        return viewProfile
    }

    override fun onPause() {
        super.onPause()

        val activity = activity

        // Only MainActivity offers hideKeyboard. When the host is MainActivity2, the keyboard is
        // left as it is.
        if (activity is MainActivity)
            activity.hideKeyboard()
    }

    /**
     * No-op. onProfileLoaded still calls it with false.
     */
    override fun onEnabledChanged(state: Boolean) {
    }

    /**
     * A non-empty link shows the registration title, the description and the link. A null or empty
     * link shows the sign-in title and the fixed sign-in address, and hides the description. The
     * card is visible in both cases.
     */
    override fun onStatusChanged(sLink: String?) {

        if ((sLink != null) && (!sLink.isEmpty())) {
            val fastReg = viewProfile.findViewById<CardView>(R.id.other_fast_ssilka)
            fastReg.visibility = View.VISIBLE
            val containerFast = viewProfile.findViewById<TextView>(R.id.txtv_description_fastreg)
            containerFast.visibility = View.VISIBLE

            viewProfile.findViewById<TextView>(R.id.url_fastreg).text = sLink
            viewProfile.findViewById<TextView>(R.id.txtv_title_fastreg)
                .setText(R.string.other_card_reg_title)

        } else {
            val fastReg = viewProfile.findViewById<CardView>(R.id.other_fast_ssilka)
            fastReg.visibility = View.VISIBLE
            val containerFast = viewProfile.findViewById<TextView>(R.id.txtv_description_fastreg)
            containerFast.visibility = View.GONE
            viewProfile.findViewById<TextView>(R.id.txtv_title_fastreg)
                .setText(R.string.signin_in_onlinevizitka_url)
            viewProfile.findViewById<TextView>(R.id.url_fastreg).setText("https://cards.example/signin/")
        }


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts the load. The results arrive in onProfileLoaded, which fills the views.
        presenter.loadProfile()


        // Returning true consumes the long press, so the text view's default long-press handling
        // does not run.
        viewProfile.findViewById<TextView>(R.id.promotion_url).setOnLongClickListener {
            true
        }

        val cCompany: MutableList<MaterialEditText> = ArrayList()

        cCompany.add(requireView().findViewById(R.id.profile_company))

        cCompany.add(requireView().findViewById(R.id.profile_description))

        cCompany.add(requireView().findViewById(R.id.profile_site))

        cCompany.add(requireView().findViewById(R.id.profile_phone))

        cCompany.add(requireView().findViewById(R.id.profile_name))

        val cWhatsapp: MutableList<MaterialEditText> = ArrayList()
        cWhatsapp.add(requireView().findViewById(R.id.profile_social_whatsapp))

        cWhatsapp.add(requireView().findViewById(R.id.profile_social_viber))


        // Builds the link from the base string and the trimmed card url. It copies the link to the
        // clipboard and then opens a share chooser with it.
        requireView().findViewById<ImageButton>(R.id.url_share).setOnClickListener { it ->
            val shareStr = viewProfile.context.getString(R.string.share_url)
            val promotionIntent = Intent(Intent.ACTION_SEND)
            promotionIntent.data = Uri.parse("mailto:")
            promotionIntent.type = "text/plain"

            val link = viewProfile.context.getString(R.string.promotion_url_base) + profile.getUrl()?.trim()
            promotionIntent.putExtra(Intent.EXTRA_TEXT, link)
            val clipboard =
                (it.context.getSystemService(Context.CLIPBOARD_SERVICE)) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText("text", link)
            clipboard.primaryClip = clip
            startActivity(Intent.createChooser(promotionIntent, shareStr))
            it.context.toast(R.string.url_coped)

        }


        requireView().findViewById<ImageButton>(R.id.url_edit).setOnClickListener {
            mainActivity?.showFragment(
                ProfileUrlChangeFragment.newInstance(
                    mainActivity
                ), ProfileUrlChangeFragment.Factory.getTag(), true
            )
        }



        // Reads the fields with WhatsApp kept raw and saves locally before leaving, so the edits
        // survive the screen change. The bundle carries every field under the keys that
        // onActivityResult reads back. The target request code routes the social screen's result
        // to this fragment.
        requireView().findViewById<CardView>(R.id.other_social_card).setOnClickListener {
            readFieldsIntoProfile()

            presenter.saveProfileLocally(profile)

            fragmentManager?.let { manager ->

                val f = ProfileSocialFragment.newInstance(mainActivity, profile)
                val b = Bundle()
                b.putString("id", profile.cardId)
                b.putString("description", profile.description)
                b.putString("company", profile.company)
                b.putString("phone", profile.phone)
                b.putString("site", profile.site)
                b.putString("viber", profile.viber)
                b.putString("whatsapp", profile.whatsapp)
                b.putString("url", profile.url)

                b.putString("name", profile.name)
                b.putString("vk", profile.vk)
                b.putString("fb", profile.facebook)
                b.putString("twitter", profile.twitter)
                b.putString("instagram", profile.instagram)
                b.putString("telegram", profile.telegram)
                b.putString("skype", profile.skype)
                b.putString("email", profile.email)
                b.putString("ok", profile.ok)
                b.putString("youtube", profile.youtube)
                b.putString("appstore", profile.appstore)
                b.putString("googleplay", profile.googlePlay)
                b.putString("location", profile.location)
                f.setTargetFragment(this, socialRequestCode)


                f.arguments = b

                val transaction: FragmentTransaction = manager.beginTransaction()
                // Replaces the container but keeps this fragment on the back stack, so pressing
                // back returns here.
                transaction.replace(R.id.fragment_container, f, ProfileFragment.getTag())
                transaction.addToBackStack(ProfileFragment.getTag())
                transaction.commit()
            }
        }
        // readProfileFromViews updates profile before validation runs. A rejected save therefore
        // still leaves the edited values in profile and may set profileChanged.
        requireView().findViewById<Button>(R.id.btn_save_profile).setOnClickListener { b ->

            val p = readProfileFromViews()


            if (!isBasicDataFilled(profile)) {
                AlertDialog.Builder(view.context).apply {
                    setTitle(getString(R.string.you_profile_data))
                    setMessage(getString(R.string.error_required_fields))
                    setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                }.show()

                return@setOnClickListener
            }



            val siteText = p.site?.trim()

            // A blank site is allowed. A non-blank site needs a dot and no spaces: "example" and
            // "my site.com" are rejected, and "site.com" passes.
            if ((siteText != null) && (!siteText.isBlank())) {

                if (!siteText.contains(".") || siteText.contains(" ")) {

                    AlertDialog.Builder(view.context).apply {
                        setTitle(getString(R.string.error))
                        setMessage(getString(R.string.error_site_fields_error))
                        setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                    }.show()

                    return@setOnClickListener
                }
            }

            // Grey colour and the in-progress label. onProfileSaved sets the label and colour
            // back.
            b.setBackgroundColor(resources.getColor(R.color.material_blue_grey_800))
            requireView().findViewById<Button>(R.id.btn_save_profile).setText(R.string.btn_profile_save_process)

            savePresenter()


            // Runs on every valid save, before the presenter result is known.
            PatternUtil.getInstanceLazy().createCashBackPattern(profile)


            // The trial request goes out only while the stored flag is false and the extra option
            // is available. This branch does not set the flag itself. If the option is missing,
            // the flag is set so later saves skip this block.
            if (!PrefHelper.getInstance()
                    .getBoolean(PrefHelper.Key.KEY_USER_HAS_REQUEST_TEST_MAXIMUM_TARIF)
            ) {
                if (SendLimitChecker.hasExtraOption()) {
                    ApiClient.getInstance().createTrialDevice()
                        .subscribe(
                            { },
                            { it.printStackTrace() }
                        )
                } else {
                    PrefHelper.getInstance()
                        .setBooleanValue(PrefHelper.Key.KEY_USER_HAS_REQUEST_TEST_MAXIMUM_TARIF, true)
                    AppLog.logger.error(
                        "TestActivateMT",
                        " - Активация дополнительного тестового периода уже была - "
                    )
                }
            } else AppLog.logger.error("TestActivateMT", " - запрос на дополнительный тест уже был - ")


        }
        // Flips the stored promotion preference and the switch together. updateUrlStatus gets the
        // opposite of the new state: turning promotion off passes true, and turning it on passes
        // the old value, false.
        requireView().findViewById<SwitchCompat>(R.id.switchPromotion).setOnClickListener { button ->

            val isPromotion = PrefHelper.getInstance().isPromotion()
            if (isPromotion) {

                PrefHelper.getInstance().setPromotion(false)


                val btn = requireView().findViewById<SwitchCompat>(R.id.switchPromotion)
                btn.isChecked = false
                presenter.updateUrlStatus(true)
            } else {
                PrefHelper.getInstance().setPromotion(true)

                val btn = requireView().findViewById<SwitchCompat>(R.id.switchPromotion)
                btn.isChecked = true
                presenter.updateUrlStatus(isPromotion)
            }

        }


    }


    /**
     * A generic error dialog. OK retries the save with the current view contents.
     */
    override fun onErrorChanged(string: String) {
        activity?.alert {
            message(R.string.error)
            positiveButton(R.string.ok) { savePresenter() }
        }?.show()
    }


    /**
     * Replaces profile and fills the views. While first generation is incomplete, it creates the
     * VCF, shows an alert whose button runs generatePatternsIfNeeded, and fetches auto-reply and
     * blacklist data before calling createAutoReply. Otherwise it only creates the VCF and shows
     * an alert when the migration preference is set.
     */
    override fun onProfileLoaded(profile: BusinessCard) {
        this.onEnabledChanged(false)


        this.profile = profile


        fillFields()



        if (!PrefHelper.getInstance().isFirstGenPatternsComplete) {
            val request = ContactVcfHelper(context!!)
            request.generateVcf(true)
                ?.subscribe({ q ->

                    context?.runOnUiThread {
                        // Shows both parts of the pair that generateVcf emits.
                        longToast("Profile ID = " + q.first + " Url = " + q.second)

                    }
                    AppLog.logger.error(ProfileFragment.getTag(), " - Создание  VCF файла it = " + q.first + " - ")
                }, { er ->
                    er.printStackTrace()


                })





            activity?.alert {
                positiveButton(R.string.btn_generate) { generatePatternsIfNeeded() }
            }?.show()

            // createAutoReply checks the first-generation flag again when the fetch finishes. If
            // generation has completed by then, it does nothing.
            BlackListSyncManager().fetchAutoReplyAndBlackNumbers().observeOn(AndroidSchedulers.mainThread()).subscribe(
                { createAutoReply() },
                { it.printStackTrace() }
            )

        } else if (PrefHelper.getInstance().isMigrationUpdateAfterProfile()) {
            val request = ContactVcfHelper(context!!)
            request.generateVcf(true)
                ?.subscribe({ q ->

                    context?.runOnUiThread {
                        longToast("Profile ID = " + q.first + " Url = " + q.second)

                    }
                    AppLog.logger.error(ProfileFragment.getTag(), " - Создание  VCF файла it = " + q.first + " - ")
                }, { er ->
                    er.printStackTrace()


                })

            activity?.alert {
                positiveButton(R.string.ok) { fillFields() }
            }?.show()
        }
    }

    /**
     * Runs after the presenter saves. It refreshes the views and restores the button. It then
     * creates the VCF and calls createAutoReply, requests the tutorial, stores a status text and,
     * if needed, sends the card request.
     */
    override fun onProfileSaved(profile: BusinessCard) {
        this.profile = profile

        fillFields()

        activity?.longToast(getString(R.string.profile_saved))
        val saveButton = requireView().findViewById<Button>(R.id.btn_save_profile)
        saveButton.setText(context?.getString(R.string.btn_generate))
        saveButton.setBackgroundColor(resources.getColor(R.color.blueSwitch))



        val request = ContactVcfHelper(context!!)
        request.generateVcf(true)
            ?.subscribe({ q ->

                context?.runOnUiThread {
                    longToast("Profile ID = " + q.first + " Url = " + q.second)

                }
                AppLog.logger.error(ProfileFragment.getTag(), " - Создание  VCF файла it = " + q.first + " - ")
            }, { er ->
                er.printStackTrace()


            })


        createAutoReply()


        // The tutorial flag is only read for the log here and is never set in this method.
        val isFirstGenCompleted = PrefHelper.getInstance().isFirstGenPatternsComplete
        val isWhatSent = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_WHATUTORIAL_REQUESTED)
        // A human-readable status trail. Every branch below appends to it, and the result is
        // stored in preferences at the end.
        var stext = ""
        stext += "Профиль сохранен: " + (if (isFirstGenCompleted) "Да" else "Нет")
        stext += "\nТуториал был запрошен ранее: " + (if (!isWhatSent) "Нет" else "Да")

        AppLog.logger.error(
            "TAG_GET_TUTORIAL_WHA",
            " - isFirstGenCompleted = " + isFirstGenCompleted + " - туториал уже отправлялся = " + isWhatSent + " - "
        )




        // The tutorial is only requested after first generation. The number is the WhatsApp value,
        // or the phone when that is empty: WhatsApp "" with phone "123" gives "123".
        if (isFirstGenCompleted) {
            val number: String?


            if (!profile.getWhatsapp().isNullOrEmpty()) {

                stext += "\nПрофиль WhatsApp: " + profile.getWhatsapp()

                number = profile.getWhatsapp()

            } else {
                stext += "\nПрофиль WhatsApp ПУСТ: " + profile.phone

                number = profile.phone
            }

            stext += "\nНомер с профиля: " + number



            if (!number.isNullOrEmpty()) {

                val language = Locale.getDefault().language.let {
                    it ?: "en"
                }

                // With language "en" the text becomes "@@@@tutorial_en,tutorial2_en,tutorial3_en".
                var tutorialText = "@@@@tutorial_" + language

                tutorialText += ",tutorial2_" + language

                tutorialText += ",tutorial3_" + language

                AppLog.logger.error(
                    "TAG_GET_TUTORIAL_WHA",
                    " - req tutorial - number = " + number + " - stext = " + tutorialText
                )

                // The normalized number only decides whether to send. The request itself carries
                // the raw number.
                val n = PrefixUtil.getInstanceLazy().normalizeNumber(number)
                if (n.length > 0) {

                    stext += "\nИтоговый номер: " + n


                    stext += "\nТекст шаблона: " + tutorialText



                    val deviceId = PrefHelper.getInstance().supportDevId
                    // Not awaited: a failure is only printed, and nothing here records that the
                    // request was sent.
                    ApiClient.getInstance().sendTutorials(deviceId, number, tutorialText)
                        .subscribe(
                            { },
                            { it.printStackTrace() }
                        )
                } else {
                    AppLog.logger.error(
                        "TAG_GET_TUTORIAL_WHA",
                        " - Номер не обнаружен - "
                    )
                    stext += "\nНомер после обработки: ПУСТ = " + n


                }
            } else {
                stext += "\nНОМЕР НЕ ЗАДАН"


            }


        } else {
            stext += "\nПрофиль не заполнен"


        }

        PrefHelper.getInstance()
            .setStringValue(PrefHelper.Key.KEY_STATUS_REQ_TUTORIAL_LOG, stext)

        // The preference defaults to true when unset, so the card request goes out on the first
        // save. After that it goes out when the preference is true or when the phone or WhatsApp
        // changed.
        if (PrefHelper.getInstance()
                .getBooleanDefaultTrue(PrefHelper.Key.KEY_NEED_SEND_FOR_CREATE_CARD_CLIENT_INAMO) or profileChanged
        ) {
            context?.let { AdditionalWorkUtil.sendCreateCardRequest(profile, it) }
        } else AppLog.logger.error("AdditionalWorkUtil", " - создание карточки клиента не требуется - ")
        // Cleared after every save, so a change only triggers one request.
        profileChanged = false
    }


    /**
     * isProfileEmpty returns false when every field is blank, so the hint only appears for an
     * entirely blank profile, and only when the edit-start flag is set.
     */
    override fun onRefresh() {

        val flag = PrefHelper.getInstance().isProfileEditStart()
        if (!isProfileEmpty(profile) && flag) {
            showEditHint()
        }


    }


}
