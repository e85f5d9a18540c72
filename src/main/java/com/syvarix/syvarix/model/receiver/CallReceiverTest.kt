/*
 * Turns phone-state broadcasts into a small call state machine and acts on each finished call. The
 * state lives in companion fields shared by every instance, so each broadcast builds on the state
 * left by the previous one. onReceive maps EXTRA_STATE to 0 (idle), 1 (ringing) or 2 (off-hook)
 * and then picks a handler. The legacy handler passes the number and call type to
 * AccessibilityController. The Rx handler builds a ContactCard, runs it through blacklist,
 * contact, client and config checks, builds SMS and WhatsApp send tasks, and dispatches them
 * through NotificationUtil. A call is only classified if its ringing or off-hook broadcast arrives
 * before its idle broadcast.
 */
package com.syvarix.syvarix.model.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AccessibilityState
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AppTags
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.CallCardRepository
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactFilter
import com.syvarix.syvarix.utils.ContactListManagerUtils
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.PrefixUtil
import io.reactivex.Observable
import io.reactivex.ObservableSource
import kotlin.jvm.internal.Ref
import m7.Message
import n7.CallEntry
import n7.ContactCard
import n7.SendTask
import org.joda.time.DateTime

/**
 * Receives broadcasts and keeps no per-instance state. Every call-tracking field is in the
 * companion object, so classification still works when each broadcast reaches a new instance.
 */
class CallReceiverTest : BroadcastReceiver() {

    /**
     * Each construction sets the shared flag to true. In this class the flag is read only by the
     * log line below.
     */
    init {
        initialized = true
        AppLog.instance.e(" --- $TAG --- "," ---  INITIALIZE ---  bool = $initialized")
    }

