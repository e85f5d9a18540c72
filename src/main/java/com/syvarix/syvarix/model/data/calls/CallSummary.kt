package com.syvarix.syvarix.model.data.calls

import io.realm.RealmObject
import io.realm.c1

open class CallSummary : RealmObject(), c1 {
    private var summaryKeyValue: String = ""

    private var countValue: Int = 0

    private var noteValue: String? = null

    private var timestamp: Long = 0

    /**
     * These properties go through the overrides below. The timestamp can be reached only through
     * Y4 and v3.
     */
    var summaryKey: String
        get() = a()
        set(value) { b(value) }

    var count: Int
        get() = E()
        set(value) { o7(value) }

    var note: String?
        get() = v2()
        set(value) { S6(value) }

    /**
     * Every new summary has the key "0" until a real key is set.
     */
    init {
        b("0")
    }

    override fun E() = countValue

    override fun S6(value: String?) {
        noteValue = value
    }

    override fun Y4(value: Long) {
        timestamp = value
    }

    override fun a() = summaryKeyValue

    override fun b(value: String) {
        summaryKeyValue = value
    }

    override fun o7(value: Int) {
        countValue = value
    }

    override fun v2() = noteValue

    override fun v3() = timestamp
}
