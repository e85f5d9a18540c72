/*
 * One Gson-parsed error entry, holding a code string and its description.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import com.google.gson.annotations.SerializedName

class ApiError {

    @SerializedName("code")
    var code = ""

    @SerializedName("description")
    var description = ""
}
