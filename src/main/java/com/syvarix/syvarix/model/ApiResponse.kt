package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2

class ApiResponse {
    /**
     * Setters are private, so these fields are filled only by Gson, which writes fields directly.
     */
    @SerializedName("status")
    var status: String? = null
        private set

    @SerializedName("date_end")
    private var dateEnd: String? = null

    @SerializedName("data")
    var data: SubscriptionInfo2? = null
        private set
}
