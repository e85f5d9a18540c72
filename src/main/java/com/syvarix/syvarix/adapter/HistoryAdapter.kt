/*
 * Shows the stored message history as a list, newest first, and lets the user start a messenger
 * send from any entry. On construction the adapter loads every message from MessagesUtil, sorts
 * the messages by timestamp and refreshes the list, and each getItemCount call reports to the
 * HistoryView whether any message exists. Each row holder fills its views from one SmsMessage2 and
 * picks icons and colors from its read-receipt flag, its source fields and its owner status key.
 * Tapping a send button starts a chain: a limit check, a config check, an analytics event, up to
 * two alert dialogs whose checkboxes are saved in PrefHelper, and finally SelectPatternActivity.
 */
package com.syvarix.syvarix.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import com.syvarix.syvarix.ui.fragment.history.HistoryView
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactNameResolver
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SimUtils
import com.syvarix.syvarix.utils.SmsSender

import io.reactivex.functions.Consumer

import org.jetbrains.anko.AlertDialogBuilder
import org.joda.time.DateTime

/**
 * Owns the message list and rebinds rows from it. historyView is its only outward channel: it is
 * told the refresh state and, when config lacks contact text, asked to show empty history.
 */
@SuppressLint("SetTextI18n")
class HistoryAdapter(val historyView: HistoryView) :
    RecyclerView.Adapter<HistoryAdapter.MessagesVH>() {

    /**
     * Used as the prefix of the key that load errors are reported under.
     */
    private val tag = "HistoryAdapter"
    /**
     * Starts empty, so getItemCount returns 0 until the first load delivers. setMessages replaces
     * the whole list; this class never edits it in place.
     */
    private var messages: MutableList<SmsMessage2> = mutableListOf()

    init {
        // Loading starts as soon as the adapter is built, and the subscription callback replaces
        // the list and notifies, so rows appear once it delivers.
        loadMessages()
    }

    override fun onBindViewHolder(holder: MessagesVH, position: Int) {
        // Position indexes straight into messages, so the list must not shrink between a count and
        // a bind unless a notify comes in between.
        holder.bind(messages[position])
    }

    override fun getItemCount(): Int {
        // Reports to historyView on every call: setRefreshing(true) when any message exists and
        // false when there are none. RecyclerView calls this often, so the view receives repeated
        // calls.
        if (messages.isNotEmpty()) {
            historyView.setRefreshing(true)
        } else {
            historyView.setRefreshing(false)
        }
        return messages.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagesVH {
        // attachToRoot is false because RecyclerView attaches the row itself. parent is still
        // passed so the layout params from item_history apply.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return MessagesVH(view)
    }

    /**
     * Swaps the list reference without notifying, so callers must call notifyDataSetChanged
     * afterward, as loadMessages does. The passed list is held rather than copied, so later edits
     * to it show through.
     */
    fun setMessages(messages: MutableList<SmsMessage2>) {
        this.messages = messages
    }

    @SuppressLint("SetTextI18n")
    inner class MessagesVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Captured once when the holder is built, before any bind, so it holds item_history's own
         * status colors for the reset in bind.
         */
        private val defaultStatusColors = itemView.findViewById<TextView>(R.id.message_status).textColors
        /**
         * Runs after checkPatternAndProceed: logs the click, then routes it. If the spam alert has
         * never been confirmed with its box ticked, that dialog comes first and does the routing
         * on OK. Otherwise whatsAppCategory goes through the Viber alert and any other type goes
         * straight to pattern selection.
         */
        private fun sendMessage(message: SmsMessage2, type: Int) {
            AnalyticsTracker(itemView.context).trackEvent(
                AnalyticsTracker.clicksCategory, when (type) {
                    PatternUtil.PatternType.smsCategory -> AnalyticsTracker.userClickSendWhatsapp
                    else -> AnalyticsTracker.userClickSendViber
                }
            )
            if (!PrefHelper.instance.getServiceFlag(PrefHelper.Key.MESSENGER_SPAM_ALERT)) {
                showSpamAlert(message, type)
            } else {
                if (type == PatternUtil.PatternType.whatsAppCategory) {
                    showViberAlert(message, type)
                } else {
                    openPatternSelect(message, type)
                }
            }
        }
        private fun openPatternSelect(message: SmsMessage2, type: Int) {
            // Переходим на окно выбора шаблона сообщения
            val intent = Intent(itemView.context, SelectPatternActivity::class.java)
            // Builds the launch intent from the row: the contact name comes from title, the number
            // from tag, and simIndex is passed under messageTypeKey. typeKey is fixed at 1 and
            // categoryKey at whatsAppType; only subCategoryKey varies.
            intent.putExtra(SelectPatternActivity.nameKey, message.title)
            intent.putExtra(SelectPatternActivity.numberKey, message.tag)
            intent.putExtra(SelectPatternActivity.typeKey, 1)
            intent.putExtra(SelectPatternActivity.messageTypeKey, message.simIndex)
            // patterns for messenger
            intent.putExtra(
                SelectPatternActivity.categoryKey,
                PatternUtil.PatternType.whatsAppType
            )
            // smsCategory stays smsCategory, and any other value, including whatsAppCategory,
            // becomes whatsAppCategory.
            intent.putExtra(
                SelectPatternActivity.subCategoryKey,
                when (type) {
                    PatternUtil.PatternType.smsCategory -> {
                        PatternUtil.PatternType.smsCategory
                    }

                    else -> {
                        PatternUtil.PatternType.whatsAppCategory
                    }
                }
            )
            // Started from the row's context with no extra flags. The alert dialogs cast that same
            // context to MainActivity, so they require it to be that activity.
            itemView.context.startActivity(intent)
        }

        private fun checkPatternAndProceed(
            message: SmsMessage2,
            type: Int
        ) {
            // Gate before sending. If config or its contact text for whatsAppType is null, a
            // premium notification is shown, historyView shows empty history, and the return
            // leaves the method so sendMessage never runs. Any non-null text, even an empty one,
            // lets the send go on.
            ConfigUtil.getInstance().config?.getContactText(PatternUtil.PatternType.whatsAppType)
                ?: run {
                    NotificationUtil(itemView.context).showPremiumNotification(
                        PatternUtil.PatternType.whatsAppType
                    )
                    historyView.showEmptyHistory()
                    return
                }
            sendMessage(message, type)
        }

        private fun showSpamAlert(
            message: SmsMessage2,
            type: Int
        ) {
            // The cast to MainActivity requires the row to be hosted by that activity; any other
            // context throws ClassCastException here.
            val view = (itemView.context as MainActivity).layoutInflater
                .inflate(R.layout.messenger_alert, null, false)

            AlertDialogBuilder(itemView.context).let { builder ->
                builder.customView(view)
                // OK saves the flag only when the box is ticked, and then stores true. An unticked
                // OK leaves the flag unset, so the alert appears again on the next send. The
                // routing after OK mirrors the else branch of sendMessage.
                builder.positiveButton(R.string.ok) {
                    if (view.findViewById<android.widget.CheckBox>(R.id.messenger_checkbox).isChecked) {
                        PrefHelper.instance.setBooleanValue(
                            PrefHelper.Key.MESSENGER_SPAM_ALERT,
                            view.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked
                        )
                    }
                    if (type == PatternUtil.PatternType.whatsAppCategory) {
                        showViberAlert(message, type)
                    } else {
                        openPatternSelect(message, type)
                    }
                }
                // The dialog stays cancellable. Dismissing it without OK ends the send with
                // nothing opened.
                builder.show()
            }
        }

        private fun showViberAlert(
            message: SmsMessage2,
            type: Int
        ) {
            // The counter grows before the dialog is built, so even the first showing sees the
            // incremented count when isViberAlertCountLow is checked.
            PrefHelper.instance.incrementViberAlertCount()
            val view = (itemView.context as MainActivity).layoutInflater
                .inflate(R.layout.viber_alert, null, false)
            val checkBox = view.findViewById<CheckBox>(R.id.messenger_checkbox)
            // While the count is low the checkbox is hidden and cannot be ticked, so
            // MESSENGER_VIBER_ALERT can only be saved after enough showings.
            checkBox.visibility = if (PrefHelper.instance.isViberAlertCountLow) View.GONE else View.VISIBLE

            AlertDialogBuilder(itemView.context).let { builder ->
                builder.customView(view)
                builder.positiveButton(R.string.ok) {
                    // As with the spam alert, only a ticked box writes true, and OK always goes on
                    // to pattern selection.
                    if (checkBox.isChecked) {
                        PrefHelper.instance.setBooleanValue(
                            PrefHelper.Key.MESSENGER_VIBER_ALERT,
                            checkBox.isChecked
                        )
                    }
                    openPatternSelect(
                        message, type
                    )
                }
                // Not cancellable, so back presses and outside taps cannot dismiss it. OK is the
                // only way out, and it always continues the send.
                builder.cancellable(false)
                builder.show()
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(message: SmsMessage2) {
            // Read-receipt rows describe a messenger send. lastError carries the messenger package
            // or a digit code, and the sim label shows remoteId, falling back to the messenger
            // name looked up from that package.
            if (message.isReadReceipt) {
                itemView.findViewById<TextView>(R.id.journal_item_sim).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.journal_item_sim).text =
                    if (message.remoteId.isNullOrEmpty()) ContactNameResolver().getMessengerNameForPackage(
                        message.lastError ?: ""
                    ) else message.remoteId
                itemView.findViewById<ImageView>(R.id.journal_item_icon)?.visibility = View.VISIBLE
                // The packages or codes 1, 2 and 3 select the icon, and both WhatsApp variants
                // share one drawable. Any other lastError sets no image, so the recycled view
                // keeps its previous one.
                if (message.lastError == SendMessengerUtils.whatsAppPackage || message.lastError == "1") {
                    itemView.findViewById<ImageView>(R.id.journal_item_icon)?.setImageResource(
                        R.drawable.ic_send_whatsapp
                    )
                } else if (message.lastError == SendMessengerUtils.whatsAppBusinessPackage || message.lastError == "2") {
                    itemView.findViewById<ImageView>(R.id.journal_item_icon)?.setImageResource(
                        R.drawable.ic_send_whatsapp
                    )
                } else if (message.lastError == SendMessengerUtils.viberPackage || message.lastError == "3") {
                    itemView.findViewById<ImageView>(R.id.journal_item_icon)?.setImageResource(
                        R.drawable.ic_viber_svg
                    )
                }
                // When pendingText is set, the template label and file name are appended after a
                // blank line. For example, category Hi with pendingText a.pdf gives Hi, an empty
                // line, then the label followed by a.pdf.
                val category = if (message.pendingText.isNullOrEmpty()) message.category else "${message.category}\n\n${itemView.context.getString(R.string.template_file_name)} ${message.pendingText}"
                itemView.findViewById<TextView>(R.id.message_text).text = category ?: ""
            } else {
                // Below API 22 the SIM icon and label are always hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    when {
                        // With a default-SIM value above 1, extra holds the SIM label: one
                        // starting with #1 gets the blue icon and any other gets the green one. If
                        // extra is null the let block is skipped and these views keep their last
                        // state.
                        SimUtils.getDefaultSim(itemView.context) > 1 -> message.extra?.let {
                            itemView.findViewById<ImageView>(R.id.journal_item_icon)?.setImageResource(
                                if (it.startsWith("#1"))
                                    R.drawable.sim_blue
                                else
                                    R.drawable.sim_green
                            )
                            itemView.findViewById<ImageView>(R.id.journal_item_icon)?.visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.journal_item_sim).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.journal_item_sim).text = it
                        }
                        else -> {
                            itemView.findViewById<ImageView>(R.id.journal_item_icon)?.visibility = View.GONE
                            itemView.findViewById<TextView>(R.id.journal_item_sim).visibility = View.GONE
                        }
                    }
                } else {
                    itemView.findViewById<ImageView>(R.id.journal_item_icon)?.visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.journal_item_sim).visibility = View.GONE
                }
                // Plain rows show category directly, without the pendingText suffix.
                itemView.findViewById<TextView>(R.id.message_text).text = message.category
            }
            itemView.findViewById<TextView>(R.id.call_name).text = message.title
            itemView.findViewById<TextView>(R.id.message_number).text = message.tag
            // Joda formats the time in the device's default zone and locale: a two-digit day, the
            // full month name, a four-digit year and 24-hour time.
            itemView.findViewById<TextView>(R.id.message_date).text =
                DateTime(message.timestamp).toString("dd MMMM yyyy HH:mm")

            // Listeners are reassigned on every bind, so each click acts on the message currently
            // bound. This button passes smsCategory.
            itemView.findViewById<FrameLayout>(R.id.send_whatsapp).setOnClickListener {
                if (SendLimitChecker.isWithinCallLimit()) {
                    // open pattern chooser
                    checkPatternAndProceed(message, PatternUtil.PatternType.smsCategory)
                } else {
                    // Over the limit, the notice joins two strings with a newline and passes the
                    // license count as a format argument.
                    NotificationUtil(itemView.context).showMessengerPremiumNotification(
                        "${itemView.context?.getString(R.string.need_bplusormaximum)}\n${itemView.context?.getString(R.string.limit_send_message_to_messanger)}",
                        itemView.context?.getString(
                            R.string.count_license_has_buy_premium,
                            AdditionalWorkUtil.getLicenseCount()
                        ),
                        true
                    )
                }
            }
            // Follows the same flow as the other button but passes whatsAppCategory, which later
            // routes through the Viber alert.
            itemView.findViewById<FrameLayout>(R.id.send_viber).setOnClickListener {
                if (SendLimitChecker.isWithinCallLimit()) {
                    // open pattern chooser
                    checkPatternAndProceed(message, PatternUtil.PatternType.whatsAppCategory)
                } else {
                    val notText =
                        (itemView.context?.getString(R.string.need_bplusormaximum) ?: "") +
                            "\n${itemView.context?.getString(R.string.limit_send_message_to_messanger) ?: ""}"
                    NotificationUtil(itemView.context).showMessengerPremiumNotification(
                        notText, itemView.context?.getString(
                            R.string.count_license_has_buy_premium,
                            AdditionalWorkUtil.getLicenseCount()
                        ), true
                    )
                }
            }
            // The owner field holds the delivery-status key. An owner matching no branch leaves
            // the status views from the previous bind. Only CM_KEY recolors the status text, and
            // that color is reset to the layout's own before each bind.
            itemView.findViewById<TextView>(R.id.message_status).setTextColor(defaultStatusColors)
            // The message_text color is also set only inside these branches, so an unmatched owner
            // keeps the previous row's text color too.
            when (message.owner) {
                SmsSender.DD_KEY -> {
                    itemView.findViewById<ImageView>(R.id.message_status_icon)
                        .setImageResource(R.drawable.ic_message_delivered)
                    itemView.findViewById<TextView>(R.id.message_text).setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.m_delivered)
                    )
                    itemView.findViewById<TextView>(R.id.message_status)
                        .setText(R.string.fragment_messages_history_delivered)
                }
                SmsSender.SO_KEY -> {
                    itemView.findViewById<ImageView>(R.id.message_status_icon)
                        .setImageResource(R.drawable.ic_message_delivered)
                    itemView.findViewById<TextView>(R.id.message_text).setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.m_delivered)
                    )
                    itemView.findViewById<TextView>(R.id.message_status)
                        .setText(R.string.fragment_messages_history_send_ok)
                }
                SmsSender.MSNGR_OPEN_KEY -> {
                    itemView.findViewById<ImageView>(R.id.message_status_icon)
                        .setImageResource(R.drawable.ic_message_delivered)
                    itemView.findViewById<TextView>(R.id.message_text).setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.m_delivered)
                    )
                    itemView.findViewById<TextView>(R.id.message_status)
                        .setText(R.string.fragment_messages_history_msngr_opened)
                }
                SmsSender.SG_KEY -> {
                    itemView.findViewById<ImageView>(R.id.message_status_icon)
                        .setImageResource(R.drawable.ic_message_sending)
                    itemView.findViewById<TextView>(R.id.message_text).setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.sending)
                    )
                    itemView.findViewById<TextView>(R.id.message_status)
                        .setText(R.string.fragment_messages_history_sending)
                }
                SmsSender.ER_KEY -> {
                    itemView.findViewById<ImageView>(R.id.message_status_icon)
                        .setImageResource(R.drawable.ic_message_error)
                    itemView.findViewById<TextView>(R.id.message_text).setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.m_error)
                    )
                    itemView.findViewById<TextView>(R.id.message_status)
                        .setText(R.string.fragment_messages_history_error)
                }
                SmsSender.CM_KEY -> {
                    itemView.findViewById<ImageView>(R.id.message_status_icon)
                        .setImageResource(R.drawable.ic_message_cancel)
                    itemView.findViewById<TextView>(R.id.message_text).setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.m_cancel)
                    )
                    itemView.findViewById<TextView>(R.id.message_status).setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.sending)
                    )
                    itemView.findViewById<TextView>(R.id.message_status).setText(R.string.message_has_cancelled)
                }
            }
            // Logs at error level on every bind, mapping simIndex against the MessageType
            // constants to a label, or Unknown for any other value.
            AppLog.e(
                "MessageHistory", " - msg for: ${
                    when (message.simIndex) {
                        MessagesUtil.MessageType.accessor.planned -> "Default"
                        MessagesUtil.MessageType.accessor.push -> "CashBack"
                        MessagesUtil.MessageType.accessor.pattern -> "Integration"
                        MessagesUtil.MessageType.accessor.other -> "WhatsVib"
                        MessagesUtil.MessageType.accessor.none -> "Call"
                        MessagesUtil.MessageType.accessor.incoming -> "Planer"
                        else -> "Unknown"
                    }
                } - "
            )
            // A null or empty body hides the description line.
            if (message.body.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.message_description).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.message_description).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.message_description).text = message.body
            }
            // Both branches hide the try counter, so it stays hidden whatever the priority is.
            if (message.priority > 1) {
                itemView.findViewById<TextView>(R.id.message_count_try).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.message_count_try).visibility = View.GONE
            }
        }
    }

    /**
     * Public, so it can be called again to reload. Each call subscribes anew and, on success,
     * replaces the whole list.
     */
    fun loadMessages() {
        MessagesUtil.getInstance().loadAllMessagesMutable().subscribe(
            Consumer<List<SmsMessage2>> {
                // newest messages first
                setMessages(it.sortedByDescending { message -> message.timestamp }.toMutableList())
                // A full refresh, because the list is replaced wholesale. Messages with equal
                // timestamps keep their source order, since the sort is stable.
                notifyDataSetChanged()
            },
            Consumer<Throwable> { throwable ->
                throwable?.printStackTrace()
                // On error the current list stays as it was, and the failure goes to the stack
                // trace and to ErrorReporter under HistoryAdapter.update.
                ErrorReporter.report("$tag.update", throwable)
            }
        )
    }
}
