/*
 * Stores and reads the app's settings in two SharedPreferences files: a named file whose name is
 * the SMS_VIZITKA key name, and the default file that the settings screens write. init creates the
 * shared instance and getInstance hands it out; asking for it before init throws. Each getter uses
 * a Key's name as the storage key and supplies a default when the value is absent. Many
 * settings-screen values are stored as strings and parsed to numbers here, so a non-numeric stored
 * value throws NumberFormatException. Writes to the named file go through one cached editor,
 * writes to the default file through a fresh editor, and every write commits synchronously; the
 * aliases and property forms at the end call the same getters and setters.
 */
package com.syvarix.syvarix.model.local

import android.content.Context
import android.content.SharedPreferences
import android.telephony.SmsManager
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.DeviceIdManager
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.SimUtils
import model.SettingsItem
import org.jetbrains.anko.longToast

/**
 * The constructor is private; the path to it shown here is Factory.create, which init calls, so
 * callers share whichever instance the latest init built.
 */
class PrefHelper private constructor(context: Context) {

    /**
     * Kept for resource strings and the device-id lookup. The limit-text getters fall back to
     * built-in text when it is null, while getHardId and importSettings dereference it with !! and
     * fail instead.
     */
    private var context: Context? = context

    /**
     * Created lazily by ensureEditor on the first write to the named file, then reused for every
     * later write to that file. Writes to the default file never use it; they call simPrefs.edit()
     * each time.
     */
    private var editor: SharedPreferences.Editor? = null

    /**
     * Holds the only call to the private constructor in this class; init goes through it.
     */
    private object Factory {
        fun create(context: Context): PrefHelper {
            return PrefHelper(context)
        }
    }

    /**
     * Each entry's name is the literal storage key (key.name), so renaming an entry reads and
     * writes under a new key and leaves data saved under the old name behind. Ordinals are not
     * used here. Whether a key lives in the named file or the default file depends on the
     * accessor, and the same name stored in both files gives two independent values.
     */
    enum class Key {
        FIRST_RUN, // first application launch
        SERVICE_RUN, // service is running
        DISCOUNT, // discount progress
        BASE_CONFIG, // base server configuration
        REFERER_CODE, // referer code
        SMS_VIZITKA, // name of the main preferences file
        SMS_ReplyPeriod, // reply period
        SMS_SendContacts,
        SMS_SendMode,
        SMS_AfterCall,
        HELP_TOAST, // help messages
        SEND_TO_MESSENGER, // reply methods
        DELAY_CALLS, // skip calls that were less than n seconds
        PRIORITET_NOTIF, // notification priority
        NOLIMIT_MISSED, // do not display MissedCall with name and no number
        INTEGRATION,
        BLACK_LIST, // no response
        COUNTRIES, // countries
        MIGRATION, // migration
        UPDATE_PATTERN_CATEGORY, // flag for updating pattern category
        WHATS_APP_ALERT, // flag warning / not warning to set WhatsApp
        DEVICE_ID,
        NEW_CALLS,
        NEW_MESSAGE,
        SHOW_WEBSEARCH, // flag, whether to show a web search message or not
        SIM_TO_SEND, // select simcard for sending sms
        OPEN_2SIM_SETTINGS, // flag whether 2-card settings are open or not
        SHOW_UPDATE,
        SIM_SETTINGS,
        SIM_TO_GET_CALLS, // select simcard to intercept calls
        INVERSE_ICON,
        DISPLAY_DAYSTAT, // flag on / off info about updates and deadlines
        DAYSTAT_SHOWN, // flag on / off info message about subscription expiration
        CALLLOG_ERROR_NEW, // flag on / off alert from downloading calls
        MESSENGER_SPAM_ALERT, // flag on / off alert about whatsapp messenger
        MESSENGER_VIBER_ALERT, // flag to show viber alert
        MESSENGER_VIBER_ALERT_COUNT,
        DEF_MESSENGER,
        OPEN_FIRSTTIME_SETTINGS,
        FIRST_GEN_PATTERNS_COMPLETE, // flag: initial templates generated
        REFERRER,
        IS_PROMOTION,
        PROFILE_SAVE_SERVER_ERROR,
        MIGRATION_UPDATE_AFTER_PROFILE,
        PROFILE_EDIT_START,
        JOURNAL_LOADING_DAYS,
        PUSH_CALL_SETTINGS,
        FIRST_SIM_ID, // id of the first card from the device
        SECOND_SIM_ID, // id of the second card from the device
        FIRST_SIM_ID_JOURNAL, // id of the first journal card
        SECOND_SIM_ID_JOURNAL,
        NOTIF_PRIORITET_SMS,
        NOTIF_PRIORITET_MESSENGER,
        NOTIF_PRIORITET_OTHER, // notification priority for other channels
        SMS_SPAM_ALERT,
        SMS_SPAM_ALERT_CONFIRM_SEND,
        KEY_METOD_SEND_SMS, // method of sending SMS
        KEY_INTEGRA_FAST_SEND, // quick dispatch via integration
        KEY_COUNT_MASS_SEND, // number of clicks on mass messaging
        KEY_COUNT_SEND_SMS_FROM_FFS, // number of SMS sent from fast sending
        KEY_COUNT_OPEN_WH, // open whatsapp
        KEY_COUNT_OPEN_WH_FAST_SEND, // quick SMS sending; open whatsapp
        KEY_COUNT_OPEN_WH_B_FAST_SEND, // fast sending alternative method; number of times whatsapp was opened
        KEY_COUNT_OPEN_WH_JOURNAL, // open whatsapp via journal
        KEY_PROMOTION_URL, // promo or event link
        KEY_ADD_PROMOTION, // show event link
        KEY_ALERT_FAST_SEND_HELP, // show help message about fast sending
        KEY_ALERT_FAST_SEND_ADD_URL_HELP, // show SMS reminder to start sending
        KEY_STATE_START_SWITCH_FAST_SEND_ADD_URL, // Remember when fast SMS sending was turned on.
        KEY_STATE_SWITCH_FAST_SEND_ADD_URL, // did the user turn on / off fast sending of the SMS notification from the group
        KEY_COUNT_SEND_SMS_FROM_INTEGRATION, // number of SMS sent via integration
        KEY_NEED_UPLOAD_PATTERN, // need to download templates
        KEY_NEED_UPLOAD_AUTOREPLY, // need to download auto-responses
        MESSENGER_SETTINGS,
        PREF_KEY_DEFAULT_WHTP,  // default whatsapp
        KEY_DEFAULT_WHTP, // default whatsapp
        KEY_CALL_SEND_SIM,
        KEY_FRG_PREF_SET_SIM_ID,
        KEY_NEW_METHOD_SET_SIM_ID, // real sim 1 id
        KEY_SWIPE_ENABLED, // whether to enable the option to remove dialer cards
        KEY_RAZNICA_SIMID_LENGHT, // check if the fact card is not equal to the expected length
        KEY_SIM_NAMES, // sim card names
        KEY_NO_PREF_NEW_METHOD_SET_SIM_ID,
        KEY_COUNT_OPENJRNL, // count number opened journal
        KEY_NEED_SET_SEE, // is it necessary to mark "seen" when sending
        KEY_LAST_TIME_ALARM_B, // last registration
        KEY_LAST_TIME_ALARM_INTEGRATION, // last time the alert was registered
        KEY_COUNT_WORKMAN_MAIN, // number of main workers
        KEY_COUNT_WORKMAN_MAIN_SEND, // counter for SMS sending to the main worker
        KEY_COUNT_WORKMAN_ONE_SIGNAL, // counter for the number of runs on new messages
        KEY_COUNT_WORKMAN_ONE_SIGNAL_SEND,
        KEY_COUNT_WORKMAN_CONFIRM, // counter for the number of runs on the confirmation window
        KEY_COUNT_WORKMAN_CONFIRM_SEND,
        KEY_COUNT_WORKMAN_CANCEL, // counter for the number of runs on canceling the ignore link
        KEY_COUNT_WORKMAN_SELECT_PATTERN, // counter for the number of runs on selecting templates to send
        KEY_COUNT_WORKMAN_SELECT_PATTERN_SEND,
        KEY_COUNT_WORKMAN_SEND_SMS, // counter for the number of runs on sending SMS
        KEY_COUNT_WORKMAN_SEND_MSNGR,
        KEY_COUNT_WORKMAN_RETRY_ERRORSMS_SEND, // counter for the number of runs on repeated SMS sending
        KEY_COUNT_WORKMAN_RETRY_ERRORSMS,
        KEY_COUNT_WORKMAN_SEND_AMO_CHAT, // counter for the number of runs on sending via AMOCHAT
        KEY_SET_SIM_ID_FRM_JRNL, // set ID fact. sim card from diary
        KEY_COUNT_SIM_FRM_JRNL, // number of sim cards in diary
        KEY_COUNT_SIM_FRM_JRNL_NOT_EQUAL, // number of sim not equal to the expected number
        KEY_HASH_SIM_INSTALLED, // hash of installed sim cards
        KEY_NEES_SAVE_SIM_SETTINGS, // whether the card settings are maintained automatically (adjustable by the user)
        KEY_PREF_INVERSE_SIM,
        KEY_PLANNER_15_ENABLED,
        KEY_PREF_PLANNER_15_ENABLED,
        KEY_PLANNER_15_LAST_ID,
        KEY_WORKMAN_STATE_CANCELLED,
        KEY_WORKMAN_STATE_ENQUEUED,
        KEY_WORKMAN_STATE_RUNNING,
        KEY_WORKMAN_STATE_BLOCKED,
        KEY_WORKMAN_STATE_FAILED,
        KEY_WORKMAN_STATE_SUCCEEDED,
        KEY_NOTIFY_ENABLED,
        PREF_KEY_SEC_WAIT_AFTER_SEND_FILE,
        KEY_LICENSE_ACCEPTED,
        KEY_AUTOTIC_SEND_MSNGR,
        PREF_KEY_SEND_JKT,
        KEY_DOTYPNA_LI_OTPRAVKA,
        KEY_CHAT_AMO_STATE, // state "want / dont wantAmoCRM"
        KEY_NINDAI_WHTP_READ,
        KEY_WHATS_COUNT_SEND_CALL,
        KEY_WHATS_COUNT_SEND_FILE,
        KEY_WHATS_COUNT_SEND_AMO, // amoCRM button counter
        KEY_VIBR_COUNT_SEND,
        KEY_WHATS_COUNT_CHECK_WHTP,
        KEY_WHATS_COUNT_SEND_FAST,
        KEY_WHATS_COUNT_SEND_FAST_BUSNESS,
        KEY_WHATS_COUNT_SEND_FAST_VIBER,
        KEY_AUTOREPLY_MAIN_STATE,
        KEY_AUTOREPLY_STATE_NOTIFICATION,
        KEY_AUTOREPLY_SEND_GROUP,
        KEY_AUTOREPLY_WA_LISTEN,
        KEY_TIME_PAUSE_SPAM,
        KEY_AUTOREPLY_STATE_SEND_CONTACTS,
        KEY_AUTOREPLY_TEXT_IGNORE,
        KEY_COUNT_AUTOREPLY_SEND,
        KEY_AUTO_PRELOAD_CHAT,
        KEY_AUTOREPLY_SEPARATE_FILE,
        KEY_SAVE_MSG_MSNGR,
        KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS,
        KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION,
        KEY_NOT_SHOW_NEED_SMS_PERM_JRNLFRG,
        KEY_NOT_SHOW_NEED_GENERATE_AUTOREPLY,
        KEY_PREF_SHOW_WAFILE_SENDED_CONTACT,
        KEY_PREF_DELAFT_ADD_CONTLST_WHITH_FILE,
        KEY_INTEGRATION_IGNORE_PREFIX_SMS,
        KEY_INTEGRATION_IGNORE_PREFIX_MESSENGER,
        KEY_PREF_CALL_IGNORE_PREFIX_SMS,
        KEY_PREF_CALL_IGNORE_PREFIX_MESSENGER,
        KEY_PATCH_FILE_VCF_GENERATED,
        KEY_NEED_SHOW_IF_NOT_PERM_VCARD,
        KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN,
        KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT,
        KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT_FILE,
        KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_GROUP,
        KEY_HOW_TO_SEND_MSNGR_FIRST,
        KEY_PREF_INTEGRATION_SPAM_PERIOD,
        KEY_INTEGRATION_SEND_SMSIFBLOCKED,
        KEY_CALL_SEND_SMSIFBLOCKED,
        KEY_INTEGRATION_SEND_REPORT_APIURL,
        KEY_INTEGRATION_SEND_REPORT_SMSSENDDED,
        KEY_INTEGRATION_SEND_ONLY_PATTERN,
        KEY_NEED_SHOW_ALERT_WHITELIST,
        KEY_ALERT_SHOW_NEED_UPDATE_VERSION,
        KEY_QR_CODE_URL,
        KEY_QR_CODE_PATCH,
        KEY_QR_CODE_SHOWED,
        KEY_PREF_CHATBOT_ADMINS_NUMBERS,
        KEY_PREF_CHATBOT_LIMIT_CREATE_REPUTATION,
        KEY_PREF_CHATBOT_LIMIT_SEND_AUTOREPLT,
        KEY_WHATUTORIAL_REQUESTED,
        KEY_INTEGRATION_CHECK_SPEC_CODE_STATE,
        KEY_INTEGRATION_SPEC_CODE,
        KEY_INTEGRATION_SPEC_CODE_WHERE_USE,
        KEY_STATUS_REQ_TUTORIAL,
        KEY_STATUS_REQ_TUTORIAL_LOG,
        KEY_SPEC_TARIF_IS_USED,
        KEY_AUTOREPLY_URL_OR_NUMBER_QRCODE,
        KEY_AUTOREPLY_IS_EDIT_NEED_UPLOAD,