    companion object CallReceiverCompanion {

        /**
         * bIsAnswer is set true on any off-hook transition and reset after idle. lastState holds
         * the previous mapped state (0 idle, 1 ringing, 2 off-hook), which matches the
         * TelephonyManager CALL_STATE constants, so the two can be compared directly. isIncoming
         * is cleared when an outgoing call starts and is read at idle to choose the incoming
         * branch. callCount goes up once per ringing or outgoing start.
         */
        private var bIsAnswer = false
        private var callCount = 0
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        private var isIncoming = false
        private var initialized = false

        /**
         * Same string as the platform phone-state broadcast; only intents with this action reach
         * the call handlers.
         */
        private val PHONE_STATE_ACTION = "android.intent.action.PHONE_STATE"
        private val TEST_INIT_ACTION = "com.syvarix.model.receiver.CallReceiver.TEST_INIT_CALL_REC"

        private val TAG = "NewCallReceiver"

        fun getTag() : String{
            return TAG
        }

        /**
         * Adds one CallEntry stamped with the current time, using the raw number as both number
         * and name. It then copies that entry's date and type onto the card's last-call fields and
         * sets its update date. The type is read from the shared IntRef when the stage runs, which
         * is after the handler has already turned type 2 into the outgoing-answered type.
         */
        private fun fillCallEntry(number: String, type: Ref.IntRef, contactCard: ContactCard): ContactCard {
            val newCallEntry = CallEntry()
            newCallEntry.setDate(DateTime.now().getMillis())
            newCallEntry.setNumber(number)
            newCallEntry.setName(number)
            newCallEntry.setType(type.element)
            contactCard.addCall(newCallEntry)
            contactCard.setUpdateDate(DateTime.now().getMillis())
            contactCard.setLastCallDate(newCallEntry.getDate())
            contactCard.setLastCallType(newCallEntry.getType())
            return contactCard
        }

        /**
         * findContactName returns a pair: first is whether a contact matched, second is its name.
         * A null card number is searched as an empty string. When nothing matches, the card's name
         * falls back to its number. Any exception is logged and the card goes on unchanged, so a
         * failed lookup never stops the send pipeline.
         */
        private fun resolveContactName(context: Context, contactCard: ContactCard): ContactCard {
            try {
                val cuUtils = ContactListManagerUtils(context)
                val nameFromContact = cuUtils.findContactName(contactCard.getNumber() ?: "")
                if (nameFromContact.first){
                    contactCard.setName(nameFromContact.second)
                    contactCard.setIsContact(true)
                    AppLog.instance.e(TAG, " - Звонил КОНТАКТ - ")
                } else {
                    contactCard.setName(contactCard.getNumber())
                    contactCard.setIsContact(false)
                    AppLog.instance.e(TAG, " - Звонил НЕ КОНТАКТ - ")
                }

            } catch (e : Exception){
                e.printStackTrace()
                AppLog.instance.e(TAG, " - ошибка определения КОНТАКТ ли - ")
            }
            return contactCard
        }

        /**
         * Starts the Boolean/card pair carried through the later stages; true means the number is
         * not blacklisted. Each following check runs only while the flag is still true, so the
         * flag acts as a running AND. Example: a blacklisted number gives false here, both
         * following checks pass false along, the config check returns the pair as is, and
         * isSendAllowed drops it unless checkSendState turns the flag back to true.
         */
        private fun checkBlackList(context: Context, contact : ContactCard) : Pair<Boolean, ContactCard>{
            val lastBoolean = BlackListUtil.getInstance().isNotBlackListed(contact, context)
            return Pair(lastBoolean , contact)
        }

        /**
         * Runs the contacts-sending preference only for numbers that passed the blacklist;
         * otherwise it forces false.
         */
        private fun applyNumberFilter(context: Context, pair: Pair<Boolean, ContactCard>): Pair<Boolean, ContactCard> {
            return if (pair.first) {
                AppLog.instance.e(TAG, " - номер НЕ в черном списке - ")
                Pair(PrefHelper.getInstance().canSendToContacts(pair.second, context), pair.second)
            } else {
                AppLog.instance.e(TAG, " - номер в черном списке - ")
                Pair(false, pair.second)
            }
        }

        /**
         * Asks MessagesUtil whether this card counts as a new client, but only if the contact
         * preference allowed sending.
         */
        private fun checkMessagesPermission(context: Context, pair: Pair<Boolean, ContactCard>): Pair<Boolean, ContactCard> {
            return if (pair.first) {
                AppLog.instance.e(TAG, " - проверка на отправку контактам пройдена - ")
                Pair(MessagesUtil.getInstance().isNewClient(pair.second, context), pair.second)
            } else {
                AppLog.instance.e(TAG, " - проверка на отправку контактам НЕ ПРОШЛА - ")
                Pair(false, pair.second)
            }
        }

        /**
         * Returns the incoming pair itself when the flag is false, so a false result from an
         * earlier step reaches the repository check unchanged.
         */
        private fun checkConfigPermission(context: Context, pair: Pair<Boolean, ContactCard>): Pair<Boolean, ContactCard> {
            AppLog.instance.e("Test_perfomance", " - Call Reciever - checkEventNeedSend")
            AppLog.instance.e(TAG, " - isNewClientContactCard - ${pair.first} - ")
            return if (pair.first) Pair(ConfigUtil.getInstance().checkEventNeedSend(pair.second, context), pair.second)
            else pair
        }

        /**
         * Used through flatMap, so the repository may emit zero, one or several pairs, possibly
         * asynchronously. Its Boolean, not the earlier flag, is what isSendAllowed tests.
         */
        private fun requestSendState(context: Context, pair: Pair<Boolean, ContactCard>) : ObservableSource<Pair<Boolean, ContactCard>>{
            return CallCardRepository(context).checkSendState(pair)
        }

        /**
         * Filter predicate: a false flag ends the pipeline for this call and sends nothing.
         */
        private fun isSendAllowed(pair: Pair<Boolean, ContactCard>): Boolean {
            AppLog.instance.e(TAG, " - checkEventNeedSendContactCard - ${pair.first} - ")
            return pair.first
        }

        /**
         * pair.first equal to 0 means the repository found no stored card. In that case a new card
         * gets the normalized number as both prefix number and number, and the raw number as its
         * name. Otherwise the stored card gets the normalized prefix number. If first is non-zero
         * while second is null, the !! throws NullPointerException, which reaches onSendError
         * through the subscription.
         */
        private fun buildCallEntry(numberPref:  Ref.ObjectRef<String>, number: String, pair: Pair<Int, ContactCard?>): ContactCard {
            return if (pair.first == 0) {
                val newCallEntry = ContactCard()
                newCallEntry.setPrefixNumber(numberPref.element)
                newCallEntry.setName(number)
                newCallEntry.setNumber(numberPref.element)
                newCallEntry
            } else {
                pair.second?.setPrefixNumber(numberPref.element)
                pair.second!!
            }
        }

        // The order of the tasks depends on whether WhatsApp is sent first
        private fun buildSendTasks(pair: Pair<Boolean, ContactCard>): kotlin.collections.List<SendTask> {
            // Holds at most two tasks for the same card. WhatsApp is added only when it is
            // enabled, and SMS only when the SMS mode is not 5. Example: WhatsApp first, WhatsApp
            // enabled, SMS mode 1 gives [whatsApp, sms]. With WhatsApp disabled and SMS mode 5 the
            // list is empty, so no message is sent.
            val loadMessagesList: kotlin.collections.MutableList<SendTask> =
                java.util.ArrayList()
            if (PrefHelper.getInstance().isWhatsAppFirst()) {
                if (PrefHelper.getInstance().isWhatsAppEnabled()) {
                    loadMessagesList.add(
                        SendTask(
                            pair.second,
                            PatternUtil.PatternTypes.whatsApp()
                        )
                    )
                }
                if (PrefHelper.getInstance().getSmsMode() != 5) {
                    loadMessagesList.add(
                        SendTask(
                            pair.second,
                            PatternUtil.PatternTypes.sms()
                        )
                    )
                }
            } else {
                if (PrefHelper.getInstance().getSmsMode() != 5) {
                    loadMessagesList.add(
                        SendTask(
                            pair.second,
                            PatternUtil.PatternTypes.sms()
                        )
                    )
                }
                if (PrefHelper.getInstance().isWhatsAppEnabled()) {
                    loadMessagesList.add(
                        SendTask(
                            pair.second,
                            PatternUtil.PatternTypes.whatsApp()
                        )
                    )
                }
            }
            return loadMessagesList
        }

        /**
         * Emits the tasks in list order; an empty list completes at once. Because the later stage
         * is a flatMap, results can interleave if prepareMessage completes asynchronously.
         */
        private fun toTaskObservable(list: kotlin.collections.List<SendTask>): ObservableSource<SendTask> {
            return Observable.fromIterable(list)
        }

        /**
         * Per-channel check: a task is dropped when its channel's pattern is disabled.
         */
        private fun isTaskSendable(context: Context, task: SendTask): Boolean {
            return PatternUtil.getInstance().isPatternEnabled(task, context)
        }

        /**
         * Each emitted pair carries the channel's pattern type as its Int. onSendResult compares
         * that Int with PatternTypes to choose the WhatsApp or SMS path.
         */
        private fun  sendMessage(task: SendTask): ObservableSource<Pair<Int, Message>> {
            return MessagesUtil.getInstance().prepareMessage(task)
        }

        /**
         * Called once per prepared message. Both paths append the template to the message text,
         * then the footer after a blank line when the footer is non-empty. Example: empty text,
         * template "Hi" and footer "Bye" give "Hi\n\nBye". A null template shows the
         * template-missing notification instead of sending. WhatsApp goes out only when the
         * manager may send and the number passes the WhatsApp check; otherwise the limit message
         * is shown. SMS goes out only when accessibility is off and the number passes the prefix
         * check; otherwise nothing happens.
         */
        private fun  onSendResult(receiver : CallReceiverTest, type: Ref.IntRef, context: Context, result: Pair<Int, Message>) {
            // Read once per result. It both marks WhatsApp messages and blocks the SMS path
            // entirely when enabled.
            val accessibilityEnabled = AccessibilityState.isEnabled()
            if (result.first == PatternUtil.PatternTypes.whatsApp()) {
                result.second.setSource(MessagesUtil.MessageTypes.call())
                val phone: String
                val cardText: String?
                cardText = receiver.getTemplateText(type.element, result.first)
                if (cardText == null) {
                    NotificationUtil(context).showTemplateMissing(result.first)
                } else {
                    if (AccessibilityState.canSendViaManager()) {
                        phone = result.second.getPhone() ?: ""
                        // A number that fails this check is skipped without any notification.
                        if (ContactFilter().checkWhatsAppNumber(phone)) {
                            result.second.setText(result.second.getText() + cardText)
                            result.second.setViaManager(true)
                            val footer: String? = receiver.getFooter()
                            if (footer == null || footer.isEmpty()) {
                            }
                            else{
                                result.second.setText(result.second.getText() + "\n\n" + footer)
                            }
                            if (accessibilityEnabled) {
                                result.second.setAccessibility(accessibilityEnabled)
                            }
                            NotificationUtil(context).sendWhatsApp(
                                result.second,
                                type.element
                            )
                        }
                    } else {
                        // Shown when the manager may not send, so the template is fetched but no
                        // WhatsApp message goes out.
                        val messageText: String = context.getString(R.string.need_bplusormaximum_for_sendwha)
                            ?: "Достигнут дневной лимит отправок сообщений через менеджер. Требуется тариф \"Бизнес+\" или \"Максимальный\"."
                        NotificationUtil(context).showMessage(messageText)
                    }
                }
            } else if (result.first == PatternUtil.PatternTypes.sms()) {
                // With accessibility enabled, SMS results are ignored, so only the WhatsApp path
                // can send.
                if (!accessibilityEnabled) {
                    result.second.setSource(MessagesUtil.MessageTypes.call())
                    val phone: String = result.second.getPhone() ?: ""
                    val filter = ContactFilter()
                    val bCheckPrefix: Boolean = filter.checkPrefix(phone)
                    AppLog.instance.e("CheckPrefix", " - Call SMS bCheckPrefix = " + bCheckPrefix + "- ")
                    // A number that fails the prefix check gets no SMS and no notification.
                    if (!bCheckPrefix) {
                    } else {
                        val cardText: String? = receiver.getTemplateText(type.element, result.first)
                        if (cardText == null) {
                            NotificationUtil(context).showTemplateMissing(result.first)
                        } else {
                            result.second.setText(result.second.getText() + cardText)
                            val footer: String? = receiver.getFooter()
                            if (footer == null || footer.isEmpty()) {
                            }
                            else{
                                result.second.setText(result.second.getText() + "\n\n" + footer)
                            }
                            NotificationUtil(context).sendSms(result.second, null, type.element)

                        }
                    }
                }
            }
        }

        /**
         * In RxJava an error ends the subscription, so after one failure no further tasks for that
         * call are sent.
         */
        private fun onSendError(e: Throwable) {
            e.printStackTrace()
            ErrorReporter.report(TAG, e)
        }

    }

