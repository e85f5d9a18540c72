/*
 * Shows the help screen: each time its view is built it sends a screen-view hit to the
 * application's analytics tracker, fills a vertical RecyclerView with ten help questions through
 * QuestionsAdapter, and asks the host MainActivity2 to set its toolbar and tab. The host comes
 * from newInstance or, after recreation, from onCreate. The toolbar and tab calls are skipped
 * while it is null.
 */
package com.syvarix.syvarix.ui.fragment.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.analytics.HitBuilders
import com.syvarix.syvarix.R
import com.syvarix.syvarix.SyvaRixApp
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.adapter.QuestionsAdapter
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import java.util.ArrayList

class HelpFragment : Fragment() {

    private var questionAdapter: QuestionsAdapter? = null

    private var mainActivity: MainActivity2? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity?.application as SyvaRixApp).mTracker.apply {
            this.setScreenName(HelpFragment::class.java.simpleName)
            this.setAppId(activity?.applicationInfo?.packageName)
            this.send(HitBuilders.ScreenViewBuilder().build())
        }

        // The order of the adds is the order handed to the adapter. The strings are resolved again
        // on each view creation.
        val questions: MutableList<String> = ArrayList()
        questions.add(getString(R.string.help_cant_send_q))
        questions.add(getString(R.string.help_test_period_q))
        questions.add(getString(R.string.help_accept_dislain_sms_q))
        questions.add(getString(R.string.help_dont_send_curr_q))
        questions.add(getString(R.string.help_purchase_app_q))
        questions.add(getString(R.string.if_xiaomi))
        questions.add(getString(R.string.if_honor))
        questions.add(getString(R.string.if_asus))
        questions.add(getString(R.string.if_samsung))
        questions.add(getString(R.string.if_sms_permission_not_work))
        // A new adapter is built on every onCreateView, replacing the one in the field.
        // mainActivity may still be null at this point.
        questionAdapter = QuestionsAdapter(mainActivity, questions)
        mainActivity?.createToolbar(R.string.main_menu_help, true)
        mainActivity?.setTabPosition(MainMenuAdapter.autoreplyType)

        val view: View = inflater.inflate(R.layout.fragment_help, container, false)
        (view.findViewById<View>(R.id.question_list) as RecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        (view.findViewById<View>(R.id.question_list) as RecyclerView).adapter = questionAdapter

        return view
    }

    companion object {
        private const val TAG = "HelpFragment"
        /**
         * Returns the fixed TAG string, which is the same for every instance.
         */
        fun getTag():String{return TAG}
        /**
         * The host reference is kept only in the field and not in the arguments Bundle, so it is
         * lost when the system recreates the fragment.
         */
        fun newInstance(mainActivity: MainActivity2?): HelpFragment {
            val fragment = HelpFragment()
            fragment.mainActivity = mainActivity
            return fragment
        }
        }
}
