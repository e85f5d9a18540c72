/*
 * Shows auto-reply rules in a vertical list and passes the list's events on to a presenter and a
 * tools callback. `create` sets the activity, presenter and tools callback as fields, and
 * `onCreate` fills any that are missing from the host activity and parent fragment. `onCreate`
 * then builds the adapter once, with the subscription and tariff flags it reads from
 * `SendLimitChecker`. The adapter reports back through the `AutoReplyListView` methods here: a tap
 * opens the editor, a finished load hands the adapter to the tools, and an empty list, a missing
 * variant or a files check drive the presenter. A scroll listener hides the search view after
 * enough downward scrolling and shows it again when the first row comes back into view.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyInstrumentsCallback
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyListAdapter
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.CreateEditAutoReplyFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.SendLimitChecker
import org.jetbrains.anko.AlertDialogBuilder

class AutoReplyTabAllFragment : Fragment(), AutoReplyListAdapter.AutoReplyListView {

    lateinit var rcclvMsgAutoReply: RecyclerView

    /**
     * Downward scroll distance, in pixels, that must be passed before the search view is hidden.
     */
    private val threshold = 100
    /**
     * Distance built up since the last hide. It is reset when hiding and when the top of the list
     * shows the view again.
     */
    private var scrollOffset = 0
    /**
     * Tracks what this fragment last asked the tools callback to do; it also decides which scroll
     * direction is counted.
     */
    private var searchViewVisible = true

    /**
     * Opens the editor on a tap; when it is null, taps do nothing.
     */
    private var mainActivity: MainActivity2? = null

    var instruments: AutoReplyInstrumentsCallback? = null

    private var presenter: MultilevelStepCallbacks? = null
    private var dialog: AlertDialogBuilder? = null
    private var adapter: AutoReplyListAdapter? = null

    private var viewFrg: View? = null

    companion object {
        /**
         * The values live in fields, not in arguments, so a fragment the system recreates starts
         * with them null and relies on onCreate to fill them in.
         */
        fun create(
            mainActivity: MainActivity2?,
            presenter: MultilevelStepCallbacks?,
            instruments: AutoReplyInstrumentsCallback?): AutoReplyTabAllFragment {
            val fragment = AutoReplyTabAllFragment()
            fragment.mainActivity = mainActivity
            fragment.presenter = presenter
            fragment.instruments = instruments
            return fragment
        }
    }

    /**
     * When the list reports files, the presenter steps back instead of reloading the adapter.
     */
    override fun onFilesChecked() {
        presenter?.onBackStep()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes these from its host and its parent.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
        if (presenter == null) presenter = parentFragment as? MultilevelStepCallbacks
        if (instruments == null) instruments = parentFragment as? AutoReplyInstrumentsCallback
        val checker = SendLimitChecker
        // The adapter is built per fragment instance, not per view, so it keeps its data when the
        // view is recreated; both flags are read only at this point.
        adapter = AutoReplyListAdapter(this, checker.hasActiveSubscription(), checker.isTariffActive())
        adapter?.firstLoad()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        viewFrg = inflater.inflate(R.layout.fragment_auto_reply_tab_all, container, false)

        // Assigns the lateinit list, so onMessageCollapsed must not run before this view exists.
        rcclvMsgAutoReply = viewFrg!!.findViewById(R.id.rcclv_autoreply_tab_all)

        var loading = viewFrg!!.findViewById<ProgressBar>(R.id.autoreply_tab_all_progress_bar)
        rcclvMsgAutoReply!!.setLayoutManager(LinearLayoutManager(context))
        // The same adapter from onCreate is attached each time the view is created.
        rcclvMsgAutoReply!!.setAdapter(adapter)

        adapter?.firstLoad()


        rcclvMsgAutoReply!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                recyclerView.getLayoutManager()!!.getItemCount()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast relies on the LinearLayoutManager set above.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // Showing also resets the offset, so the next hide needs a fresh run of more than
                // 100 pixels.
                if (visibleItemPosition == 0) { // At the top absolutely, show searchView.
                    if (!searchViewVisible) {
                        instruments?.showSearchView()
                        AppLog.logger.e("TestScroll", " - fShowSearchView off - ")
                        searchViewVisible = true
                        scrollOffset = 0
                    }
                } else if (scrollOffset > threshold && searchViewVisible) { // Downs scrolled more than threshold, searchView is visible so hide it.
                    instruments?.hideSearchView()
                    AppLog.logger.e("TestScroll", " - fHideSearchView - ")
                    searchViewVisible = false
                    scrollOffset = 0
                } else if (scrollOffset < -500 && !searchViewVisible) {
                    AppLog.logger.e("TestScroll", " - fShowSearchView 2 off - ")
                }
                // Accumulate only the scroll distance that moves toward toggling the search view.
                if (searchViewVisible && dy > 0 || !searchViewVisible && dy < 0) {
                    scrollOffset += dy
                }
            }
        })
        return viewFrg
    }

    override fun onPause() {
        super.onPause()
        AppLog.logger.e("TestDestroi", " - onPause - ")
        dialog?.dismiss()
    }

    /**
     * The rule that was tapped is passed to the create/edit screen, which the host activity shows.
     */
    override fun onItemClick(item: AutoReplyRule2) {
        val ma = mainActivity
        if (ma != null) {
            ma.showFragment(CreateEditAutoReplyFragment.create(ma, false, item),
                CreateEditAutoReplyFragment.getFragmentTag(), true)
        }
    }

    /**
     * Gives the tools callback the adapter once its data is in, so the tools act on this list.
     */
    override fun onLoaded() {
        instruments?.setSpecUtils(adapter)
    }

    /**
     * Scrolls so that the collapsed row stays in view.
     */
    override fun onMessageCollapsed(position: Int) {
        rcclvMsgAutoReply!!.scrollToPosition(position)
    }

    /**
     * An empty rule list ends the step through the presenter.
     */
    override fun onEmptyList() {
        presenter?.onFinish()
    }

    /**
     * When there are no variants, the presenter is asked to retry.
     */
    override fun onNoVariants() {
        presenter?.retry()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
