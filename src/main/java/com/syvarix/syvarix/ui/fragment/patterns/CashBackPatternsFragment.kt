/*
 * Shows the cashback pattern list in a vertical RecyclerView, with a PatternsAdapter that reports
 * taps through a PatternFragmentPresenter back to this fragment's PatternSelectionListener
 * callbacks. A tap on an existing pattern and an add request both end in openEditPattern, which
 * asks the host activity to show an EditPatternFragment; a tapped pattern is copied first.
 * onCreateView also sets the host's toolbar title and tab position, so the host must be known by
 * then, which onCreate makes sure of.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.adapter.PatternsAdapter
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.PatternUtil

/**
 * Reached only through newInstance, which stores the host activity in a field. If the system
 * recreates this fragment, onCreate takes it from the host activity.
 */
class CashBackPatternsFragment : Fragment(), PatternSelectionListener {

    private var activity: MainActivity2? = null
    private var rootView: View? = null

    private var adapter: PatternsAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var addButton: FloatingActionButton? = null
    private var presenter: PatternFragmentPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (activity == null) activity = getActivity() as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_cash_back_patterns, container, false)

        // The presenter holds this fragment as its listener, so it has to exist before the adapter
        // that is built from it.
        presenter = PatternFragmentPresenter(this)

        adapter = PatternsAdapter(presenter!!,0, PatternUtil.PatternType.outgoingAnsweredType, true)


        addButton = rootView?.findViewById<FloatingActionButton>(R.id.frg_ptrns_cashbacks_addnew)
        // The layout's add button stays hidden on this screen; new patterns reach the editor only
        // through onPatternAdded.
        addButton?.visibility = View.GONE

        recyclerView = rootView?.findViewById<RecyclerView>(R.id.frg_ptrns_cashbacks_rcclv)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter

        setupActivityState()

        return rootView
    }

    private fun setupActivityState() {
        activity?.createToolbar(R.string.pattern_category_CASHBACK, false)
        activity?.setTabPosition(MainMenuAdapter.cashbackType)
    }

    override fun onPatternClicked(pattern: SmsPattern) {
        //open coping
        val copy = PatternUtil.instance.copyPattern(pattern)
        // The edit screen gets an independent copy whose sidPatternIntegra is blanked, so the
        // source pattern's value for that field is not carried over.
        copy.sidPatternIntegra = ""

        openEditPattern(copy)
    }

    override fun onPatternAdded(pattern: SmsPattern) {
        openEditPattern(pattern)
    }

    /**
     * Empty-state notifications from the presenter are ignored on this screen.
     */
    override fun onLoadingChanged(doHide: Boolean) {}

    private fun openEditPattern(pattern: SmsPattern) {
        activity?.showFragment(
                EditPatternFragment.newInstance(activity, pattern, true)
                , EditPatternFragment.TAG, true)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private val TAG = "CashBackPatternsFragment"

        fun newInstance(_activity: MainActivity2?): CashBackPatternsFragment {
            val fragment = CashBackPatternsFragment()
            fragment.activity = _activity
            return fragment
        }

        /**
         * Exposes the private TAG through the companion as CashBackPatternsFragment.getTag(),
         * which does not clash with the instance getTag() inherited from Fragment.
         */
        fun getTag(): String {
            return TAG
        }
    }
}