    /**
     * Ignores every broadcast unless READ_PHONE_STATE is granted; checkSelfPermission returns 0
     * for granted. The context!! throws if Android passes a null context.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.READ_PHONE_STATE
            ) != 0
        ) {
            return
        }

        AppLog.instance.e(TAG, " - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ")
        AppLog.instance.e(TAG, "------------------  intent.action = " + intent?.action + "  -- onReceive START ------------- lastState = $lastState - bIsAnswer = $bIsAnswer - isIncoming = $isIncoming")
        // Used only to log the current call state; the handlers rely on the state from the intent
        // extras.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        AppLog.instance.e(TAG, " - callState = ${tm?.callState.toString()} - ")

        if (intent?.action != null) {
            // Test broadcasts only log and never touch the call state fields.
            if (intent.action == TEST_INIT_ACTION) {
                if (intent.action == "TEST_INIT_CALL_REC") {
                    if (intent.extras != null) {
                        val test: String? = intent.getStringExtra("test")
                        if (test != null) {
                            AppLog.instance.e("--!! onReceiveCallog", "test")

                        }
                    }
                }
            } else if (intent.action == PHONE_STATE_ACTION) {

                val bundle = intent.extras
                // Broadcasts without an incoming_number extra use the placeholder "00000". The
                // handlers treat that placeholder as having no number and do not forward it.
                val number = bundle?.getString(
                    "incoming_number")
                    ?: "00000"

                // Stays 0 (idle) for unknown state strings. A broadcast without EXTRA_STATE never
                // reaches either handler.
                var state = 0

                val extras  = intent.extras
                if (extras != null) {
                    val stateStr: String? = extras.getString(TelephonyManager.EXTRA_STATE)
                    if (stateStr != null) {
                        // Maps the extra's strings to the same integers as CALL_STATE_IDLE,
                        // CALL_STATE_RINGING and CALL_STATE_OFFHOOK, so lastState comparisons in
                        // both handlers stay consistent.
                        state = when (stateStr) {
                            TelephonyManager.EXTRA_STATE_IDLE -> 0
                            TelephonyManager.EXTRA_STATE_OFFHOOK -> 2
                            TelephonyManager
                                .EXTRA_STATE_RINGING -> 1
                            else -> 0
                        }

                        AppLog.instance.e(AppTags.receiverTag(), "==================  intent.action = "
                                + intent.action + "  -- onReceive END ==================")

                        val bIsNumber = number.equals("00000", ignoreCase = true)
                        // True only for SDK 23 to 27, strictly above LOLLIPOP_MR1 (22) and below P
                        // (28).
                        val bVersionSdk = Build.VERSION.SDK_INT < Build.VERSION_CODES.P && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1

                        AppLog.instance.e("CallReceiverHelper", " - Номер = $number - bIsNumber = $bIsNumber - bVersionSdk = $bVersionSdk - ")

                        // The Rx pipeline runs only with a real number on SDK 23–27; every other
                        // case goes to the legacy handler. Example: SDK 26 with "00000" goes
                        // legacy, SDK 29 with a number goes legacy, and SDK 26 with a number goes
                        // to Rx.
                        if (bIsNumber.or(!bVersionSdk))
                            handleCallStateLegacy(context, state, number)
                        else
                            handleCallStateRx(context, state, number)
                    }
                }
            }
        }
    }

    /**
     * Forwards call start and end to AccessibilityController and does not build or send messages
     * itself. Example traces: ringing, off-hook, idle gives type 1. Ringing then idle gives type
     * 3. Idle, off-hook, idle gives type 2, which is turned into the outgoing-answered type before
     * it reaches the controller.
     */
    private fun handleCallStateLegacy(context: Context, state: Int, number : String) {

        AppLog.instance.e(TAG, " - myOnCallStateChanged - lastState = $lastState - state = $state - number = $number - ")
        AppLog.instance.e("NewCallReceiver2", " - myOnCallStateChanged - lastState = $lastState - state = $state - number = $number - ")
        // A repeated broadcast for the same state does not move the state machine. It still passes
        // a real number to the controller, so a repeat that carries the number is not lost.
        if (lastState == state) {
            AppLog.instance.e(TAG, " - lastState == state = $state - number = $number - ")
            AppLog.instance.e("NewCallReceiver2", " - lastState == state = $state - number = $number - ")
            if (!number.equals("00000", ignoreCase = true)) {
                AccessibilityController.getInstance().setNumber(number)
            }
            return
        }

        // Set before the when so that an incoming call answered from ringing reaches idle with
        // bIsAnswer true.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) bIsAnswer = true
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                AppLog.instance.e(TAG, "INCOMING call start $number")
                callCount++
                AccessibilityController.getInstance().start()
                AccessibilityController.getInstance().setCallState(AccessibilityController.callStartedState())
                if (!number.equals("00000", ignoreCase = true)) {
                    AccessibilityController.getInstance().setNumber(number)
                }
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                AppLog.instance.e(TAG, " - CALL_STATE_OFFHOOK - ")
                // Ringing to off-hook means the incoming call was answered. Returning here keeps
                // lastState at ringing, so the later idle takes the ringing branch and yields type
                // 1 from bIsAnswer.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    AppLog.instance.e(TAG, " - CALL_STATE_OFFHOOK - lastState == TelephonyManager.CALL_STATE_RINGING - ")
                    return
                }
                else {
                    AppLog.instance.e(TAG, "OUTGOING call start $number")
                    callCount++
                    isIncoming = false
                    // Undoes the flag set just above, so an outgoing call reaches idle with
                    // bIsAnswer false and is classified as type 2.
                    bIsAnswer = false
                    AccessibilityController.getInstance().start()
                    AccessibilityController.getInstance().setCallState(AccessibilityController.callStartedState())
                    if (!number.equals("00000", ignoreCase = true)) {
                        AccessibilityController.getInstance().setNumber(number)
                    }
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // 1 means incoming answered, 3 incoming unanswered, and 2 outgoing unanswered; the
                // outgoing-answered value comes from CallLogItem.
                var callType = 0
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    AppLog.instance.e(TAG, "MISSED call $number - bIsAnswer = $bIsAnswer - ")
                    callType = if (bIsAnswer) {
                        1
                    } else {
                        3
                    }
                } else if (isIncoming) {
                    AppLog.instance.e(TAG, "INCOMING call ended $number - bIsAnswer = $bIsAnswer - ")
                    callType = if (bIsAnswer) {
                        1
                    } else {
                        3
                    }
                } else {
                    AppLog.instance.e(TAG, "OUTGOING call ended $number - bIsAnswer = $bIsAnswer - ")
                    callType = if (bIsAnswer) {
                        CallLogItem.outgoingAnsweredType()
                    } else {
                        2
                    }
                }
                // Cleared before the service check so that the next call starts unanswered even
                // when this one returns early.
                bIsAnswer = false
                PrefHelper.getInstance().getBoolean(PrefHelper.Key.SERVICE_RUN)
                // Returning here skips the rest of the call handling, but lastState is still set
                // to idle first.
                if (!PrefHelper.getInstance().getBoolean(PrefHelper.Key.SERVICE_RUN)) {
                    AppLog.instance.e(TAG, "Service status = disable")
                    lastState = state
                    return
                }

