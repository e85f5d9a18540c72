/*
 * Lets the user edit the social and contact links on a business card and saves them through
 * SocialProfilePresenter. The card and host activity come from newInstance, or from a stored copy
 * and the host after recreation. populateFields copies the card into the form when the view is
 * created. The save button validates and normalizes each value, writes it back into the same card,
 * and hands the card to the presenter. The presenter answers through the ProfileInputListener
 * callbacks.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.rengwuxian.materialedittext.MaterialEditText
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2

import kotlinx.android.synthetic.main.fragment_profile_social.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class ProfileSocialFragment : Fragment(), ProfileInputListener {

    /**
     * Navigation host used to set the toolbar title and the selected tab; every call on it is
     * null-safe.
     */
    private var mainListener: MainActivity2? = null
    private lateinit var presenter: SocialProfilePresenter
    private var profile: BusinessCard = BusinessCard()

    companion object {
        // Both values go only into plain fields, not arguments, so a recreated fragment starts
        // with a default card and no listener until onCreate fills them.
        fun newInstance(mainListener: MainActivity2?, profile: BusinessCard): ProfileSocialFragment {
            val fragment = ProfileSocialFragment()
            fragment.mainListener = mainListener
            fragment.profile = profile
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates reads the card that ProfileFragment stored before
        // opening it, and the listener from its host.
        if (savedInstanceState != null) LocalProfileQuery().apply(1)?.let { profile = it }
        if (mainListener == null) mainListener = activity as? MainActivity2
    }

    /**
     * Turns an empty or whitespace-only entry into null, so unset links are stored as null rather
     * than as empty strings.
     */
    private fun String.nullIfBlank(): String? = if (isBlank()) null else this

    /**
     * Null card fields show as empty text; this runs again after a save so the form shows the
     * normalized values.
     */
    private fun populateFields() {
        profile_social_vk.setText(Editable.Factory.getInstance().newEditable(profile.vk?: ""))
        profile_social_facebook.setText(Editable.Factory.getInstance().newEditable(profile.facebook?: ""))
        profile_social_twitter.setText(Editable.Factory.getInstance().newEditable(profile.twitter?: ""))
        profile_social_instagram.setText(Editable.Factory.getInstance().newEditable(profile.instagram?: ""))
        profile_social_telegram.setText(Editable.Factory.getInstance().newEditable(profile.telegram?: ""))
        profile_social_skype.setText(Editable.Factory.getInstance().newEditable(profile.skype?: ""))
        profile_social_email.setText(Editable.Factory.getInstance().newEditable(profile.email?: ""))
        profile_social_odnoklassniki.setText(Editable.Factory.getInstance().newEditable(profile.ok?: ""))
        profile_social_youtube.setText(Editable.Factory.getInstance().newEditable(profile.youtube?: ""))
        profile_social_appstore.setText(Editable.Factory.getInstance().newEditable(profile.appstore?: ""))
        profile_social_googleplay.setText(Editable.Factory.getInstance().newEditable(profile.googlePlay?: ""))
        profile_social_location.setText(Editable.Factory.getInstance().newEditable(profile.location?: ""))

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainListener?.createToolbar(R.string.fragment_profile_title, false)
        mainListener?.setTabPosition(MainMenuAdapter.profileType)
        val view = inflater.inflate(R.layout.fragment_profile_social, container, false)

        // Created here because the view must exist before the save handler can call it.
        presenter = SocialProfilePresenter(this)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Keyboard hiding runs only when the host is a MainActivity; any other host skips it.
        val mainActivity = activity as? MainActivity
        mainActivity?.hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fields = mutableListOf<MaterialEditText>()
        fields.add(profile_social_vk)
        fields.add(profile_social_facebook)
        fields.add(profile_social_twitter)
        fields.add(profile_social_instagram)
        fields.add(profile_social_telegram)
        fields.add(profile_social_skype)
        fields.add(profile_social_email)
        fields.add(profile_social_odnoklassniki)
        fields.add(profile_social_youtube)
        fields.add(profile_social_appstore)
        fields.add(profile_social_googleplay)
        fields.add(profile_social_location)


        populateFields()
        btn_save.setOnClickListener {
            // Any check below that fails shows an alert and returns, so these trimmed values may
            // already be in the card while the rest of the save is skipped.
            profile.vk = profile_social_vk.text.toString().trim().nullIfBlank()
            profile.facebook = profile_social_facebook.text.toString().trim().nullIfBlank()
            profile.twitter = profile_social_twitter.text.toString().trim().nullIfBlank()
            profile.instagram = profile_social_instagram.text.toString().trim().nullIfBlank()
            profile.ok = profile_social_odnoklassniki.text.toString().trim().nullIfBlank()
            profile.youtube = profile_social_youtube.text.toString().trim().nullIfBlank()
            profile.appstore = profile_social_appstore.text.toString().trim().nullIfBlank()
            profile.googlePlay = profile_social_googleplay.text.toString().trim().nullIfBlank()
            profile.location = profile_social_location.text.toString().trim().nullIfBlank()

            // Every '@' is removed first, so "@john_doe" becomes "john_doe" (8 allowed chars, not
            // starting with a digit) and passes.
            val telegramNickFiltered = profile_social_telegram.text.toString().replace("@","")
            telegramNickFiltered.replace("@","")
            val telegramNick = telegramNickFiltered.trim().nullIfBlank()
            // Telegram nick: latin letters, digits and '_', not starting with a digit, longer than 4 chars
            if (telegramNick!= null) {
                // The first bad character stops the save, e.g. "1abc5" fails at index 0 and
                // "jo-hn" fails at '-'; "abcd" passes this loop but fails the length check.
                for ((i, c) in telegramNick.withIndex()) {
                    if (i==0 && c in '0'..'9') {
                        activity?.alert {
                            message(getString(R.string.profile_social_telegram_alert))
                        }?.show()
                        return@setOnClickListener
                    }
                    if (!(c in '0'..'9' || c in 'a'..'z' || c in 'A'..'Z' ||c == '_')) {
                        activity?.alert {
                            message(getString(R.string.profile_social_telegram_alert))
                        }?.show()
                        return@setOnClickListener
                    }
                }
                if (telegramNick.length <= 4) {
                    activity?.alert {
                        message(getString(R.string.profile_social_telegram_alert))
                    }?.show()
                    return@setOnClickListener
                }
            }
            // Stored only after all Telegram checks pass, or as null when the field was blank.
            profile.telegram = telegramNick

            profile.skype = profile_social_skype.text.toString().trim().nullIfBlank()

            val emailText = profile_social_email.text.toString().trim().nullIfBlank()
            // This is only a presence check for both characters, so "a@b" is rejected while
            // "a.b@c" passes.
            if (emailText != null && (!emailText.contains("@") || !emailText.contains("."))) {
                activity?.alert {
                    message(getString(R.string.profile_social_email_alert))
                }?.show()
                return@setOnClickListener
            }
            profile.email = emailText

            val appstoreText = profile_social_appstore.text.toString().trim().nullIfBlank()
            profile.appstore = appstoreText?.replace("apps.apple.com/ru/app/", "",true)?.replace("https://", "", true)?.replace("http://", "", true)

            val googleplayText = profile_social_googleplay.text.toString().trim().nullIfBlank()
            profile.googlePlay = googleplayText?.replace("play.google.com/store/apps/details?id=", "",true)?.replace("https://", "", true)?.replace("http://", "", true)

            val okText = profile_social_odnoklassniki.text.toString().trim().nullIfBlank()
            profile.ok = okText?.replace("www.ok.ru", "", true)?.replace("ok.ru", "", true)?.replace("https://", "", true)?.replace("http://", "", true)

            val facebookText = profile_social_facebook.text.toString().trim().nullIfBlank()
            profile.facebook = facebookText?.replace("www.facebook.com/", "", true)?.replace("facebook.com/", "", true)?.replace("https://", "", true)?.replace("http://", "", true)

            val youtubeText = profile_social_youtube.text.toString().trim().nullIfBlank()
            // Single-video and short links are refused because only a channel id is kept; the
            // contains checks match case exactly.
            if (youtubeText!=null && (youtubeText.contains("youtu.be") || youtubeText.contains("www.youtube.com/watch"))) {
                activity?.alert {
                    message("Введите ссылку на канал, пример:\nhttps://www.youtube.com/channel/UC0123456789abcdefghijkl \nили \nUC0123456789abcdefghijkl")
                }?.show()
                return@setOnClickListener
            }
            profile.youtube = youtubeText?.replace("www.youtube.com/channel/", "", true)?.replace("youtube.com/channel/", "", true)?.replace("https://", "", true)?.replace("http://", "", true)

            populateFields()
            presenter.submitProfile(profile)
        }
    }

    /**
     * Maps the presenter's result codes to messages; any other code is ignored.
     */
    override fun onInputChanged(string: String) {
        when(string) {
            "FIELDS_MAIN" -> activity?.alert {
                title(R.string.error)
                message(R.string.error_required_fields_social)
                positiveButton(R.string.ok) {

                }
            }?.apply { cancellable(false) }?.show()
            "EMAIL" -> activity?.toast(R.string.profile_social_email_alert)
            "LOCALLY" -> activity?.toast(R.string.error_loading_profile)
        }
    }

    /**
     * Shows the saved message and pops this fragment off the back stack.
     */
    override fun onCancel() {
        activity?.toast(R.string.profile_saved)
        fragmentManager?.popBackStack()
    }


}
