/*
 * Defines one stored auto-reply rule, persisted by Realm under the class name MDAutoReplyMsg and
 * mapped to JSON by Gson through the SerializedName keys. It holds what to match (incoming phrase,
 * regex, excluded words), which replies to send by id, ignore and report lists, limits, attached
 * files and QR data. Properties marked Ignore exist only on the in-memory instance and are not
 * stored by Realm. The alias properties and the JvmName-renamed getters read and write the same
 * stored fields as the originals. The helper methods create each RealmList on first use, and
 * toJsonString prefers the stored JSON string over serializing mdFiles.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.syvarix.syvarix.model.AttachedFile
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.RealmClass
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.UUID
import org.joda.time.DateTime

/**
 * @AutoReplyRule2 вся инстуркция - комлпекс авторечпалай
 * */
@RealmClass(name = "MDAutoReplyMsg")
open class AutoReplyRule2 : RealmObject() {

    /**
     * The primary key is a fresh random UUID for each new instance, and Required stops Realm from
     * storing it as null.
     */
    @SerializedName("id")
    @PrimaryKey
    @Required
    var uuid: String = UUID.randomUUID().toString()//Уникальный код

    /**
     * The creation time is taken once, when the instance is built. The private setter keeps
     * callers outside this class from changing it.
     */
    @SerializedName("time_create")
    var createTime: Long = DateTime.now().millis//время создания правила
        private set

    @SerializedName("bNeedAddToContactList")
    var addToContacts: Boolean = false //надо ли добавить в контакты

    @SerializedName("bAddToIgnoreList")
    var addToIgnoreList: Boolean = false

    @SerializedName("sAddNameContact")
    var addNameContact: String? = ""//имя для добавления в контакты

    @SerializedName("itype_first_msg")
    var firstMsgType: Int = 0

    /**
     * This list starts as null, and nothing in this class creates it, so callers must check for
     * null.
     */
    @SerializedName("arrayIgnorAutorepID")
    var ignoreReplies: RealmList<AutoReplyRef>? = null//ссылки на id для игнорирования сообщений

    @SerializedName("iTimePeriodForIgnore")
    var ignorePeriod: Int = 3

    @SerializedName("idAutoReplySendIfIgnoreTrue")
    var ignoreReplyId: String? = null

    @SerializedName("state")
    var isActive: Boolean = true

    @SerializedName("json_array_mdfile")
    var mdFileJson: String? = null

    @SerializedName("rlmlist_md_file")
    var mdFiles: RealmList<AttachedFile>? = null

    @SerializedName("textIncomingMsg")
    var incomingText: String? = ""//текст фраза для поиска входящующие

    @SerializedName("sIdReplySendIfCompareTrue")
    var compareReplyId: String? = ""//в случае совпадения отослать сообщение с таким id

    @SerializedName("minusWords")
    var excludedWords: String? = ""//слова исключения

    @SerializedName("priopitet")
    var priority: Int = 1

    @SerializedName("icount_send")
    private var sendCount: Int = 0//Количество повторной отсылки

    @SerializedName("iday_for_repeat_send")
    var repeatDays: Int = 1

    @SerializedName("sspecr_regex")
    var regex: String? = ""//регулярное выражение

    @SerializedName("signore_contact_info")
    var ignoreContactInfo: String? = ""

    @SerializedName("sspec_target_number")
    var targetNumber: String? = ""//номер получателя ответа

    @SerializedName("file_name")
    var fileName: String = ""

    @Required
    @SerializedName("file_location")
    var fileLocation: String = ""

    @SerializedName("file_have")
    var hasFile: Boolean = false

    @SerializedName("bfile_seporate")
    var separateFile: Boolean = true

    @SerializedName("bneed_send_vcard")
    var needSendVcard: Boolean = false

    @SerializedName("itype_usl_send")
    var sendConditionType: Int = 2//условие отсылки

    @SerializedName("itype_action_callback")
    var callbackAction: Boolean = false

    @SerializedName("idCompany")
    var companyId: String? = null

    @SerializedName("idInCompany")
    var inCompanyId: String? = null//id правила, если правило входит в комплекс

    @SerializedName("bIsCompany")
    var isCompany: Boolean = false

    @SerializedName("numberWhoCanEdits")
    @Required
    var editorNumbers: String = ""

    @SerializedName("sTextIfNotVariants")
    var textIfNoVariants: String? = ""

    @SerializedName("sTextSendIfLimitClient")
    var textIfLimitReached: String? = ""//сообщение, которое слать если превышен лимит

    /**
     * The default is a new settings object rather than null, so both limitSettings and
     * getVariantLimit return an object until someone assigns null.
     */
    @SerializedName("mdVariantNotCorLimit")
    var variantLimit: AutoReplyLimitSettings? = AutoReplyLimitSettings()

    @SerializedName("araVariants")
    var variants: RealmList<AutoReplyEntry>? = null

    @SerializedName("sAuthorNumber")
    var authorNumber: String? = ""

    @SerializedName("sAuthorContactInfoId")
    var authorContactId: String? = ""

    @SerializedName("sAuthorReplyId")
    var authorReplyId: String? = ""

    @SerializedName("sTextForCompare")
    var compareText: String? = ""

    /**
     * The JSON key ends with a space, and Gson matches it exactly, so incoming JSON must spell the
     * key with that trailing space.
     */
    @SerializedName("bNeedSendMessageForReportIfCompareText ")
    var needReportOnCompare: Boolean = false

    /**
     * On a RealmList of strings, Required means the list's elements may not be null.
     */
    @Required
    @SerializedName("araWhoReportRec")
    var reportRecipients: RealmList<String>? = null

