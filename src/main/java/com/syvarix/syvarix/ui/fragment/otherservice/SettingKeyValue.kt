/*
 * Holds one typed entry of a ServiceSettings list, stored by Realm and mapped by Gson. The type
 * code selects which of valueString, valueInt or valueLong is live. The helpers validate, read and
 * write that slot as text.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.UUID

@RealmClass(name = "MDOtherServerKeyAndValue")
open class SettingKeyValue : RealmObject {

    //region Поля

    //Основные

    @SerializedName("id")
    @PrimaryKey
    private var recordId = UUID.randomUUID().toString()

    @SerializedName("sKey")
    var key: String? = ""

    @SerializedName("iType")
    var type = 0

    @SerializedName("valueString")
    var valueString: String? = ""

    @SerializedName("valueInt")
    var valueInt = 0

    @SerializedName("valueLong")
    var valueLong: Long = 0

    @SerializedName("bInHeaders")
    var isInHeaders = false

    /**
     * The fields with private setters are filled only by Gson or Realm. New instances keep false,
     * empty, true and true.
     */
    @SerializedName("bNeedShowInMain")
    var isNeedShowInMain = false
        private set

    @SerializedName("bNeedInsert")
    var isNeedInsert = false

    @SerializedName("sDescriptionForInsertValue")
    var description: String? = ""
        private set

    @SerializedName("bCanEditKey")
    var isCanEditKey = true
        private set

    @SerializedName("bCanEditKeyValue")
    var isCanEditKeyValue = true
        private set


    @Ignore
    var version = 1

    //endregion
    //region вспомогательные
    fun isValidValue(sValue: String): Boolean {
        // Any type code other than 1 or 2 counts as valid. For type 1, "12a" or "3000000000" fail
        // the Int parse and give false, while type 2 accepts "3000000000".
        try {
            // строка подходит всегда, числа проверяем разбором
            if (type != ServiceSettings.typeStringCode) {
                if (type == ServiceSettings.typeIntCode) {
                    sValue.toInt()
                } else if (type == ServiceSettings.typeLongCode) {
                    sValue.toLong()
                }
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }


    /**
     * A null valueString reads as empty, and an unknown type code yields (true, "").
     */
    val valueAsText: Pair<Boolean, String>
        get() {
            var value = ""
            var isSuccess = true
            try {
                if (type
                    == ServiceSettings.typeStringCode
                ) {
                    value = valueString ?: ""
                } else if (type
                    == ServiceSettings.typeIntCode
                ) {
                    value = valueInt.toString()
                } else if (type
                    == ServiceSettings.typeLongCode
                ) {
                    value = valueLong.toString()
                }
            } catch (e: Exception) {
                isSuccess = false
            }
            return Pair(isSuccess, value)
        }

    /**
     * On a parse error the old value stays and the method returns false, for example with type 1
     * and "x". An unknown type code returns true and stores nothing.
     */
    fun setValueFromText(sValue: String): Boolean {
        try {
            if (type == ServiceSettings.typeStringCode) {
                valueString = sValue
            } else if (type
                == ServiceSettings.typeIntCode
            ) {
                valueInt = sValue.toInt()
            } else if (type
                == ServiceSettings.typeLongCode
            ) {
                valueLong = sValue.toLong()
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    //endregion
    constructor() : super() {}
}
