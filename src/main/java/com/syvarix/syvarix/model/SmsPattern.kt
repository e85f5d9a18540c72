/*
 * Stores one message pattern in Realm under the name Pattern: its text, category and type,
 * attached files, limit and sending counters, and show and enable flags, all also mapped to JSON
 * by Gson. Attached files exist in two forms, a RealmList of AttachedFile and a JSON string.
 * getFilesJson prefers the string and falls back to serializing the list, while replaceFileList
 * swaps the list contents in place. The init block fills the non-null fields with defaults, and
 * the property forms at the end expose some accessors again under JVM names that avoid clashing
 * with the methods.
 */
package com.syvarix.syvarix.model

import com.google.gson.Gson
import com.syvarix.syvarix.utils.PatternUtil
import io.realm.RealmList
import io.realm.RealmObject
import java.util.UUID
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass(name = "Pattern")
open class SmsPattern : RealmObject() {

    /**
     * The JSON key id is also the Realm primary key, so two patterns with the same id are one
     * record.
     */
    @com.google.gson.annotations.SerializedName("id")
    @PrimaryKey
    internal lateinit var patternId : String

    @com.google.gson.annotations.SerializedName("isDefaultPattern")
    internal var defaultPattern : Boolean = false

    /**
     * Declared without an initializer, so the init block must assign it; it starts as
     * PatternUtil.PatternType.NOTYPE.value.
     */
    @com.google.gson.annotations.SerializedName("category")
    internal var category : Int

    @com.google.gson.annotations.SerializedName("type")
    internal var type : Int

    @com.google.gson.annotations.SerializedName("text")
    internal lateinit var text : String

    @com.google.gson.annotations.SerializedName("file_name")
    internal lateinit var fileName : String

    @com.google.gson.annotations.SerializedName("file_location")
    internal lateinit var fileLocation : String

    @com.google.gson.annotations.SerializedName("file_have")
    internal var fileHave : Boolean = false

    @com.google.gson.annotations.SerializedName("file_separate")
    internal var fileSeparate : Boolean = false

    @com.google.gson.annotations.SerializedName("bNeedSendVCard")
    internal var needSendVCard : Boolean = false

    @com.google.gson.annotations.SerializedName("sidpatternintegra")
    internal lateinit var sidPatternIntegra : String

    @com.google.gson.annotations.SerializedName("intLimit")
    internal var limit : Int

    @com.google.gson.annotations.SerializedName("lLastTimeSend")
    internal var lastTimeSent : Long

    @com.google.gson.annotations.SerializedName("toDaySent")
    internal var todaySent : Int

    @com.google.gson.annotations.SerializedName("numberForEdits")
    internal lateinit var numberForEdits: String

    @com.google.gson.annotations.SerializedName("needShow")
    internal var needShow : Boolean

    @com.google.gson.annotations.SerializedName("rlmlist_md_file")
    internal var mdFileList : RealmList<AttachedFile>? = null

    @com.google.gson.annotations.SerializedName("json_array_mdfile")
    internal var jsonArrayMdFile: String? = null

    /**
     * These two have no SerializedName, so no explicit JSON key. altJson is read through two
     * getters, getJsonArrayMdFileAlternative and getAltJson, which return the same value.
     */
    internal var altJson: String? = null

    internal var enabled: Boolean = false

    /**
     * Runs after the declared initializers, so fileSeparate and enabled start true even though
     * false is written above. Text and file fields start as empty strings, counters start at 0,
     * and needShow starts true.
     */
    init {
        patternId = UUID.randomUUID().toString()
        category = PatternUtil.PatternType.NOTYPE.value
        type = 0
        text = ""
        fileName = ""
        fileLocation = ""
        fileSeparate = true
        sidPatternIntegra = ""
        numberForEdits = ""
        limit = 0
        lastTimeSent = 0
        todaySent = 0
        needShow = true
        enabled = true
    }

    fun getId(): String {
        return patternId
    }

    fun getPatternDefault() : Boolean{
        return defaultPattern
    }

    fun setPatternDefault(pattern: Boolean) {
        this.defaultPattern = pattern
    }

    fun getCategory(): Int {
        return category
    }

    fun setCategory(patternCategory: Int) {
        this.category = patternCategory
    }

    fun getType(): Int {
        return type
    }

    fun setType(type: Int) {
        this.type = type
    }

    fun getText(): String {
        return text
    }

    fun setText(text: String) {
        this.text = text
    }

    fun getFileName(): String {
        return fileName
    }

    fun setFileName(name: String) {
        this.fileName = name
    }

    fun getFileLocation(): String {
        return fileLocation
    }

    fun setFileLocation(location: String) {
        this.fileLocation = location
    }