        KEY_AUTOREPLY_TEXT_IF_LIMIT_CREATE_REPUT_REP,
        KEY_AUTOREPLY_TEXT_IF_LIMIT_SEND_OTHER_REP,
        KEY_AUTOREPLY_TEXT_IF_LIMIT_SEND_REP,
        KEY_NOT_SHOW_NEED_GENERATE_AUTOREPLY_REPUTATION_QRCODE,
        KEY_USER_CLICK_USER_CLICK_CREATE_REPUT_QRCODE,
        KEY_USER_HAS_REQUEST_TEST_MAXIMUM_TARIF,
        KEY_NEED_SHOW_IF_NOT_PERM_RWCONTACT,
        KEY_B_VALID_SETTING,
        KEY_SUPER_USER_TEST_ACTIVATED,
        KEY_SUPER_USER_LTIME_WHEN_ACTIVATED,
        KEY_SUPER_USER_SUPPORT_DEVID,
        KEY_SUPER_USER_SUPPORT_NUMBER,
        KEY_SUPER_USER_REQ_SUPPORT_TEXT_START,
        KEY_SUPER_USER_REQ_SUPPORT,
        KEY_SUPER_USER_REQ_SUPPORT_STATUS,
        KEY_SUPPORT_NUMBER_KZ,
        KEY_SUPPORT_DEVID,
        KEY_OTHER_SERVER_B_NEED_SEND,
        KEY_OTHER_SERVER_GET_URL,
        KEY_OTHER_SERVER_GET_APIKEY,
        KEY_OTHER_SERVER_GET_DEVICENAME,
        KEY_OTHER_SERVER_GET_MANAGER_ID,
        KEY_PLANNER_RESEND_OPEN_MSG_STATE,
        KEY_PLANNER_RESEND_OPEN_MSG_STATE_START_NEW_AFTER_LAST,
        KEY_PLANNER_RESEND_OPEN_MSG_STATE_SEND_SMS_AFTER_LIMIT_TRY,
        KEY_PLANNER_RESEND_OPEN_MSG_ID,
        KEY_PLANNER_RESEND_OPEN_MSG_PERIOD, // period since the last opening of the post, if it does not pass, then do not re-open it
        KEY_PLANNER_RESEND_OPEN_MSG_COUNT_REOPEN, // number of open attempts in one session
        KEY_PLANNER_RESEND_OPEN_MSG_COUNT_TRY_REOPEN, // number of new sessions of opening posts
        KEY_PLANNER_RESEND_OPEN_MSG_FRM_INTEGRATION_STATE,
        KEY_PLANNER_RESEND_OPEN_MSG_FRM_CALL_STATE,
        KEY_STATE_SETTINGS_NEED_CHECK_ACCEBILITY,
        KEY_NEED_SHOW_RECOMENDATION,
        KEY_ONE_SIGNAL_NEED_SET_TAG,
        PREF_KEY_SIM_IDINTIFIER_NEW_METHOD,
        KEY_REQUESTED_INTEGRATION_TUTORIAL, // whether the user has requested the integration guide
        KEY_AUTOREPLY_CAN_WORK_IFNPRM, // whether to reply automatically when there is no access to SMS / Contacts
        KEY_CAN_SEND_SOCMSNGR_IFNPRM, // whether to send via social networks when SMS / Contacts are out of access
        KEY_INTEGRATION_NEED_SET_READ_NOTIFY, // whether to set the "read notification" state in integration
        KEY_DEVID_FOR_CREATE_CARD_CLIENT_INAMO, // save DevId when link is clicked to create a card in amoCRM
        KEY_NEED_SEND_FOR_CREATE_CARD_CLIENT_INAMO, // flag - need to create a client card
        KEY_COUNT_BUY_LICENSE, // number of paid licenses
        PREF_KEY_NEED_ADD_TO_CONTACT_VIBER, // need to add the number to the viber if the contact does not have a viber icon
        PREF_KEY_NEED_ADD_TO_CONTACT_VIBER_INTEGRATION, // need to add the number to the viber if the contact does not have a viber icon when sending with integration
        KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_CALL, // need to replace Russian letters with English when calling
        KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_INTEGRATION, // need to replace Russian letters with English when addressed via integration
        PREF_KEY_NEED_LOGGER, // need to write LOGCAT logs to a permanent file
        KEY_MAIN_SUPPORT_NUMBER, // main support number
        KEY_USE_TELEGRAM_FOR_SUPPORT,
        KEY_SMS_AND_CALLS_DISABLED,
        KEY_VCARD_GENERATE_ENABLED,
        KEY_OPEN_JOURNAL_BY_DEFAULT,
        KEY_DUPLICATE_MARK_MODE,
        KEY_ADD_PLUS_TO_RU_NUMBERS,
    }

    /**
     * prefName belongs to the companion, which is initialized before any instance exists, so this
     * opens the file named SMS_VIZITKA; mode 0 is Context.MODE_PRIVATE.
     */
    private var prefs: SharedPreferences? = context.getSharedPreferences(prefName, 0)
    /**
     * Default file of the settings screens; list-type preferences there keep their values as
     * strings, which is why many getters below call toInt or toLong on what they read.
     */
    private var simPrefs: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Must run before each write through editor. If prefs is null the editor stays null and the ?.
     * chains in the setters turn the write into a silent no-op.
     */
    private fun ensureEditor() {
        if (editor == null) {
            editor = prefs?.edit()
        }
    }

    /**
     * Writes to the named file and commits synchronously, blocking until the disk write finishes;
     * commit's success flag is dropped.
     */
    fun setBooleanValue(key: Key, value: Boolean) {
        ensureEditor()
        editor?.putBoolean(key.name, value)?.commit()
    }

