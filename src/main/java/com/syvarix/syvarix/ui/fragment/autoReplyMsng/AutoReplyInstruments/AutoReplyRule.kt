/*
 * Realm model that keeps, in one persisted record, an auto-reply rule's texts and limits together
 * with one chat contact's state in a multilevel reply menu. Fields marked @Ignore live only on the
 * in-memory object and are not stored, so they fall back to their defaults when the object is read
 * back. Most members after the second section comment are aliases with no storage of their own:
 * they read and write an existing field, so one value appears under several names.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.google.gson.annotations.SerializedName
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.utils.AutoReplyTemplate

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.RealmClass
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField

import java.util.UUID

/**
 * Realm stores this class under the name MDAutoReplyContactInfo rather than the Kotlin name, so
 * renaming the class leaves the schema alone. It must stay open because Realm subclasses model
 * classes.
 */
@RealmClass(name = "MDAutoReplyContactInfo")
open class AutoReplyRule : RealmObject() {
    /**
     * Each new instance gets its own random UUID; key is a writable alias for it.
     */
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()
    var name: String? = null
    var replyText: String? = null
    var keyword: String? = null
    var limitText: String? = null
    var noVariantsText: String? = null
    var repeatText: String? = null
    var groupName: String? = null
    var incomingText: String? = null
    var outgoingText: String? = null
    var subjectText: String? = null
    var headerText: String? = null
    var footerText: String? = null
    var ignoreTag: String? = null

    // сеттер сохраняет значение
    var replyType: Int = -1
        set(value) { field = value }
    /**
     * Shares its default, MultiReplyOptions.typeNothing, with currentAction.
     */
    var sendCondition: Int = MultiReplyOptions.typeNothing
    var priority: Int = 0

    /**
     * Gson reads and writes these four fields under the quoted keys instead of the Kotlin names.
     * Renaming a property keeps the JSON the same, while changing a key changes it.
     */
    @SerializedName("toDayIsSend")
    var sendCountToday: Int = 0
    @SerializedName("lLastTimeSendForLimit")
    var lastSendTime: Long = 0
    @SerializedName("iCountVarrianNotCorrect")
    var variantNotCorrectCount: Int = 0
    /**
     * Every new rule starts with its own AutoReplyLimitSettings instance rather than null.
     */
    @SerializedName("mdVariantNotCorLimit")
    var limitSettings: AutoReplyLimitSettings? = AutoReplyLimitSettings()

    var createTime: Long = 0
    var updateTime: Long = 0
    var messageId: Long = 0
    var sentCount: Long = 0
    var timeToLive: Long = 0

    var hasFile: Boolean = false
    var locked: Boolean = false
    var enabled: Boolean = false
    var notify: Boolean = false
    var notifyOnSend: Boolean = false
    var readReceipt: Boolean = false

    var messages: RealmList<SmsMessage2>? = null
    var ignoreNumbers: RealmList<String>? = null
    var ignoreContacts: RealmList<String>? = null
    var allowedNumbers: RealmList<String>? = null
    var excludedNumbers: RealmList<String>? = null
    var variant: AutoReplyVariant? = null

    @Ignore
    var tagName: String? = null
    @Ignore
    var pendingText: String? = null
    @Ignore
    var flag: Boolean = false
    @Ignore
    var countNumber: Int = 0
    @Ignore
    var template: AutoReplyTemplate? = null
    /**
     * linkedRules and parentRule are not stored, so links between rules must be set again after
     * loading.
     */
    @Ignore
    var linkedRules: List<AutoReplyRule2>? = null
    @Ignore
    var parentRule: AutoReplyRule2? = null

    // --- the chat contact this rule state belongs to (what its callers read and write) ---
    var number: String? = null
    var newIncomingText: String? = null
    var preLastSendText: String? = null
    var lastPackName: String? = null
    var lastMsgTime: Long = 0
    var welcomeTime: Long = 0
    /**
     * Stored in the Realm column bIsIgnore; isIgnore exposes it read-only.
     */
    @RealmField(name = "bIsIgnore")
    var isIgnored: Boolean = false
    var isGroup: Boolean = false
    var isContactSaved: Boolean = false
    var isInBlackList: Boolean = false
    var active: Boolean = false
    var sendStarted: Boolean = false
    var openWhatsApp: Boolean = false
    /**
     * The only Boolean here that defaults to true.
     */
    var smsEnabled: Boolean = true
    var callbackCount: Int = 0
    var description: String? = null
    var replyLink: String? = null
    var mainLevelId: String? = null
    var companyLevelSid: String? = null
    var previousLevelSid: String? = null
    var selectedVariantId: String? = null
    var selectedMainSid: String? = null
    var targetReplyId: String? = null
    var nextCompanySid: String? = null
    var pendingReplyId: String? = null
    var pendingCompanyId: String? = null
    var companyStartTime: Long = 0
    /**
     * These lists default to null, so callers must create one before adding ids. waitingRepIds and
     * stackIds alias the first two.
     */
    var answerIds: RealmList<String>? = null
    var otherReplyIds: RealmList<String>? = null
    var companyTexts: RealmList<String>? = null
    var otherTexts: RealmList<String>? = null
    var currentAction: Int = MultiReplyOptions.typeNothing
    /**
     * Nullable, so null stays distinct from 0.
     */
    var navigationActionType: Int? = null
    /**
     * Not stored: the reply held here through repTemp, setNextReply and getAutoReply is gone once
     * the object is reloaded.
     */
    @Ignore
    var rule: AutoReplyRule2? = null
    @Ignore
    var loadState: Int = 0
    @Ignore
    var isNeedSaveContact: Boolean = false
    @Ignore
    var filterPassed: Boolean = false
    @Ignore
    var replyPending: Boolean = false
    @Ignore
    var compareDone: Boolean = false