                if (callType == 1) {
                    AppLog.instance.e(
                        TAG,
                        " - Звонок - ВХОДЯЩИЙ ОТВЕЧЕННЫЙ - "
                    )
                } else if (callType == 3) {
                    AppLog.instance.e(
                        TAG,
                        " - Звонок - ВХОДЯЩИЙ НЕ ОТВЕЧЕННЫЙ - "
                    )
                } else if (callType == CallLogItem.outgoingAnsweredType()) {
                    AppLog.instance.e(
                        TAG,
                        " - Звонок - ИСХОДЯЩИЙ ОТВЕЧЕННЫЙ - "
                    )
                } else if (callType == 2) {
                    AppLog.instance.e(
                        TAG,
                        " - Звонок - ИСХОДЯЩИЙ НЕ ОТВЕЧЕННЫЙ - "
                    )
                    // Type 2 is replaced here, so the controller never receives type 2 from this
                    // handler.
                    callType = CallLogItem.outgoingAnsweredType()
                }
                if (!number.equals("00000", ignoreCase = true)) {
                    AccessibilityController.getInstance().setNumber(number)
                }
                // The accessibility controller finishes handling of the ended call
                AccessibilityController.getInstance().setCallType(callType)
                // The controller gets the type first, then the ended state, and only then
                // finishCall.
                AccessibilityController.getInstance().setCallState(AccessibilityController.callEndedState())
                AccessibilityController.getInstance().finishCall()

            }
            else -> {}
        }
        // Reached by every transition except the early returns for repeats and answered incoming
        // calls; the disabled-service return sets lastState itself.
        lastState = state
        AppLog.instance.e(TAG, " = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = ")
        return
    }

    /**
     * Follows the same state machine and call typing as the legacy handler but never calls
     * AccessibilityController. Only the idle transition does real work: it starts the send
     * pipeline for the finished call.
     */
    private fun handleCallStateRx(context: Context, state: Int, number : String) {
        AppLog.instance.e(TAG, " - myOnCallStateChanged - lastState = $lastState - state = $state - number = $number - ")
        if (lastState == state) {
            AppLog.instance.e(TAG, " - lastState == state = $state - number = $number - ")
            return
        }

        if (state == TelephonyManager.CALL_STATE_OFFHOOK) bIsAnswer = true
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                AppLog.instance.e(TAG, "INCOMING call start $number")
                callCount++
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                AppLog.instance.e(TAG, " - CALL_STATE_OFFHOOK - ")
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    AppLog.instance.e(TAG, " - CALL_STATE_OFFHOOK - lastState == TelephonyManager.CALL_STATE_RINGING - ")
                    return
                }
                else {
                    AppLog.instance.e(TAG, "OUTGOING call start $number")
                    callCount++
                    isIncoming = false
                    bIsAnswer = false
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // Held in an IntRef so that fillCallEntry and onSendResult read the final value,
                // after type 2 has been replaced below.
                val callType = Ref.IntRef()
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    AppLog.instance.e(TAG, "MISSED call $number - bIsAnswer = $bIsAnswer - ")
                    callType.element = if (bIsAnswer) {
                        1
                    } else {
                        3
                    }
                } else if (isIncoming) {
                    AppLog.instance.e(TAG, "INCOMING call ended $number - bIsAnswer = $bIsAnswer - ")
                    callType.element = if (bIsAnswer) {
                        1
                    } else {
                        3
                    }
                } else {
                    AppLog.instance.e(TAG, "OUTGOING call ended $number - bIsAnswer = $bIsAnswer - ")
                    callType.element = if (bIsAnswer) {
                        CallLogItem.outgoingAnsweredType()
                    } else {
                        2
                    }
                }
                bIsAnswer = false
                PrefHelper.getInstance().getBoolean(PrefHelper.Key.SERVICE_RUN)
                if (!PrefHelper.getInstance().getBoolean(PrefHelper.Key.SERVICE_RUN)) {
                    AppLog.instance.e(TAG, "Service status = disable")
                    lastState = state
                    return
                }

                if (callType.element == 1) {
                    AppLog.instance.e(
                        TAG,
                        " - Звонок - ВХОДЯЩИЙ ОТВЕЧЕННЫЙ - "
                    )
                } else if (callType.element == 3) {
                    AppLog.instance.e(
                        TAG,
                        " - Звонок - ВХОДЯЩИЙ НЕ ОТВЕЧЕННЫЙ - "
                    )
                } else if (callType.element == CallLogItem.outgoingAnsweredType()) {
                    AppLog.instance.e(
                        TAG,
                        " - Звонок - ИСХОДЯЩИЙ ОТВЕЧЕННЫЙ - "
                    )
                } else if (callType.element == 2) {
                    AppLog.instance.e(
                        TAG,
                        " - Звонок - ИСХОДЯЩИЙ НЕ ОТВЕЧЕННЫЙ - "
                    )
                    callType.element = CallLogItem.outgoingAnsweredType()
                }


                // The normalized number is used to look up the stored card and becomes the card's
                // number and prefix number; the raw number stays as the name and call entry
                // number.
                val numberPref = Ref.ObjectRef<String>().also { it.element = PrefixUtil.getInstance().normalizeNumber(number) }
                // Each map stage runs in order for every card the repository emits, and any
                // exception thrown in a stage goes to onSendError. The subscription is not stored,
                // so nothing here disposes it once the broadcast finishes.
                CallCardRepository(context).findContactCard(number, numberPref.element)
                    .map{ buildCallEntry(numberPref, number, it) }
                    .map{fillCallEntry(number, callType, it)}
                    .map{resolveContactName(context, it)}
                    .map{checkBlackList(context, it)}
                    .map{applyNumberFilter(context, it)}
                    .map{ checkMessagesPermission(context, it)}
                    .map{ checkConfigPermission(context, it)}
                    .flatMap{ requestSendState(context, it)}
                    .filter {isSendAllowed(it)}
                    .map{buildSendTasks(it)}
                    .flatMap { toTaskObservable(it) }
                    .filter {isTaskSendable(context, it)}
                    .flatMap { sendMessage(it) }
                    .subscribe({ onSendResult(this, callType, context, it) }, { onSendError(it) })
            }
            else -> {}
        }
        // Updated after the pipeline is built, so a later broadcast compares against idle even
        // while sends are still running.
        lastState = state
        AppLog.instance.e(TAG, " = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = ")
        return
    }

    /**
     * Looks the template up by the channel category from the current config. It returns null when
     * no config is loaded, and onSendResult then shows the template-missing notification.
     */
    private fun getTemplateText(type : Int, category: Int): String? {
        return ConfigUtil.getInstance().getConfig()?.getTemplate(category)
    }

    /**
     * Null or empty results leave the message text unchanged; otherwise the signature is appended
     * after a blank line.
     */
    private fun getFooter() : String?{
        return ConfigUtil.getInstance().getConfig()?.getSignature()
    }
}