    fun getSeparate(): Boolean {
        return fileSeparate
    }

    fun setSeparate(separate: Boolean) {
        this.fileSeparate = separate
    }

    fun isFileHave(): Boolean {
        return fileHave
    }

    fun setFileHave(fileHave: Boolean) {
        this.fileHave = fileHave
    }

    fun needSendVCard(): Boolean {
        return needSendVCard
    }

    fun setNeedSendVCard( needSendVCard: Boolean) {
        this.needSendVCard = needSendVCard
    }

    fun getSidPatternIntegra(): String {
        return sidPatternIntegra
    }

    fun setSidPatternIntegra( sidPatternIntegra: String) {
        this.sidPatternIntegra = sidPatternIntegra
    }

    fun getDailyLimit(): Int {
        return limit
    }

    fun setDailyLimit( limit: Int) {
        this.limit = limit
    }

    fun getLastTimeSend(): Long {
        return lastTimeSent
    }

    fun setLastTimeSend( timeStamp: Long) {
        this.lastTimeSent = timeStamp
    }

    fun getTodaySent(): Int {
        return todaySent
    }

    fun setTodaySent( todaySent: Int) {
        this.todaySent = todaySent
    }

    fun getNumberForEdits(): String {
        return numberForEdits
    }

    fun setNumberForEdits( numberForEdits: String) {
        this.numberForEdits = numberForEdits
    }

    fun needShow(): Boolean {
        return needShow
    }

    fun setNeedShow( needShow: Boolean) {
        this.needShow = needShow
    }

    fun setMdFileList(mdFileList: RealmList<AttachedFile>?) {
        this.mdFileList = mdFileList
    }

    fun getMdFileList(): RealmList<AttachedFile>? {
        return mdFileList
    }

    fun getJsonArrayMdFile() = jsonArrayMdFile

    fun setJsonArrayMdFile(jsonArrayMdFile: String?) {
        this.jsonArrayMdFile = jsonArrayMdFile
    }

    fun getJsonArrayMdFileAlternative() = altJson

    fun getAltJson() = altJson

    fun setJsonArrayMdFileAlternative(json: String?) {
        altJson = json
    }

    fun isEnabled() = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Replaces the attachments: a null or empty list is swapped for a new RealmList, otherwise the
     * existing list is cleared and refilled, keeping the same list object. With [a, b] stored and
     * [c] passed, the result is [c]; passing an empty list leaves an empty list, never null.
     */
    fun replaceFileList(arrayFileList: ArrayList<AttachedFile>) {
        if (mdFileList.isNullOrEmpty()) {
            mdFileList = RealmList()
        } else {
            mdFileList?.clear()
        }
        mdFileList?.addAll(arrayFileList)
    }

    // Names of the attached files, one per line
    fun joinFileTexts() = mdFileList?.foldIndexed(""){ index, str, item ->
        val item1 = item.name ?: "Error"
        // The first item starts the text without a leading newline, and each later item is
        // appended after one. A missing name becomes Error, so names a and null give a\nError, and
        // a null list gives an empty string.
        if (index ==0 )
            item1
        else
            "$str\n${item1}"
    } ?: ""

    // Stored JSON if present, otherwise the attached file list serialized with Gson
    fun getFilesJson(): String {
        // A non-empty stored string wins even if mdFileList holds different files; the list is
        // only serialized when the string is null or empty.
        return if ( jsonArrayMdFile.isNullOrEmpty()){
            // With no stored string and no files, the result is an empty string rather than [].
            if ( mdFileList==null || mdFileList!!.isEmpty()){
                ""
            }else{
                Gson().toJson(mdFileList)
            }
        }else{
            jsonArrayMdFile ?:""
        }
    }

    // Property forms of the accessors above, as callers use them (JVM names kept apart)
    var isDefaultPattern: Boolean
        get() = defaultPattern
        set(value) { defaultPattern = value }
    /**
     * A property named isFileHave compiles to a getter isFileHave and a setter setFileHave, the
     * same JVM signatures as the methods above, so both accessors are renamed. isEnabled and
     * filesJson below need the same to avoid isEnabled/setEnabled and getFilesJson, while
     * isDefaultPattern clashes with nothing.
     */
    @get:JvmName("isFileHaveProp") @set:JvmName("isFileHaveProp") var isFileHave: Boolean get() = isFileHave(); set(value) { setFileHave(value) }
    @get:JvmName("isEnabledProp") @set:JvmName("isEnabledProp") var isEnabled: Boolean get() = isEnabled(); set(value) { setEnabled(value) }
    @get:JvmName("filesJsonProp") val filesJson: String get() = getFilesJson()
}
