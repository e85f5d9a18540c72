/*
 * Shows a pattern picker for one contact whose details come in intent extras, then waits on the
 * event bus for the chosen pattern and either sends it or hands it back to the caller. onCreate
 * copies the extras into fields and prebuilds smsMessage, onResume subscribes to the bus and
 * onPause disposes of that subscription, so a pick is only handled while the activity is in front.
 * The picked bundle's category and subCategory choose among enqueueing a WorkManager job,
 * returning the text as the activity result, sending an SMS, or sending through a messenger. Every
 * send path first asks the config for contact text, and when that is null it shows a premium
 * notice and finishes instead of sending.
 */
package com.syvarix.syvarix.ui.activity.select_pattern

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.AttachedFile
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.SelectPatternForAllWorker
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.service.SendMessengerUtils.SendMode
import com.syvarix.syvarix.ui.fragment.patterns.PatternViewPagerFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactNameResolver
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.SmsSender
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import org.jetbrains.anko.longToast

class SelectPatternActivity : AppCompatActivity() {

    private var number: String? = null
    private var contactName: String? = null
    private var calId: String? = null
    private var fromSim: String? = null
    /**
     * Prebuilt in onCreate from the contact extras; both messenger paths fill in text and
     * attachments on this object and send it, while sendSms builds a separate message.
     */
    private var smsMessage: SmsMessage2? = null
    private var sidContactCard: String? = null
    private var packName: String? = null
    /**
     * Made in onResume and disposed in onPause, so a new subscription exists for each stay in the
     * foreground.
     */
    private var disposable: Disposable? = null
    /**
     * The message uuid is taken from smsId only when this is true and smsId is non-null.
     */
    private var needSetMsgId: Boolean = false
    private var smsId: String? = null
    /**
     * Copied into simIndex of every message built or sent here.
     */
    private var messageType = 0
    /**
     * These three are only passed to PatternViewPagerFragment; the bus handler reads its own
     * category and subCategory from the event bundle, which shadow these fields there.
     */
    private var type: Int = 0
    private var category: Int = 0
    private var subCategory: Int = 0
    /**
     * When true and forWorker is false, an SMS pick is returned as the activity result instead of
     * being sent.
     */
    var massSend: Boolean? = false
    /**
     * Checked before massSend; when true, an SMS pick becomes a WorkManager job, and onCreate
     * cancels the notification named in the extras.
     */
    var forWorker: Boolean? = false

    /**
     * Needs both contactName and number, else it only finishes; the text ends up as pattern text,
     * then contact text, then a blank line and the ad footer, e.g. "Hi" + " X" + footer "Y" gives
     * "Hi X\n\nY".
     */
    private fun sendSms(text: String) {
        if (contactName != null && number != null) {
            var sms = SmsMessage2()
            sms.tag = number
            sms.title = contactName
            sms.locale = calId ?: ""
            sms.category = text
            sms.extra2 = fromSim
            sms.extra = sidContactCard
            sms.simIndex = messageType
            // Keeps the shared smsMessage in step, though only sms is sent here.
            smsMessage?.simIndex = messageType

            if (needSetMsgId && smsId != null)
                sms.uuid = smsId!!

            val phone = ConfigUtil.instance.config
            var promoText = phone?.getContactText(PatternUtil.PatternType.smsType)
            // A null config also lands here, because the safe call yields null.
            if (promoText == null) {
                NotificationUtil(this).showPremiumNotification(PatternUtil.PatternType.smsType)
                longToast(R.string.prefs_send_to_messenger_isNotPremium_head)
                finish()
            } else {
                sms.category += promoText
                val footer = getAdFooter()
                // A null or empty footer adds nothing, not even the blank line.
                if (footer != null && footer.isNotEmpty()) {
                    sms.category += "\n\n$footer"
                }

                // finish runs on both success and error, so the activity stays open until the send
                // reports back.
                SmsSender(this).sendSms(sms).subscribe(Consumer<SendResult> { result ->
                    AppLog.logger.e(tag, "Sms for " + result.recipient + " sent")
                    longToast(R.string.fragment_messages_history_send_ok)
                    finish()
                }, Consumer<Throwable> { e ->
                    e?.printStackTrace()
                    finish()
                })
            }
        } else {
            finish()
        }
    }