    // the same values under the other names the callers use
    var key: String
        get() = id
        set(value) { id = value }
    /**
     * Each alias below reads or writes its target field directly. After textOut = "hi",
     * lastSendText, categoryCode and getPattern() all return "hi", because all four use
     * outgoingText.
     */
    val idContact: String get() = id
    val contactId: String get() = id
    var numberAddress: String?
        get() = number
        set(value) { number = value }
    /**
     * numberAddress, numberAdress, phone, contactNumber and getRecipient() all share number.
     */
    var numberAdress: String?
        get() = number
        set(value) { number = value }
    val phone: String? get() = number
    val contactNumber: String? get() = number
    var nameAdress: String?
        get() = name
        set(value) { name = value }
    val contactName: String? get() = name
    var lastSendText: String?
        get() = outgoingText
        set(value) { outgoingText = value }
    var textOut: String?
        get() = outgoingText
        set(value) { outgoingText = value }
    val categoryCode: String? get() = outgoingText
    /**
     * state is the same stored value as priority: writing one changes the other.
     */
    var state: Int
        get() = priority
        set(value) { priority = value }
    var fromPackName: String?
        get() = lastPackName
        set(value) { lastPackName = value }
    val packName: String? get() = lastPackName
    var fromGroup: Boolean
        get() = isGroup
        set(value) { isGroup = value }
    val isFromGroup: Boolean get() = isGroup
    val isIgnore: Boolean get() = isIgnored
    /**
     * sendCount is callbackCount, separate from sendCountToday and sentCount.
     */
    var sendCount: Int
        get() = callbackCount
        set(value) { callbackCount = value }
    val timeCreated: Long get() = createTime
    val lastReceiveTime: Long get() = lastMsgTime
    var companyMainLevelSid: String?
        get() = mainLevelId
        set(value) { mainLevelId = value }
    var waitingRepIds: RealmList<String>?
        get() = answerIds
        set(value) { answerIds = value }
    var stackIds: RealmList<String>?
        get() = otherReplyIds
        set(value) { otherReplyIds = value }
    /**
     * attempts is variantNotCorrectCount, which Gson names iCountVarrianNotCorrect.
     */
    var attempts: Int
        get() = variantNotCorrectCount
        set(value) { variantNotCorrectCount = value }
    var repTemp: AutoReplyRule2?
        get() = rule
        set(value) { rule = value }
    /**
     * multiLevelAction, currentActionMultiLevel, actionMultiLevel and editState are four names for
     * currentAction.
     */
    var multiLevelAction: Int
        get() = currentAction
        set(value) { currentAction = value }
    val currentActionMultiLevel: Int get() = currentAction
    var actionMultiLevel: Int
        get() = currentAction
        set(value) { currentAction = value }
    val editState: Int get() = currentAction
    var companyData: AutoReplyVariant?
        get() = variant
        set(value) { variant = value }
    // the company name the client typed is the text of the incoming message
    val companyName: String? get() = newIncomingText

    fun getSelectedId(): String? = selectedVariantId
    fun setSelectedVariant(id: String?) { selectedVariantId = id }
    fun setSelectedMainId(id: String?) { selectedMainSid = id }
    /**
     * companyLevelSid is the value getCompanyTemp returns.
     */
    fun setCurrentLevelId(id: String?) { companyLevelSid = id }
    // the menu's start level (sidCompanyMainLevel): set when a company menu starts, cleared when it ends
    fun setPreviousLevel(id: String?) { mainLevelId = id }
    /**
     * Writes preLastSendText, not outgoingText, so categoryCode is unaffected.
     */
    fun setLastCategory(text: String?) { preLastSendText = text }
    fun setNextReply(reply: AutoReplyRule2?) { rule = reply }
    fun getAutoReply(): AutoReplyRule2? = rule
    fun setStartTime(time: Long) { companyStartTime = time }
    /**
     * Writes welcomeTime; createTime and timeCreated stay unchanged.
     */
    fun setFirstCreateTime(time: Long) { welcomeTime = time }
    fun getTextFromMessage(): String? = newIncomingText
    fun getCompanyTemp(): String? = companyLevelSid
    fun getPattern(): String? = outgoingText
    fun getRecipient(): String? = number
    /**
     * getReplyIds returns the same list as stackIds, and getVariants the same as waitingRepIds.
     */
    fun getReplyIds(): RealmList<String>? = otherReplyIds
    fun getVariants(): RealmList<String>? = answerIds
    fun setCallStarted(started: Boolean) { sendStarted = started }
    /**
     * The var smsEnabled already generates a JVM setter setSmsEnabled(boolean), so this function
     * needs another JVM name to avoid a signature clash. Kotlin callers still call it
     * setSmsEnabled.
     */
    @JvmName("setSmsEnabledFun") fun setSmsEnabled(enabled: Boolean) { smsEnabled = enabled }
    fun setWhatsappOpened(opened: Boolean) { openWhatsApp = opened }
    fun isBlacklisted(): Boolean = isInBlackList
    fun setBlacklisted(blacklisted: Boolean) { isInBlackList = blacklisted }
}