    /**
     * An unset key, or a missing file, reads as true; behaves the same as getFlagDefaultTrue.
     */
    fun getBooleanDefaultTrue(key: Key): Boolean {
        return prefs?.getBoolean(key.name, true) ?: true
    }

    /**
     * An unset key reads as false. A key that was stored with another type, such as a string
     * counter, makes SharedPreferences throw ClassCastException here.
     */
    fun getBoolean(key: Key): Boolean {
        return prefs?.getBoolean(key.name, false) ?: false
    }

    // SERVICE_RUN defaults to true, every other key to false
    fun getStateFlag(key: Key): Boolean {
        // When prefs is null the elvis repeats the same rule, so SERVICE_RUN still reads true and
        // every other key false.
        return prefs?.getBoolean(key.name, key == Key.SERVICE_RUN) ?: (key == Key.SERVICE_RUN)
    }

    /**
     * Argument order is value first, then key, the reverse of the other setters. The number is
     * stored as a real int, which getIntValue reads back.
     */
    fun setIntValue(value: Int, key: Key) {
        ensureEditor()

        editor?.putInt(key.name, value)?.commit()
    }

    /**
     * Reads an int; unset gives 0. Counters written by incrementIntValue are strings, so reading
     * one of those here throws ClassCastException; use getIntPref for them.
     */
    fun getIntValue(key: Key): Int {
        return prefs?.getInt(key.name, 0) ?: 0
    }

    /**
     * Same result as getBooleanDefaultTrue: unset or missing file gives true.
     */
    fun getFlagDefaultTrue(key: Key): Boolean {
        return prefs?.getBoolean(key.name, true) ?: true
    }

    /**
     * The counter is kept as a string. A stored "4" reads as 4 through getIntPref and is written
     * back as "5"; an unset key reads "0" and becomes "1". A non-numeric stored string throws
     * NumberFormatException before anything is written.
     */
    fun incrementIntValue(key: Key) {
        val value = getIntPref(key) ?: 0
        ensureEditor()
        editor?.putString(key.name, (value + 1).toString())?.commit()
    }

    /**
     * Declared Int? but the elvis turns a missing file into 0, and an unset key reads "0", so the
     * result is never null.
     */
    fun getIntPref(key: Key): Int? {
        return prefs?.getString(key.name, "0")?.toInt() ?: 0
    }

    /**
     * Takes a raw key string for values outside Key; the !! throws NullPointerException if prefs
     * is null, and unset reads as 0.
     */
    fun getIntByName(key: String): Int {
        val sIntPref = prefs!!.getString(key, "0") ?: "0"
        return sIntPref.toInt()
    }

    /**
     * put and commit are separate calls on the same cached editor; the commit also flushes
     * anything else staged on it.
     */
    fun setLongValue(key: Key, `val`: Long) {
        ensureEditor()
        editor?.putLong(key.name, `val`)
        editor?.commit()
    }

    /**
     * Returns null when the key is unset; getString, getValue, the [] operator and getDeviceId all
     * route here.
     */
    fun getString2(key: Key): String? {
        return prefs?.getString(key.name, null)
    }

    /**
     * A null value returns before touching the editor, so the stored value stays as it was; this
     * setter cannot remove a key.
     */
    fun setStringValue(key: Key, `val`: String?) {
        if (`val` == null) {
            return
        }
        ensureEditor()
        editor?.putString(key.name, `val`)
        editor?.commit()
    }

    /**
     * Same as setStringValue but takes a raw key string, with the value first and the key second.
     */
    fun setStringByName(value: String?, key: String) {
        if (value == null) {
            return
        }
        ensureEditor()
        editor?.putString(key, value)
        editor?.commit()
    }

    /**
     * SIM ids live in the default file and read as "99" when unset.
     */
    fun getFirstSimId(): String {
        return simPrefs?.getString(Key.FIRST_SIM_ID.name, "99") ?: "99"
    }

    /**
     * Returns commit's result, and false when the default file is missing.
     */
    fun setFirstSimId(value: String): Boolean {
        return simPrefs?.edit()?.putString(Key.FIRST_SIM_ID.name, value)?.commit() ?: false
    }

    fun getSecondSimId(): String {
        return simPrefs?.getString(Key.SECOND_SIM_ID.name, "99") ?: "99"
    }

    fun setSecondSimId(value: String): Boolean {
        return simPrefs?.edit()?.putString(Key.SECOND_SIM_ID.name, value)?.commit() ?: false
    }

    /**
     * Stored as a string; unset parses to 1.
     */
    fun getSmsSendMode(): Int {
        return simPrefs?.getString(Key.SMS_SendMode.name, "1")?.toInt() ?: 1
    }

    /**
     * Raw stored number; unset gives 6. isSendToMessengerEnabled interprets the same key.
     */
    fun getSendToMessengerInt(): Int {
        return simPrefs?.getString(Key.SEND_TO_MESSENGER.name, "6")?.toInt() ?: 6
    }

    /**
     * Parsed as a Long; unset gives 2.
     */
    fun getDelayCalls(): Long {
        return simPrefs?.getString(Key.DELAY_CALLS.name, "2")?.toLong() ?: 2
    }

    /**
     * Only a stored "1" gives true; the unset default "3" gives false. handleCallLog reads the
     * same key with default "1" instead, so with an unset key the two answer differently.
     */
    fun isSmsSendContacts() = simPrefs?.getString(Key.SMS_SendContacts.name, "3")?.toInt() == 1

    /**
     * Any value but 1 counts as enabled: unset "6" gives true, and resetSendToMessenger writes
     * "1", which turns it off.
     */
    fun isSendToMessengerEnabled() = simPrefs?.getString(Key.SEND_TO_MESSENGER.name, "6")?.toInt() != 1

    fun resetSendToMessenger() {
        simPrefs?.edit()?.putString(Key.SEND_TO_MESSENGER.name, "1")?.commit()
    }

    /**
     * False only for a stored "3"; unset "1" and any other number give true.
     */
    fun isPriorityNotification() = simPrefs?.getString(Key.PRIORITET_NOTIF.name, "1")?.toInt() != 3

    /**
     * Unset gives 10000.
     */
    fun getSmsAfterCallDelay(): Int {
        return simPrefs?.getString(Key.SMS_AfterCall.name, "10000")?.toInt() ?: 10000
    }

    /**
     * Stored as a real boolean, unlike most keys of the default file; unset gives true.
     */
    fun isShowUpdate() = simPrefs?.getBoolean(Key.SHOW_UPDATE.name, true) ?: true

    fun setShowUpdate(it: Boolean) {
        simPrefs?.edit()?.putBoolean(Key.SHOW_UPDATE.name, it)?.commit()
    }

    /**
     * Boolean in the default file, paired with isDaystatShown, which reads false when unset.
     */
    fun setDaystatShown(value: Boolean) {
        simPrefs?.edit()?.putBoolean(Key.DAYSTAT_SHOWN.name, value)?.commit()
    }

    /**
     * The value "5" means off: unset "0" gives true, any other number such as "2" gives true, and
     * after resetDisplayDaystat writes "5" it gives false.
     */
    fun isDaystatDisplayed() = simPrefs?.getString(Key.DISPLAY_DAYSTAT.name, "0")?.toInt() != 5

    fun resetDisplayDaystat() {
        simPrefs?.edit()?.putString(Key.DISPLAY_DAYSTAT.name, "5")?.commit()
    }

    fun isDaystatShown() = simPrefs?.getBoolean(Key.DAYSTAT_SHOWN.name, false) ?: false

    /**
     * Paired with isCallLogError, which reads false when unset.
     */
    fun setCallLogError(value: Boolean) {
        simPrefs?.edit()?.putBoolean(Key.CALLLOG_ERROR_NEW.name, value)?.commit()
    }

    fun isCallLogError() = simPrefs?.getBoolean(Key.CALLLOG_ERROR_NEW.name, false) ?: false

    /**
     * Returned as the raw string, not parsed; unset gives "1".
     */
    fun getDefMessenger(): String {
        return simPrefs?.getString(Key.DEF_MESSENGER.name, "1") ?: "1"
    }

    /**
     * Writes only true; nothing in this class sets it back to false.
     */
    fun setOpen2SimSettings() {
        simPrefs?.edit()?.putBoolean(Key.OPEN_2SIM_SETTINGS.name, true)?.commit()
    }

    fun isOpen2SimSettings() = simPrefs?.getBoolean(Key.OPEN_2SIM_SETTINGS.name, false) ?: false

    /**
     * Also writes only true.
     */
    fun setOpenFirstTimeSettings() {
        simPrefs?.edit()?.putBoolean(Key.OPEN_FIRSTTIME_SETTINGS.name, true)?.commit()
    }

    /**
     * SimUtils.getDefaultSimId() is evaluated on every call as the default for an unset key. The
     * SmsManager default SMS subscription id is used only when the lookup yields null, for example
     * when simPrefs is missing; either way the id comes back as a string.
     */
    fun getSimToSend(): String {
        return simPrefs?.getString(Key.SIM_TO_SEND.name, SimUtils.getDefaultSimId())
            ?: SmsManager.getDefaultSmsSubscriptionId().toString()
    }

    /**
     * Same defaults and fallback as getSimToSend, stored under a separate key.
     */
    fun getSimToGetCalls(): String {
        return simPrefs?.getString(Key.SIM_TO_GET_CALLS.name, SimUtils.getDefaultSimId())
            ?: SmsManager.getDefaultSmsSubscriptionId().toString()
    }

    /**
     * Two separate commits, one per key. The result is true only if both succeed; if the second
     * fails, the first key stays written.
     */
    fun saveDefaultSims(): Boolean {
        var ok = false
        val ok1: Boolean = simPrefs?.edit()?.putString(Key.SIM_TO_SEND.name, SimUtils.getDefaultSimId())?.commit() ?: false
        val ok2: Boolean = simPrefs?.edit()?.putString(Key.SIM_TO_GET_CALLS.name, SimUtils.getDefaultSimId())?.commit() ?: false
        if (ok1 && ok2) {
            ok = true
        }
        return ok
    }

