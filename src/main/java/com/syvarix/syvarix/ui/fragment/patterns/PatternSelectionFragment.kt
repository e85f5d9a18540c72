/*
 * Shows a menu of three pattern categories (SMS, WhatsApp, cashback) plus a toolbar button that
 * reloads every pattern from the server. Each card opens its category screen only once PrefHelper
 * reports first-generation patterns complete. Until then the card raises a dialog that leads to
 * the profile screen. Red alert badges on the SMS and WhatsApp cards are recomputed in
 * onCreateView and again in onResume, and the stored subscription is disposed in onDestroy. The
 * reload button chains three PatternUtil calls (fetch, clear, validate) and reports the outcome
 * with a toast.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PatternUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.net.HttpURLConnection
import java.net.UnknownHostException

import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class PatternSelectionFragment : Fragment(){
    /**
     * Holds the subscription from the most recent refreshPatternBadges call, so onDestroy can
     * dispose it.
     */
    private var subscription: Disposable? = null
    private var rightButton: ImageButton? = null
    private var navigator: MainActivity2? = null
    /**
     * Kept so that showUpdateProfile can dismiss an earlier dialog before building a new one,
     * which keeps prompts from stacking.
     */
    private var updateDialog: AlertDialogBuilder? = null

    companion object {
        const val TAG = "PatternSelectionFragment"
        val tag: String
            get() = TAG

        /**
         * The navigator is set on the instance rather than put in arguments, so a fragment
         * recreated by the system starts with null here and onCreateView falls back to casting the
         * hosting activity.
         */
        fun newInstance(navigator: MainActivity2?): PatternSelectionFragment {
            val fragment =
                PatternSelectionFragment()
            fragment.navigator = navigator
            return fragment
        }
    }
    private fun refreshPatternBadges(){
        if (PrefHelper.instance.isFirstGenPatternsComplete()){
            // Only default patterns count. A category's badge is shown when it has no default
            // pattern. For example, one default SMS pattern and no WhatsApp ones gives an SMS
            // badge of GONE and a WhatsApp badge of VISIBLE.
            subscription = PatternUtil.instance.loadAllPatterns()
                .map{ it.filter {it.isDefaultPattern} }
                .subscribe( {
                    // The view may already be gone when the result arrives; the safe call then
                    // skips the update.
                    view?.findViewById<ImageView>(R.id.smsPatternsAlert)?.apply {
                        visibility = if (it
                                .filter { it.category == PatternUtil.PatternType.smsType }
                                .isEmpty())
                            View.VISIBLE else View.GONE
                    }
                    view?.findViewById<ImageView>(R.id.whatsAppPatternsAlert)?.apply {
                        visibility = if (it
                                .filter { it.category == PatternUtil.PatternType.whatsAppType }
                                .isEmpty())
                            View.VISIBLE else View.GONE
                    }
                }, {
                    it?.printStackTrace()
                    ErrorReporter.logError(PatternSelectionFragment.tag, it)
                })
        } else {
            view?.findViewById<ImageView>(R.id.smsPatternsAlert)?.apply {
                visibility = View.VISIBLE
            }
            view?.findViewById<ImageView>(R.id.whatsAppPatternsAlert)?.apply {
                visibility = View.VISIBLE
            }
            showUpdateProfile()
        }
    }

    private fun showUpdateProfile() {
        // Closes any dialog still open from an earlier call, for example when a card is tapped
        // repeatedly.
        updateDialog?.dismiss()
        updateDialog = context?.alert {
            message(getString(R.string.first_gen_pattern_dialog_from_category))
            positiveButton(getString(R.string.pattern_first_gen_showcase_title)) {
                navigator?.showFragment(ProfileFragment.newInstance(navigator), ProfileFragment.getTag(), false)
                dismiss()
            }
            // The dialog can be dismissed with back or an outside tap, leaving the user on this
            // screen.
            cancellable(true)
            show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pattern_selection, container, false)
        // Covers instances created without newInstance or recreated by the system, where the
        // navigator field is still null.
        if (navigator == null) navigator = activity as? MainActivity2

        // createToolbar returns the toolbar root; its rightButton is reused here as the download
        // action.
        val rootView = navigator?.createToolbar(R.string.choose_pattern_type, true)
        navigator?.setTabPosition(MainMenuAdapter.cashbackType)
        rightButton = rootView?.findViewById(R.id.rightButton)
        rightButton?.visibility = View.VISIBLE
        rightButton?.setImageResource(R.drawable.ic_cloud_download_black_24dp)
        rightButton?.setOnClickListener {
            // These locals are captured by the chain below. The first step fills them, and the
            // second step and the subscriber read them.
            var patterns: List<SmsPattern> = arrayListOf()
            // true when the first request returned no patterns
            var noPatternsFound = true
            // Step one: a non-empty server list is kept (nulls dropped) and stored patterns are
            // cleared. An empty list emits false at once and marks that nothing was found.
            PatternUtil.instance.getAllPatterns().flatMap {
                if (it.size > 0){
                    noPatternsFound = false
                    patterns = it.filterNotNull()
                    return@flatMap PatternUtil.instance.clearAllPatterns()
                } else {
                    noPatternsFound = true
                    return@flatMap Observable.just(false)
                }
            }.flatMap {
                if (it){
                    return@flatMap PatternUtil.instance.validatePatterns(patterns)
                } else {
                    return@flatMap Observable.just(false)
                }
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // True means fetch, clear and validate all succeeded, so an update event is
                    // posted. False is split by noPatternsFound. If the server returned zero
                    // patterns, the "none on server" toast shows. If it returned some but clear or
                    // validate yielded false, the loading-error toast shows instead.
                    if (it){
                        EventBus.instance.postUpdatePatternState()
                        activity?.toast(context?.resources!!.getString(R.string.toast_pattern_upd_complete))
                    } else {
                        if (noPatternsFound){
                            activity?.toast(context?.resources!!.getString(R.string.toast_pattern_non_inserver))
                        } else {
                            activity?.toast(context?.resources!!.getString(R.string.toast_error_loading_pattern_from_server))
                        }
                    }
                }, {
                    // Only HTTP 400 and 404 get a toast. A 404 also triggers PatternUtil cleanup.
                    // Other status codes are just logged below.
                    if (it is HttpException) {
                        when (it.code()) {
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                activity?.toast("HTTP_BAD_REQUEST ")
                            }
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                activity?.toast(R.string.toast_pattern_non_inserver_and_upload)
                                PatternUtil.instance.cleanupPatterns()
                            }
                        }
                    }
                    // Raised when the host name cannot be resolved, which usually means there is
                    // no network, so the internet error toast is shown.
                    if (it is UnknownHostException) {
                        AppLog.logger.error(
                            "GetTamplate",
                            "Error pattern upd UnknownHostException = $it"
                        )
                        activity?.toast(context?.resources!!.getString(R.string.push_call_internet_error))
                    }
                    // Runs for every error, including those already handled above.
                    AppLog.logger.error("GetTamplate", "Error pattern upd = $it")
                })

        }

        val smsCard = view?.findViewById<CardView>(R.id.smsPatternsCard)
        smsCard?.setOnClickListener {
            // All three cards share this gate, so none opens its category until first-generation
            // patterns are complete.
            if (!PrefHelper.instance.isFirstGenPatternsComplete()) {
                showUpdateProfile()
            } else {
                navigator?.showFragment(
                    PatternViewPagerFragment.newInstance(
                        navigator,
                        PatternUtil.PatternType.smsType
                    ),
                    PatternViewPagerFragment.getTag(),
                    true
                )
            }
        }

        val whatsappCard = view?.findViewById<CardView>(R.id.whatsAppPatternsCard)
        whatsappCard?.setOnClickListener {
            if (!PrefHelper.instance.isFirstGenPatternsComplete()) {
                showUpdateProfile()
            } else {
                navigator?.showFragment(
                    PatternViewPagerFragment.newInstance(
                        navigator,
                        PatternUtil.PatternType.whatsAppType
                    ),
                    PatternViewPagerFragment.getTag(),
                    true
                )
            }
        }

        val cashBackCard = view?.findViewById<CardView>(R.id.cashBackPatternsCard)
        // Unlike the other two cards, the cashback card opens its own fragment and has no badge.
        cashBackCard?.setOnClickListener {
            if (!PrefHelper.instance.isFirstGenPatternsComplete()) {
                showUpdateProfile()
            } else {
                navigator?.showFragment(
                    CashBackPatternsFragment.newInstance(navigator),
                    CashBackPatternsFragment.getTag(),
                    true
                )
            }
        }
        // Sets the badges as soon as the view exists. onResume then refreshes them again.
        refreshPatternBadges()

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes only a subscription that exists and is still live.
        if (subscription != null && !subscription!!.isDisposed) {
            subscription?.dispose()
        }
    }

    /**
     * Recomputes the badges each time the screen returns to the foreground, so changes made on
     * other screens show up here.
     */
    override fun onResume() {
        super.onResume()
        refreshPatternBadges()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
