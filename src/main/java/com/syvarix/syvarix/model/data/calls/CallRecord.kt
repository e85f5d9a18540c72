package com.syvarix.syvarix.model.data.calls

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import io.realm.RealmObject
import io.realm.annotations.RealmField

/**
журнал звонков от хранимой записи
 */
open class CallRecord : RealmObject() {
    @RealmField(name = "number")
    private var recordKey: String = ""
    private var label: String? = null

    // тип полученной записи
    var status : Int = 0
    // выбранный инструмент
    var instrument: AutoReplyRule? = null

    /**
     * Both properties read and write the private fields.
     */
    var recordKeyText: String
        get() {return this.recordKey}
        set(value) { recordKey = value }

    var labelText: String?
        get() {
            return this.label
        }
        set(value) {
            label = value
        }

    /**
     * A new record starts with an empty key and status 1.
     */
    init {
        recordKeyText = ""
        status = 1
    }

}
