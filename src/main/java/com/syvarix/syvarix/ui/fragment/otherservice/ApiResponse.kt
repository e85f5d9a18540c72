/*
 * Gson model of a service's reply: a status text, an optional numeric code, a message and an
 * optional list of ApiError entries.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class ApiResponse {

    @SerializedName("status")
    var status = ""

    @SerializedName("code")
    var code: Int? = null

    @SerializedName("message")
    var message = ""

    @SerializedName("errors")
    var errors: ArrayList<ApiError>? = null
}
