package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import io.reactivex.Observable
import io.realm.Realm

/**
 * Stored chat contacts of the auto-reply (AutoReplyRule records): lookup, save, ignore, blacklist
 * and delete. Each call opens and closes its own Realm.
 */
class AutoReplyContactInfoUtils {

    companion object {
        val instance: AutoReplyContactInfoUtils by lazy { AutoReplyContactInfoUtils() }

        @JvmName("instanceOf")
        fun getInstance(): AutoReplyContactInfoUtils = instance
    }

    private fun <T> inRealm(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    private fun findBy(field: String, value: String): Observable<Pair<Int, AutoReplyRule?>> = Observable.fromCallable {
        inRealm { realm ->
            val found = realm.where(AutoReplyRule::class.java).equalTo(field, value).findFirst()
            if (found != null) Pair(1, realm.copyFromRealm(found)) else Pair(0, null)
        }
    }

    /** (1, contact) for the stored contact of this number, else (0, null). */
    fun getContactAutoReply(number: String): Observable<Pair<Int, AutoReplyRule?>> = findBy("number", number)

    /** (1, contact) for the contact with this id (a call-back push keeps it), else (0, null). */
    fun loadContactInfo(id: String): Observable<Pair<Int, AutoReplyRule?>> = findBy("id", id)

    fun loadRuleByNumber(id: String): Observable<Pair<Int, AutoReplyRule?>> = loadContactInfo(id)

    fun getAllContactIsIgnored(): Observable<List<AutoReplyRule>> = Observable.fromCallable {
        inRealm { realm -> realm.copyFromRealm(realm.where(AutoReplyRule::class.java).equalTo("isIgnored", true).findAll()) }
    }

    /** (1, all contacts in stored order). */
    fun loadContacts(): Observable<Pair<Int, List<AutoReplyRule>>> = Observable.fromCallable {
        inRealm { realm -> Pair(1, realm.copyFromRealm(realm.where(AutoReplyRule::class.java).findAll())) }
    }

    /** One (1, contact) for each number that has a stored contact. */
    fun fetchRules(numbers: List<String>): Observable<List<Pair<Int, AutoReplyRule>>> =
        Observable.fromIterable(numbers)
            .flatMap { getContactAutoReply(it) }
            .filter { it.first == 1 && it.second != null }
            .map { Pair(it.first, it.second!!) }
            .toList()
            .toObservable()

    fun save(contact: AutoReplyRule): Observable<Boolean> = Observable.fromCallable {
        inRealm { realm -> realm.executeTransaction { it.copyToRealmOrUpdate(contact) } }
        true
    }

    fun saveContact(contact: AutoReplyRule): Observable<Boolean> = save(contact)

    fun saveContactInfo(contact: AutoReplyRule): Observable<Boolean> = save(contact)

    fun updateRule(contact: AutoReplyRule): Observable<Boolean> = save(contact)

    fun updateContact(contact: AutoReplyRule): Observable<Boolean> = save(contact)

    fun setIgnored(contact: AutoReplyRule): Observable<Boolean> = save(contact)

    fun addToBlacklist(contact: AutoReplyRule): Observable<Boolean> = save(contact)

    /** Marks the contact with this id as blacklisted; false when there is none. */
    fun addBlackList(id: String): Observable<Boolean> = loadContactInfo(id).flatMap { pair ->
        val contact = pair.second
        if (pair.first == 1 && contact != null) {
            contact.isInBlackList = true
            save(contact)
        } else Observable.just(false)
    }

    /** Deletes the contact with this id and its reply history. */
    fun deleteContact(id: String): Observable<Boolean> = Observable.fromCallable {
        inRealm { realm ->
            realm.executeTransaction {
                it.where(AutoReplyMessage::class.java).equalTo("idContact", id).findAll().deleteAllFromRealm()
                it.where(AutoReplyRule::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
            }
        }
        true
    }

    /** Deletes the reply history of the contact with this id: (true, "") when done. */
    fun deleteContactHistory(id: String): Observable<Pair<Boolean, String>> = Observable.fromCallable {
        inRealm { realm ->
            realm.executeTransaction {
                it.where(AutoReplyMessage::class.java).equalTo("idContact", id).findAll().deleteAllFromRealm()
            }
        }
        Pair(true, "")
    }
}
