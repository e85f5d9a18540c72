/*
 * Defines a configuration record for an external service that Realm stores and Gson maps, holding
 * boolean switches, a URL, a spec code and a list of SettingKeyValue entries. Callers add entries
 * with addKeyValue or addDefaultKeyValues, and both create the list on first use. The companion
 * exposes the type codes and names that SettingKeyValue compares against to parse and print its
 * value.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.UUID

@RealmClass(name = "MDOtherServer")
open class ServiceSettings : RealmObject {
    //region Поля

    //Основные
    @SerializedName("id")
    @PrimaryKey
    var recordId: String = UUID.randomUUID().toString()
        /**
         * Each new instance gets a random UUID primary key, and outside code cannot reassign it.
         */
        private set

    @SerializedName("nameService")
    var serviceName: String? = ""

    @SerializedName("bState")
    var isEnabled = false

    @SerializedName("bNeedSendRecMessageWhatsApp")
    var isNeedSendWhatsApp = false

    @SerializedName("bNeedSendRecMessageWhatsAppFromContactForSendFile")
    var isNeedSendWhatsAppForSendFile = false

    @SerializedName("bNeedSendRecMessageWhatsAppFromContactFromContactList")
    var isNeedSendWhatsAppFromContactList = false

    @SerializedName("bNeedSendRecMessageWhatsAppFromGroup")
    var isNeedSendWhatsAppFromGroup = false

    /**
     * Starts at 0, not at the companion's defaultPackCode of 1.
     */
    @SerializedName("iPackCodeForRecMessage")
    var packCodeForRecMessage = 0

    @SerializedName("bNeedSendIntegration")
    var isNeedSendIntegration = false

    @SerializedName("bNeedSendAfterCall")
    var isNeedSendAfterCall = false

    @SerializedName("bNeedSendFromJournal")
    var isNeedSendFromJournal = false

    @SerializedName("bNeedSendWhatsVib")
    var isNeedSendWhatsVib = false

    @SerializedName("bNeedSendChatBotReply")
    var isNeedSendChatBotReply = false

    //параметры
    @SerializedName("sUrl")
    var url: String? = ""

    /**
     * This flag and specCode have private setters, so only Gson or Realm loading fills them.
     * Otherwise they stay false and empty.
     */
    @SerializedName("bHideUrl")
    var isHideUrl = false
        private set

    @SerializedName("sSpecCode")
    var specCode: String? = ""
        private set

    //массив с настраиваемыми параметрами
    @SerializedName("arrayCustomKeyValue")
    var customKeyValues: RealmList<SettingKeyValue>? = null

    //Технические, в базе не хранятся
    @Ignore
    var isReady //готов ли к использованию
            = false
    @Ignore
    var selectedTab = 0
    @Ignore
    var version = 1


    //endregion
    fun addKeyValue(mdNewKeyValue: SettingKeyValue) {
        // Null means no entries yet, so the list is created on demand. Entries are appended with
        // no check for an existing key.
        if (customKeyValues == null) {
            customKeyValues = RealmList<SettingKeyValue>()
        }
        customKeyValues?.add(mdNewKeyValue)
    }

    // Добавляет стандартный набор ключей с тестовыми значениями
    fun addDefaultKeyValues() {
        // Nothing checks for existing keys, so a second call appends another four identical
        // entries.
        if (customKeyValues == null) {
            customKeyValues = RealmList<SettingKeyValue>()
        }
        val sdKeyParam1 = SettingKeyValue()
        sdKeyParam1.isInHeaders = true
        sdKeyParam1.type = TYPE_STRING_CODE
        sdKeyParam1.key = "Servicekey"
        sdKeyParam1.valueString = "Test"
        sdKeyParam1.valueInt = 0
        sdKeyParam1.valueLong = 0L


        val sdKeyParam2 = SettingKeyValue()
        sdKeyParam2.isInHeaders = true
        sdKeyParam2.type = TYPE_STRING_CODE
        sdKeyParam2.key = "Device"
        sdKeyParam2.valueString = "Test"
        sdKeyParam2.valueInt = 0
        sdKeyParam2.valueLong = 0L


        val sdKeyParam3 = SettingKeyValue()
        sdKeyParam3.isInHeaders = false
        sdKeyParam3.type = TYPE_STRING_CODE
        sdKeyParam3.key = "device_name"
        sdKeyParam3.valueString = "Test"
        sdKeyParam3.valueInt = 0
        sdKeyParam3.valueLong = 0L


        val sdKeyParam4 = SettingKeyValue()
        sdKeyParam4.isInHeaders = false
        sdKeyParam4.type = TYPE_STRING_CODE
        sdKeyParam4.key = "idmanager"
        sdKeyParam4.valueString = "Test"
        sdKeyParam4.valueInt = 0
        sdKeyParam4.valueLong = 0L

        // The entries go after anything already held, so a fresh list ends as Servicekey, Device,
        // device_name, idmanager. Only the first two are header entries.
        customKeyValues?.add(sdKeyParam1)
        customKeyValues?.add(sdKeyParam2)
        customKeyValues?.add(sdKeyParam3)
        customKeyValues?.add(sdKeyParam4)
    }

    //region вспомогательные
    companion object TYPES {
        /**
         * Type codes are 0 for String, 1 for Int and 2 for Long. SettingKeyValue.type is compared
         * against exactly these values.
         */
        private val DEFAULT_PACK_CODE = 1
        private val TYPE_STRING_CODE = 0
        private val TYPE_INT_CODE = 1
        private val TYPE_LONG_CODE = 2
        private val TYPE_STRING_NAME = "String"
        private val TYPE_INT_NAME = "Int"
        private val TYPE_LONG_NAME = "Long"

        /**
         * Возвращаем Код стандартного типа String
         */
        val typeStringCode: Int
            get() = ServiceSettings.TYPE_STRING_CODE

        /**
         * Возвращаем Код стандартного типа Int
         */
        val typeIntCode: Int
            get() = ServiceSettings.TYPE_INT_CODE

        /**
         * Возвращаем Код стандартного типа Long
         */
        val typeLongCode: Int
            get() = ServiceSettings.TYPE_LONG_CODE

        /**
         * Возвращаем Наименование стандартного типа String
         */
        val typeStringName: String
            get() = ServiceSettings.TYPE_STRING_NAME

        /**
         * Возвращаем Наименование стандартного типа Int
         */
        val typeIntName: String
            get() = ServiceSettings.TYPE_INT_NAME

        /**
         * Возвращаем Наименование стандартного типа Long
         */
        val typeLongName: String
            get() = ServiceSettings.TYPE_LONG_NAME

        /**
         * Возвращаем стандаотрный пакет по умолчанию
         */
        val defaultPackCode: Int
            get() = ServiceSettings.DEFAULT_PACK_CODE

        // The tab holding the keys that still need a value
        val intCode: Int
            get() = ServiceSettings.TYPE_INT_CODE

        /**
         * Returns the Int type code, so the result is 1.
         */
        fun getFirstTab() = intCode
    }
    //endregion

    constructor() : super() {}
}
