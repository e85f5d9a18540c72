/*
 * Builds the about screen in onCreateView. It first sets the about tab and toolbar through the
 * host activity. It then fills the text views from string resources and turns the whole policy
 * text into one tappable link. For countries outside a fixed list it hides the social block, and
 * it wires each icon and button to a view intent for a web address. The only state held between
 * lifecycle calls is the listener field.
 */
package com.syvarix.syvarix.ui.fragment.about

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AnalyticsTracker

/**
 * Shows app info, legal links and social links. listener is a plain field; when newInstance did
 * not set it, onCreate takes it from the activity. With no listener all toolbar setup is skipped.
 */
class AboutFragment : Fragment() {

    var listener: MainActivity2? = null

    /**
     * Runs before onCreateView, so the fallback below is in place before the tab and toolbar calls
     * read listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (listener == null) listener = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_about, container, false)

        // Both calls go through the safe call, so without a host the tab is left as is and
        // customToolbar stays null.
        listener?.setTabPosition(MainMenuAdapter.aboutType)
        val customToolbar: ViewGroup? = listener?.createToolbar(R.string.main_menu_about_app, true)

        // Each of these three lines looks up rightButton again. Each one does nothing when
        // customToolbar is null or has no such button.
        customToolbar?.findViewById<ImageButton>(R.id.rightButton)?.visibility = View.VISIBLE
        customToolbar?.findViewById<ImageButton>(R.id.rightButton)?.setImageResource(R.drawable.ic_toolbar_share)
        // Tapping the toolbar button only calls setLoading(false) on the host.
        customToolbar?.findViewById<ImageButton>(R.id.rightButton)?.setOnClickListener {
            listener?.setLoading(false)
        }
        v?.findViewById<TextView>(R.id.fragment_about_about_text_view)?.apply {
            // Html.fromHtml turns the markup in the string resource into styled text before it is
            // shown.
            text = Html.fromHtml(this@AboutFragment.resources.getString(R.string.fragment_about_text))
        }

        val linksTextView = v.findViewById<TextView>(R.id.about_licence_agrement)
        // LinkMovementMethod is what lets link spans in this text react to taps. Without it they
        // would render but never fire.
        linksTextView?.movementMethod = LinkMovementMethod.getInstance()
        linksTextView?.setText(R.string.license_user_agrement)
        linksTextView?.setLinksClickable(true)

        // The span covers offsets 0 to length, so a tap anywhere in the policy text opens the
        // document.
        val licence: SpannableString = SpannableString(getString(R.string.fragment_about_privacy))
        licence.setSpan(object : ClickableSpan() {
            override fun onClick(text: View) {
                val browserIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID"))
                startActivity(browserIntent)
            }

            // Replaces the default link colour with a fixed colour and keeps the underline. This
            // runs each time the span is drawn.
            override fun updateDrawState(ds: TextPaint) {
                val color = Color.parseColor("#175FB9")
                ds.color = color
                ds.isUnderlineText = true
            }
        }, 0, licence.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        v?.findViewById<TextView>(R.id.about_policy)?.text = licence
        // The ClickableSpan above only receives taps once this movement method is set on the view.
        v?.findViewById<TextView>(R.id.about_policy)?.movementMethod = LinkMovementMethod.getInstance()

        // Social links and the web video are shown only for these countries
        val arr = mutableListOf("RU", "KZ", "BY", "UA")
        // A missing preference falls back to "RU". That value is in arr, so the social block stays
        // visible. A stored "DE" would hide all three views below.
        val country = PrefHelper.instance.getString(PrefHelper.Key.COUNTRIES) ?: "RU"

        if (!arr.contains(country)) {
            val cashback = v.findViewById<LinearLayout>(R.id.society)
            val caption = v.findViewById<TextView>(R.id.we_on_web)
            val imageViewPlay = v.findViewById<ImageView>(R.id.about_web_video)
            // GONE removes the views from layout, so no empty space is left where they were.
            cashback.visibility = View.GONE
            caption.visibility = View.GONE
            imageViewPlay.visibility = View.GONE
        }

        // Each social icon starts an ACTION_VIEW intent for its own fixed address and leaves the
        // choice of handling app to the system.
        v.findViewById<ImageView>(R.id.web_site).setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://company.example/?utm_source=app&utm_medium=fromApp&utm_campaign=redirect")
            )
            startActivity(browserIntent)
        }

        v.findViewById<ImageView>(R.id.vk).setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://vk.com/example_company")
            )
            startActivity(browserIntent)
        }

        v.findViewById<ImageView>(R.id.youtube).setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
            )
            startActivity(browserIntent)
        }

        v.findViewById<ImageView>(R.id.facebook).setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/groups/example_group/")
            )
            startActivity(browserIntent)
        }

        v.findViewById<ImageView>(R.id.instagram).setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.instagram.com/example_company/")
            )
            startActivity(browserIntent)
        }

        // Logs a click event before opening the video. Where the image is hidden, this listener
        // never fires.
        v.findViewById<ImageView>(R.id.about_web_video).setOnClickListener {
            val tracker = AnalyticsTracker(requireContext())
            val category = AnalyticsTracker.clicksCategory
            val action = AnalyticsTracker.userClickRecommendationVideoHowToWorkAbout
            tracker.trackEvent(category, action)
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=EXAMPLE_VIDEO_ID")
            )
            startActivity(browserIntent)
        }

        // The safe call lets a layout without this button skip the listener. The target address
        // comes from a string resource, not a literal.
        v.findViewById<Button>(R.id.different_tariff)?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(getString(R.string.url_different_tariff))
            startActivity(intent)
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = AboutFragment::class.java.simpleName

        /**
         * Returns the simple class name held in TAG.
         */
        val tag: String
            get() = AboutFragment.TAG

        /**
         * Use this instead of the constructor. listener is not saved in arguments; a fragment that
         * the system recreates takes it from its activity in onCreate.
         */
        fun newInstance(listener: MainActivity2?): AboutFragment {
            val fragment = AboutFragment()
            fragment.listener = listener
            return fragment
        }
    }
}