    fun setFirstGenPatternsComplete(value: Boolean) {
        simPrefs?.edit()?.putBoolean(Key.FIRST_GEN_PATTERNS_COMPLETE.name, value)?.commit()
    }

    /**
     * Unset gives false.
     */
    fun isFirstGenPatternsComplete(): Boolean {
        return simPrefs?.getBoolean(Key.FIRST_GEN_PATTERNS_COMPLETE.name, false) ?: false
    }

    /**
     * Reads the named file, unlike most is-getters near it; unset gives true.
     */
    fun isAccessibilityCheckNeeded() = prefs?.getBoolean(Key.KEY_STATE_SETTINGS_NEED_CHECK_ACCEBILITY.name, true) ?: true

    /**
     * Unset gives true.
     */
    fun isSimIdentifierNewMethod(): Boolean {
        return simPrefs?.getBoolean(Key.PREF_KEY_SIM_IDINTIFIER_NEW_METHOD.name, true) ?: true
    }

    /**
     * Returns commit's result, or false when the default file is missing.
     */
    fun setSimIdentifierNewMethod(value: Boolean): Boolean {
        return simPrefs?.edit()?.putBoolean(Key.PREF_KEY_SIM_IDINTIFIER_NEW_METHOD.name, value)?.commit() ?: false
    }

    /**
     * Declared Int? but the elvis makes it never null; unset parses "1" to 1.
     */
    fun getNewMethodSetSimId(): Int? {
        return simPrefs?.getString(Key.KEY_NEW_METHOD_SET_SIM_ID.name, "1")?.toInt() ?: 1
    }

    /**
     * Reads the named file and returns the raw string; unset gives "1". getNewMethodSetSimId reads
     * a different key in the default file.
     */
    fun getNoPrefNewMethodSetSimId(): String {
        return prefs?.getString(Key.KEY_NO_PREF_NEW_METHOD_SET_SIM_ID.name, "1") ?: "1"
    }

    /**
     * A constant; nothing is read from storage. buildNumber returns the same number.
     */
    fun getBuildNumber(): Int {
        return 318
    }

    /**
     * A constant string, also exposed as label and debugLabel.
     */
    fun getLabel(): String {
        return "\u0421 \u0414\u0418\u0421\u041a\u0410 161_9"
    }

    /**
     * The !! throws NullPointerException when DEVICE_ID was never stored; getUserId and the
     * deviceId property behave the same.
     */
    fun getDeviceId(): String {
        return getString2(Key.DEVICE_ID)!!
    }

    /**
     * Any exception from DeviceIdManager, including the NullPointerException from context!! when
     * context is null, is reported under "PrefHelper_getHardId", and the call returns "Error_3". A
     * null deviceId3 also ends in "Error_3".
     */
    fun getHardId(): String {
        var typeIndentifier: String? = null
        try {
            typeIndentifier = DeviceIdManager(context!!, null).deviceId3
        } catch (eImportantExseption: Exception) {
            ErrorReporter.report("PrefHelper_getHardId", eImportantExseption)
        }
        return typeIndentifier ?: "Error_3"
    }

    /**
     * Unset gives an empty string.
     */
    fun getReferrer(): String {
        return simPrefs?.getString(Key.REFERRER.name, "") ?: ""
    }

    fun setReferrer(value: String) {
        simPrefs?.edit()?.putString(Key.REFERRER.name, value)?.commit()
    }

    /**
     * Unset gives false; setPromotion returns commit's result.
     */
    fun isPromotion() = simPrefs?.getBoolean(Key.IS_PROMOTION.name, false) ?: false

    fun setPromotion(value: Boolean): Boolean {
        return simPrefs?.edit()?.putBoolean(Key.IS_PROMOTION.name, value)?.commit() ?: false
    }

    /**
     * The profile flags here read false when unset, except isProfileEditStart, which reads true.
     */
    fun isProfileSaveServerError() = simPrefs?.getBoolean(Key.PROFILE_SAVE_SERVER_ERROR.name, false) ?: false

    fun setProfileSaveServerError(value: Boolean) {
        simPrefs?.edit()?.putBoolean(Key.PROFILE_SAVE_SERVER_ERROR.name, value)?.commit()
    }

    fun isMigrationUpdateAfterProfile() = simPrefs?.getBoolean(Key.MIGRATION_UPDATE_AFTER_PROFILE.name, false) ?: false

    fun setMigrationUpdateAfterProfile(value: Boolean) {
        simPrefs?.edit()?.putBoolean(Key.MIGRATION_UPDATE_AFTER_PROFILE.name, value)?.commit()
    }

    /**
     * Unset gives true, so a fresh install reports that profile editing has started until false is
     * written.
     */
    fun isProfileEditStart(): Boolean {
        return simPrefs?.getBoolean(Key.PROFILE_EDIT_START.name, true) ?: true
    }

    fun setProfileEditStart(value: Boolean) {
        simPrefs?.edit()?.putBoolean(Key.PROFILE_EDIT_START.name, value)?.commit()
    }

    /**
     * Declared Int? but never null; unset gives 2.
     */
    fun getJournalLoadingDays(): Int? {
        return simPrefs?.getString(Key.JOURNAL_LOADING_DAYS.name, "2")?.toInt() ?: 2
    }

    /**
     * Unset gives false.
     */
    fun isPushCallSettings(): Boolean {
        return simPrefs?.getBoolean(Key.PUSH_CALL_SETTINGS.name, false) ?: false
    }

    fun setPushCallSettings(value: Boolean) {
        simPrefs?.edit()?.putBoolean(Key.PUSH_CALL_SETTINGS.name, value)?.commit()
    }

    /**
     * Three separate keys with unset defaults 4 for SMS, 3 for messenger and 2 for other; the
     * channel-importance aliases below return these numbers.
     */
    fun getNotifPrioritySms(): Int {
        return simPrefs?.getString(Key.NOTIF_PRIORITET_SMS.name, "4")?.toInt() ?: 4
    }

    fun getNotifPriorityMessenger(): Int {
        return simPrefs?.getString(Key.NOTIF_PRIORITET_MESSENGER.name, "3")?.toInt() ?: 3
    }

    fun getNotifPriorityOther(): Int {
        return simPrefs?.getString(Key.NOTIF_PRIORITET_OTHER.name, "2")?.toInt() ?: 2
    }

    /**
     * simPrefs!! throws NullPointerException when the default file is missing; unset gives 15.
     */
    fun getSmsReplyPeriod(): Int {
        val iString = simPrefs!!.getString(Key.SMS_ReplyPeriod.name, "15") ?: "0"
        return iString.toInt()
    }

    /**
     * Raw string from the named file, unset "0"; it is null only when prefs is null.
     */
    fun getSimFromJournalCount(): String? {
        return prefs?.getString(Key.KEY_COUNT_SIM_FRM_JRNL.name, "0")
    }

    /**
     * Unset gives false.
     */
    fun isSimCountNotEqual(): Boolean {
        return prefs?.getBoolean(Key.KEY_COUNT_SIM_FRM_JRNL_NOT_EQUAL.name, false) ?: false
    }

    /**
     * Unset gives an empty string.
     */
    fun getHashSimInstalled(): String {
        return prefs?.getString(Key.KEY_HASH_SIM_INSTALLED.name, "") ?: ""
    }

    /**
     * Unset gives true.
     */
    fun isSimSettingsExistButNeedSave(): Boolean {
        return prefs?.getBoolean(Key.KEY_NEES_SAVE_SIM_SETTINGS.name, true) ?: true
    }

    /**
     * Unset gives true; also exposed as isPlanner15Enabled and plannerEnabled.
     */
    fun isPlanner15Enabled(): Boolean {
        return prefs?.getBoolean(Key.KEY_PLANNER_15_ENABLED.name, true) ?: true
    }

    /**
     * Unset gives false; setInverseIcon returns commit's result.
     */
    fun isInverseIcon(): Boolean {
        return simPrefs?.getBoolean(Key.INVERSE_ICON.name, false) ?: false
    }

    fun setInverseIcon(value: Boolean): Boolean {
        return simPrefs?.edit()?.putBoolean(Key.INVERSE_ICON.name, value)?.commit() ?: false
    }

    /**
     * Returned as a string for the caller to parse; unset gives "3".
     */
    fun getSecWaitAfterSendFile(): String {
        return simPrefs?.getString(Key.PREF_KEY_SEC_WAIT_AFTER_SEND_FILE.name, "3")
            ?: "3"
    }

    /**
     * Package name string from the default file, with the same literal for an unset key and a
     * missing file.
     */
    fun getDefaultWhatsAppPackage(): String {
        return simPrefs?.getString(Key.PREF_KEY_DEFAULT_WHTP.name, "com.whatsapp") ?: "com.whatsapp"
    }

    /**
     * Unset gives false.
     */
    fun isLicenseAccepted(): Boolean {
        return prefs?.getBoolean(Key.KEY_LICENSE_ACCEPTED.name, false) ?: false
    }

    /**
     * Both flags read the named file and give false when unset.
     */
    fun isAutoTicSendMessenger() = prefs?.getBoolean(Key.KEY_AUTOTIC_SEND_MSNGR.name, false) ?: false

    fun isSaveMsgMessenger() = prefs?.getBoolean(Key.KEY_SAVE_MSG_MSNGR.name, false) ?: false

    /**
     * Unset gives "all".
     */
    fun getAutoReplyWaListen(): String {
        return prefs?.getString(Key.KEY_AUTOREPLY_WA_LISTEN.name, "all") ?: "all"
    }

