/*
 * Realm object holding how many non-matching variant answers are allowed and what happens once
 * that count is reached. The action is an Int code from MultiReplyOptions.MaxNoCorAct, with an
 * optional text for that case; Gson maps each field to the JSON key in its annotation.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.google.gson.annotations.SerializedName
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import io.realm.RealmObject
import io.realm.annotations.RealmClass
import java.util.UUID

@RealmClass(name = "MDVariantNotCorrectLimit")
open class AutoReplyLimitSettings : RealmObject()
{
    @SerializedName("id")
    private var uuid: String

    @SerializedName("iLimitVariantNoCorrect")
    var limitVariantNoCorrect: Int

    @SerializedName("iActionIfVariantNoCorLimit")
    var actionIfVariantNoCorLimit: Int

    @SerializedName("sTextIfVariantNotCorrectLimit")
    var textIfVariantNotCorrectLimit: String?

    init {
        // Every new instance starts with a random UUID, a limit of 1, the END_REPLY action code
        // and an empty text rather than null.
        uuid = UUID.randomUUID().toString()
        limitVariantNoCorrect =1
        actionIfVariantNoCorLimit = MultiReplyOptions.MaxNoCorAct.END_REPLY
        textIfVariantNotCorrectLimit = ""
    }
}