    /**
     * Unlike sendMessengerFiles, only number is required here; it fills the shared smsMessage and
     * hands it to SendMessengerUtils without waiting for a result.
     */
    private fun sendMessengerText(message: String) {
        if (number != null) {
            val phone = ConfigUtil.instance.config
            var promoTxt = phone?.getContactText(PatternUtil.PatternType.whatsAppType)
            if (promoTxt == null) {
                NotificationUtil(this).showPremiumNotification(PatternUtil.PatternType.whatsAppType)
                longToast(R.string.prefs_send_to_messenger_isNotPremium_head)
                finish()
            } else {

                smsMessage?.simIndex = messageType
                smsMessage?.category = message
                // lastError is the same field the files path fills with a package name and
                // resolves to a messenger name.
                smsMessage?.lastError = SendMode.defaultError

                val footer = getAdFooter()
                if (footer != null && footer.isNotEmpty()) {
                    // The footer goes onto promoTxt first, so category becomes message, contact
                    // text, blank line, footer.
                    promoTxt += "\n\n$footer"
                }

                smsMessage!!.category += promoTxt

                // The counter is read as an int but stored as a string, rising by one per send,
                // e.g. 4 is saved as "5".
                var valDbl = PrefHelper.instance.getIntByName(PrefHelper.Key.KEY_COUNT_OPEN_WH_JOURNAL.name)
                PrefHelper.instance.setStringByName((++valDbl).toString(), PrefHelper.Key.KEY_COUNT_OPEN_WH_JOURNAL.name)

                smsMessage?.let {
                    SendMessengerUtils(applicationContext).sendByMessageType(it, SendMode.typePlain)
                }
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Maps each argument onto an SmsMessage2 field: file URIs into subject, names into
     * pendingText, the separate flag into enabled, the vCard flag into muted.
     */
    private fun sendMessengerFiles(message: String,
                                   filesUri: String,
                                   sAudiName: String,
                                   bFileSeparate: Boolean,
                                   bNeedSendVCard: Boolean, jsonarrayMDFile: String) {
        if (contactName != null && number != null) {
            val phone = ConfigUtil.instance.config
            var promoTxt = phone?.getContactText(PatternUtil.PatternType.whatsAppType)
            if (promoTxt == null) {
                NotificationUtil(this).showPremiumNotification(PatternUtil.PatternType.whatsAppType)
                longToast(R.string.prefs_send_to_messenger_isNotPremium_head)
                finish()
            } else {

                smsMessage?.category = message
                smsMessage?.pendingText = sAudiName
                smsMessage?.subject = filesUri
                smsMessage?.enabled = bFileSeparate
                smsMessage?.muted = bNeedSendVCard
                smsMessage?.extra = sidContactCard
                smsMessage?.simIndex = messageType

                // A non-empty JSON array is kept raw in jsonMdFile and also parsed into
                // AttachedFile objects; malformed JSON throws from Gson inside the bus handler and
                // ends up in ErrorLogger.
                if (jsonarrayMDFile != null && jsonarrayMDFile.isNotEmpty()) {
                    smsMessage?.jsonMdFile = jsonarrayMDFile
                    var mFiles = Gson().fromJson(jsonarrayMDFile, Array<AttachedFile>::class.java)
                    smsMessage?.addMdFiles(mFiles)
                }

                // A package name from the extras decides lastError; only when none came is the
                // default messenger used below.
                if (packName != null && packName!!.isNotEmpty()) {
                    smsMessage?.lastError = packName
                }

                // remoteId is resolved from the same default name, with "" passed if it is null.
                if (smsMessage?.lastError == null || smsMessage?.lastError?.isEmpty()!!) {
                    smsMessage?.lastError = ContactNameResolver().getDefaultMessengerName()
                    smsMessage?.remoteId = ContactNameResolver().getMessengerNameForPackage(smsMessage?.lastError ?: "")
                }

                val footer = getAdFooter()
                if (footer != null && !footer.isEmpty()) {
                    promoTxt += "\n\n$footer"
                }

                smsMessage!!.category += promoTxt


                // Same counter as in sendMessengerText, so text and file sends count together.
                var valDbl = PrefHelper.instance.getIntByName(PrefHelper.Key.KEY_COUNT_OPEN_WH_JOURNAL.name)
                PrefHelper.instance.setStringByName((++valDbl).toString(), PrefHelper.Key.KEY_COUNT_OPEN_WH_JOURNAL.name)
                smsMessage?.let {
                    SendMessengerUtils(applicationContext).sendByMessageType(it, SendMode.typePlain)
                }
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Null when either the config or its ad URL is null; callers treat null and empty alike.
     */
    private fun getAdFooter(): String? {
        val phone = ConfigUtil.instance.config
        return phone?.getAdUrl()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLog.logger.e(tag, "onActivityResult req code = $requestCode")

        // Request code 99 closes the activity whatever the result; other codes are only logged.
        if (requestCode == 99) {
            finish()
        }
    }

    /**
     * The extras must be read before smsMessage is built, since it copies them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_patterns)

        // Missing extras fall back to smsCategory, smsType and 1 for subCategory, category and
        // type.
        subCategory = (intent?.getIntExtra(subCategoryKey, PatternUtil.PatternType.smsCategory)?: PatternUtil.PatternType.smsCategory) as Int
        category = (intent?.getIntExtra(categoryKey, PatternUtil.PatternType.smsType)?: PatternUtil.PatternType.smsType) as Int
        type = (intent?.getIntExtra(typeKey, 1)?: 1) as Int
        contactName = intent?.getStringExtra(nameKey)
        number = intent?.getStringExtra(numberKey)
        calId = intent?.getStringExtra(calIdKey)
        fromSim = intent?.getStringExtra(fromSimKey)
        // Missing value falls back to MessageType.defaultValue.
        messageType = (intent?.getIntExtra(messageTypeKey, MessagesUtil.MessageType.defaultValue)
                ?: MessagesUtil.MessageType.defaultValue) as Int
        sidContactCard = intent?.getStringExtra(SID_CONTACT_CARD_KEY)
        packName = intent?.getStringExtra(PACK_NAME_KEY)

        needSetMsgId = (intent?.getBooleanExtra(NEED_SET_MSG_ID_KEY, false) ?: false) as Boolean

        smsId = (intent?.getStringExtra(SMS_ID_KEY))

        smsMessage = SmsMessage2()
        smsMessage?.tag = number
        smsMessage?.title = contactName
        smsMessage?.locale = calId ?: ""
        smsMessage?.extra2 = fromSim
        smsMessage?.extra = sidContactCard
        smsMessage?.simIndex = messageType

        // Same rule as in sendSms, applied to the shared message.
        if (needSetMsgId && smsId != null)
            smsMessage?.uuid = smsId!!

        massSend = (intent?.getBooleanExtra(massSendKey, false))
        forWorker = intent?.getBooleanExtra(forWorkerKey, false) // if true, the selected pattern is sent through WorkManager

        // The notification id comes from the reqcodenotify extra, or 0 when absent.
        if (forWorker!!) {
            val notifyCode = intent?.getIntExtra(reqCodeNotifyKey, 0)
            NotificationUtil(applicationContext).cancelNotification(notifyCode!!)
        }

        println("SELECTACT:: $contactName, $number, $type")

        // The picker gets null as its first argument plus the three pattern values read above.
        val trans = supportFragmentManager.beginTransaction()
        trans.replace(R.id.select_patterns_layout, PatternViewPagerFragment
                .newInstance(null, category, subCategory, type))
        trans.commit()
    }

    override fun onPause() {
        super.onPause()
        // Picks posted while paused are not handled, because the subscription is gone.
        disposable?.let { if (!it.isDisposed) it.dispose() }
    }

    /**
     * Each event's bundle carries the pattern text, file fields and its own category and
     * subCategory; only sendMessageEvent events get through the filter.
     */
    override fun onResume() {
        super.onResume()
        disposable = EventBus
                .instance
                .observe()
                .filter(PairEventFilter)
                .subscribe({ t ->
                    val message = t.second.getString("message")
                    val filesUri = t.second.getString("files_uric")
                    val sAudiName = t.second.getString("files_names")
                    val bFileSeparate = t.second.getBoolean("files_separate", false)
                    val bNeedSendVCard = t.second.getBoolean("bNeedSendVCard", false)
                    // Defaults to "" so the non-null parameter of sendMessengerFiles is met when
                    // the key is absent.
                    val jsonarrayMDFile = t.second.getString("json_array_mdfile", "")

                    val category = t.second.getInt("category")

                    // Any category other than smsType and whatsAppType does nothing, and the
                    // activity stays open.
                    if (category == PatternUtil.PatternType.smsType) {

                        val forWorkerAllMes = forWorker
                        // An exception thrown in this handler goes to ErrorLogger through RxJava,
                        // and the subscription ends until the next onResume.
                        if (forWorkerAllMes == null) throw NullPointerException()

                        if (forWorkerAllMes) {

                            val phone = ConfigUtil.instance.config
                            var promoText = phone?.getContactText(PatternUtil.PatternType.smsType)
                            if (promoText == null) {
                                NotificationUtil(this@SelectPatternActivity).showPremiumNotification(PatternUtil.PatternType.smsType)
                                longToast(R.string.prefs_send_to_messenger_isNotPremium_head)
                                finish()
                            } else {

                                // Pattern text comes before the contact text; unlike sendSms, no
                                // ad footer is added on this path.
                                promoText = message + promoText

                                val data = Data.Builder()
                                data.putString("KEY_MESSAGE_TEXT", promoText)

                                // The tag lets other code find or cancel this job by name.
                                val myWorkForAllMessages = OneTimeWorkRequest.Builder(SelectPatternForAllWorker::class.java)
                                        .addTag("WorkManager_SendSMS")
                                        .setInputData(data.build())
                                        .build()

                                WorkManager.getInstance(applicationContext).enqueue(myWorkForAllMessages)

                                finish()
                            }
                        } else if (massSend!!) {
                            // Returns the raw text, under two keys, with the file fields but no
                            // contact text or footer; the caller does the sending.
                            val intent = Intent()
                            intent.putExtra("resultMessage", message)
                            intent.putExtra("message", message)
                            intent.putExtra("files_uric", filesUri)
                            intent.putExtra("files_names", sAudiName)
                            intent.putExtra("files_separate", bFileSeparate)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        } else {
                            // A null message is turned into an exception rather than being sent.
                            if (message == null) throw NullPointerException()
                            sendSms(message)
                        }
                    } else if (category == PatternUtil.PatternType.whatsAppType) {
                        val subCategory = t.second.getInt("subCategory")
                        // Attachments need message, file URIs and names all non-null, each checked
                        // before the call.
                        if (subCategory == PatternUtil.PatternType.smsCategory) {
                            if (message == null) throw NullPointerException()
                            if (filesUri == null) throw NullPointerException()
                            if (sAudiName == null) throw NullPointerException()
                            sendMessengerFiles(message, filesUri, sAudiName, bFileSeparate, bNeedSendVCard, jsonarrayMDFile)
                        } else if (subCategory == PatternUtil.PatternType.whatsAppCategory) {
                            if (message == null) throw NullPointerException()
                            sendMessengerText(message)
                        } else if (subCategory == PatternUtil.PatternType.outgoingType) {
                            // Unlike the mass-send result, this one also carries the vCard flag
                            // and the attachment JSON.
                            val intent = Intent()
                            intent.putExtra("resultMessage", message)
                            intent.putExtra("message", message)
                            intent.putExtra("files_uric", filesUri)
                            intent.putExtra("files_names", sAudiName)
                            intent.putExtra("files_separate", bFileSeparate)
                            intent.putExtra("bNeedSendVCard", bNeedSendVCard)
                            intent.putExtra("json_array_mdfile", jsonarrayMDFile)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                }, ErrorLogger)
    }

    /**
     * Lets through only events whose first element equals sendMessageEvent.
     */
    private object PairEventFilter : Predicate<Pair<String, Bundle>> {
        override fun test(bundlePair: Pair<String, Bundle>): Boolean {
            return bundlePair.first == EventBus.sendMessageEvent
        }
    }

    /**
     * Only prints the trace; it does not finish, so a failed pick leaves the picker on screen.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * The key strings are private constants reached through the public getters below, so callers
     * and onCreate share one set of names.
     */
    companion object {

        private val NUMBER_KEY = "number"
        private val NAME_KEY = "name"
        private val CATEGORY_KEY = "category"
        private val TYPE_KEY = "type"
        private val CAL_ID_KEY = "calId"
        private val FROM_SIM_KEY = "from_sim"
        private val SUB_CATEGORY_KEY = "subCategory"
        private val TAG = "SelectPatternActivity"
        private val MASS_SEND_KEY = "bmasssend"
        private val FOR_WORKER_KEY = "bforworker"
        private val REQ_CODE_NOTIFY_KEY = "reqcodenotify"
        private val SID_CONTACT_CARD_KEY = "sidcontactcard"
        private val MESSAGE_TYPE_KEY = "messagetype"
        private val PACK_NAME_KEY = "pack_name"
        private val NEED_SET_MSG_ID_KEY = "bneedsetmsgid"
        private val SMS_ID_KEY = "smsgid"

        val numberKey: String
            get() = NUMBER_KEY
        val nameKey: String
            get() = NAME_KEY
        val smsIdKey: String
            get() = SMS_ID_KEY
        val needSetMsgIdKey: String
            get() = NEED_SET_MSG_ID_KEY
        val fromSimKey: String
            get() = FROM_SIM_KEY
        val calIdKey: String
            get() = CAL_ID_KEY
        val typeKey: String
            get() = TYPE_KEY
        val categoryKey: String
            get() = CATEGORY_KEY
        val subCategoryKey: String
            get() = SUB_CATEGORY_KEY
        /**
         * The log tag used by this class's AppLog calls.
         */
        val tag: String
            get() = TAG
        val messageTypeKey: String
            get() = MESSAGE_TYPE_KEY
        val reqCodeNotifyKey: String
            get() = REQ_CODE_NOTIFY_KEY
        val forWorkerKey: String
            get() = FOR_WORKER_KEY
        val massSendKey: String
            get() = MASS_SEND_KEY
        val packNameKey: String
            get() = PACK_NAME_KEY

        // The same keys under the names the notifications and the journal put them with.
        val extraTitle get() = nameKey
        val extraTag get() = numberKey
        val extraLocale get() = calIdKey
        val extraEncodedText get() = SID_CONTACT_CARD_KEY
        val extraSimIndex get() = messageTypeKey
        val extraPatternType get() = categoryKey
        val extraForAll get() = forWorkerKey
        val extraPlanned get() = massSendKey
        val extraRequestCode get() = reqCodeNotifyKey
        val extraFavorite get() = needSetMsgIdKey
        val extraMessageUuid get() = smsIdKey
        // not read here: the chooser works the same for a failed send
        val extraIsError = "is_error"
        /**
         * A function rather than a property, yet it returns the same type key.
         */
        fun extraPatternMode() = typeKey

        // and the ones the chat-bot contact sheet uses
        object extras {
            /**
             * Here getPatternKey maps to pack_name and getTypeKey to the category key, not to the
             * pattern type key.
             */
            fun getNameKey() = nameKey
            fun getPhoneKey() = numberKey
            fun getMessageTypeKey() = messageTypeKey
            fun getPatternKey() = packNameKey
            fun getTypeKey() = categoryKey
            fun getSubTypeKey() = subCategoryKey
        }
    }
}
