/*
 * Edits and saves the push-call company settings through a CallSettingsPresenter. onViewCreated
 * creates the presenter, fills the url and law texts, wires the title, switch and save button,
 * then calls loadSettings. The presenter reports back through the CallsSettingsView methods,
 * mainly showSettings, which renders a CompanyInfo into the form. The fragment shares one settings
 * object and a userTriggered flag between saving and rendering. It detaches the switch listener
 * whenever the switch is set in code or the fragment is paused, so that only real toggles start a
 * save.
 */
package com.syvarix.syvarix.ui.fragment.calls.settings

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.fragment.app.Fragment

import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.CompanyInfo
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2

import io.realm.Realm
import io.realm.kotlin.where

import kotlinx.android.synthetic.main.fragment_push_call_settings.*
import kotlinx.android.synthetic.main.fragment_push_call_settings.view.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class PushCallSettingsFragment: Fragment(), CallsSettingsView, CompoundButton.OnCheckedChangeListener {
    companion object Factory {
        /**
         * The host is set directly here; onCreate falls back to the activity when the fragment was
         * created without this factory.
         */
        fun create(mainHost: MainActivity2?): PushCallSettingsFragment {
            val fragment = PushCallSettingsFragment()
            fragment.mainHost = mainHost
            return fragment
        }
    }


    private var mainHost: MainActivity2? = null
    private lateinit var settingsView: View
    private lateinit var presenter: CallSettingsPresenter

    /**
     * True while a change came from the switch or the title. The save button and a failed toggle
     * reset it to false, and collectSettings reads it.
     */
    private var userTriggered = false

    /**
     * A single CompanyInfo that collectSettings mutates in place and showSettings replaces, so
     * fields the form does not show keep their loaded values.
     */
    private var settings: CompanyInfo = CompanyInfo()

    private fun isFormValid(): Boolean {
        return !(call_push_company.text.toString().trim().isBlank() || call_push_address.text.toString().trim().isBlank() ||
                call_push_email.text.toString().let { email -> email.trim().isBlank() || !email.contains("@") || !email.contains(".") })
    }

    private fun collectSettings(): CompanyInfo {
        settings.companyValue = call_push_company.text.toString().trim()
        settings.addressValue = call_push_address.text.toString().trim()
        settings.emailValue = call_push_email.text.toString().trim()
        settings.greetingValue = call_push_greeting.text.toString().trim()
        settings.callToActionValue = call_push_calltolocation.text.toString().trim()
        // the switch state counts only when the change came from the switch or its title
        settings.isEnabledValue = !userTriggered || pushCallSwitch.isChecked
        return settings
    }

    /**
     * Collects before validating, so settings holds the typed values even when the form is
     * rejected. A true result means the form was valid, even while the promotion dialog is still
     * waiting for an answer.
     */
    private fun startSending():Boolean {
        collectSettings()

        return if (isFormValid()) {
            if (!PrefHelper.instance.isPromotion) {
                // Both buttons save. The one labelled yes also stores isPromotion, so this dialog
                // is not shown again.
                activity?.alert {
                    message(R.string.push_call_web_add)
                    negativeButton(R.string.yes) {
                        PrefHelper.instance.isPromotion = true
                        sendSettings()
                        dismiss()
                    }
                    positiveButton(R.string.no) {
                        sendSettings()
                        dismiss()
                    }
                    cancellable(false)
                }?.show()
            } else {
                sendSettings()
            }
            true
        } else {
            activity?.alert {
                message(R.string.push_call_check_fileds)
                positiveButton("Ok") { dismiss() }
                cancellable(false)
            }?.show()
            false
        }
    }

    private fun sendSettings() {
        // Collects again at the moment of saving, so edits made while the dialog was open are
        // included.
        presenter.saveSettings(collectSettings())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainHost == null) mainHost = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        settingsView = inflater.inflate(R.layout.fragment_push_call_settings, container, false)

        // With no host, both toolbar calls are skipped.
        mainHost?.createToolbar(R.string.main_menu_push_call, false)
        mainHost?.setTabPosition(MainMenuAdapter.journalType)

        return settingsView
    }

    override fun onDestroyView() {
        // The settings load is released with the view that onViewCreated started it for.
        presenter.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainActivity)?.hideKeyboard()
        // Detached while paused so that a restored switch state cannot trigger a save; onResume
        // reattaches it.
        pushCallSwitch.setOnCheckedChangeListener(null)
    }

    override fun onResume() {
        super.onResume()
        pushCallSwitch.setOnCheckedChangeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        presenter = CallSettingsPresenter(this)

        val url1 = context?.getString(R.string.call_push_settings_url)
        val url2 = view.context.getString(R.string.promotion_url_base)
        var url = ""
        // Reads the url of the first stored BusinessCard. The results are copied out of Realm
        // because use closes the instance. The url stays empty when there is no card or its url is
        // null.
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val profile = it.where<BusinessCard>().findAll()

                if (profile != null) {
                    val data = it.copyFromRealm(profile)
                    if (data.isNotEmpty()) {
                        url = data.first().url ?: ""
                    }
                }
            }
        }
        val url3 = getString(R.string.callback_newaddtext)
        // Gives "url1 url2<profile url>", a newline, then url3; a null url1 appears as the text
        // "null".
        url = "$url1 $url2$url \n$url3"
        view.url.text = url

        view.lawText.movementMethod = LinkMovementMethod.getInstance()

        val law1 = settingsView.context.getString(R.string.call_push_law_title_1)
        val law2 = settingsView.context.getString(R.string.call_push_law_title_1_law)

        val spanned = SpannableString(law2)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.consultant.ru/document/cons_doc_LAW_61801/"))
                startActivity(browserIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#175FB9")
                ds.isUnderlineText = true
            }
        }
        // The span covers all of law2, so the whole second part is the link, while law1 stays
        // plain.
        spanned.setSpan(clickableSpan, 0, law2.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val text = SpannableStringBuilder()
                .append(law1)
                .append(" ")
                .append(spanned)
        view.lawText.text = text

        // Clicking the title counts as a user toggle: performClick flips the switch, and that
        // fires onCheckedChanged.
        view.title.setOnClickListener {
            userTriggered = true
            view.pushCallSwitch.performClick()
        }
        view.pushCallSwitch.setOnCheckedChangeListener(this)

        view.saveButton.setOnClickListener {
            userTriggered = false
            startSending()
        }

        // Called last, once the presenter exists and every listener is attached.
        presenter.loadSettings()
    }

    override fun setEnabled(isLoading: Boolean) {
        settingsView.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun showMessage(error:String) {
        activity?.toast(error)
    }

    /**
     * On a rejected form, the switch is turned back off. showSettings detaches the listener first,
     * so setting isChecked there does not call this method again. A valid form leaves the switch
     * as the user set it.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        userTriggered = true
        if (!startSending()) {
            settings.isEnabledValue = false
            showSettings(settings)

            userTriggered = false
        }
    }

    override fun startSettingsDialog() {
        // Same BusinessCard lookup as in onViewCreated; the profile url is placed between the two
        // message strings.
        var url_profile = ""
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val profile = it.where<BusinessCard>().findAll()

                if (profile != null) {
                    val data = it.copyFromRealm(profile)
                    if (data.isNotEmpty()) {
                        url_profile = data.first().url ?: ""
                    }
                }
            }
        }

        activity?.alert {
            val text1 = getString(R.string.push_call_showcase_dialog_message_1)
            val text2 = getString(R.string.push_call_showcase_dialog_message_2)
            message("$text1$url_profile$text2")
            positiveButton("Ok") { dismiss() }
            cancellable(false)
        }?.show()
    }

    override fun internetConnectionDialog() {
        activity?.alert {
            message(R.string.push_call_internet_error)
            positiveButton("Ok") { dismiss() }
            cancellable(false)
        }?.show()
    }

    override fun showSettings(settings: CompanyInfo) {
        this.settings = settings

        // Without detaching, setting isChecked below would call onCheckedChanged and start another
        // save.
        settingsView.pushCallSwitch.setOnCheckedChangeListener(null)

        call_push_company.text = Editable.Factory.getInstance().newEditable(settings.companyValue)
        call_push_address.text = Editable.Factory.getInstance().newEditable(settings.addressValue)
        call_push_email.text = Editable.Factory.getInstance().newEditable(settings.emailValue)
        call_push_greeting.text = Editable.Factory.getInstance().newEditable(settings.greetingValue)
        call_push_calltolocation.text = Editable.Factory.getInstance().newEditable(settings.callToActionValue)
        pushCallSwitch.isChecked = settings.isEnabledValue

        // Posts the inverse of the enabled flag.
        EventBus.instance.postPushCallState(!settings.isEnabledValue)

        // An enabled state shows the call_push_activate_title_off string and a toast, and a
        // disabled state shows the call_push_activate_title_on string.
        title.text = if(settings.isEnabledValue) {
            activity?.toast(R.string.push_call_settings_turn_on)
            settingsView.context.getString(R.string.call_push_activate_title_off)
        } else {
            settingsView.context.getString(R.string.call_push_activate_title_on)
        }

        settingsView.pushCallSwitch.setOnCheckedChangeListener(this)
    }
}
