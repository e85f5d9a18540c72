/*
 * Shows one help answer inside MainActivity2, chosen by comparing an Int "id" from the fragment's
 * arguments with FAQItems ids. onCreateView first picks the layout: a dedicated layout for ids 5
 * to 9, and fragment_answer otherwise. For ids 0 to 4 it then fills the question and answer
 * TextViews from string resources. Before inflating, it asks the host activity to build the
 * toolbar; the host comes from newInstance, setHost, or the activity in onCreate. onDestroyView
 * empties viewCache.
 */
package com.syvarix.syvarix.ui.fragment.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.syvarix.syvarix.R
import com.syvarix.syvarix.billing.subscription.AdvertResponse
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2

class AnswerFragment : Fragment() {

    /**
     * Set by newInstance or setHost before the fragment is attached, otherwise in onCreate. The
     * as? cast leaves it null when the activity is not a MainActivity2.
     */
    private var host: MainActivity2? = null

    /**
     * Starts null and nothing in this class assigns it, so clearViewCache skips the clear while it
     * stays null.
     */
    private var viewCache: HashMap<Any, Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (host == null) host = activity as? MainActivity2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val param = arguments
        // This is null when no arguments bundle was set, which gives fragment_answer with no text
        // filled in. A bundle without the "id" key yields 0 from getInt, which matches CANT_SEND.
        val id = param?.getInt("id")
        var view: View
        // host is set through newInstance or setHost, or taken from the activity in onCreate. When
        // it is null, the toolbar is left as it is.
        host?.createToolbar(R.string.answer, false)

        // Each branch sets the heading in its own layout, and id 9 reuses the layout and heading
        // of id 7. For example, id 6 inflates answer_honor and sets questionNameH to if_honor, and
        // the second chain below then matches nothing.
        view = if (id == FAQItems.XIAOMI.getId()) {
            inflater.inflate(R.layout.answer_xiaomi, container, false).apply {
                findViewById<TextView>(R.id.questionNameX).text =
                    getString(R.string.if_xiaomi)
            }
        } else if (id == FAQItems.HONOR.getId()) {
            inflater.inflate(R.layout.answer_honor, container, false).apply {
                findViewById<TextView>(R.id.questionNameH).text =
                    getString(R.string.if_honor)
            }
        } else if (id == FAQItems.ASUS.getId()) {
            inflater.inflate(R.layout.answer_asus, container, false).apply {
                findViewById<TextView>(R.id.questionNameA).text =
                    getString(R.string.if_asus)
            }
        } else if (id == FAQItems.SAMSUNG.getId()) {
            inflater.inflate(R.layout.answer_samsung, container, false).apply {
                findViewById<TextView>(R.id.questionNameS).text =
                    getString(R.string.if_samsung)
            }
        } else if (id == FAQItems.IF_SMS_PERMISSION.getId()) {
            inflater.inflate(R.layout.answer_asus, container, false).apply {
                findViewById<TextView>(R.id.questionNameA).text =
                    getString(R.string.if_asus)
            }
        } else {
            inflater.inflate(R.layout.fragment_answer, container, false)
        }

        // Only ids 0 to 4 match here, so these lookups always run on the fragment_answer view from
        // the else branch above, which is where questionName and answerName are found.
        if (id != null) {
            if (id == FAQItems.CANT_SEND.getId()) {
                view.findViewById<TextView>(R.id.questionName).text =
                    getString(R.string.help_cant_send_q)
                view.findViewById<TextView>(R.id.answerName).text =
                    getString(R.string.help_cant_send_a)
            } else if (id == FAQItems.TEST_PERIOD_EXPIRED.getId()) {
                view.findViewById<TextView>(R.id.questionName).text =
                    getString(R.string.help_test_period_q)
                // Either baseConfig or the advertisement may be null. The ?. calls then pass null
                // as the format argument of help_test_period_a instead of throwing.
                val advert: AdvertResponse? =
                    PrefHelper.getInstance().baseConfig?.getAdvertisement()
                view.findViewById<TextView>(R.id.answerName).text = getString(
                    R.string.help_test_period_a, advert?.getText()
                )
            } else if (id == FAQItems.ACCEPT_DECLINE_SMS.getId()) {
                view.findViewById<TextView>(R.id.questionName).text =
                    getString(R.string.help_accept_dislain_sms_q)
                view.findViewById<TextView>(R.id.answerName).text =
                    getString(R.string.help_accept_dislain_sms_a)
            } else if (id == FAQItems.DONT_SEND_TO_CURR_NUMB.getId()) {
                view.findViewById<TextView>(R.id.questionName).text =
                    getString(R.string.help_dont_send_curr_q)
                view.findViewById<TextView>(R.id.answerName).text =
                    getString(R.string.help_dont_send_curr_a)
            } else if (id == FAQItems.PURCHASE_APP.getId()) {
                view.findViewById<TextView>(R.id.questionName).text =
                    getString(R.string.help_purchase_app_q)
                view.findViewById<TextView>(R.id.answerName).text =
                    getString(R.string.help_purchase_app_a)
            }
        }
        return view
    }

    /**
     * Only stores the reference in a field. A recreated fragment does not get it back this way and
     * relies on the activity lookup in onCreate.
     */
    fun setHost(host: MainActivity2?) {
        this.host = host
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }

    companion object {
        private val TAG = "AnswerFragment"

        fun getLogTag(): String {
            return TAG
        }

        /**
         * The host is kept in a field rather than in the arguments, so it does not survive
         * recreation. Callers still have to put the "id" argument on the returned fragment
         * themselves.
         */
        fun newInstance(_host: MainActivity2?): AnswerFragment {
            val fragment = AnswerFragment()
            fragment.setHost(_host)
            return fragment
        }
    }
}
