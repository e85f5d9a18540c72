/*
 * Shows multi-level auto-replies in a list and keeps one shared helper pointed at this list's
 * adapter. `onCreate` builds the adapter, starts loading the replies and sets the adapter as the
 * callback of the `MultiReplyUtils` singleton. `onDestroy` clears that callback only if it is
 * still this adapter. `onCreateView` attaches the adapter to a linear list, refreshes it, and adds
 * the same scroll rule used for the rules list: after more than 100 pixels of downward scrolling
 * the search view is hidden, and it is shown again at the first row. Adapter events open a detail
 * screen for a reply, hand the loaded adapter to the tools callback, or scroll to a collapsed row.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyInstrumentsCallback
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.multileveledit.MultiReplyDetailFragment
import com.syvarix.syvarix.utils.AppLog

class MultiLevelReplyFragment : Fragment(), MultiLevelReplyAdapter.ReplyActionListener {

    private lateinit var selectedItem: AutoReplyRule2
    private var adapter: MultiLevelReplyAdapter? = null
    private var rootView: View? = null
    private var mainActivity: MainActivity2? = null
    var instruments: AutoReplyInstrumentsCallback? = null
    /**
     * Size of the upward offset at which the scroll listener writes a log line while the search
     * view is hidden.
     */
    private val limit = 200
    private val threshold = 100
    /**
     * Scroll distance counted since the last hide or show; it is reset by each of them.
     */
    private var scrollOffset = 0
    private var searchViewVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs after the fragment is attached, so a context is expected here; without one
        // this line throws.
        val context = context!!
        // A fragment that the system recreates takes these from its host and its parent.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
        if (instruments == null) instruments = parentFragment as? AutoReplyInstrumentsCallback

        adapter = MultiLevelReplyAdapter(
            context,  this)
        adapter?.loadReplies()

        // Подключаем callback
        val callback = adapter
        // The singleton keeps only one callback, so the fragment created most recently replaces
        // any earlier registration.
        MultiReplyUtils.getInstance().callback = callback
        AppLog.logger.e("MultiReplyUtils", " - AutoReplyMultiLevelsReplyFragment - onCreate - ")

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_auto_reply_multi_levels_reply, container, false)
        // The list is nullable and accessed by safe calls, so if the id is missing the list setup
        // is skipped rather than thrown.
        recyclerView = rootView?.findViewById(R.id.autoreply_multi_rcclv_st3)
        AppLog.logger.e("MultiReplyUtils", " - AutoReplyMultiLevelsReplyFragment - onCreateView - ")

        recyclerView?.setLayoutManager(LinearLayoutManager(context))
        recyclerView?.setAdapter(adapter)
        // The adapter outlives view recreation, so it is refreshed each time a new list is
        // attached to it.
        adapter?.refresh()

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                recyclerView.getLayoutManager()!!.getItemCount()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // Reaching the first row shows the view no matter how large the offset is.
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
                } else if (scrollOffset < -limit && !searchViewVisible) {
                    AppLog.logger.e("TestScroll", " - fShowSearchView 2 off - ")
                }
                // Accumulate only the scroll distance that moves toward toggling the search view.
                if (searchViewVisible && dy > 0 || !searchViewVisible && dy < 0) {
                    scrollOffset += dy
                }
            }
        })
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroy() {
        val utils = MultiReplyUtils.getInstance()
        // The identity check leaves alone a callback that a newer fragment's adapter has already
        // put in place.
        if (utils.callback === adapter) {
            utils.callback = null
        }
        super.onDestroy()
    }

    private var recyclerView: RecyclerView? = null

    /**
     * The tag includes the rule's uuid, so each rule gets its own detail fragment tag.
     */
    override fun onReplyClick(item: AutoReplyRule2) {

        mainActivity?.let {
            it.showFragment(
                MultiReplyDetailFragment.newInstance(it, item),
                MultiReplyDetailFragment.getTag() + item.getUuid(),
                true)
        }

    }

    override fun onDataLoaded() {
            // The adapter is handed over only once its data has loaded.
            adapter?.let { instruments?.setMultilevelCallback(it) }
    }


    /**
     * Keeps the collapsed row visible after it shrinks.
     */
    override fun onCollapse(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    override fun onEmpty() {
    }

    companion object {
        fun create(mainActivity: MainActivity2?,
            autoScroll: Boolean  = true,
            item: AutoReplyRule2? = null,
            instruments: AutoReplyInstrumentsCallback? = null
        ): MultiLevelReplyFragment {


            val fragment = MultiLevelReplyFragment()
            fragment.mainActivity = mainActivity
            // A null item is replaced by a new blank rule, so the lateinit field is always set
            // after create.
            fragment.selectedItem = item ?: AutoReplyRule2()
            fragment.setAutoScroll(autoScroll)
            fragment.instruments = instruments
            return fragment
        }
    }

    fun setAutoScroll(autoScroll: Boolean) {
    }
}
