package com.syvarix.syvarix.model.data.calls

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.g1
import java.util.UUID
import org.joda.time.DateTime

/**
 * журнал звонков
 */
open class CallSession : RealmObject(), g1 {
    private var sessionId: String = ""

    private var phone: String? = null
    private var text: String? = null
    private var label: String? = null
    private var startedAt: Long = 0
    private var count: Int = 0

    /**
     * The lists stay null until they are set, so readers of M0, k1 and b7 must handle null.
     */
    private var entries: RealmList<CallHistoryEntry>? = null

    private var tags: RealmList<String>? = null

    private var keywords: RealmList<String>? = null

    private var active: Boolean = false

    private var pinned: Boolean = false

    private var createdAt: Long = 0

    private var updatedAt: Long = 0

    private var priority: Int = 0

    /**
     * The defaults are a fresh UUID id, count 1, and priority DEFAULT_LIMIT (23). createdAt and
     * updatedAt come from two separate now() calls, so they can differ by a millisecond.
     */
    init {
        b(UUID.randomUUID().toString())
        t2(1)
        d2(DateTime.now().millis)
        B3(DateTime.now().millis)
        p8(DEFAULT_LIMIT)
    }

    override fun B3(value: Long) { updatedAt = value }

    override fun C8() = createdAt

    override fun D4(value: Long) { startedAt = value}

    override fun E4() = updatedAt

    override fun E7() = count

    override fun F() = active

    override fun G6(value: RealmList<String>?) { keywords = value }

    override fun M0() = entries

    override fun M5() = priority

    override fun O4(value: RealmList<CallHistoryEntry>?) { entries = value }

    override fun P6(value: String?) { label = value }

    override fun P7() = pinned

    override fun V1() = label

    override fun a() = sessionId

    override fun b(value: String) { sessionId = value }

    override fun b0(value: Boolean) { active = value }

    override fun b7() = keywords

    override fun c(value: String?) { phone = value }

    override fun c6() = startedAt

    override fun d() = phone

    override fun d2(value: Long) { createdAt = value }

    override fun e(value: String?) { text = value }

    override fun f() = text

    override fun k1() = tags

    override fun k8(value: Boolean) { pinned = value }

    override fun p6(value: RealmList<String>?) {tags = value}

    override fun p8(value: Int) {priority = value}

    override fun t2(value: Int) {count = value}

    companion object { private const val DEFAULT_LIMIT = 23 }

}
