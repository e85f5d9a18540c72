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

}
