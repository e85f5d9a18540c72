package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName

// чёрный список номеров + авто ответы
data class BlackNumbersAndAutoReply (
    // чёрный список
    @SerializedName("ignore_numbers")
    val ignore_numbers: String?,

    // авто ответы
    @SerializedName("autoreplys")
    val autoreplys: String?,

    /**
     * список устройств
     **/
    @SerializedName("deviceId_list")
    var deviceId_list: String?
)
