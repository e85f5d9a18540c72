/*
 * Sends SMS through Android's SmsManager, after choosing which SIM subscription to use from
 * preferences, the message's extra field or the list of active subscriptions. Each public send
 * method picks an SmsManager and a random request code right away, then returns an Observable. On
 * subscription that Observable writes the message to the SMS provider, splits the text into parts,
 * builds sent and delivery PendingIntents for SendingStatusReceiver and DeliveringStatusReceiver,
 * and calls sendMultipartTextMessage. sendSmsOld and sendSmsWithSimSelection also may rewrite the
 * text through TextFormatter, check the SEND_SMS permission, store a "#slot carrier" label in
 * extra2 and save the message through MessagesUtil. Nothing is written or sent until the returned
 * Observable is subscribed. The companion object holds the extra keys put into those intents, plus
 * status strings that reuse the same values.
 */
package com.syvarix.syvarix.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.DeliveringStatusReceiver
import com.syvarix.syvarix.model.receiver.SendingStatusReceiver
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsProviderWriter
import io.reactivex.Observable
import java.util.Random
import org.jetbrains.anko.longToast

class SmsSender(internal val context: Context) {


    /**
     * Builds the subscription ids from SimDefaults.subscriptions as strings, in the order that
     * call returns them, and returns an empty list when it returns null. getSmsManagerForSim
     * relies on this order: index 0 is treated as the FIRST SIM and index 1 as the SECOND.
     */
    private fun loadSubscriptionIds(): ArrayList<CharSequence> {
        val subscriptionIdsList = ArrayList<CharSequence>()

        val selectedSims = SimDefaults.subscriptions(context)

        if (selectedSims != null) {
            for (subscriptionInfo in selectedSims) {
                subscriptionIdsList.add(subscriptionInfo.subscriptionId.toString())
            }
        }

        val subscriptionIds = subscriptionIdsList.toTypedArray<CharSequence>()
        val defaultSim = SimDefaults

        // The refresh runs only after the list has been read, so the returned ids reflect
        // SimDefaults as it was before this refresh.
        if (defaultSim.isDualSim) {
            defaultSim.refresh(context)
        }

        val string = PrefHelper.instance.simToSend
        val otherValue = PrefHelper.instance.simToSend
        AppLog.logger.log(LOG_TAG, "def")

        return subscriptionIdsList
    }