    @SerializedName("araWhereUsing")
    var whereUsing: RealmList<String>? = null

    @SerializedName("textOutMsg")
    var outgoingText: String? = ""//текст ответа для отправки

    @SerializedName("toDaySent")
    var sentToday: Int = 0

    @SerializedName("lLastTimeSend")
    var lastSendTime: Long = 0

    @SerializedName("timeLive")
    private var timeToLive: Long = 0

    /**
     * The default value comes from MultiReplyOptions rather than a literal, so changing it there
     * changes it for every new rule.
     */
    @SerializedName("iActionMultiLevel")
    var multiLevelAction: Int = MultiReplyOptions.defaultMultiLevelAction()

    @SerializedName("iTypeNavigationAction")
    var navigationActionType: Int = 0

    @SerializedName("workOnlyWhenCompany")
    var workOnlyInCompany: Boolean = false//работать только если правило входит в комплекс

    @SerializedName("intLimit")
    var limit: Int = 0

    @SerializedName("sFileNameQRCode")
    var qrFileName: String? = ""

    @SerializedName("sFilePatchQRCode")
    var qrFilePath: String? = ""

    @SerializedName("sUrlForQRCode")
    var qrUrl: String? = ""

    @SerializedName("sTagName")
    var tagName: String = ""

    /**
     * Realm does not store this map, so it is null on every object Realm loads until code fills it
     * in again.
     */
    @Ignore
    var linkedReplies: MutableMap<String, AutoReplyRule2>? = null

    @Ignore
    var mode: Int = 1

    // the names the callers use for the members above
    @set:JvmName("setIsSeparateFile")
    var isSeparateFile: Boolean
        get() = separateFile
        set(value) { separateFile = value }
    /**
     * Reading or writing this alias goes straight to variantLimit, so both names always show the
     * same value.
     */
    var limitSettings: AutoReplyLimitSettings?
        get() = variantLimit
        set(value) { variantLimit = value }
    @set:JvmName("setIsWorkOnlyInCompany")
    var isWorkOnlyInCompany: Boolean
        get() = workOnlyInCompany
        set(value) { workOnlyInCompany = value }
    @set:JvmName("setIsCallbackAction")
    var isCallbackAction: Boolean
        get() = callbackAction
        set(value) { callbackAction = value }
    @set:JvmName("setIsNeedSendVcard")
    var isNeedSendVcard: Boolean
        get() = needSendVcard
        set(value) { needSendVcard = value }
    /**
     * The property variantLimit already produces a JVM getter named getVariantLimit. JvmName gives
     * this function a different JVM name so the two signatures do not clash. The same holds for
     * the two functions below.
     */
    @JvmName("variantLimitOf")
    fun getVariantLimit(): AutoReplyLimitSettings? = variantLimit
    @JvmName("ignoreRepliesOf")
    fun getIgnoreReplies(): RealmList<AutoReplyRef>? = ignoreReplies
    @JvmName("uuidOf")
    fun getUuid(): String = uuid

    /**
     * The result is true only when mdFiles is non-null and holds at least one file.
     */
    fun hasMdFiles(): Boolean {
        return !mdFiles.isNullOrEmpty()
    }

    fun handleFlag(b: Boolean?) {
    }

    // имена прикреплённых файлов, по одному в строке
    val mdFilesText: String
        get() {
            // The names are joined with newlines, and a null name becomes "Error". For example,
            // files named "a.jpg" and null give "a.jpg\nError". A null or empty list gives "".
            var result = ""
            mdFiles?.forEachIndexed { index, attachedFile ->
                if (index == 0) {
                    result = attachedFile.getNameValue() ?: "Error"
                } else {
                    result += "\n" + (attachedFile.getNameValue() ?: "Error")
                }
            }
            return result
        }

    /**
     * Сохранённая JSON-строка файлов, а если она пуста - список mdFiles, сериализованный в JSON
     */
    fun toJsonString(): String {
        var result = ""
        // The stored JSON wins whenever it is non-empty. Otherwise mdFiles is serialized only if
        // it has entries, so null or empty in both gives "".
        if (mdFileJson.isNullOrEmpty()) {
            if (!mdFiles.isNullOrEmpty()) {
                result = Gson().toJson(mdFiles)
            }
        } else {
            result = mdFileJson ?: ""
        }
        return result
    }

    fun replaceMdFiles(arrayFileList: java.util.ArrayList<AttachedFile>) {
        // A null or empty list is replaced with a new unmanaged RealmList, and a non-empty list is
        // cleared in place. Either way the call replaces the contents rather than appending to
        // them. On a Realm-managed object, this change must run inside a write transaction.
        if (mdFiles.isNullOrEmpty()) {
            mdFiles = RealmList()
        } else {
            mdFiles?.clear()
        }
        mdFiles?.addAll(arrayFileList)
    }

    fun addVariant(sText: String, sIdReply: String) {
        // The variants list is created on the first call, so adding a variant never fails on null.
        if (variants == null) {
            variants = RealmList()
        }
        // The local variable shares the name of its type, so within this method that name refers
        // to the new instance.
        val AutoReplyEntry = AutoReplyEntry()
        AutoReplyEntry.varText = sText
        AutoReplyEntry.autoReplyId = sIdReply
        variants?.add(AutoReplyEntry)
    }

    fun addReplyId(id: String) {
        // The id is appended without a duplicate check, so calling this twice with the same id
        // stores the id twice.
        if (whereUsing == null) {
            whereUsing = RealmList()
        }
        whereUsing?.add(id)
    }

}
