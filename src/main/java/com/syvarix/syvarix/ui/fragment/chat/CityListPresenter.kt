/*
 * Loads chat message records for a view, from the network API or a local Realm cache, and writes
 * every list it shows back into Realm. Each public method builds one RxJava chain and hands its
 * subscription to the inherited add. Results are delivered on the Android main thread. loadPage
 * first tries a page assembled from cached records by CachedPageLoader and asks the network only
 * when no cached page qualifies. The nested transactions, consumers, mapper and predicate are the
 * single-purpose pieces these chains plug in.
 */
package com.syvarix.syvarix.ui.fragment.chat

import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.model.MessageRecord
import com.syvarix.syvarix.migration.response.ChatHistory
import com.syvarix.syvarix.migration.response.ChatResponse
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.realm.Realm
import io.reactivex.functions.Predicate

class CityListPresenter(val view: ItemsView) : DisposableHolder() {

    /**
     * Turns CachedPageLoader's nullable result into a stream: a page becomes one emission, and
     * null becomes an empty completion, so a concat that follows moves on to its next source.
     */
    private fun loadCachedPage(startId: Int): Observable<List<MessageRecord>?> {
        return Observable.just(startId).flatMap { id ->
            val page = CachedPageLoader(startId).apply(id)
            if (page != null) Observable.just<List<MessageRecord>?>(page) else Observable.empty<List<MessageRecord>?>()
        }
    }

    fun loadFirstPage() {
        add(
            ApiClient.getInstance().getChatHistory()
                .retry(2L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { chatHistory: ChatHistory? ->
                    println("First load " + Gson().toJson(chatHistory))
                    val records = chatHistory!!.lastMessages
                    if (records != null) {
                        // The write happens only when lastMessages is present, and use closes the
                        // Realm instance after the transaction.
                        Realm.getDefaultInstance().use { realm -> realm.executeTransaction(SaveListTransaction(records)) }
                    }
                    // Loading is hidden whether or not the response carries records.
                    view.hideLoading()
                }, Consumer { throwable: Throwable? ->
                    LogErrorConsumer.accept(throwable)
                    view.hideLoading()
                })
        )
    }

    fun loadPage(startId: Int) {
        // concat subscribes to the network source only after the cache source completes without
        // emitting, and firstElement stops at the first list. A cached page therefore skips the
        // network call. If the network also yields nothing, the Maybe just completes, and neither
        // the view nor Realm is touched.
        add(Observable.concat(
            loadCachedPage(startId).doOnNext(LogRealmConsumer),
            ApiClient.getInstance().getChatHistoryAfter(startId).doOnNext(LogNetworkConsumer).map(ExtractListMapper)
        ).firstElement().filter(AlwaysTruePredicate).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { records: List<MessageRecord>? ->
            println(Gson().toJson(records))
            // Cached pages pass through here too, so their records are written back over
            // themselves by primary key.
            Realm.getDefaultInstance().use { realm -> realm.executeTransaction(SaveItemsTransaction(records)) }
            view.showItems(records!!)
        }, Consumer { throwable: Throwable? ->
            LogErrorConsumer2.accept(throwable)
            view.showEmpty()
        }))
    }

    /**
     * Results are only saved, and the view is told to show loading. When the response has no chat
     * or no lastMessages, the view gets no call at all.
     */
    fun search(text: String) {
        add(ApiClient.getInstance().searchChat(text)
            .retry(2L)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { chatResponse: ChatResponse ->
                val chatHistory = chatResponse.chat
                if (chatHistory != null) {
                    val records = chatHistory.lastMessages
                    if (null != records) {
                        println(Gson().toJson(records))
                        Realm.getDefaultInstance().use { realm -> realm.executeTransaction(SaveSearchTransaction(records)) }
                        view.showLoading()
                    }
                }
            }, Consumer { throwable: Throwable? ->
                throwable?.printStackTrace()
                view.showEmpty()
            }))
    }

    /**
     * Inserts the records, or overwrites those whose primary key already exists, inside the
     * caller's transaction.
     */
    class SaveListTransaction(private val list: List<MessageRecord>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.copyToRealmOrUpdate(list)
        }
    }

    internal object LogErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            throwable?.printStackTrace()
        }
    }

    class SaveSearchTransaction(private val list: List<MessageRecord>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.copyToRealmOrUpdate(list)
        }
    }

    internal object LogRealmConsumer : Consumer<List<MessageRecord>?> {
        override fun accept(list: List<MessageRecord>?) {
            println("Realm " + Gson().toJson(list))
        }
    }

    internal class SaveItemsTransaction(private val items: List<MessageRecord>?) : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.copyToRealmOrUpdate(items)
        }
    }

    internal object LogNetworkConsumer : Consumer<ChatHistory> {
        override fun accept(chatHistory: ChatHistory?) {
            println("NETWORK " + Gson().toJson(chatHistory))
        }
    }

    internal object LogErrorConsumer2 : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            throwable?.printStackTrace()
        }
    }

    /**
     * If lastMessages is null, RxJava 2's map rejects the null value, and loadPage's error path
     * shows the empty state.
     */
    internal object ExtractListMapper : Function<ChatHistory, List<MessageRecord>?> {
        override fun apply(chatHistory: ChatHistory): List<MessageRecord>? {
            return chatHistory.lastMessages
        }
    }

    internal class CachedPageLoader(private val pageId: Int) : Function<Int, List<MessageRecord>?> {

        /**
         * The Int argument is ignored; the page boundary comes from pageId. Example with stored
         * ids 1..30 and pageId 25: the walk runs from newest to oldest, skips 30..25, collects 24
         * down to 1, and keeps 24..5. It returns 5..24 only if each record's
         * previousMessageIdValue equals the id of the next, older record.
         */
        override fun apply(integer: Int): List<MessageRecord>? {
            return Realm.getDefaultInstance().use { realm ->

                // Load all records sorted by id
                val query = realm.where(MessageRecord::class.java)
                query.sort("id")
                val records = query.findAll() ?: return@use null

                // Newest first, starting at the first record older than pageId
                val records2 = records.reversed()
                val paged: MutableList<MessageRecord> = ArrayList()

                // Records are compared by idValue, although the sort uses "id". Once the first
                // qualifying record is found, every later (older) record is taken without
                // checking.
                var payload = false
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

                // An empty page also counts as a miss, so the network is queried instead.
                if (limited.isEmpty()) {
                    chain = null
                }

                if (chain != null) {
                    // Reverse again to show normal order
                    realm.copyFromRealm(chain?.reversed())
                } else {
                    null
                }
            }
        }
    }

    /**
     * Accepts every list, so the filter in loadPage never drops a result.
     */
    internal object AlwaysTruePredicate : Predicate<List<MessageRecord>?> {
        override fun test(messageRecords: List<MessageRecord>): Boolean {
            return true
        }
    }
}