    /**
     * Stores a real int in the default file, unlike incrementIntValue, which stores strings in the
     * named file. Unset reads 0, so the first call writes 1.
     */
    fun incrementViberAlertCount() {
        var count = simPrefs?.getInt(Key.MESSENGER_VIBER_ALERT_COUNT.name, 0) ?: 0
        simPrefs?.edit()?.putInt(Key.MESSENGER_VIBER_ALERT_COUNT.name, ++count)?.commit()
    }

    /**
     * True up to and including 5: counts 0 through 5 give true, and the sixth increment makes it
     * false.
     */
    fun isViberAlertCountLow(): Boolean {
        val count = simPrefs?.getInt(Key.MESSENGER_VIBER_ALERT_COUNT.name, 0) ?: 0
        return (count <= 5)
    }

    /**
     * Unset gives false.
     */
    fun isPlannerResendOpenMsgState(): Boolean {
        return prefs?.getBoolean(Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE.name, false)
            ?: false
    }

    /**
     * Unset gives false.
     */
    fun isPlannerResendStartNewAfterLast(): Boolean {
        return prefs?.getBoolean(
            Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE_START_NEW_AFTER_LAST.name,
            false
        ) ?: false
    }

    /**
     * Unset gives false.
     */
    fun isPlannerResendSendSmsAfterLimitTry(): Boolean {
        return prefs?.getBoolean(
            Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE_SEND_SMS_AFTER_LIMIT_TRY.name,
            false
        ) ?: false
    }

    /**
     * Stored as an int; unset gives 10.
     */
    fun getPlannerResendReopenCount(): Int {
        return prefs?.getInt(Key.KEY_PLANNER_RESEND_OPEN_MSG_COUNT_REOPEN.name, 10)
            ?: 10
    }

    /**
     * Stored as an int; unset gives 3.
     */
    fun getPlannerResendTryReopenCount(): Int {
        return prefs?.getInt(Key.KEY_PLANNER_RESEND_OPEN_MSG_COUNT_TRY_REOPEN.name, 3)
            ?: 3
    }

    /**
     * Stored as an int; unset gives 0.
     */
    fun getPlannerResendOpenMsgPeriod(): Int {
        return prefs?.getInt(Key.KEY_PLANNER_RESEND_OPEN_MSG_PERIOD.name, 0)
            ?: 0
    }

    /**
     * These three read ints from the named file, each 0 when unset.
     */
    fun getNindaiWhtpRead(): Int {
        return prefs?.getInt(Key.KEY_NINDAI_WHTP_READ.name, 0) ?: 0
    }

    fun getHowToSendMessengerFirst(): Int {
        return prefs?.getInt(Key.KEY_HOW_TO_SEND_MSNGR_FIRST.name, 0) ?: 0
    }

    fun getIntegrationSpecCodeWhereUse(): Int {
        return prefs?.getInt(Key.KEY_INTEGRATION_SPEC_CODE_WHERE_USE.name, 0) ?: 0
    }

    /**
     * Unset gives true.
     */
    fun isSetSimIdFromJournal(): Boolean { // if false - then set sim to the phone
        return prefs?.getBoolean(Key.KEY_SET_SIM_ID_FRM_JRNL.name, true) ?: true
    }

    /**
     * Unset gives false.
     */
    fun isNeedSetSee(): Boolean {
        return prefs?.getBoolean(Key.KEY_NEED_SET_SEE.name, false) ?: false
    }

    /**
     * Raw string, unset "0"; the caller parses it.
     */
    fun getSimIdLengthDifference(): String {
        return prefs?.getString(Key.KEY_RAZNICA_SIMID_LENGHT.name, "0") ?: "0"
    }

    /**
     * Unset gives true, while the call counterpart below gives false.
     */
    fun isPlannerResendFromIntegrationState(): Boolean {
        return prefs?.getBoolean(
            Key.KEY_PLANNER_RESEND_OPEN_MSG_FRM_INTEGRATION_STATE.name, true
        ) ?: true
    }

    /**
     * Unset gives false.
     */
    fun isPlannerResendFromCallState(): Boolean {
        return prefs?.getBoolean(
            Key.KEY_PLANNER_RESEND_OPEN_MSG_FRM_CALL_STATE.name, false
        ) ?: false
    }

    /**
     * A Long in the named file; unset gives 0. A value written with setLongValue reads back here.
     */
    fun getSuperUserActivatedTime(): Long {
        return prefs?.getLong(Key.KEY_SUPER_USER_LTIME_WHEN_ACTIVATED.name, 0) ?: 0
    }

    /**
     * Each support getter returns the stored value when present and otherwise its built-in
     * default, the same literal for a missing file.
     */
    fun getSupportNumber(): String {
        return prefs?.getString(Key.KEY_SUPER_USER_SUPPORT_NUMBER.name, "70000000001")
            ?: "70000000001"
    }

    fun getMainSupportNumber(): String {
        return prefs?.getString(Key.KEY_MAIN_SUPPORT_NUMBER.name, "70000000002")
            ?: "70000000002"
    }

    fun getSupportNumberKz(): String {
        return prefs?.getString(Key.KEY_SUPPORT_NUMBER_KZ.name, "70000000003")
            ?: "70000000003"
    }

    /**
     * Reads a different key than getSuperUserSupportDevId, but both fall back to the same default.
     */
    fun getSupportDevId(): String {
        return prefs?.getString(Key.KEY_SUPPORT_DEVID.name, "350000000000001")
            ?: "350000000000001"
    }

    fun getSuperUserSupportDevId(): String {
        return prefs?.getString(Key.KEY_SUPER_USER_SUPPORT_DEVID.name, "350000000000001")
            ?: "350000000000001"
    }

    /**
     * The stored text wins; otherwise the built-in default string, the same literal for a missing
     * file.
     */
    fun getSuperUserReqSupportTextStart(): String {
        return prefs?.getString(
            Key.KEY_SUPER_USER_REQ_SUPPORT_TEXT_START.name,
            "@vzlom;%@\u0412\u0437\u043B\u043E\u043C \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F: "
        )
            ?: "@vzlom;%@\u0412\u0437\u043B\u043E\u043C \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F: "
    }

    /** The settings screens' preferences (the default file) for the data backup; sets are left out. */
    fun exportSettings(): List<SettingsItem> =
        simPrefs?.all.orEmpty().filter { it.value != null && it.value !is Set<*> }
            .map { SettingsItem(it.key, it.value!!.javaClass.simpleName, it.value.toString()) }

    /** Writes a backup's settings back into the default file; answers the message to show. */
    fun importSettings(items: List<SettingsItem>): String {
        // The !! throws NullPointerException when the default file is missing. Entries go only
        // into the default file, the same file exportSettings reads.
        val edit = simPrefs!!.edit()
        // exportSettings names each type with javaClass.simpleName, so an Int arrives as "Integer"
        // (the boxed class) and a String falls to else. Example: ("Integer", "5") becomes putInt
        // 5. toBoolean gives true only for "true", ignoring case.
        for (item in items) when (item.type) {
            "Boolean" -> edit.putBoolean(item.key, item.value.toBoolean())
            "Integer" -> edit.putInt(item.key, item.value.toInt())
            "Long" -> edit.putLong(item.key, item.value.toLong())
            "Float" -> edit.putFloat(item.key, item.value.toFloat())
            else -> edit.putString(item.key, item.value)
        }
        // One commit for the whole batch. If a value fails to parse, for example type "Integer"
        // with value "x", the exception leaves the loop before this line and nothing is written.
        edit.commit()
        // The count is items.size, every entry passed in; the !! throws when context is null.
        return context!!.getString(R.string.saved_x_settings, items.size.toString())
    }

    companion object {

        /**
         * Set when the companion is initialized, before any instance opens its named file.
         */
        private var prefName: String = Key.SMS_VIZITKA.name
        /**
         * Written only by init; each init call replaces it, and callers that kept the old instance
         * keep using it.
         */
        private var sInstance: PrefHelper? = null

        /**
         * Throws IllegalAccessException until init has run at least once.
         */
        fun getInstance(): PrefHelper {
            if (sInstance == null) {
                throw IllegalAccessException("Need onCreate()")
            }
            return sInstance!!
        }

        /**
         * A plain getter would get the JVM name getInstance, which clashes with the function
         * above; the JvmName keeps the two apart.
         */
        val instance: PrefHelper
            @JvmName("instanceValue") get() = getInstance()

        /**
         * Third form of the same lookup, for callers that write instance().
         */
        fun instance(): PrefHelper = getInstance()

        /**
         * Builds a new instance around this context each time it is called; it must run before any
         * accessor.
         */
        fun init(context: Context) {
            sInstance = Factory.create(context)
        }
    }

    /**
     * Stores the subscription info as Gson JSON in the named file, through the cached editor.
     */
    fun setBaseConfig(value: SubscriptionInfo2) {
        ensureEditor()
        editor?.putString(Key.BASE_CONFIG.name, Gson().toJson(value))?.commit()
    }

    /**
     * Logs on every call. An unset key reads as empty and gives null; otherwise Gson parses the
     * JSON, and malformed JSON throws JsonSyntaxException. The baseConfig and savedConfig
     * properties call this, so each read parses again.
     */
    fun getBaseConfig(): SubscriptionInfo2? {
        val baseConfigString = prefs?.getString(Key.BASE_CONFIG.name, "")
        AppLog.e("API28Test", " - getConfig Pref - ")
        return if (baseConfigString != "") {
            Gson().fromJson(
                baseConfigString,
                SubscriptionInfo2::class.java
            )
        } else null
    }

