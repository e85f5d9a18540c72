/*
 * Screen shown after first run when the saved config's country is in the recommendation list. The
 * start button opens MainActivity and finishes the host activity. Two buttons each record an
 * analytics click event and then open a video through an ACTION_VIEW intent. It holds no state;
 * all wiring happens in onCreateView.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.utils.AnalyticsTracker
import kotlinx.android.synthetic.main.fragment_recommendation.view.*
import org.jetbrains.anko.startActivity

class RecommendationFragment : Fragment() {

    companion object {
        /**
         * IntroFragment uses this value as both the fragment tag and the back-stack name.
         */
        private val TAG = "IntroRecommendation"

        fun getTag(): String = TAG
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val result = inflater.inflate(R.layout.fragment_recommendation, container, false)

        result.run {
            startButton.run {
                isAllCaps = false
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        activity?.let {
                            it.startActivity<MainActivity>()
                        }
                        // Finishing the host activity keeps Back from returning to the first-run
                        // flow.
                        activity?.finish()
                    }
                })
            }
            howToWorkVideo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The event is recorded before the intent is sent.
                    AnalyticsTracker(this@RecommendationFragment.context).apply {
                        trackEvent(AnalyticsTracker.clicksCategory, AnalyticsTracker.userClickRecommendationVideoHowToWork)
                    }
                    // Whatever installed app handles ACTION_VIEW for this URI opens it.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=a6Vc1OQK_wc")))
                }
            })
            featuresVideo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AnalyticsTracker(this@RecommendationFragment.context).apply {
                        trackEvent(AnalyticsTracker.clicksCategory, AnalyticsTracker.userClickRecommendationVideoFeatures)
                    }
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=i_XDdPmzUTM")))
                }
            })
        }
        return result
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
