/*
 * Hosts four PatternFragment pages, one per call type, in a ViewPager with a TabLayout. All pages
 * share this fragment's pattern type, preselected id and host. titles and callTypes are parallel
 * lists built in onCreateView, and both PatternPagerAdapter and the tab loop index them by
 * position. Like the pages, it keeps its constructor values in arguments for recreation and falls
 * back to the hosting activity. With a host it also sets the toolbar and wires the add button,
 * which opens EditPatternFragment for a new pattern of the visible page's call type.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.PatternUtil
import external.android.adapter.helper.PageListener

class PatternViewPagerFragment : Fragment() {

    private var titles: List<String> = listOf()
    private var callTypes: List<Int> = listOf()
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    private var activity: MainActivity2? = null
    private var selectedId: Int? = null
    var pageListener: PageListener? = null
    private var patternType = PatternUtil.PatternType.smsType
    private var callType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates reads its values from the arguments and its host.
        arguments?.let {
            patternType = it.getInt("patternType", patternType)
            callType = it.getInt("callType", callType)
            if (it.containsKey("selectedId")) selectedId = it.getInt("selectedId")
        }
        if (activity == null) activity = getActivity() as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_pattern_viewpager, container, false)

        titles = listOf(
                getString(R.string.inc_call_p),
                getString(R.string.inc_call_n),
                getString(R.string.out_call_p),
                getString(R.string.out_call_n))
        // Same order as titles; position 2, for example, is CallLogItem.code with the out_call_p
        // title.
        callTypes = listOf(1, 3, CallLogItem.code, 2)

        tabLayout = rootView?.findViewById(R.id.tab_layout)
        viewPager = rootView?.findViewById(R.id.view_pager)


        // A limit equal to the page count keeps every page's fragment and view alive while
        // swiping, so no page is rebuilt.
        viewPager?.offscreenPageLimit = callTypes.size

        // Without a host, configureActions is skipped and the add button stays hidden; the pager
        // container gets a white background instead.
        if (activity == null) {
            rootView?.findViewById<FrameLayout>(R.id.view_pager_container)?.setBackgroundResource(R.color.colorWhite)
            rootView?.findViewById<Button>(R.id.btn_add_pattern)?.visibility = View.GONE
        }

        val pagerAdapter = PatternPagerAdapter()
        viewPager?.adapter = pagerAdapter
        // Opens on the page for the requested call type, e.g. callType 2 selects index 3; a type
        // outside callTypes gives -1, which ViewPager clamps to the first page.
        viewPager?.currentItem = callTypes.indexOf(callType)
        // setupWithViewPager creates one tab per adapter page, so it must run before the loop
        // below, which looks the tabs up with getTabAt.
        tabLayout?.setupWithViewPager(viewPager)

        for (i in callTypes.indices) {
            val callType = callTypes[i]

            val ll = inflater.inflate(R.layout.custom_tab, null) as LinearLayout
            val img = ll.findViewById<ImageView>(R.id.tab_icon)
            val text = ll.findViewById<TextView>(R.id.tab_title)

            // Each of the four call types gets its own icon and short tab title, replacing the
            // default text tab.
            when {
                callType == 1 -> {
                    img.setImageResource(R.drawable.ic_viewpager_in)
                    text.text = getString(R.string.fragment_pattern_viewpager_tab_title_inc)
                }
                callType == 3 -> {
                    img.setImageResource(R.drawable.ic_viewpager_in_miss)
                    text.text = getString(R.string.fragment_pattern_viewpager_tab_title_inc_miss)
                }
                callType == CallLogItem.code -> {
                    img.setImageResource(R.drawable.ic_viewpager_out)
                    text.text = getString(R.string.fragment_pattern_viewpager_tab_title_out)
                }
                callType == 2 -> {
                    img.setImageResource(R.drawable.ic_viewpager_out_miss)
                    text.text = getString(R.string.fragment_pattern_viewpager_tab_title_out_miss)
                }
            }

            tabLayout?.getTabAt(i)?.customView = ll
        }

        return rootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            // This runs here rather than in onCreateView because configureActions reaches the
            // button through the fragment's view, which is set only after onCreateView returns.
            configureActions()
        }
        PrefHelper.getInstance().isFirstGenPatternsComplete()
    }

    private fun configureActions() {
        // The title is the SMS category for smsType and the social category for any other pattern
        // type.
        activity?.createToolbar(
            if (patternType == PatternUtil.PatternType.smsType)
                R.string.pattern_category_SMS
            else
                R.string.pattern_category_SOCIAL
            , false )
        activity?.setTabPosition(MainMenuAdapter.cashbackType)
        view?.findViewById<Button>(R.id.btn_add_pattern)?.visibility = View.VISIBLE
        view!!.findViewById<Button>(R.id.btn_add_pattern).setOnClickListener {
            val pattern = SmsPattern()
            pattern.category = patternType
            pattern.isDefaultPattern = true
            // The new pattern takes the call type of the visible page, e.g. page 1 gives type 3;
            // if the pager is null, index 1 is used, which also gives type 3.
            pattern.type = callTypes[viewPager?.currentItem ?: 1]
            activity?.showFragment(
                    EditPatternFragment.newInstance(activity, pattern)
                    , EditPatternFragment.TAG, true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * FragmentPagerAdapter calls getItem only for positions whose fragment the child fragment
     * manager does not already hold, so pages restored after recreation keep their own arguments.
     */
    inner class PatternPagerAdapter : FragmentPagerAdapter(childFragmentManager) {

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getItem(position: Int): Fragment {
            // activity may be null here; each page then takes its host in its own onCreate.
            return PatternFragment.newInstance(activity, callTypes[position], patternType, selectedId)
        }
    }

    companion object {

        private val TAG = "PatternViewPagerFragment"

        /**
         * The defaults open the first tab, call type 1, with nothing preselected.
         */
        fun newInstance(_activity: MainActivity2?, _patternType: Int,
                        _selectedId: Int? = null, _callType: Int = 1): PatternViewPagerFragment {
            val fragment = PatternViewPagerFragment()
            fragment.activity = _activity
            fragment.selectedId = _selectedId
            fragment.patternType = _patternType
            fragment.callType = _callType
            fragment.arguments = Bundle().apply {
                putInt("patternType", _patternType)
                putInt("callType", _callType)
                _selectedId?.let { putInt("selectedId", it) }
            }
            return fragment
        }

        fun getTag(): String {
            return TAG
        }
    }
}
