package com.syvarix.syvarix.billing.subscription

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField
import org.joda.time.DateTime

/**
 * The stored Google Play purchase (table GoogleSubscription): the product, the order, the purchase
 * token, the purchase time and the tariff's period in months.
 */
open class GoogleSubscription : RealmObject() {
    @PrimaryKey
    @RealmField(name = "purchaseId")
    var label: String = ""

    @RealmField(name = "orderId")
    var status: String? = null

    @RealmField(name = "purchaseToken")
    var code: String? = null

    @RealmField(name = "iType")
    var type: Int = 0

    var date: Long = 0

    var period: Int = 0

    val endDate: DateTime
        get() = DateTime(date).plusMonths(period)

    // The licence runs until the purchase time plus the period.
    val isLicenseActive: Boolean
        get() = DateTime.now().millis < endDate.millis
}
