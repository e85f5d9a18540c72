/*
 * Keeps a Realm-stored black list of phone numbers as CallRecord rows, and checks numbers against
 * it and against AutoReplyRule rows marked bIsIgnore. A single shared instance does all the work.
 * isNumberNotInBlackList builds several spellings of a number, removes duplicates, and queries the
 * black list first, then the ignored auto-reply rules. Every read and write opens the default
 * Realm and closes it when done. Observable.using closes it on disposal, and use closes it after a
 * block. Apart from isCallNotInBlackList, the methods return Observables, so nothing touches Realm
 * until subscription.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallRecord
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import io.reactivex.Observable
import io.realm.Realm
import org.jetbrains.anko.longToast

class BlackListUtil {

    companion object {
        val TAG = "BlackListUtil"

        /**
         * InstanceHolder.instance is built on the first read of this lazy value, so instance,
         * instanceLazy, getInstanceLazy and getInstance all return that same object.
         */
        private val instanceHolder = lazy { InstanceHolder.instance }

        fun getInstance(): BlackListUtil {
            return instanceHolder.value
        }

        // Call forms used across the app: each is the instance itself.
        @get:JvmName("instanceValue") val instance get() = getInstance()
        @get:JvmName("instanceLazyValue") val instanceLazy get() = getInstance()
        fun getInstanceLazy() = getInstance()
        private val logger = AppLog.logger
    }

    private object InstanceHolder {
        val instance = BlackListUtil()
    }

    /**
     * Emits a Pair whose first value is true when no AutoReplyRule has bIsIgnore true and a number
     * in the array. The second value is the input array, passed on unchanged.
     */
    private fun checkAutoReplyNumbers(numbers: Array<String>): Observable<Pair<Boolean, Array<String>>> {
        val inList: Observable<Pair<Boolean, Array<String>>> =
                Observable.using({ Realm.getDefaultInstance() },
                        { realm ->
                            val query = realm.where(AutoReplyRule::class.java)
                            query.`in`("number", numbers)
                            query.equalTo("bIsIgnore", true)
                            val queriedModel = query.findFirst()
                            // The copy detaches the row from the Realm that closes after emission.
                            // Only whether it is null is used.
                            val detachedModel = queriedModel?.let { realm.copyFromRealm(it) }
                            val isNotInBlackList: Boolean = detachedModel == null
                            logger.info(TAG, " - поиск наличия номеров в ЧатБот: НЕ найден = $isNotInBlackList - ")
                            Observable.just(Pair(isNotInBlackList, numbers))
                        },
                        { it.close() })

        return inList
    }

    /**
     * Same shape as checkAutoReplyNumbers, but any CallRecord whose number field matches one of
     * the array entries counts as a hit. No flag filter is applied.
     */
    private fun checkBlackNumbers(numbers: Array<String>): Observable<Pair<Boolean, Array<String>>> {
        val inList: Observable<Pair<Boolean, Array<String>>> =
                Observable.using({ Realm.getDefaultInstance() },
                        { realm ->
                            val query = realm.where(CallRecord::class.java)
                            query.`in`("number", numbers)
                            val queriedModel = query.findFirst()
                            val detachedModel = queriedModel?.let { realm.copyFromRealm(it) }
                            val isNotInBlackList: Boolean = detachedModel == null
                            logger.info(TAG, " - поиск наличия номеров в black number: НЕ найден = $isNotInBlackList - ")
                            Observable.just(Pair(isNotInBlackList, numbers))
                        },
                        { it.close() })

        return inList
    }

    /**
     * Runs at once on the calling thread and matches only the exact call.number string, unlike the
     * variant search in isNumberNotInBlackList. It returns true when no CallRecord matches.
     */
    fun isCallNotInBlackList(call: CallLogItem, context: Context?, showErrorMsg: Boolean = true): Boolean {
        var notInBlackList = false
        val realm = Realm.getDefaultInstance()
        realm.use {
            val query = it.where(CallRecord::class.java)
            query.equalTo("number", call.number)
            val queriedModel = query.findAll()
            // A null result is counted as zero matches, so the call is treated as not blocked.
            notInBlackList = (queriedModel?.size ?: 0) == 0
        }

        // The toast needs four things: the number is blocked, the preference is on, showErrorMsg
        // is true and a context exists.
        if (!notInBlackList
                &&
                PrefHelper.getInstance().isHelpToastEnabled()
                &&
                showErrorMsg
                &&
                context != null) {
            val errMsg = context.resources.getString(R.string.error_send_blacklist, call.contactName)
            context.longToast(errMsg ?: "")
        }
        // The event is logged for every blocked call, even without a context. In that case its
        // message is an empty string.
        if (!notInBlackList) {
            EventLogger.getInstance().logEvent(call.callId,
                    EventLogger.getStatusNone(),
                    (context?.resources?.getString(R.string.event_error_send_blacklist)) ?: "")
        }

        logger.info(TAG, "Number ${call.contactName}, is NOT in black list = $notInBlackList")
        return notInBlackList
    }

    /**
     * The array holds the raw number, its normalized form, its unformatted form, the local-format
     * version and the plus-prefixed version, plus copies of three of these with every '+' removed.
     * For example, if the normalized form were "+15551234567", number20 would be "15551234567".
     */
    fun isNumberNotInBlackList(number: String): Observable<Boolean> {
        val normalizedNumber: String = PrefixUtil.getInstance().normalizeNumber(number)
        val numberWthWithOutFormat: String = PrefixUtil.getInstance().removeFormatting(number)
        val number20: String = normalizedNumber.replace("+", "")
        val number21: String = numberWthWithOutFormat.replace("+", "")
        val number3: String = PrefixUtil.getInstance().toLocalFormat(number)
        val number4: String = number3.replace("+", "")
        val number5: String = PrefixUtil.getInstance().addPlusPrefix(number)

        val numbers = arrayOf<String>(number, normalizedNumber, numberWthWithOutFormat,
                number20, number21, number3, number4, number5)


        logger.info(TAG, " - поиск номеров: " + number + ", " + normalizedNumber + ", " +
                numberWthWithOutFormat + ", " + number20 + ", " + number21 + ", " + number3 + ", " + number4 + ", " +
                number5 + " - ")


        logger.info(TAG, " - поиск номеров 1 - ")
        for (number in numbers) {
            logger.info(TAG, " - поиск номера: $number - ")
        }

        // distinct keeps the first occurrence of each string in order, so spellings that come out
        // equal are queried only once.
        val uniqueNumbersAgain = numbers.distinct()

        logger.info(TAG, " - поиск номеров 2 - ")
        for (number in uniqueNumbersAgain) {
            logger.info(TAG, " - поиск номера: $number - ")
        }

        val n = uniqueNumbersAgain.toTypedArray()

        // A number missing from the black list is also checked against the ignored auto-reply rules
        return checkBlackNumbers(n)
                .flatMap { pair ->
                    if (pair.first) {
                        // The auto-reply table is consulted only when the black list had no hit. A
                        // blocked number's pair passes through unchanged, so the final value is
                        // true only if neither table matches.
                        checkAutoReplyNumbers(pair.second)
                    } else {
                        Observable.just(pair)
                    }

                }
                .map {
                    it.first
                }
    }

    /**
     * The Realm write runs only when this Observable is subscribed to, on the subscribing thread.
     * Each subscription inserts another CallRecord. An exception from the transaction reaches
     * onError instead of true.
     */
    fun addBlackNumber(name: String, number: String): Observable<Boolean> {

        return Observable.just(1)
                .map {
                    val bNumber = CallRecord()
                    bNumber.labelText = name
                    bNumber.recordKeyText = number
                    val realm = Realm.getDefaultInstance()

                    realm.use {

                        realm.executeTransaction { realm -> realm.copyToRealm(bNumber) }

                    }
                    true
                }
    }

    /**
     * Each call log is written in its own transaction. If one fails, the rows before it stay
     * committed and the stream ends with the error. An empty list writes nothing and still emits
     * true.
     */
    fun addCallLogsToBlackList(calls: List<CallLogItem>): Observable<Boolean> {

        val i = calls.size

        var cn = i

        println(cn)

        return Observable.just(calls)
                .map {

                    val realm = Realm.getDefaultInstance()
                    realm.use {

                        // The loop reads the captured calls list; the value passed into map is the
                        // same list.
                        for (bNumber in calls) {

                            val bNumberModel = CallRecord()
                            bNumberModel.labelText = bNumber.contactName
                            bNumberModel.recordKeyText = bNumber.number

                            realm.executeTransaction { realm -> realm.copyToRealm(bNumberModel) }

                        }

                    }
                    true
                }
    }

    fun saveBlackNumber(blackNumber: CallRecord): Observable<Boolean> {
        return Observable.just(blackNumber)
                .map {
                    Realm.getDefaultInstance().use {
                        val q = it.where(CallRecord::class.java)
                        q.equalTo("number", blackNumber.recordKeyText)
                        val result = q.findFirst()
                        it.executeTransaction {
                            result?.deleteFromRealm()
                        }
                    }
                }
                .map {
                    true
                }
    }

    /**
     * Only labelText and recordKeyText are copied into fresh CallRecord objects, so any other
     * field of the input records is not stored. There is one transaction per record, as in
     * addCallLogsToBlackList.
     */
    fun saveBlackNumbers(calls: List<CallRecord>): Observable<Boolean> {
        return Observable.just(calls)
                .map {

                    Realm.getDefaultInstance().use {
                        for (blackNumber in calls) {
                            val bNumberModel = CallRecord()
                            bNumberModel.labelText = blackNumber.labelText
                            bNumberModel.recordKeyText = blackNumber.recordKeyText
                            it.executeTransaction {
                                it.copyToRealm(bNumberModel)
                            }

                        }


                    }
                    true
                }
    }

    /**
     * This only delegates, so data from the server goes through exactly the same insert path as
     * saveBlackNumbers.
     */
    fun saveFromServ(calls: List<CallRecord>): Observable<Boolean> = saveBlackNumbers(calls)

    /**
     * asFlowable emits the results again whenever the CallRecord table changes, so this stream
     * keeps emitting until disposed. The Realm stays open until then. Each emission is a detached
     * copy.
     */
    fun getBlackNumbers(): Observable<MutableList<CallRecord>> {
        return Observable.using({ Realm.getDefaultInstance() },
                {
                    it.where(CallRecord::class.java)
                            .findAll()
                            .asFlowable()
                            .map { results -> it.copyFromRealm(results) }
                            .map { blackNumbers -> blackNumbers.toMutableList() }
                            .toObservable()
                },
                { it.close() }
        )
    }

    /**
     * Unlike getBlackNumbers, this emits once and completes. A null result becomes an empty list,
     * so subscribers never receive null.
     */
    fun getIgnoredAutoReplies(): Observable<List<AutoReplyRule>> {
        return Observable.using({ Realm.getDefaultInstance() },
                {
                    val list = it.where(AutoReplyRule::class.java)
                            .equalTo("bIsIgnore", true)
                            .findAll()

                    var detachableRuleList: List<AutoReplyRule>? = null

                    list?.let { rules ->
                        detachableRuleList = it.copyFromRealm(rules)
                    }

                    Observable.just(detachableRuleList ?: ArrayList<AutoReplyRule>())
                },
                { it.close() }
        )
    }
}
