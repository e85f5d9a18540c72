package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName
import java.util.Objects

class DeviceDataOnlyIgnoreListOld(

    @SerializedName("device_id")
    var deviceId: String,

    @SerializedName("ignore_numbers")
    var ignoreNumbers: String?
) {

    override fun toString(): String {
        return "DeviceDataOnlyIgnoreListOld(deviceId=$deviceId, ignore_numbers=$ignoreNumbers)"
    }

    override fun equals(other: Any?): Boolean {
        // The identity check returns early. Otherwise both fields must match, the same fields that
        // hashCode uses.
        return if (this === other) {
            true
        } else if (other is DeviceDataOnlyIgnoreListOld) {
            this.deviceId == other.deviceId && this.ignoreNumbers == other.ignoreNumbers
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Gson may leave deviceId unset, so it is hashed null-safely
        val h1 = Objects.hashCode(this.deviceId)
        // A null ignoreNumbers adds 0, for example hash("a") * 31 + 0.
        return h1 * 31 + (this.ignoreNumbers?.hashCode() ?: 0)
    }
}
