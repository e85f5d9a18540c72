package com.syvarix.syvarix.model.data.calls

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments
import io.realm.RealmObject
import io.realm.a1

/**
журнал звонков от хранимой записи
 */
open class CallRecord : RealmObject(), a1  {
    private var recordKey: String = ""
    private var label: String? = null

    // тип полученной записи
    var status : Int = 0
    // выбранный инструмент
    var instrument: AutoReplyInstruments.AutoReplyRule? = null

    /**
     * Both properties read and write the private fields through the overrides below.
     */
    var recordKeyText: String
        get() {return this.f()}
        set(value) { e(value) }

    var labelText: String?
        get() {
            return this.d()
        }
        set(value) {
            c(value)
        }

    /**
     * A new record starts with an empty key and status 1.
     */
    init {
        recordKeyText = ""
        status = 1
    }

    override fun c(value: String?) { label = value }

    override fun d() = label

    override fun e(value: String) { recordKey = value }

    override fun f() = recordKey
}