    /**
     * An unset COUNTRIES is treated as "RU". The match is exact and case-sensitive, so "BY" gives
     * true, "kz" gives true, and only "KZ" gives false.
     */
    fun isCountryNotKz(): Boolean {
        val ignoreCountries: MutableList<String> = ArrayList()
        ignoreCountries.add("KZ")
        val country = getString2(Key.COUNTRIES)
        val countryCode = country ?: "RU"
        return (!ignoreCountries.contains(countryCode))
    }

    /**
     * An unset country counts as RU, so this gives true until a code is stored.
     */
    fun isCountryRu(): Boolean {
        val ignoreCountries: MutableList<String> = ArrayList()
        ignoreCountries.add("RU")
        val country = getString2(Key.COUNTRIES)
        val countryCode = country ?: "RU"
        return (ignoreCountries.contains(countryCode))
    }

    /**
     * True for the four listed codes and for an unset country; "US" gives false.
     */
    fun isCisCountry(): Boolean {
        val ignoreCountries: MutableList<String> = ArrayList()
        ignoreCountries.add("RU")
        ignoreCountries.add("KZ")
        ignoreCountries.add("BY")
        ignoreCountries.add("UA")
        val country = getString2(Key.COUNTRIES)
        val countryCode = country ?: "RU"
        return (ignoreCountries.contains(countryCode))
    }

    /**
     * Only a stored "1" gives true; the unset default "2" gives false.
     */
    fun isAddContactsWithFile(): Boolean {
        return (simPrefs?.getString(
            Key.KEY_PREF_DELAFT_ADD_CONTLST_WHITH_FILE.name,
            "2"
        )?.toInt() == 1)
    }

    /**
     * The unset default "1" gives true.
     */
    fun isShowWaFileSendedContact(): Boolean {
        return (simPrefs?.getString(
            Key.KEY_PREF_SHOW_WAFILE_SENDED_CONTACT.name,
            "1"
        )?.toInt() == 1)
    }

    /**
     * Unset gives false; setCallSendSim returns commit's result.
     */
    fun isCallSendSim() = simPrefs?.getBoolean(Key.KEY_CALL_SEND_SIM.name, false) ?: false

    fun setCallSendSim(value: Boolean): Boolean {
        return simPrefs?.edit()?.putBoolean(Key.KEY_CALL_SEND_SIM.name, value)?.commit() ?: false
    }

    /**
     * Stored as a Long; unset gives 1.
     */
    fun getTimePauseSpam(): Long {
        return prefs?.getLong(Key.KEY_TIME_PAUSE_SPAM.name, 1)
            ?: 1
    }

    /**
     * The !! throws when the named file is missing; unset gives 0.
     */
    fun getIntegrationSpamPeriod(): Int {
        return prefs!!.getInt(Key.KEY_PREF_INTEGRATION_SPAM_PERIOD.name, 0)
    }

    /**
     * Unset gives "_".
     */
    fun getSimNames() = prefs?.getString(Key.KEY_SIM_NAMES.name, "_") ?: "_"

    /**
     * Parsed from a string; unset gives 2.
     */
    fun getSendSmsMethod(): Int {
        return simPrefs?.getString(Key.KEY_METOD_SEND_SMS.name, "2")?.toInt() ?: 2
    }

    /**
     * Returns commit's result. The elvis fires only when the default file is missing, and then it
     * throws NullPointerException instead of returning false.
     */
    fun setSendSmsMethod(value: String) =
        simPrefs?.edit()?.putString(Key.KEY_METOD_SEND_SMS.name, value)?.commit()
            ?: throw NullPointerException()

    /**
     * A string counter in the named file; unset gives 0, and setOpenJournalCount writes it.
     */
    fun getOpenJournalCount(): Int {
        prefs?.getString(Key.KEY_COUNT_OPENJRNL.name, "0")
        return prefs?.getString(Key.KEY_COUNT_OPENJRNL.name, "0")?.toInt() ?: 0
    }

    // number of mass sends
    fun getMassSendCount(): Int {
        // The count is stored as a string; unset gives 0.
        var iString = prefs!!.getString(Key.KEY_COUNT_MASS_SEND.name, "0") ?: "0"
        return iString.toInt()
    }

    /**
     * A null value leaves the stored count unchanged. A non-numeric string is stored as given and
     * then makes getMassSendCount throw.
     */
    fun setMassSendCount(value: String?) {
        if (value == null) {
            return
        }
        ensureEditor()
        editor?.putString(Key.KEY_COUNT_MASS_SEND.name, value)
        editor?.commit()
    }

    // number of current sms sent from fast sending
    fun getCountSendSmsFromFfs(): Int {
        // A string counter; unset gives 0, and the !! throws when the named file is missing.
        val iString = prefs!!.getString(Key.KEY_COUNT_SEND_SMS_FROM_FFS.name, "0") ?: "0"
        return iString.toInt()
    }

    /**
     * A null value leaves the stored count unchanged.
     */
    fun setOpenJournalCount(value: String?) {
        if (value == null) {
            return
        }
        ensureEditor()
        editor?.putString(Key.KEY_COUNT_OPENJRNL.name, value)?.commit()
    }

    // Returns false and logs an event when replies to contacts are disabled and the call is from a contact
    fun handleCallLog(call: CallLogItem, context: Context?, needShow: Boolean=true): Boolean {
        // The default here is "1", so an unset key lets every call through, while
        // isSmsSendContacts reads the same key with default "3" and reports false. A stored "1"
        // returns true at once.
        val sendContacts: Int = simPrefs?.getString(Key.SMS_SendContacts.name, "1")?.toInt() ?: 1
        if (sendContacts == 1) {
            return true
        }
        // With any other stored value, only calls from contacts are stopped; other callers fall
        // through to true.
        if (call.isContact) {
            // A toast needs both help toasts on and needShow; a null context skips it without
            // error.
            if (isHelpToastEnabled() && needShow) {
                context?.longToast(R.string.error_send_contacts)
            }
            // The event is logged even when the toast is suppressed; with a null context its
            // message text is empty.
            EventLogger.getInstance().logEvent(
                call.callId, EventLogger.getStatusNone(),
                context?.resources?.getString(R.string.event_error_send_contacts) ?: ""
            )
            return false
        }

        return true
    }

    /**
     * Only "1" gives true; unset defaults to "1", and resetHelpToast writes "3", which turns it
     * off.
     */
    fun isHelpToastEnabled(): Boolean {
        val helpToast = simPrefs?.getString(Key.HELP_TOAST.name, "1")?.toInt() ?: 1
        return helpToast == 1
    }

    fun resetHelpToast() {
        simPrefs?.edit()?.putString(Key.HELP_TOAST.name, "3")?.commit()
    }

    /**
     * Writes the same "5" that the getter treats as hidden.
     */
    fun resetWebSearch() {
        simPrefs?.edit()?.putString(Key.SHOW_WEBSEARCH.name, "5")?.commit()
    }

    /**
     * The unset default is "5", so this gives false until some other number is stored.
     */
    fun isWebSearchDisplayed(): Boolean {
        return simPrefs?.getString(Key.SHOW_WEBSEARCH.name, "5")?.toInt() != 5
    }

    /**
     * Unset "3" gives true; only a stored "1" gives false.
     */
    fun isNoLimitMissed(): Boolean {
        return simPrefs?.getString(Key.NOLIMIT_MISSED.name, "3")?.toInt() != 1
    }

    /**
     * Only "1" gives true; unset "0" gives false.
     */
    fun isCallIgnorePrefixSms(): Boolean {
        return simPrefs?.getString(Key.KEY_PREF_CALL_IGNORE_PREFIX_SMS.name, "0")?.toInt() == 1
    }

    /**
     * Unset "1" gives true, and a missing file also falls back to 1.
     */
    fun isCallIgnorePrefixMessenger(): Boolean {
        return (simPrefs?.getString(Key.KEY_PREF_CALL_IGNORE_PREFIX_MESSENGER.name, "1")?.toInt() ?: 1) == 1
    }

    /**
     * Raw string; unset gives "1".
     */
    fun getSwipeEnabled(): String {
        return simPrefs?.getString(Key.KEY_SWIPE_ENABLED.name, "1") ?: "1"
    }

    fun getChatbotAdminsNumbersRaw(): String {
        return prefs?.getString(Key.KEY_PREF_CHATBOT_ADMINS_NUMBERS.name, "") ?: ""
    }

    /**
     * Spaces are removed and the string is split on commas: "7900 1, 7800" gives ["79001",
     * "7800"]. An empty setting gives a one-element list holding an empty string, and a trailing
     * comma adds an empty last element.
     */
    fun getChatbotAdminsList(): List<String> {
        return getChatbotAdminsNumbersRaw().replace(" ", "").split(",")
    }

    /**
     * Both limits read ints from the named file; unset gives 0.
     */
    fun getChatbotLimitCreateReputation(): Int {
        return prefs?.getInt(Key.KEY_PREF_CHATBOT_LIMIT_CREATE_REPUTATION.name, 0) ?: 0
    }

    fun getChatbotLimitSendAutoreply(): Int {
        return prefs?.getInt(Key.KEY_PREF_CHATBOT_LIMIT_SEND_AUTOREPLT.name, 0) ?: 0
    }

    /**
     * The four other-server values read the named file and return an empty string when unset.
     */
    fun getOtherServerApiKey(): String {
        return prefs?.getString(Key.KEY_OTHER_SERVER_GET_APIKEY.name, "") ?: ""
    }

    fun getOtherServerDeviceName(): String {
        return prefs?.getString(Key.KEY_OTHER_SERVER_GET_DEVICENAME.name, "") ?: ""
    }

    fun getOtherServerManagerId(): String {
        return prefs?.getString(Key.KEY_OTHER_SERVER_GET_MANAGER_ID.name, "") ?: ""
    }

    fun getOtherServerUrl(): String {
        return prefs?.getString(Key.KEY_OTHER_SERVER_GET_URL.name, "") ?: ""
    }

