package com.syvarix.syvarix.model.data.calls

import io.realm.RealmObject
import io.realm.e1
import java.util.UUID

open class CallHistoryEntry : RealmObject(), e1 {
    private var entryId: String = ""

    private var number: String? = null

    private var name: String? = null

    private var timestamp: Long = 0

    private var priority:Int = 0

    /**
     * Each construction gets a new random UUID string of 36 characters as its id, and starts with
     * priority 1.
     */
    init {
        b(UUID.randomUUID().toString())
        m(1)
    }

    override fun a() = entryId

    override fun b(value: String) {
        entryId = value
    }

    override fun c(value: String?) {
        name = value
    }

    override fun d() = name

    override fun e(value: String?) {
        number = value
    }

    override fun f() = number

    override fun m(value: Int) {
        priority = value
    }

    override fun n(value: Long) {
        timestamp = value
    }

    override fun r() = timestamp

    override fun w() = priority

}
