package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

/**
 * sortOrder has no SerializedName, so Gson reads and writes it under the key "sortOrder".
 */
@RealmClass(name = "CallPushSettingsData")
open class CompanyInfo: RealmObject() {

    @PrimaryKey
    @RealmField(name = "idInt")
    var sortOrder = 0

    @SerializedName("company")
    var company = ""

    @SerializedName("address")
    var address = ""

    @SerializedName("email")
    var email = ""

    @SerializedName("enabled")
    var enabled = false

    @SerializedName("greeting")
    var greeting = ""

    /**
     * The JSON key is all lowercase "calltoaction"; renaming the property leaves the key as it is.
     */
    @SerializedName("calltoaction")
    var callToAction = ""

    fun getAddressValue(): String {
        return address
    }

    fun getCallToActionValue(): String {
        return callToAction
    }

    fun getCompanyValue(): String {
        return company
    }

    fun getEmailValue(): String {
        return email
    }

    fun isEnabledValue(): Boolean {
        return enabled
    }

    fun getGreetingValue(): String {
        return greeting
    }

    fun getSortOrderValue(): Int {
        return sortOrder
    }

    fun setAddressValue(text: String) {
        address = text
    }

    fun setCallToActionValue(text: String) {
        callToAction = text
    }

    fun setCompanyValue(text: String) {
        company = text
    }

    fun setEmailValue(text: String) {
        email = text
    }

    fun setEnabledValue(b: Boolean) {
        enabled = b
    }

    fun setGreetingValue(text: String) {
        greeting = text
    }

    fun setSortOrderValue(orderCount: Int) {
        sortOrder = orderCount
    }

    // Property forms of the accessors above, as callers use them (JVM names kept apart)
    @get:JvmName("addressValueProp") @set:JvmName("addressValueProp") var addressValue: String get() = getAddressValue(); set(value) { setAddressValue(value) }
    @get:JvmName("callToActionValueProp") @set:JvmName("callToActionValueProp") var callToActionValue: String get() = getCallToActionValue(); set(value) { setCallToActionValue(value) }
    @get:JvmName("companyValueProp") @set:JvmName("companyValueProp") var companyValue: String get() = getCompanyValue(); set(value) { setCompanyValue(value) }
    @get:JvmName("emailValueProp") @set:JvmName("emailValueProp") var emailValue: String get() = getEmailValue(); set(value) { setEmailValue(value) }
    @get:JvmName("isEnabledValueProp") @set:JvmName("isEnabledValueProp") var isEnabledValue: Boolean get() = isEnabledValue(); set(value) { setEnabledValue(value) }
    @get:JvmName("greetingValueProp") @set:JvmName("greetingValueProp") var greetingValue: String get() = getGreetingValue(); set(value) { setGreetingValue(value) }
}
