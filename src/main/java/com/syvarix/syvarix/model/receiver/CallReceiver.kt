/*
 * Turns phone-state broadcasts into per-call follow-up messages. onReceive maps the broadcast's
 * state extra to a TelephonyManager call state and hands it to onCallStateChanged. That method
 * tracks the call sequence in companion fields shared by every instance: lastState, incomingCall
 * and callCounter. When the phone returns to idle and the service flag is on, it waits the
 * configured delay and reads the latest call-log entries. It filters them by SIM, black list and
 * send checks, expands each call into one entry per enabled channel (messenger, SMS), and finishes
 * each matched message by adding configured text and showing a notification.
 */
package com.syvarix.syvarix.model.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogPosition
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.JournalFilter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SimCallChecker
import com.syvarix.syvarix.utils.SimUtils

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

/**
 * Every field below sits in the companion, so the call sequence is kept across separate receiver
 * instances within one process.
 */
class CallReceiver : BroadcastReceiver() {

    companion object {

        val logTag = "CallReceiver"
        val phoneStateAction = "android.intent.action.PHONE_STATE"
        val testInitAction = "com.syvarix.model.receiver.CallReceiver.TEST_INIT_CALL_REC"
        /**
         * Counts calls started since the last idle processing. It is incremented on ringing and on
         * an outgoing off-hook, then read and zeroed at idle so getCalls knows how many recent
         * entries to fetch.
         */
        var callCounter = 0
        /**
         * The previous call state. It lets repeated broadcasts be dropped and separates a missed
         * call (ringing then idle) from an answered one (ringing, off-hook, then idle).
         */
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        /**
         * Set true on ringing and false on an outgoing off-hook; the idle branch reads it to log
         * whether the call that ended was incoming or outgoing.
         */
        private var incomingCall = false

        /**
         * Set to true by the init block of any instance; nothing in this class sets it back to
         * false.
         */
        var initialized = false
            private set

        // Names other classes use for the values above.
        val PHONE_STATE_ACTION = phoneStateAction
        val TEST_INIT_ACTION = testInitAction
        val isInitialized: Boolean
            get() = initialized
    }

    init {
        initialized = true
        AppLog.logger.e(" --- $logTag --- ", " ---  INITIALIZE ---  bool = $initialized")
    }

    /**
     * Looks up the configured text for the channel type given as event; contactStatus does not
     * affect the result. It returns null when no config is loaded, and callers then show the
     * premium notification instead of sending.
     */
    private fun findText(
        contactStatus: Int,
        event: Int
    ): String? {
        return ConfigUtil.instanceLazy.config?.getContactText(event)
    }


    /**
     * Gives the configured ad URL, which callers append after a blank line when it is non-empty.
     */
    private fun findSuffix(): String? {
        return ConfigUtil.instanceLazy.config?.getAdUrl()
    }