    /**
     * A stored text wins. Otherwise the string resource is used, or the built-in literal when
     * context is null; the same pattern repeats in the two getters below.
     */
    fun getLimitCreateReputationText(): String {
        val defaultLimitText =
            context?.getString(R.string.limit_for_create_reputation_company)
                ?: "\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d \u043b\u0438\u043c\u0438\u0442 \u043d\u0430 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u043e\u0442\u0437\u044b\u0432\u043d\u043e\u0439 \u043a\u043e\u043c\u043f\u0430\u043d\u0438\u0438"
        return prefs?.getString(
            Key.KEY_AUTOREPLY_TEXT_IF_LIMIT_CREATE_REPUT_REP.name,
            defaultLimitText
        ) ?: defaultLimitText
    }

    fun getLimitSendOtherReplyText(): String {
        val defaultLimitText =
            context?.getString(R.string.limit_for_send_other_reply_from_reply)
                ?: "\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d \u043b\u0438\u043c\u0438\u0442 \u043d\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0443 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0448\u0430\u0431\u043b\u043e\u043d\u0430"
        return prefs?.getString(
            Key.KEY_AUTOREPLY_TEXT_IF_LIMIT_SEND_OTHER_REP.name,
            defaultLimitText
        ) ?: defaultLimitText
    }

    fun getLimitSendReplyText(): String {
        val defaultLimitText = context?.getString(R.string.limit_for_send_this_reply)
            ?: "\u0414\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442 \u043b\u0438\u043c\u0438\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u0448\u0430\u0431\u043b\u043e\u043d\u0430"
        return prefs?.getString(
            Key.KEY_AUTOREPLY_TEXT_IF_LIMIT_SEND_REP.name,
            defaultLimitText
        ) ?: defaultLimitText
    }

    /**
     * A boolean in the named file; the call counterpart reads a string from the default file.
     */
    fun isNeedReplaceSymbolRuEngIntegration(): Boolean {
        return prefs?.getBoolean(
            Key.KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_INTEGRATION.name,
            false
        )
            ?: false
    }

    /**
     * Only a stored "1" gives true; unset "0" gives false.
     */
    fun isNeedReplaceSymbolRuEngCall(): Boolean {
        return simPrefs?.getString(Key.KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_CALL.name, "0")
            ?.toInt() == 1
    }

    // Members under the names and forms callers use; each reads or writes through the member it names.
    fun getServiceFlag(key: Key) = getStateFlag(key)
    /**
     * Goes through getStateFlag, so isSet(Key.SERVICE_RUN) is true on a fresh install.
     */
    fun isSet(key: Key) = getStateFlag(key)
    fun getString(key: Key) = getString2(key)
    fun getStringByKey(key: Key) = getString2(key)
    fun getValue(key: Key) = getString2(key)
    /**
     * Lets callers write prefHelper[Key.X] to get the stored string or null.
     */
    operator fun get(key: Key) = getString2(key)
    /**
     * These three all call getIntPref, so they expect string counters.
     */
    fun getIntOrNull(key: Key) = getIntPref(key)
    fun getIntValueOrNull(key: Key) = getIntPref(key)
    fun getInteger(key: Key) = getIntPref(key)
    fun putBoolean(key: Key, value: Boolean) = setBooleanValue(key, value)
    fun setBoolean(key: Key, value: Boolean) = setBooleanValue(key, value)
    /**
     * Keeps the value-first order of setIntValue.
     */
    fun setInt(value: Int, key: Key) = setIntValue(value, key)
    fun setString(key: Key, value: String?) = setStringValue(key, value)
    fun getBooleanValue(key: Key) = getBoolean(key)
    fun getBooleanPrefValue(key: Key) = getBoolean(key)
    fun incrementCount(key: Key) = incrementIntValue(key)
    fun getDefaultWhatsappPackage() = getDefaultWhatsAppPackage()
    fun getHowToSendMsngrFirstInt() = getHowToSendMessengerFirst()
    fun getSMSNotifyChannelImportance() = getNotifPrioritySms()
    fun getNotifyChannelImportance() = getNotifPriorityMessenger()
    fun getNotifyDeliveryStatusChannelImportance() = getNotifPriorityOther()
    fun getSmsMode() = getSmsSendMode()
    fun getSmsSendModeInt() = getSmsSendMode()
    fun isWhatsAppEnabled() = isSendToMessengerEnabled()
    /**
     * Returns the PRIORITET_NOTIF check, false only for a stored "3".
     */
    fun isWhatsAppFirst() = isPriorityNotification()
    fun getSpecCodePosition() = getIntegrationSpecCodeWhereUse()
    /**
     * All four support aliases return the main support number.
     */
    fun getSupportPhone() = getMainSupportNumber()
    fun getSupportWhatsAppNumber() = getMainSupportNumber()
    fun getSupportWhatsAppPhone() = getMainSupportNumber()
    fun getSupportWhatsappPhone() = getMainSupportNumber()
    fun getSupportPhoneKz() = getSupportNumberKz()
    /**
     * Throws like getDeviceId when no id was stored.
     */
    fun getUserId() = getDeviceId()
    // Outside KZ the default support number and question text are used
    fun isDefaultSupport() = isCountryNotKz()
    /**
     * All three return isCountryNotKz, so they are true for any code except "KZ", including "BY"
     * and "UA".
     */
    fun isSupportTextDefault() = isCountryNotKz()
    fun useDefaultQuestionText() = isCountryNotKz()
    fun isRussianRegion() = isCountryNotKz()
    /**
     * needShow keeps its default of true, so the toast can appear.
     */
    fun isCallNotFiltered(call: CallLogItem, context: Context?) = handleCallLog(call, context)
    fun isNeedCheckAccessibility() = isAccessibilityCheckNeeded()
    fun isSaveSimSettingsNeeded() = isSimSettingsExistButNeedSave()
    // The journal and contact-card lists start on known numbers when replies to contacts are on
    fun isShowContacts() = isSmsSendContacts()
    fun isShowKnownNumbers() = isSmsSendContacts()
    /**
     * Reads the named file; unset gives false.
     */
    fun isPromotionUrlEnabled() = getBoolean(Key.KEY_ADD_PROMOTION)
    fun setPromotionUrlEnabled(value: Boolean) = setBooleanValue(Key.KEY_ADD_PROMOTION, value)
    /**
     * Unset gives false.
     */
    fun isSmsAndCallsDisabled() = prefs?.getBoolean(Key.KEY_SMS_AND_CALLS_DISABLED.name, false) ?: false
    /**
     * Unset gives true.
     */
    fun isVcardGenerateEnabled() = prefs?.getBoolean(Key.KEY_VCARD_GENERATE_ENABLED.name, true) ?: true
    /**
     * Unset gives false.
     */
    fun isOpenJournalByDefault() = prefs?.getBoolean(Key.KEY_OPEN_JOURNAL_BY_DEFAULT.name, false) ?: false
    // 0: pushes are sent without the duplicate check; any other mode checks first
    fun getDuplicateMarkMode() = prefs?.getInt(Key.KEY_DUPLICATE_MARK_MODE.name, 1) ?: 1
    /**
     * Unset gives false.
     */
    fun isAddPlusToRussianNumbers() = prefs?.getBoolean(Key.KEY_ADD_PLUS_TO_RU_NUMBERS.name, false) ?: false