    /**
     * Recomputed on every read. On API 22+ with a dual SIM it uses the subscription id stored in
     * PrefHelper.simToSend, for example "2" gives subscription 2. Otherwise, or when the platform
     * returns no manager for that id, it uses SmsManager.getDefault().
     */
    private val defaultSmsManager: SmsManager
        get() {
            val sdkInt = Build.VERSION.SDK_INT

            val smsManager: SmsManager
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1 && SimDefaults.isDualSim) {
                // simToSend must hold a number: toInt throws NumberFormatException otherwise, and
                // this getter does not catch it.
                val simId = PrefHelper.instance.simToSend.toInt()
                AppLog.logger.log("GetDataCallLog23", " - Сим для отправки СМС = $simId - ")
                smsManager = SmsManager.getSmsManagerForSubscriptionId(simId) ?: SmsManager.getDefault()
            } else {
                smsManager = SmsManager.getDefault()
            }
            return smsManager
        }

    /**
     * Maps a CallLogItem.SIM name to a subscription id. Example: list ["3", "5"] with extra
     * "SECOND" gives subscription 5, and "FIRST" gives 3. With one entry, list[0] is used whatever
     * extra says. An empty list makes list[0] throw IndexOutOfBoundsException, which every caller
     * catches and answers with defaultSmsManager.
     */
    private fun getSmsManagerForSim(extra: String, subscriptionIdsList: ArrayList<CharSequence>): SmsManager {
        val smsManager: SmsManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Starts from the preferred SIM, so that with two or more ids an OTHER or unknown
            // extra keeps the preference value.
            var simIdDef = PrefHelper.instance.simToSend.toInt()
            if (subscriptionIdsList.size > 1) {
                if (extra == CallLogItem.SIM.FIRST.name) {
                    simIdDef = subscriptionIdsList[0].toString().toInt()
                    AppLog.logger.log(LOG_TAG, "sim FIRST")
                } else if (extra == CallLogItem.SIM.SECOND.name) {
                    simIdDef = subscriptionIdsList[1].toString().toInt()
                    AppLog.logger.log(LOG_TAG, "sim SECOND")
                } else if (extra == CallLogItem.SIM.OTHER.name) {
                    AppLog.logger.log(LOG_TAG, "sim other")
                }
            } else {
                simIdDef = subscriptionIdsList[0].toString().toInt()
            }

            smsManager = SmsManager.getSmsManagerForSubscriptionId(simIdDef) ?: SmsManager.getDefault()
        } else {
            smsManager = SmsManager.getDefault()
        }
        return smsManager
    }

    /**
     * The public entry point always takes the sendSmsOld path.
     */
    fun sendSms(message: SmsMessage2): Observable<SendResult> = sendSmsOld(message)

    /**
     * Отправка с выбором SIM по настройке для звонков, с записью события о рекламной подписи
     */
    fun sendSmsOld(message: SmsMessage2): Observable<SendResult> {
        val needReplace: Boolean

        // Visible or synced messages follow the integration setting and all others follow the call
        // setting; both also need an active tariff. The non-short-circuit and/or mean
        // isTariffActive is read even when the preference is off.
        if (message.isVisible() or message.isSynced()) {
            needReplace = PrefHelper.instance.isNeedReplaceSymbolRuEngIntegration() and
                    SendLimitChecker.instance.isTariffActive
        } else {
            needReplace = PrefHelper.instance.isNeedReplaceSymbolRuEngCall() and
                    SendLimitChecker.instance.isTariffActive
        }
        // The rewrite changes message.text in place and runs before the permission check, so the
        // caller's object holds the new text even when sending is abandoned below.
        if (needReplace) {
            val textFormatter = TextFormatter()
            message.text = textFormatter.scrambleText(message.text ?: "")
        }

        // On API 23+ without SEND_SMS this shows a notification and emits one empty SendResult.
        // Nothing is saved to the provider or sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                NotificationUtil(context).showNeedSmsPermissionNotification()
                return Observable.just(message).map { m -> SendResult() }
            }
        }
        var simInfo = ""

        val sdk_version = Build.VERSION.SDK_INT
        var simList: ArrayList<CharSequence>
        var parts: ArrayList<String> = ArrayList()
        var smsManager: SmsManager? = null
        val n = 9990
        // nextInt(9990) gives 0..9989, so the code falls in 10..9999. The same code serves both
        // PendingIntents built below.
        val requestCode = Random().nextInt(n) + 10
        if (sdk_version >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // When this setting is on, the message's extra names the SIM (FIRST, SECOND or OTHER).
            // When it is off, or when extra is null or empty, the preference-based
            // defaultSmsManager is used.
            if (PrefHelper.instance.isCallSendSim()) {

                val s2 = message.extra
                if (s2 == null || s2.isEmpty()) {
                    smsManager = defaultSmsManager
                } else {
                    // Any failure while resolving the SIM, such as an empty subscription list or a
                    // non-numeric id, is reported to CrashReporter and falls back to
                    // defaultSmsManager.
                    try {
                        simList = loadSubscriptionIds()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            SimDefaults.isDualSim
                        }

                        smsManager = getSmsManagerForSim(message.extra!!, simList)

                    } catch (e: Exception) {
                        CrashReporter.report("SmsUtil-getSimIdNewMethod", e)
                        smsManager = defaultSmsManager
                    }


                }

            } else {

                smsManager = defaultSmsManager

            }

            val subscription = SubscriptionManager.from(context)

            // Asks whether the chosen manager's subscription is active. For slot index 0 and
            // carrier name X the label becomes "#1 X". It stays empty when there is no active
            // subscription.
            val simInfo3 = subscription.getActiveSubscriptionInfo(smsManager!!.subscriptionId)

            if (simInfo3 != null) {
                simInfo = "#" + (simInfo3.simSlotIndex + 1) + " " + simInfo3.carrierName
            }
            // When no active subscription matches the chosen manager, the code retries with the
            // default manager. If that also has none, it shows a toast and reselects the first SIM.
            if (simInfo.isEmpty()) {
                if (simInfo.isEmpty()) {
                    smsManager = defaultSmsManager
                    val subscriptionI = SubscriptionManager.from(context)

                    val simInfo_2 = subscriptionI.getActiveSubscriptionInfo(smsManager!!.subscriptionId)
                    var simInfo1 = ""

                    if (simInfo_2 != null) {
                        simInfo1 = "#" + (simInfo_2.simSlotIndex + 1) + " " + simInfo_2.carrierName
                    }
                    if (simInfo1.isEmpty()) {
                        try {
                            simList = loadSubscriptionIds()

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                SimDefaults.isDualSim
                            }
                            if (simInfo1.isEmpty()) {
                                message.extra2 = CallLogItem.SIM.FIRST.name
                            }
                            context.longToast(R.string.toast_need_select_sim_sms_send_from_ferst)

                            // Forces the first listed subscription; with an empty list this throws
                            // and the catch falls back to defaultSmsManager.
                            smsManager = getSmsManagerForSim(CallLogItem.SIM.FIRST.name, simList)
                        } catch (e: Exception) {
                            CrashReporter.report("SmsUtil-getSimIdNewMethod", e)
                            smsManager = defaultSmsManager
                        }

                    }
                } else {
                    try {
                        simList = loadSubscriptionIds()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            SimDefaults.isDualSim
                        }

                        smsManager = getSmsManagerForSim(message.extra!!, simList)
                    } catch (e: Exception) {
                        CrashReporter.report("SmsUtil-getSimIdNewMethod", e)
                        smsManager = defaultSmsManager
                    }

                }

                // Rebuilds the label from whichever manager the fallback finally chose, so extra2
                // describes the SIM actually used.
                val subscriptionII = SubscriptionManager.from(context)
                val simInfo2 = subscriptionII.getActiveSubscriptionInfo(smsManager!!.subscriptionId)
                if (simInfo2 != null) {
                    simInfo = "#" + (simInfo2.simSlotIndex + 1) + " " + simInfo2.carrierName
                }
            }

            // The label, which may be empty, is stored in extra2 before the message is written to
            // the provider and saved through MessagesUtil below. That assignment replaces any
            // value set inside the fallback.
            message.extra2 = simInfo
        } else {
            smsManager = defaultSmsManager
        }

        // Everything below runs only on subscription and uses the smsManager, requestCode and
        // parts variables captured from this method.
        return Observable.just(message)
                .map { message1 ->
                    val simId: Int?

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // The subscription id is stored with the sent SMS; below API 22 it is
                        // recorded as 0.
                        simId = smsManager?.subscriptionId
                    } else simId = 0
                    val smsWriter = SmsProviderWriter(context)

                    val cr = context.contentResolver

                    // The provider write comes before the send, so the message is recorded as sent
                    // even if the radio send later fails.
                    smsWriter.saveSentSms(cr, message1, simId)
                    // parts is filled here and read by the later map that builds SendResult, so
                    // this step must stay ahead of it.
                    parts = smsManager!!.divideMessage(message.text)
                    message
                }
                .doOnNext { m ->
                    val text2 = m.text!!.lowercase()
                    // The advertisement check is case-insensitive, and text must be non-null here
                    // or the !! above throws. The event always gets logged, with the description
                    // attached only when the text contains the configured ad text.
                    val advert = PrefHelper.instance?.baseConfig?.advertisement?.text
                    val withPosterCode = if (advert != null) text2.contains(advert.lowercase(), true) else false
                    val code = m.locale
                    val description = context.applicationContext.getString(R.string.event_message_with_ad_sign_sended)
                    EventLogger.instance.logEvent(code, EventLogger.statusAdded, if (withPosterCode) description else null)

                }
                .flatMap { m ->
                    AppLog.logger.log(LOG_TAG, "SMS save mess.id = " + m.uuid + " - callid = " + m.locale + "- Number = " + m.tag + " - msg text = " + m.text)
                    // Each call raises priority by one before the message is saved.
                    m.priority = m.priority.inc()

                    // flatMap runs the rest of the chain once for each item the save Observable
                    // emits. If it completes empty, no SMS is sent; if it fails, the error reaches
                    // the subscriber.
                    MessagesUtil.instance.saveMessage(m)
                }
                .map { ok ->
                    val sentIntent = Intent(context, SendingStatusReceiver::class.java)

                    // Both receivers get the message uuid and, under calIdKey, the locale value.
                    // respUuidKey is added only for visible messages.
                    sentIntent.putExtra(uuidKey, message.uuid)
                    sentIntent.putExtra(calIdKey, message.locale)
                    if (message.isVisible()) {
                        sentIntent.putExtra(respUuidKey, message.uuid)
                    }
                    val deliveryIntent = Intent(context, DeliveringStatusReceiver::class.java)

                    deliveryIntent.putExtra(uuidKey, message.uuid)
                    deliveryIntent.putExtra(calIdKey, message.locale)
                    if (message.isVisible()) {
                        deliveryIntent.putExtra(respUuidKey, message.uuid)
                    }
                    // The two PendingIntents share a request code but target different receiver
                    // classes, so they stay separate. FLAG_UPDATE_CURRENT replaces the extras of
                    // an existing matching intent, and FLAG_IMMUTABLE stops senders from changing
                    // them.
                    val sentPI = PendingIntent.getBroadcast(context, requestCode,
                            sentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val deliveryPI = PendingIntent.getBroadcast(context, requestCode,
                            deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // Each list holds a single intent, however many parts divideMessage produced.
                    val sentIntents = ArrayList<PendingIntent>()
                    val deliveryIntents = ArrayList<PendingIntent>()

                    sentIntents.add(sentPI)
                    deliveryIntents.add(deliveryPI)
                    val sendResult = SendResult()
                    sendResult.sentIntents = sentIntents
                    sendResult.deliveryIntents = deliveryIntents
                    sendResult.parts = parts
                    sendResult.destination = message.tag

                    sendResult

                }
                .doOnNext { sendRes ->

                    AppLog.logger.log(LOG_TAG, "sending sms")

                    // A null service-center address lets the platform use its default. Because
                    // this runs in doOnNext, the SendResult reaches the subscriber only after the
                    // send call returns, and an exception here arrives as onError.
                    smsManager!!.sendMultipartTextMessage(sendRes?.destination, null, sendRes?.parts, sendRes?.sentIntents, sendRes?.deliveryIntents)

                }
    }

    /**
     * Отправка через subscriptionId из поля extra, без замены символов
     */
    fun sendSmsDirect(message: SmsMessage2): Observable<SendResult> {
        var parts: ArrayList<String> = ArrayList()
        var smsManager: SmsManager? = null
        val n = 9990
        val requestCode = Random().nextInt(n) + 10

        // Here extra is read as a raw subscription id, for example "3" gives subscription 3, not
        // as a SIM name. A non-numeric value throws NumberFormatException from this method before
        // any Observable exists. A null or empty extra gives SmsManager.getDefault() instead of
        // the preference.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            smsManager = if (message.extra == null || message.extra?.isEmpty()!!) {
                SmsManager.getDefault()
            } else {

                SmsManager.getSmsManagerForSubscriptionId(message.extra!!.toInt()) ?: SmsManager.getDefault()
            }
        } else {
            smsManager = defaultSmsManager
        }

        // Unlike sendSmsOld, this path has no permission check, no text rewrite, no extra2 label,
        // no MessagesUtil save and no event log; it only writes to the provider and sends.
        return Observable.just(message)
                .map { message1 ->
                    val simId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) smsManager?.subscriptionId else 0
                    val smsWriter = SmsProviderWriter(context)

                    val cr = context.contentResolver

                    smsWriter.saveSentSms(cr, message1, simId)
                    // parts is filled here and then read when SendResult is built in the next map.
                    parts = smsManager!!.divideMessage(message.text)
                    message
                }
                .doOnNext { m -> }
                .map { ok ->

                    val sentIntent = Intent(context, SendingStatusReceiver::class.java)

                    sentIntent.putExtra(uuidKey, message.uuid)
                    sentIntent.putExtra(calIdKey, message.locale)
                    if (message.isVisible()) {
                        sentIntent.putExtra(respUuidKey, message.uuid)
                    }
                    val deliveryIntent = Intent(context, DeliveringStatusReceiver::class.java)

                    deliveryIntent.putExtra(uuidKey, message.uuid)
                    deliveryIntent.putExtra(calIdKey, message.locale)
                    if (message.isVisible()) {
                        deliveryIntent.putExtra(respUuidKey, message.uuid)
                    }
                    // Same PendingIntent pairing as sendSmsOld: one request code, two receiver
                    // classes, immutable extras.
                    val sentPI = PendingIntent.getBroadcast(context, requestCode,
                            sentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val deliveryPI = PendingIntent.getBroadcast(context, requestCode,
                            deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    val sentIntents = ArrayList<PendingIntent>()
                    val deliveryIntents = ArrayList<PendingIntent>()

                    sentIntents.add(sentPI)
                    deliveryIntents.add(deliveryPI)
                    val sendResult = SendResult()
                    sendResult.sentIntents = sentIntents
                    sendResult.deliveryIntents = deliveryIntents
                    sendResult.parts = parts
                    sendResult.destination = message.tag

                    sendResult
                }
                .doOnNext { sendRes ->
                    AppLog.logger.log(LOG_TAG, "sending sms")
                    // Sends all parts on the manager chosen before subscription, with the
                    // platform's default service center.
                    smsManager!!.sendMultipartTextMessage(sendRes?.destination, null, sendRes?.parts, sendRes?.sentIntents, sendRes?.deliveryIntents)
                }
    }

    /**
     * Отправка через SIM, указанную в сообщении
     */
    fun sendSmsWithSimSelection(message: SmsMessage2): Observable<SendResult> {

        val sdk_version = Build.VERSION.SDK_INT

        // Here the permission check comes before the text rewrite, so text is left as it was when
        // sending is abandoned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                NotificationUtil(context).showNeedSmsPermissionNotification()
                return Observable.just(message).map { m -> SendResult() }
            }
        }
        val needReplace: Boolean

        if (message.isVisible() or message.isSynced()) {
            needReplace = PrefHelper.instance.isNeedReplaceSymbolRuEngIntegration() and
                    SendLimitChecker.instance.isTariffActive
        } else {
            needReplace = PrefHelper.instance.isNeedReplaceSymbolRuEngCall() and
                    SendLimitChecker.instance.isTariffActive
        }
        if (needReplace) {
            val textFormatter = TextFormatter()
            message.text = textFormatter.scrambleText(message.text ?: "")
        }
        var simInfo = ""
        var subscriptionI: SubscriptionManager
        var simInfo1: String
        var simInfo_2: SubscriptionInfo?

        var simList: ArrayList<CharSequence>
        var parts: ArrayList<String> = ArrayList()
        var smsManager: SmsManager? = null
        val n = 9990
        val requestCode = Random().nextInt(n) + 10

        // Unlike sendSmsOld, the SIM named in message.extra is always used when present, whatever
        // isCallSendSim says. When extra is empty, defaultSmsManager is used.
        if (sdk_version >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            val s2 = message.extra
            if (s2 == null || s2.isEmpty()) {
                smsManager = defaultSmsManager
            } else {
                // Resolution failures are reported and fall back to defaultSmsManager, the same as
                // in sendSmsOld.
                try {
                    simList = loadSubscriptionIds()

                    smsManager = getSmsManagerForSim(message.extra!!, simList)

                } catch (e: Exception) {
                    CrashReporter.report("SmsUtil-getSimIdNewMethod", e)
                    smsManager = defaultSmsManager
                }


            }

            var subscription = SubscriptionManager.from(context)

            // Builds the "#slot carrier" label from the chosen manager, for example slot 1 gives
            // "#2 ...". It stays empty when that subscription is not active.
            val simInfo3 = subscription.getActiveSubscriptionInfo(smsManager!!.subscriptionId)

            if (simInfo3 != null) {
                simInfo = "#" + (simInfo3.simSlotIndex + 1) + " " + simInfo3.carrierName
            }
            // This uses the same fallback as sendSmsOld. With no active subscription it moves to
            // the default manager, and if needed shows a toast and reselects the first SIM.
            if (simInfo.isEmpty()) {
                if (simInfo.isEmpty()) {
                    smsManager = defaultSmsManager
                    subscriptionI = SubscriptionManager.from(context)

                    simInfo_2 = subscriptionI.getActiveSubscriptionInfo(smsManager!!.subscriptionId)
                    simInfo1 = ""

                    if (simInfo_2 != null) {
                        simInfo1 = "#" + (simInfo_2.simSlotIndex + 1) + " " + simInfo_2.carrierName
                    }
                    if (simInfo1.isEmpty()) {
                        try {
                            simList = loadSubscriptionIds()

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                SimDefaults.isDualSim
                            }
                            if (simInfo1.isEmpty()) {
                                message.extra2 = CallLogItem.SIM.FIRST.name
                            }

                            context.longToast(R.string.toast_need_select_sim_sms_send_from_ferst)

                            // Forces the first listed subscription after the toast; with no
                            // subscriptions this throws and the catch uses defaultSmsManager.
                            smsManager = getSmsManagerForSim(CallLogItem.SIM.FIRST.name, simList)
                        } catch (e: Exception) {
                            CrashReporter.report("SmsUtil-getSimIdNewMethod", e)
                            smsManager = defaultSmsManager
                        }

                    }
                } else {
                    try {
                        simList = loadSubscriptionIds()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            SimDefaults.isDualSim
                        }

                        smsManager = getSmsManagerForSim(message.extra!!, simList)
                    } catch (e: Exception) {
                        CrashReporter.report("SmsUtil-getSimIdNewMethod", e)
                        smsManager = defaultSmsManager
                    }

                }

                // Rereads the active subscription for the manager finally chosen, so the label
                // matches the SIM used to send.
                subscription = SubscriptionManager.from(context)

                val simInfo3_2 = subscription.getActiveSubscriptionInfo(smsManager!!.subscriptionId)

                if (simInfo3_2 != null) {
                    simInfo = "#" + (simInfo3_2.simSlotIndex + 1) + " " + simInfo3_2.carrierName
                }
            }

            // The label, possibly empty, goes into extra2 before the provider write and the
            // MessagesUtil save.
            message.extra2 = simInfo
        } else {
            smsManager = defaultSmsManager
        }

        return Observable.just(message)
                .map { message1 ->

                    val simId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) smsManager?.subscriptionId else 0
                    val smsWriter = SmsProviderWriter(context)

                    val cr = context.contentResolver

                    // The provider write happens before the send, and parts must be set here
                    // before the SendResult map reads it.
                    smsWriter.saveSentSms(cr, message1, simId)
                    parts = smsManager!!.divideMessage(message.text)
                    message
                }
                .doOnNext { m -> }
                .flatMap { m ->
                    AppLog.logger.log(LOG_TAG, "SMS save mess.id = " + m.uuid + " - callid = " + m.locale + "- Number = " + m.tag + " - msg text = " + m.text)
                    // Raises priority by one and saves. The send below runs once for each item the
                    // save emits, and not at all if it emits none.
                    m.priority = m.priority.inc()

                    MessagesUtil.instance.saveMessage(m)
                }
                .map { ok ->
                    val sentIntent = Intent(context, SendingStatusReceiver::class.java)

                    sentIntent.putExtra(uuidKey, message.uuid)
                    sentIntent.putExtra(calIdKey, message.locale)
                    if (message.isVisible()) {
                        sentIntent.putExtra(respUuidKey, message.uuid)
                    }
                    val deliveryIntent = Intent(context, DeliveringStatusReceiver::class.java)

                    deliveryIntent.putExtra(uuidKey, message.uuid)
                    deliveryIntent.putExtra(calIdKey, message.locale)
                    if (message.isVisible()) {
                        deliveryIntent.putExtra(respUuidKey, message.uuid)
                    }
                    // The request code is shared by both intents; the different receiver classes
                    // keep the PendingIntents apart.
                    val sentPI = PendingIntent.getBroadcast(context, requestCode,
                            sentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val deliveryPI = PendingIntent.getBroadcast(context, requestCode,
                            deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    val sentIntents = ArrayList<PendingIntent>()
                    val deliveryIntents = ArrayList<PendingIntent>()

                    sentIntents.add(sentPI)
                    deliveryIntents.add(deliveryPI)
                    val sendResult = SendResult()
                    sendResult.sentIntents = sentIntents
                    sendResult.deliveryIntents = deliveryIntents
                    sendResult.parts = parts
                    sendResult.destination = message.tag

                    sendResult

                }
                .doOnNext { sendRes ->

                    AppLog.logger.log(LOG_TAG, "sending sms")

                    // The final send; an exception thrown here reaches the subscriber as onError.
                    smsManager!!.sendMultipartTextMessage(sendRes?.destination, null, sendRes?.parts, sendRes?.sentIntents, sendRes?.deliveryIntents)

                }
    }

    /**
     * The key strings double as status values: statusSent is "so", statusPending "sg",
     * statusFailed "er" and statusCancelled "cm". The upper-case names are aliases of the same
     * strings.
     */
    companion object {
        val LOG_TAG = "SmsUtil"

        val soKey = "so"
        val ddKey = "dd"
        val erKey = "er"
        val sgKey = "sg"
        val cmKey = "cm"
        val uuidKey = "uuid"
        val calIdKey = "calId"
        val respUuidKey = "resp_uuid"
        val msngrOpenKey = "msngr_open"
        val repCreateKey = "rep_create"
        val SO_KEY = soKey
        val DD_KEY = ddKey
        val ER_KEY = erKey
        val SG_KEY = sgKey
        val CM_KEY = cmKey
        val MSNGR_OPEN_KEY = msngrOpenKey
        val statusPending = sgKey
        val statusSent = soKey
        val statusFailed = erKey
        val statusCancelled = cmKey
        /**
         * Returns the same "sg" value as statusPending and Keys.ownerKey.
         */
        fun getDefaultOwner() = sgKey
    }

    /**
     * Its ownerKey returns the companion's sgKey, the same string as getDefaultOwner.
     */
    object Keys {
        fun ownerKey() = sgKey
    }

}
