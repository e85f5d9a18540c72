/*
 * Reads the stored PhoneRecord rows from the default Realm, copies them out, and hands them to the
 * CallsView. loadCalls sorts the copies with unread records first and, within each group, newest
 * first, then gives its subscription to the DisposableHolder. updateCallStatus marks one record as
 * read, writes that copy back in a transaction and shows the unsorted copied list. Both methods
 * close their Realm with use, which is why they hand the view detached copies.
 */
package com.syvarix.syvarix.ui.fragment.calls

import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.model.PhoneRecord
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.realm.Realm

class CallsPresenter(val view: CallsView) : DisposableHolder() {

    fun loadCalls() {
        // Realm.getDefaultInstance runs as soon as just is built, not on subscription. use in the
        // consumer then closes that instance.
        val disposable: Disposable = Observable.just(Realm.getDefaultInstance())
                .subscribe(object : Consumer<Realm> {
                    override fun accept(realm: Realm) {
                        realm.use { realm ->
                            realm.where(PhoneRecord::class.java).findAll()?.let { calls ->
                                val callByStatus = realm.copyFromRealm(calls)
                                // not yet called first, then newest first
                                val callsSorted = callByStatus.sortedWith(CallByUserComparator()
                                        .then(DescendingDateComparator()))
                                // Example: records (unread, date 1), (read, date 5) and (unread,
                                // date 3) come out in the order date 3, date 1, date 5, because
                                // false sorts before true.
                                view.showCalls(callsSorted.toMutableList())
                            }
                        }
                    }
                }, ErrorPrinter)

        add(disposable)
    }

    fun updateCallStatus(callPushData: PhoneRecord) {
        AppLog.logger.info("PushCallFragment", " - change status num = ${callPushData.getPhoneValue()} - isCalledByUser = ${callPushData.isReadValue()}")

        Realm.getDefaultInstance().use { realm ->
            realm.where(PhoneRecord::class.java).findAll()?.let { calls ->
                val copyCalls = realm.copyFromRealm(calls)
                // first throws NoSuchElementException when no stored record has the pushed id, so
                // the record must already be in Realm.
                val statusChangingCall = copyCalls.first { itPhone -> itPhone.getIdValue() == callPushData.getIdValue() }
                AppLog.logger.info("PushCallFragment", " - Realm change status 1 num = ${statusChangingCall.getPhoneValue()} - isCalledByUser = ${statusChangingCall.isReadValue()}")
                
                // This changes only the detached copy. Nothing is stored until the transaction
                // below runs.
                statusChangingCall.setReadValue(true)
                AppLog.logger.info("PushCallFragment", " - Realm change status 2 num = ${statusChangingCall.getPhoneValue()} - isCalledByUser = ${statusChangingCall.isReadValue()}")
                // copyToRealmOrUpdate overwrites the stored row that has the same primary key as
                // the copy.
                realm.executeTransaction(ChangeStatusTransaction(statusChangingCall))
                // The list is shown in stored order, not in the sorted order that loadCalls uses.
                view.showCalls(copyCalls.toMutableList())
            }
        }
    }

    fun setRefreshing(isRefreshing: Boolean) {
        view.setRefreshing(isRefreshing)
    }

    /**
     * Errors are only printed. The view is not told about them.
     */
    object ErrorPrinter : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    class CallByUserComparator : Comparator<PhoneRecord> {
        override fun compare(call1: PhoneRecord, call2: PhoneRecord): Int {
            // false sorts before true, so unread records come first.
            return compareValues(call1.isReadValue(), call2.isReadValue())
        }
    }

    class DescendingDateComparator : Comparator<PhoneRecord> {
        override fun compare(call1: PhoneRecord, call2: PhoneRecord): Int {
            // The arguments are swapped so that a later date sorts earlier.
            return compareValues(call2.getDateValue(), call1.getDateValue())
        }
    }

    private class ChangeStatusTransaction(private val callRecord: PhoneRecord) : Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.copyToRealmOrUpdate(callRecord)
        }
    }
}