    // Property forms of the getters and setters above (JVM names kept apart from the functions)
    @get:JvmName("autoReplyWaListenProp") val autoReplyWaListen get() = getAutoReplyWaListen()
    /**
     * Each read parses the stored JSON again and logs.
     */
    @get:JvmName("baseConfigProp") val baseConfig get() = getBaseConfig()
    @get:JvmName("buildNumberProp") val buildNumber get() = getBuildNumber()
    @get:JvmName("chatbotAdminsListProp") val chatbotAdminsList get() = getChatbotAdminsList()
    @get:JvmName("chatbotLimitCreateReputationProp") val chatbotLimitCreateReputation get() = getChatbotLimitCreateReputation()
    @get:JvmName("chatbotLimitSendAutoreplyProp") val chatbotLimitSendAutoreply get() = getChatbotLimitSendAutoreply()
    @get:JvmName("countSendSmsFromFfsProp") val countSendSmsFromFfs get() = getCountSendSmsFromFfs()
    @get:JvmName("defMessengerProp") val defMessenger get() = getDefMessenger()
    @get:JvmName("delayCallsProp") val delayCalls get() = getDelayCalls()
    /**
     * Throws when no device id was stored.
     */
    @get:JvmName("deviceIdProp") val deviceId get() = getDeviceId()
    @get:JvmName("integrationSpamPeriodProp") val integrationSpamPeriod get() = getIntegrationSpamPeriod()
    @get:JvmName("integrationSpecCodeWhereUseProp") val integrationSpecCodeWhereUse get() = getIntegrationSpecCodeWhereUse()
    @get:JvmName("isAccessibilityCheckNeededProp") val isAccessibilityCheckNeeded get() = isAccessibilityCheckNeeded()
    @get:JvmName("isAutoTicSendMessengerProp") val isAutoTicSendMessenger get() = isAutoTicSendMessenger()
    @get:JvmName("isCallIgnorePrefixMessengerProp") val isCallIgnorePrefixMessenger get() = isCallIgnorePrefixMessenger()
    @get:JvmName("isCallIgnorePrefixSmsProp") val isCallIgnorePrefixSms get() = isCallIgnorePrefixSms()
    @get:JvmName("isCountryNotKzProp") val isCountryNotKz get() = isCountryNotKz()
    @get:JvmName("isCountryRuProp") val isCountryRu get() = isCountryRu()
    @get:JvmName("isHelpToastEnabledProp") val isHelpToastEnabled get() = isHelpToastEnabled()
    @get:JvmName("isLicenseAcceptedProp") val isLicenseAccepted get() = isLicenseAccepted()
    @get:JvmName("isNoLimitMissedProp") val isNoLimitMissed get() = isNoLimitMissed()
    @get:JvmName("isOpen2SimSettingsProp") val isOpen2SimSettings get() = isOpen2SimSettings()
    @get:JvmName("isPlanner15EnabledProp") val isPlanner15Enabled get() = isPlanner15Enabled()
    @get:JvmName("isPlannerResendFromCallStateProp") val isPlannerResendFromCallState get() = isPlannerResendFromCallState()
    @get:JvmName("isPlannerResendFromIntegrationStateProp") val isPlannerResendFromIntegrationState get() = isPlannerResendFromIntegrationState()
    @get:JvmName("isPlannerResendOpenMsgStateProp") val isPlannerResendOpenMsgState get() = isPlannerResendOpenMsgState()
    @get:JvmName("isPlannerResendSendSmsAfterLimitTryProp") val isPlannerResendSendSmsAfterLimitTry get() = isPlannerResendSendSmsAfterLimitTry()
    @get:JvmName("isPlannerResendStartNewAfterLastProp") val isPlannerResendStartNewAfterLast get() = isPlannerResendStartNewAfterLast()
    @get:JvmName("isPriorityNotificationProp") val isPriorityNotification get() = isPriorityNotification()
    @get:JvmName("isProfileEditStartProp") val isProfileEditStart get() = isProfileEditStart()
    @get:JvmName("isPushCallSettingsProp") val isPushCallSettings get() = isPushCallSettings()
    @get:JvmName("isSaveMsgMessengerProp") val isSaveMsgMessenger get() = isSaveMsgMessenger()
    @get:JvmName("isSendToMessengerEnabledProp") val isSendToMessengerEnabled get() = isSendToMessengerEnabled()
    @get:JvmName("isSetSimIdFromJournalProp") val isSetSimIdFromJournal get() = isSetSimIdFromJournal()
    @get:JvmName("isSimCountNotEqualProp") val isSimCountNotEqual get() = isSimCountNotEqual()
    @get:JvmName("isSmsSendContactsProp") val isSmsSendContacts get() = isSmsSendContacts()
    @get:JvmName("isViberAlertCountLowProp") val isViberAlertCountLow get() = isViberAlertCountLow()
    @get:JvmName("journalLoadingDaysProp") val journalLoadingDays get() = getJournalLoadingDays()
    @get:JvmName("labelProp") val label get() = getLabel()
    @get:JvmName("limitSendOtherReplyTextProp") val limitSendOtherReplyText get() = getLimitSendOtherReplyText()
    @get:JvmName("limitSendReplyTextProp") val limitSendReplyText get() = getLimitSendReplyText()
    @get:JvmName("mainSupportNumberProp") val mainSupportNumber get() = getMainSupportNumber()
    @get:JvmName("massSendCountProp") val massSendCount get() = getMassSendCount()
    @get:JvmName("newMethodSetSimIdProp") val newMethodSetSimId get() = getNewMethodSetSimId()
    @get:JvmName("nindaiWhtpReadProp") val nindaiWhtpRead get() = getNindaiWhtpRead()
    @get:JvmName("notifPriorityMessengerProp") val notifPriorityMessenger get() = getNotifPriorityMessenger()
    @get:JvmName("notifPriorityOtherProp") val notifPriorityOther get() = getNotifPriorityOther()
    @get:JvmName("notifPrioritySmsProp") val notifPrioritySms get() = getNotifPrioritySms()
    @get:JvmName("plannerResendOpenMsgPeriodProp") val plannerResendOpenMsgPeriod get() = getPlannerResendOpenMsgPeriod()
    @get:JvmName("plannerResendReopenCountProp") val plannerResendReopenCount get() = getPlannerResendReopenCount()
    @get:JvmName("plannerResendTryReopenCountProp") val plannerResendTryReopenCount get() = getPlannerResendTryReopenCount()
    @get:JvmName("secWaitAfterSendFileProp") val secWaitAfterSendFile get() = getSecWaitAfterSendFile()
    @get:JvmName("sendSmsMethodProp") val sendSmsMethod get() = getSendSmsMethod()
    @get:JvmName("sendToMessengerIntProp") val sendToMessengerInt get() = getSendToMessengerInt()
    @get:JvmName("simFromJournalCountProp") val simFromJournalCount get() = getSimFromJournalCount()
    @get:JvmName("simNamesProp") val simNames get() = getSimNames()
    @get:JvmName("simToGetCallsProp") val simToGetCalls get() = getSimToGetCalls()
    @get:JvmName("simToSendProp") val simToSend get() = getSimToSend()
    @get:JvmName("smsAfterCallDelayProp") val smsAfterCallDelay get() = getSmsAfterCallDelay()
    @get:JvmName("smsReplyPeriodProp") val smsReplyPeriod get() = getSmsReplyPeriod()
    @get:JvmName("smsSendModeProp") val smsSendMode get() = getSmsSendMode()
    @get:JvmName("superUserActivatedTimeProp") val superUserActivatedTime get() = getSuperUserActivatedTime()
    @get:JvmName("supportDevIdProp") val supportDevId get() = getSupportDevId()
    @get:JvmName("supportNumberKzProp") val supportNumberKz get() = getSupportNumberKz()
    @get:JvmName("swipeEnabledProp") val swipeEnabled get() = getSwipeEnabled()
    @get:JvmName("timePauseSpamProp") val timePauseSpam get() = getTimePauseSpam()
    @get:JvmName("defaultWhatsappPackageProp") val defaultWhatsappPackage get() = getDefaultWhatsAppPackage()
    /**
     * Same value as label.
     */
    @get:JvmName("debugLabelProp") val debugLabel get() = getLabel()
    @get:JvmName("noPrefNewMethSetSimIdProp") val noPrefNewMethSetSimId get() = getNoPrefNewMethodSetSimId()
    @get:JvmName("plannerEnabledProp") val plannerEnabled get() = isPlanner15Enabled()
    /**
     * Same value as delayCalls.
     */
    @get:JvmName("prefDelayAfterCallProp") val prefDelayAfterCall get() = getDelayCalls()
    @get:JvmName("savedConfigProp") val savedConfig get() = getBaseConfig()
    @get:JvmName("simIdLengthDiffProp") val simIdLengthDiff get() = getSimIdLengthDifference()
    @get:JvmName("isSaveSimSettingsNeededProp") val isSaveSimSettingsNeeded get() = isSimSettingsExistButNeedSave()
    @get:JvmName("openJournalByDefaultProp") val openJournalByDefault get() = isOpenJournalByDefault()
    /**
     * The setter drops commit's result, so after a failed write the getter still returns the old
     * id.
     */
    @get:JvmName("firstSimIdProp") @set:JvmName("firstSimIdProp") var firstSimId: String get() = getFirstSimId(); set(value) { setFirstSimId(value) }
    @get:JvmName("secondSimIdProp") @set:JvmName("secondSimIdProp") var secondSimId: String get() = getSecondSimId(); set(value) { setSecondSimId(value) }
    /**
     * Setters of these boolean properties write to the default file and ignore whether the commit
     * succeeded.
     */
    @get:JvmName("isCallLogErrorProp") @set:JvmName("isCallLogErrorProp") var isCallLogError: Boolean get() = isCallLogError(); set(value) { setCallLogError(value) }
    @get:JvmName("isCallSendSimProp") @set:JvmName("isCallSendSimProp") var isCallSendSim: Boolean get() = isCallSendSim(); set(value) { setCallSendSim(value) }
    @get:JvmName("isFirstGenPatternsCompleteProp") @set:JvmName("isFirstGenPatternsCompleteProp") var isFirstGenPatternsComplete: Boolean get() = isFirstGenPatternsComplete(); set(value) { setFirstGenPatternsComplete(value) }
    @get:JvmName("isInverseIconProp") @set:JvmName("isInverseIconProp") var isInverseIcon: Boolean get() = isInverseIcon(); set(value) { setInverseIcon(value) }
    @get:JvmName("isPromotionProp") @set:JvmName("isPromotionProp") var isPromotion: Boolean get() = isPromotion(); set(value) { setPromotion(value) }
    @get:JvmName("isSimIdentifierNewMethodProp") @set:JvmName("isSimIdentifierNewMethodProp") var isSimIdentifierNewMethod: Boolean get() = isSimIdentifierNewMethod(); set(value) { setSimIdentifierNewMethod(value) }
    @get:JvmName("migrationUpdateAfterProfileProp") @set:JvmName("migrationUpdateAfterProfileProp") var migrationUpdateAfterProfile: Boolean get() = isMigrationUpdateAfterProfile(); set(value) { setMigrationUpdateAfterProfile(value) }
    @get:JvmName("profileEditStartProp") @set:JvmName("profileEditStartProp") var profileEditStart: Boolean get() = isProfileEditStart(); set(value) { setProfileEditStart(value) }
    @get:JvmName("profileSaveServerErrorProp") @set:JvmName("profileSaveServerErrorProp") var profileSaveServerError: Boolean get() = isProfileSaveServerError(); set(value) { setProfileSaveServerError(value) }
    @get:JvmName("pushCallSettingsProp") @set:JvmName("pushCallSettingsProp") var pushCallSettings: Boolean get() = isPushCallSettings(); set(value) { setPushCallSettings(value) }
    @get:JvmName("showUpdateProp") @set:JvmName("showUpdateProp") var showUpdate: Boolean get() = isShowUpdate(); set(value) { setShowUpdate(value) }
    /**
     * Backed by DAYSTAT_SHOWN; unset reads false.
     */
    @get:JvmName("dayStatShownProp") @set:JvmName("dayStatShownProp") var dayStatShown: Boolean get() = isDaystatShown(); set(value) { setDaystatShown(value) }
}
