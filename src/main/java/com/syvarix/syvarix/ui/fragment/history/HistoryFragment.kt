/*
 * Shows the history in one list that switches between two adapters. The history adapter is the
 * default and reloads on each resume. The push adapter exists only when the stored country is in a
 * fixed list, and it loads each time its button is tapped. Both adapters receive this fragment as
 * their HistoryView, so they can hide or show the empty-state block or offer premium. The
 * navigator builds the toolbar, selects the tab and opens billing; while it is null, those steps
 * are skipped.
 */
package com.syvarix.syvarix.ui.fragment.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.HistoryAdapter
import com.syvarix.syvarix.adapter.HistoryPushAdapter
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import org.jetbrains.anko.alert

/**
 * navigator is set by newInstance. A fragment the system recreates with the no-arg constructor
 * takes it from its host activity in onCreate.
 */
class HistoryFragment : Fragment(), HistoryView {
    /**
     * Used only through safe calls, so toolbar, tab and billing navigation do nothing while it is
     * null.
     */
    var navigator: MainActivity2? = null
    var historyAdapter: HistoryAdapter? = null
    /**
     * Stays null unless onCreateView finds the country in the allowed list.
     */
    var pushHistoryAdapter: HistoryPushAdapter? = null

    companion object {
        private val TAG = "HistoryFragment"
        fun getLogTag() = TAG
        fun newInstance(navigator: MainActivity2?): HistoryFragment {
            val frag = HistoryFragment()
            frag.navigator = navigator
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (navigator == null) navigator = activity as? MainActivity2
    }

    /**
     * true hides the empty-state block and false shows it. The view is force-unwrapped, so calls
     * must come after onCreateView and before the view is destroyed, or they throw.
     */
    override fun setRefreshing(doHide: Boolean) {
        if (doHide) view!!.findViewById<LinearLayout>(R.id.history_empty_state).visibility = View.GONE
        else view!!.findViewById<LinearLayout>(R.id.history_empty_state).visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        historyAdapter = HistoryAdapter(historyView = this)

        navigator?.createToolbar(R.string.main_menu_history, true)
        navigator?.setTabPosition(MainMenuAdapter.billingType)

        val rootView = inflater.inflate(R.layout.fragment_history, container, false)

        rootView.findViewById<RecyclerView>(R.id.history_list).layoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )

        // Setting default Adapter: History
        rootView.findViewById<RecyclerView>(R.id.history_list).adapter = historyAdapter



        // Button History
        rootView.findViewById<Button>(R.id.history_btn_history)
            .setOnClickListener {
            // Switching back only swaps the adapter; the history data is reloaded in onResume, not
            // here.
            rootView.findViewById<RecyclerView>(R.id.history_list).adapter = historyAdapter

        }

        // Default Button Little History (show it only for some countries)
        val items = mutableListOf("RU", "KZ", "BY", "UA")
        // A missing stored value falls back to "RU", which is in the list, so both buttons show. A
        // value such as "DE" hides both buttons and leaves the list on the history adapter.
        val country = PrefHelper.getInstance().getString2(PrefHelper.Key.COUNTRIES) ?: "RU"

        if (!items.contains(country)) {
            rootView.findViewById<Button>(R.id.history_btn_history).visibility = View.GONE
            rootView.findViewById<Button>(R.id.history_btn_history_push).visibility = View.GONE

        } else {
            pushHistoryAdapter = HistoryPushAdapter(historyView = this)

            // Button Little History
            rootView.findViewById<Button>(R.id.history_btn_history_push)
                .setOnClickListener {
                    rootView.findViewById<RecyclerView>(R.id.history_list).adapter = pushHistoryAdapter
                    // The adapter is attached first and then told to load, so pushes are fetched
                    // again on every tap.
                    pushHistoryAdapter?.loadPushes()
                }

        }


        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Only the history adapter reloads here. onResume follows onCreateView, so the adapter has
        // already been built.
        historyAdapter?.loadMessages()
    }

    override fun showEmptyHistory() {
        // No dialog appears without an attached activity. The positive button closes the dialog
        // and opens billing through the navigator; cancel, back or an outside tap only closes it.
        activity?.let { act ->
            act.alert {
                message(R.string.available_15proc)
                positiveButton(R.string.get_premium) {
                    dismiss()
                    // Billing receives the same navigator.
                    navigator?.showFragment(
                        BillingFragment.newInstance(navigator),
                        BillingFragment.getTag(),
                        false
                    )
                }
                negativeButton(R.string.cancel) {
                    dismiss()
                }
                cancellable(true)
            }.show()
        }
    }
}
