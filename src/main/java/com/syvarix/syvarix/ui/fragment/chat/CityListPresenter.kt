package com.syvarix.syvarix.ui.fragment.chat

import com.google.gson.e_2
import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.model.MessageRecord
import com.syvarix.syvarix.migration.response.ChatHistory
import com.syvarix.syvarix.migration.response.ChatResponse
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.j_2
import io.reactivex.r.c_2
import io.reactivex.r.d_2
import io.realm.s

class CityListPresenter(val view: ItemsView) : DisposableHolder() {

    private fun loadCachedPage(startId: Int): j_2<List<MessageRecord>?> {
        return j_2.y(startId).B(CachedPageLoader(startId))
    }

    fun loadFirstPage() {
        add(
            ApiClient.getInstance().getChatHistory()
                .K(2L)
                .Q(c_2 { chatHistory: ChatHistory? ->
                    println("First load " + e_2().r(chatHistory))
                    // This throws when the history is null.
                    val records = chatHistory!!.lastMessages
                    if (records != null) {
                        s.Q0().use { realm -> realm.M0(SaveListTransaction(records)) }
                        // Loading stays visible when the response carries no records.
                        view.hideLoading()
                    }
                }, LogErrorConsumer)
        )
    }

    fun loadPage(startId: Int) {
        add(j_2.d(
            loadCachedPage(startId).i(LogRealmConsumer),
            ApiClient.getInstance().getChatHistoryAfter(startId).i(LogNetworkConsumer).B(ExtractListMapper)
        ).m().f(AlwaysTruePredicate).i(c_2 { records: List<MessageRecord>? ->
            println(e_2().r(records))
            s.Q0().use { realm -> realm.M0(SaveItemsTransaction(records)) }
            // This throws if the combined stream emits a null list.
            view.showItems(records!!)
        }, LogErrorConsumer2))
    }

    fun search(text: String) {
        add(ApiClient.getInstance().searchChat(text)
            .K(2L)
            .Q(c_2 { chatResponse: ChatResponse ->
                val chatHistory = chatResponse.chat
                if (chatHistory != null) {
                    val records = chatHistory.lastMessages
                    if (null != records) {
                        println(e_2().r(records))
                        s.Q0().use { realm -> realm.M0(SaveSearchTransaction(records)) }
                        view.showLoading()
                    }
                }
            }, c_2 { throwable: Throwable? ->
                throwable?.printStackTrace()
                // Any search failure, not just an empty result, shows the empty view.
                view.showEmpty()
            }))
    }

    class SaveListTransaction(private val list: List<MessageRecord>) : s.b {
        override fun a(realm: s) {
            realm.H0(list)
        }
    }

    internal object LogErrorConsumer : c_2<Throwable> {
        override fun a(throwable: Throwable?) {
            throwable?.printStackTrace()
        }
    }

    class SaveSearchTransaction(private val list: List<MessageRecord>) : s.b {
        override fun a(realm: s) {
            realm.H0(list)
        }
    }

    internal object LogRealmConsumer : c_2<List<MessageRecord>?> {
        override fun a(list: List<MessageRecord>?) {
            println("Realm " + e_2().r(list))
        }
    }

    internal class SaveItemsTransaction(private val items: List<MessageRecord>?) : s.b {
        override fun a(realm: s) {
            realm.H0(items)
        }
    }

    internal object LogNetworkConsumer : c_2<ChatHistory> {
        override fun a(chatHistory: ChatHistory?) {
            println("NETWORK " + e_2().r(chatHistory))
        }
    }

    internal object LogErrorConsumer2 : c_2<Throwable> {
        override fun a(throwable: Throwable?) {
            throwable?.printStackTrace()
        }
    }

    internal object ExtractListMapper : d_2<ChatHistory, List<MessageRecord>?> {
        override fun a(chatHistory: ChatHistory): List<MessageRecord>? {
            return chatHistory.lastMessages
        }
    }

    /**
     * Returns up to 20 cached records older than pageId as an unbroken chain, or null. The integer
     * argument is ignored and pageId from the constructor is used.
     */
    internal class CachedPageLoader(private val pageId: Int) : d_2<Int, List<MessageRecord>?> {

        override fun a(integer: Int): List<MessageRecord>? {
            // use closes the instance on every exit, including the early null return.
            return s.Q0().use { realm ->

                // Load all records sorted by id
                val query = realm.Z0(MessageRecord::class.java)
                query.F("id")
                // When the query gives no result, there is no page.
                val records = query.p() ?: return@use null

                // Newest first, starting at the first record older than pageId
                val records2 = records.reversed()
                val paged: MutableList<MessageRecord> = ArrayList()

                var payload = false
                // The records are in descending id order here, so once one id is below pageId,
                // every later id is too. The flag only skips the newer head: with pageId 50, ids
                // 52, 51, 49, 48 give 49, 48.
                for (record in records2) {
                    if (payload) {
                        paged.add(record)
                    } else {
                        if (record.idValue < pageId) {
                            paged.add(record)
                            payload = true
                        }
                    }
                }

                // A page holds at most 20 records.
                val limited: List<MessageRecord> = paged.take(20)

                // Keep the page only if every record links to the id of the one after it
                var chain: List<MessageRecord>? = limited
                limited
                    .dropLast(1)
                    .forEachIndexed { index, messageRecord ->
                        if (limited[index + 1].idValue != messageRecord.previousMessageIdValue) {
                            chain = null
                        }
                    }

                // An empty page also yields null, so the cache never hands on an empty list.
                if (limited.isEmpty()) {
                    chain = null
                }

                if (chain != null) {
                    // Reverse again to show normal order
                    realm.C0(chain?.reversed())
                } else {
                    null
                }
            }
        }
    }

    /**
     * This never rejects anything, so every emitted list passes the filter.
     */
    internal object AlwaysTruePredicate : io.reactivex.r.e_2<List<MessageRecord>?> {
        override fun a(messageRecords: List<MessageRecord>?): Boolean {
            return true
        }
    }
}
