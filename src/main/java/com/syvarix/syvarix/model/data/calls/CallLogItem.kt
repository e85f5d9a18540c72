/*
 * Gson-mapped call log row, where the JSON names come from SerializedName and id is a second name
 * for callId.
 */
package com.syvarix.syvarix.model.data.calls

import com.google.gson.annotations.SerializedName

class CallLogItem {
    @SerializedName("time")
    var timestamp: Long = 0

    @SerializedName("duration")
    var duration: Int = 0

    @SerializedName("isContact")
    var isContact: Boolean = false

    @SerializedName("selected")
    var selected: Boolean = false

    @SerializedName("type_call")
    private var typeCall: Int = 0

    @SerializedName("id")        // id в журнале
    var callId: String = ""

    // The id under the name callers also use
    var id: String
        get() = callId
        set(value) { callId = value }

    @SerializedName("number")
    var number: String = ""

    @SerializedName("name")
    var contactName: String = ""

    @SerializedName("type")
    var type: Int = 1

    /**
     * Holds the name of an SIM constant, FIRST by default.
     */
    @SerializedName("fromSim")
    var fromSim: String = SIM.FIRST.name

    /**
     * Only number is compared, so items that differ in time, type or SIM still count as equal, and
     * a set or map keeps one item per number. hashCode uses the same field to keep the equals and
     * hashCode contract.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != CallLogItem::class.java) return false

        other as CallLogItem

        return number == other.number
    }

    override fun hashCode(): Int {
        return number.hashCode()
    }

    enum class SIM {
        FIRST, SECOND, OTHER
    }

    companion object {
        val code: Int
            get() = CODE

        private const val CODE = 193
    }
}
