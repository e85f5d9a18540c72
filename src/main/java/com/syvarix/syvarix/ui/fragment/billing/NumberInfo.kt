/*
 * Gson-mapped holder for a name and number. Both stay null when the JSON omits sName or sNumber.
 */
package com.syvarix.syvarix.ui.fragment.billing

import com.google.gson.annotations.SerializedName

class NumberInfo {

    @SerializedName("sName")
    var name: String? = null

    @SerializedName("sNumber")
    var number: String? = null

}
