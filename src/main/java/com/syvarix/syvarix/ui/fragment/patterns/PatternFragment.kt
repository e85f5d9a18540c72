/*
 * Shows one page of patterns filtered by call type and pattern type, with a title chosen by the
 * call type. With a host MainActivity2 it lists patterns through a PatternsAdapter wired to a
 * PatternFragmentPresenter, whose callbacks open EditPatternFragment on the host; without one it
 * shows a SelectPatternsAdapter that receives selectedId. newInstance sets the fields directly and
 * mirrors them into arguments, which onCreate reads back so a recreated page keeps them.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.PatternsAdapter
import com.syvarix.syvarix.adapter.SelectPatternsAdapter
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.PatternUtil

class PatternFragment : Fragment(), PatternSelectionListener {

    private var activity: MainActivity2? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var presenter: PatternFragmentPresenter? = null
    private var patternType = PatternUtil.PatternType.smsType
    private var callType = 1
    /**
     * Null means no pattern is preselected.
     */
    private var selectedId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page that the system recreates reads its values from the arguments and its host.
        arguments?.let {
            patternType = it.getInt("patternType", patternType)
            callType = it.getInt("callType", callType)
            // selectedId is written to the bundle only when non-null, so containsKey tells a
            // missing value from a real one; the getInt defaults above keep the current field
            // value when a key is absent.
            if (it.containsKey("selectedId")) selectedId = it.getInt("selectedId")
        }
        if (activity == null) activity = getActivity() as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pattern, container, false)

        presenter = PatternFragmentPresenter(this)
        // Because onCreate falls back to the hosting activity, the select adapter is used only
        // when no MainActivity2 was passed and the hosting activity is not one either.
        adapter = if (activity != null) {
            PatternsAdapter(presenter!!, callType, patternType)
        } else {
            SelectPatternsAdapter(callType, patternType, selectedId)
        }
        view.findViewById<RecyclerView>(R.id.patterns_list).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.patterns_list).adapter = adapter

        val typeTitle = view.findViewById<TextView>(R.id.type_title)
        // Maps the call type to a title, e.g. 3 gives inc_call_n and CallLogItem.code gives
        // out_call_p; any other value leaves the title blank.
        typeTitle.text = when{
            callType == 1-> getString(R.string.inc_call_p)
            callType == 3-> getString(R.string.inc_call_n)
            callType == 2-> getString(R.string.out_call_n)
            callType == CallLogItem.code-> getString(R.string.out_call_p)
            else-> ""
        }

        return  view
    }

    override fun onLoadingChanged(doHide: Boolean) {
        // Hides the need_patterns message when doHide is true and shows it otherwise; it reads the
        // fragment's view, so it expects to be called while that view exists.
        view!!.findViewById<TextView>(R.id.need_patterns).visibility = if (doHide) View.GONE else View.VISIBLE
    }

    override fun onPatternClicked(pattern: SmsPattern) {
        //open coping
        val copy = PatternUtil.instance.copyPattern(pattern)
        // Reached through the presenter's duplicatePattern: the editor gets a copy with
        // sidPatternIntegra blanked, whereas onPatternAdded passes the pattern itself.
        copy.sidPatternIntegra = ""
        activity?.showFragment(
                EditPatternFragment.newInstance(activity, copy),
                EditPatternFragment.TAG,
                true )
    }

    override fun onPatternAdded(pattern: SmsPattern) {
        activity?.showFragment(
                EditPatternFragment.newInstance(activity, pattern),
                EditPatternFragment.TAG,
                true )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(_activity: MainActivity2?, _callType: Int,
                        _patternType: Int, _selectedId: Int?): PatternFragment {
            val fragment = PatternFragment()
            fragment.activity = _activity
            fragment.callType = _callType
            fragment.selectedId = _selectedId
            fragment.patternType = _patternType
            fragment.arguments = Bundle().apply {
                putInt("patternType", _patternType)
                putInt("callType", _callType)
                _selectedId?.let { putInt("selectedId", it) }
            }
            return fragment
        }
    }
}
