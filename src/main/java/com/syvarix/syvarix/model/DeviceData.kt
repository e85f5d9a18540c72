package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName

/**
 * "long" maps to lon here. Gson can leave these non-null fields null when a key is missing.
 */
data class DeviceData(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("country")
    val country: String,

    @SerializedName("lat")
    val lat: String,

    @SerializedName("long")
    val lon: String,

    @SerializedName("model")
    val model: String,

    @SerializedName("two_sim")
    val twoSim: String,

    @SerializedName("app_version")
    val app_version: String,

    @SerializedName("version_android")
    val version: String,

    @SerializedName("locale")
    val locale: String
)
