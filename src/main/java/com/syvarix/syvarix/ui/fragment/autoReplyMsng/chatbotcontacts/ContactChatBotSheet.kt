/*
 * Shows a bottom sheet of actions for one auto-reply contact: dial it, open a WhatsApp chat, pick
 * a pattern to send by WhatsApp or SMS, toggle its blacklist flag, or ask the listener to
 * blacklist all. The caller builds it through newInstance, which sets the contact and listener on
 * the instance. onCreateView then inflates the layout, finds the views and binds them to that
 * contact. Several actions change flags on the shared AutoReplyRule, mark blacklistChanged, notify
 * the listener and close the sheet. On dismissal a marked contact is passed to
 * AutoReplyContactInfoUtils.addToBlacklist off the main thread, and the listener hears
 * onActionCompleted again when that succeeds.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.chatbotcontacts

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.net.URLEncoder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.schedulers.Schedulers

class ContactChatBotSheet : BottomSheetDialogFragment() {
    companion object Factory {

        val TAG = "BtmDlgActionForContactChatBot"

        /**
         * Hands the listener and contact to the new sheet through its fields rather than through
         * arguments, so the sheet works on the same rule object the caller holds, and flag changes
         * made here are visible to the caller.
         */
        fun newInstance(
            listener: ActionListener?,
            mdContactInfo: AutoReplyRule
        ): ContactChatBotSheet {
            val bottomSheet = ContactChatBotSheet()
            bottomSheet.listener = listener
            bottomSheet.contactInfo = mdContactInfo
            return bottomSheet
        }
    }

    private var rootView: View? = null
    var listener: ActionListener? = null
    var contactInfo: AutoReplyRule? = null

    private var nameView: TextView? = null
    private var phoneView: TextView? = null
    private var sendMessageLayout: RelativeLayout? = null
    private var sendWhatsappLayout: RelativeLayout? = null
    private var openChatWhatsappLayout: RelativeLayout? = null
    private var callContactLayout: RelativeLayout? = null
    var blacklistContactButton: Button? = null
        private set
    private var blacklistAllButton: Button? = null
    private var closeButton: ImageButton? = null

    /**
     * Set by every action except close and block-all, and never reset, so one marking action is
     * enough for onDismiss to submit the contact, even if the blacklist toggle is later pressed
     * back.
     */
    private var blacklistChanged = false

    interface ActionListener {
        fun onActionCompleted()

        fun onBlockAllClicked()
    }

    /**
     * Error path for the onDismiss submission: prints the trace and reports it under the tag with
     * an .update suffix.
     */
    private object ErrorHandler : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
            ErrorReporter.logError("${TAG}.update", throwable)
        }
    }


    /**
     * Starts SelectPatternActivity for this contact, using an empty name and number when no
     * contact is set. The package extra is added only for non-SMS pattern types and takes the
     * rule's getPattern value, or an empty string.
     */
    private fun openSelectPattern(
        patternType: Int = PatternUtil.PatternType.SmsType,
        patternSubType: Int? = null
    ) {
        val intent = Intent(this.context, SelectPatternActivity::class.java)
        intent.putExtra(
            SelectPatternActivity.nameKey,
            contactInfo?.name ?: ""
        )
        intent.putExtra(
            SelectPatternActivity.numberKey,
            contactInfo?.phone ?: ""
        )
        intent.putExtra(
            SelectPatternActivity.messageTypeKey,
            MessagesUtil.MessageType.Default
        )
        if (patternType != PatternUtil.PatternType.SmsType)
            intent.putExtra(
                SelectPatternActivity.packNameKey,
                contactInfo?.getPattern() ?: ""
            )
        intent.putExtra(SelectPatternActivity.categoryKey, patternType)
        intent.putExtra(SelectPatternActivity.subCategoryKey, patternSubType)
        // NEW_TASK is added on API 23 and below and on 26 and above. API 24 and 25 fail both
        // tests, so on those versions the intent starts without it; the same check is repeated for
        // the dial and chat intents.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
        this.context?.startActivity(intent)
    }

    private fun findViews() {
        nameView = rootView?.findViewById(R.id.textView67)
        phoneView = rootView?.findViewById(R.id.textView68)
        sendMessageLayout = rootView?.findViewById(R.id.send_message)
        sendWhatsappLayout = rootView?.findViewById(R.id.send_whatsapp)
        openChatWhatsappLayout = rootView?.findViewById(R.id.open_chat_whatsapp)
        callContactLayout = rootView?.findViewById(R.id.call_contact_chatbot)
        blacklistContactButton = rootView?.findViewById(R.id.btn_add_to_black_list_contact_chatbot)
        blacklistAllButton = rootView?.findViewById(R.id.btn_add_to_black_list_all)
        closeButton = rootView?.findViewById(R.id.btn_close)
        setupListeners()
    }

    private fun setupListeners() {
        phoneView?.text = contactInfo?.phone
        nameView?.text = contactInfo?.name

        closeButton?.setOnClickListener {
            dismiss()
        }

        // Marks the rule as call-started with SMS off before launching the dialer. The finally
        // block closes the sheet whether or not the dial intent could start, and that closing runs
        // the onDismiss submission.
        callContactLayout?.setOnClickListener() {
            blacklistChanged = true
            contactInfo?.setCallStarted(true)
            contactInfo?.setSmsEnabled(false)
            listener?.onActionCompleted()
            try {
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + contactInfo?.phone)
                )
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                this@ContactChatBotSheet.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorReporter.logError("${TAG}_call_number", e)
            } finally {
                this@ContactChatBotSheet.dismiss()
            }
        }


        // Marks WhatsApp as opened and closes the sheet first, then launches the chat from the
        // fragment's context. A failed launch is only reported.
        openChatWhatsappLayout?.setOnClickListener(View.OnClickListener {
            blacklistChanged = true
            contactInfo?.setWhatsappOpened(true)
            listener?.onActionCompleted()
            this@ContactChatBotSheet.dismiss()
            try {
                // The text parameter is the URL-encoded empty string, so the chat opens with no
                // prefilled message. A null phone is concatenated as the literal text null.
                val url =
                    "https://api.whatsapp.com/send?phone=" + contactInfo?.phone + "&text=" + URLEncoder.encode(
                        "",
                        "UTF-8"
                    )
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                // A non-empty pattern limits the intent to that package. An empty or missing one
                // leaves the choice of app to the system.
                contactInfo?.getPattern()?.let {
                    if (it.isNotEmpty()) {
                        intent.setPackage(it)
                    }
                }
                this.context?.startActivity(intent)
            } catch (e: Exception) {
                ErrorReporter.logError(TAG + "_openWhatsApp", e)
            }
        })

        // Same flag, notify and close steps as the chat action, then pattern selection with the
        // WhatsApp type and SmsCategory subtype, which also carries the package extra.
        sendWhatsappLayout?.setOnClickListener {
            blacklistChanged = true
            contactInfo?.setWhatsappOpened(true)
            listener?.onActionCompleted()
            this@ContactChatBotSheet.dismiss()
            openSelectPattern(
                PatternUtil.PatternType.WhatsappType,
                PatternUtil.PatternType.SmsCategory
            )
        }

        // Changes no flag on the rule but still marks the sheet, so the contact is submitted on
        // dismissal. Then it opens SMS pattern selection, which omits the package extra.
        sendMessageLayout?.setOnClickListener {
            blacklistChanged = true
            listener?.onActionCompleted()
            dismiss()
            this@ContactChatBotSheet.openSelectPattern(PatternUtil.PatternType.SmsType)
        }

        when {
            // The first label mirrors the current state: a blacklisted contact is offered removal,
            // while any other contact, or no contact, is offered adding.
            contactInfo != null && contactInfo!!.isBlacklisted() -> {
                blacklistContactButton?.setText(getString(R.string.menu_journal_title_delete_from_blacklist))
            }
            else -> {
                blacklistContactButton?.setText(getString(R.string.menu_journal_title_add_to_blacklist))
            }
        }

        // Flips the flag and the label together without closing the sheet. The change is passed on
        // only when the sheet is dismissed.
        blacklistContactButton?.setOnClickListener {
            blacklistChanged = true
            if (contactInfo != null && contactInfo!!.isBlacklisted()) {
                blacklistContactButton?.setText(getString(R.string.menu_journal_title_add_to_blacklist))
                contactInfo?.setBlacklisted(false)
            } else {
                contactInfo?.setBlacklisted(true)
                blacklistContactButton?.setText(getString(R.string.menu_journal_title_delete_from_blacklist))
            }
        }

        // Delegates to the listener and closes without marking, so onDismiss submits nothing for
        // this contact.
        blacklistAllButton?.setOnClickListener {
            listener?.onBlockAllClicked()
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The contact and listener live only on the instance that newInstance built, so a sheet
        // that the system recreates closes instead of showing empty.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment returns the view itself. findViews
        // needs rootView to be set before it runs.
        rootView = inflater.inflate(R.layout.btm_dig_action_for_contact_chatbot, container, false)
        findViews()
        setupListeners()
        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (blacklistChanged) {
            // Runs addToBlacklist on the computation scheduler and delivers the result on the main
            // thread. There, success logs and calls onActionCompleted, so actions that already
            // notified the listener notify it a second time. The non-null assertion requires any
            // marked sheet to have a contact.
            AutoReplyContactInfoUtils.getInstance().addToBlacklist(contactInfo!!)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(aBoolean: Boolean) {
                        AppLog.logger.error("$TAG", " - add to black list complete - ")
                        listener?.onActionCompleted()
                    }
                }, ErrorHandler)
        }
    }
}