    /**
     * Works as a small state machine. Ringing, off-hook, idle runs like this: ringing raises
     * callCounter to 1 and sets incomingCall; off-hook only records the state; idle logs an
     * incoming call that ended. Ringing straight to idle logs a missed call. Idle to off-hook
     * counts and logs an outgoing call.
     */
    fun onCallStateChanged(context: Context?, state: Int, number: String) {

        // Repeated broadcasts for the same state are dropped here.
        if (lastState == state) return

        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                AppLog.logger.e(logTag, "INCOMING call start $number")
                callCounter++
                incomingCall = true
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // This updates lastState before returning, so the next IDLE takes the
                    // incoming-call-ended branch.
                    lastState = state
                    return
                }
                AppLog.logger.e(logTag, "OUTGOING call start $number")
                callCounter++
                incomingCall = false
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    AppLog.logger.e(logTag, "MISSED call $number")
                } else if (incomingCall) {
                    AppLog.logger.e(logTag, "INCOMING call ended $number")
                } else {
                    AppLog.logger.e(logTag, "OUTGOING call ended $number")
                }

                PrefHelper.instance.getServiceFlag(PrefHelper.Key.SERVICE_RUN)
                // When the SERVICE_RUN flag is off, nothing is processed; lastState becomes idle and
                // the call count is dropped.
                if (!PrefHelper.instance.getServiceFlag(PrefHelper.Key.SERVICE_RUN)){
                    AppLog.logger.e(logTag,"Service status = disable")
                    lastState = state
                    callCounter = 0
                    return
                }

                // Holds the type of the latest call emitted from the call-log list. The subscriber
                // passes it to findText and to the notifications as the SIM index.
                var mSimIndex = 0

                // prefDelayAfterCall is read in seconds. callCounter is read and reset to 0 here,
                // and that count is passed to getCalls.
                val calls = callCounter
                callCounter = 0
                // The delay is read in seconds; interval emits its first tick after one delay, and
                // take(1) keeps only the first list getCalls returns. With a delay of 3, the call
                // log is read about 3 seconds after idle. The work runs off the broadcast thread,
                // after onCallStateChanged has already returned.
                Observable.interval(
                    PrefHelper.instance.prefDelayAfterCall,
                    TimeUnit.SECONDS
                )
                    .flatMap {_ -> CallLogUtil(context!!).getCalls(calls)}
                    .take(1)
                    .flatMap {it -> Observable.fromIterable(it) }
                    .doOnNext { call -> mSimIndex = call.type }
                    .filter{ it ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (PrefHelper.instance.isSimIdentifierNewMethod()) {
                                if (SimCallChecker.getActiveSimCount() > 1) {
                                    return@filter SimCallChecker.checkSimForCall(it, context!!)
                                }
                            } else if (SimUtils.getSimCount(context!!) > 1) {
                                return@filter SimUtils.isCallFromSelectedSim(it, context)
                            }
                        }
                        true
                    }
                    .filter {true}
                    .filter {it -> BlackListUtil.instanceLazy.isCallNotInBlackList(it,context)}
                    .filter {it -> PrefHelper.instance.isCallNotFiltered(it, context)}
                    .filter {it -> MessagesUtil.instanceLazy.checkCallForSending(it, context)}
                    .filter {it -> AppLog.logger.e("Test_perfomance", " - Call Reciever - checkEventNeedSend")
                        ConfigUtil.instanceLazy.handleCall(
                                it,
                                context
                        )
                    }
                    .map { call ->
                        if (PrefHelper.instance.isWebSearchDisplayed()) {
                            NotificationUtil(context!!).showWebSearchNotification(call)
                        }
                        call
                    }
                    .map { call ->
                        val callLogPositions = ArrayList<CallLogPosition>()

                        if (PrefHelper.instance.isPriorityNotification()) {
                            if (PrefHelper.instance.isSendToMessengerEnabled()) { //send to Messenger
                                callLogPositions.add(
                                    CallLogPosition(
                                        call,
                                        PatternUtil.PatternType.getWhatsAppType()
                                    )
                                )
                            }

                            if (PrefHelper.instance.getSmsSendMode() != 5) { //SMS
                                callLogPositions.add(
                                    CallLogPosition(
                                        call,
                                        PatternUtil.PatternType.getSmsType()
                                    )
                                )
                            }
                        } else {
                            if (PrefHelper.instance.getSmsSendMode() != 5) { //SMS
                                callLogPositions.add(
                                    CallLogPosition(
                                        call,
                                        PatternUtil.PatternType.getSmsType()
                                    )
                                )
                            }

                            if (PrefHelper.instance.isSendToMessengerEnabled()) { //send to Messenger
                                callLogPositions.add(
                                    CallLogPosition(
                                        call,
                                        PatternUtil.PatternType.getWhatsAppType()
                                    )
                                )
                            }
                        }

                        callLogPositions
                    }
                    .flatMap {it -> Observable.fromIterable(it)}
                    .filter { it -> PatternUtil.instanceLazy.checkTemplateAndNotify(it, context) }
                    .flatMap {it -> MessagesUtil.instanceLazy.matchPatternForCall(it) }
                    .subscribe({
                        // The fallback flag is read once per emitted pair. It marks messenger
                        // messages as delivered and skips the SMS branch entirely.
                        val sendLimitChecker = SendLimitChecker
                        val isMessengerFallback = sendLimitChecker.isMessengerFallbackEnabled()

                        if (it.first == PatternUtil.PatternType.getWhatsAppType()) {
                            // The SIM index is set to the message type's default before the
                            // message is shown.
                            it.second.setSimIndex(MessagesUtil.MessageType.accessor.default)

                            val text = findText(mSimIndex, it.first)

                            if (text == null) {
                                NotificationUtil(context!!).showPremiumNotification(it.first)
                            } else if (sendLimitChecker.isWithinCallLimit) {
                                val journalFilter = JournalFilter()

                                // The messenger text is added only when the message tag passes the
                                // call-messenger prefix check; an absent tag is checked as an
                                // empty string.
                                if (journalFilter.checkPrefixCallMessenger(it.second.getTag() ?: "")) {
                                    // The text and the suffix are appended to the existing
                                    // category. With category A, text B and suffix C, the result
                                    // is A, then B, then two line breaks and C.
                                    it.second.setCategory(it.second.getCategory() + text)
                                    it.second.archived = true
                                    val suffix = findSuffix()

                                    if (suffix != null && suffix.isNotEmpty()) {
                                        it.second.setCategory(it.second.getCategory() + "\n\n" + suffix)
                                    }

                                    if (isMessengerFallback) {
                                        it.second.setDelivered(true)
                                    }

                                    NotificationUtil(context!!).showMessengerNotification(
                                        it.second,
                                        mSimIndex
                                    )
                                }
                            } else {
                                val text =
                                    context?.getString(R.string.need_bplusormaximum) + "\n" +
                                            context?.getString(R.string.limit_send_message_to_messanger)
                                val uuidCmd =
                                    AdditionalWorkUtil.licenseCount
                                val licenseText = context?.getString(
                                    R.string.count_license_has_buy_premium,
                                    uuidCmd
                                )
                                NotificationUtil(context!!).showMessengerPremiumNotification(
                                    text,
                                    licenseText,
                                    true
                                )
                            }
                        } else if (it.first == PatternUtil.PatternType.getSmsType() && !isMessengerFallback) {

                            it.second.setSimIndex(MessagesUtil.MessageType.accessor.default)
                            val journalFilter = JournalFilter()
                            val bCheckPrefix = journalFilter.checkPrefixCallSms(it.second.getTag() ?: "")
                            AppLog.logger.e(
                                "CheckPrefix",
                                " - Call SMS bCheckPrefix = $bCheckPrefix- "
                            )
                            // SMS text is added and the notification shown only when the tag
                            // passes journalFilter.checkPrefixCallSms.
                            if (bCheckPrefix) {

                                val text = findText(mSimIndex, it.first)

                                if (text == null) {
                                    NotificationUtil(context!!).showPremiumNotification(it.first)
                                } else {
                                    // The category is composed the same way as in the messenger
                                    // branch, but the message is not marked archived or delivered
                                    // here.
                                    it.second.setCategory(it.second.getCategory() + text)
                                    val suffix = findSuffix()

                                    if (suffix != null && suffix.isNotEmpty()) {
                                        it.second.setCategory(it.second.getCategory() + "\n\n" + suffix)
                                    }

                                    NotificationUtil(context!!).showMessageNotification(
                                        it.second,
                                        null,
                                        mSimIndex
                                    )
                                }
                            }
                        }
                    }, {
                        // Any error ends the stream for this batch of calls; later calls start a
                        // fresh chain at their next idle.
                        it?.printStackTrace()
                        ErrorReporter.CrashReporter.report(logTag, it)
                    })
            }
        }

        // Ringing, outgoing off-hook and idle store their state here; the early returns above
        // store it themselves.
        lastState = state
    }


    /**
     * Only the test action and the phone-state action are handled; any other action is ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        // The receiver stops here unless checkSelfPermission gives 0 for READ_PHONE_STATE. A null context throws.
        if (ContextCompat.checkSelfPermission(
                context!!, "android.permission.READ_PHONE_STATE"
            ) != 0
        ) {
            return
        }

        val action = intent?.action
        // The test action only writes a log entry when a test extra is present; it never reaches
        // onCallStateChanged.
        if (action == testInitAction) {
            if (intent?.extras != null
                && intent.getStringExtra("test") != null
            ) {
                AppLog.logger.e("--!! onReceiveCallog", "test")
            }
        } else if (action == phoneStateAction) {

            // When the broadcast carries no number, a placeholder number is used so that
            // onCallStateChanged always gets a non-null string.
            val incomingNumber =
                intent?.extras?.getString("incoming_number") ?: "00000"

            intent?.extras
                ?.getString(TelephonyManager.EXTRA_STATE)?.let { extraState ->
                    var state = 0
                    when (extraState) {
                        TelephonyManager.EXTRA_STATE_IDLE -> state =
                            TelephonyManager.CALL_STATE_IDLE
                        TelephonyManager.EXTRA_STATE_OFFHOOK -> state =
                            TelephonyManager.CALL_STATE_OFFHOOK
                        TelephonyManager.EXTRA_STATE_RINGING -> state =
                            TelephonyManager.CALL_STATE_RINGING
                    }
                    onCallStateChanged(context, state, incomingNumber)
                }
        }
    }
}
