/*
 * Defines a message record that Realm stores in the table Message, keyed by a random UUID string.
 * Most state sits in plain fields reached through Java-style get/set methods, and several fields
 * map to columns with different names. The alias properties at the end give Kotlin callers other
 * names that read and write those same fields. The no-argument constructor fills every non-null
 * field and sets the starting flags and counters, taking the owner key from SmsSender and the
 * default SIM index from MessagesUtil. The @Ignore fields exist only on the in-memory instance. On
 * a managed instance, every setter must run inside a Realm write transaction.
 */
package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.SmsSender
import io.realm.RealmList
import io.realm.RealmObject
import org.joda.time.DateTime
import java.util.UUID
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField
import io.realm.annotations.Ignore

/**
 * Realm Java subclasses model classes with generated proxies, so this class must stay open and
 * keep its no-argument constructor; queries by schema name use Message, not the Kotlin class name.
 */
@RealmClass(name = "Message")
open class SmsMessage2 : RealmObject {

    /**
     * The primary key is stored in column id. Realm does not let a managed object's primary key
     * change, so replace it with setUuid only on an unmanaged instance.
     */
    @PrimaryKey
    @RealmField(name = "id")
    internal lateinit var uuid: String

    internal var title: String? = null
    /**
     * Stored in column number; the number alias property reads and writes this same field.
     */
    @RealmField(name = "number")
    internal var tag: String? = null
    internal var group: String? = null
    internal var category: String? = null
    fun getUuid(): String {
        return uuid
    }

    /**
     * Returns the field stored in column icountSend, which starts at 0.
     */
    fun getPriority(): Int {
        return priority
    }

    fun setTag(tag: String?) {
        this.tag = tag
    }

    fun setGroup(group: String?) {
        this.group = group
    }

    /**
     * The parameter is non-null because sequenceTag is declared non-null; the constructor starts
     * it as an empty string.
     */
    fun setSequenceTag(sequenceTag: String) {
        this.sequenceTag = sequenceTag
    }

    /**
     * Assigns the given list reference as is, whereas addMdFiles refills the current list with new
     * elements.
     */
    fun setMdFiles(mdFiles: RealmList<AttachedFile>?) {
        this.mdFiles = mdFiles
    }


    fun setCategory(category: String?) {
        this.category = category
    }

    fun setBody(body: String?) {
        this.body = body
    }

    fun setOwner(owner: String) {
        this.owner = owner
    }

    fun setSubId(subId: Int) {
        this.subId = subId
    }

    fun getGroup(): String? {
        return group
    }

    fun getSequenceTag(): String {
        return sequenceTag
    }

    fun getMdFiles(): RealmList<AttachedFile>? {
        return mdFiles
    }

    fun getCategory(): String? {
        return category
    }

    fun getOwner(): String {
        return owner
    }


    fun getBody(): String? {
        return body
    }

    fun getJsonMdFile(): String? {
        return jsonMdFile
    }

    fun getTag(): String? {
        return tag
    }

    /**
     * subId starts at -5 from the constructor, not at its field initializer 0.
     */
    fun getSubId(): Int {
        return subId
    }

    fun getSubject(): String? {
        return subject
    }

    fun getContactName(): String? {
        return contactName
    }

    fun getSourceAddress(): String? {
        return sourceAddress
    }

    fun getDeliveryInfo(): String? {
        return deliveryInfo
    }

    /**
     * Epoch milliseconds, stored in column created; it holds the construction time unless it is
     * overwritten.
     */
    fun getTimestamp(): Long {
        return timestamp
    }

    fun setTimestamp(timestamp: Long) {
        this.timestamp = timestamp
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun isFlagged(): Boolean {
        return flagged
    }

    fun isLocked(): Boolean {
        return locked
    }

    fun isSpam(): Boolean {
        return spam
    }

    fun isDeleted(): Boolean {
        return deleted
    }

    fun isReadReceipt(): Boolean {
        return readReceipt
    }

    fun isImportant(): Boolean {
        return important
    }

    fun isNotify(): Boolean {
        return notify
    }

    fun isDelivered(): Boolean {
        return delivered
    }

    fun setDelivered(delivered: Boolean) {
        this.delivered = delivered
    }

    fun isMuted(): Boolean {
        return muted
    }

    fun isHidden(): Boolean {
        return hidden
    }

    /**
     * Never null, because the constructor sets it to an empty string.
     */
    fun getLocale(): String {
        return locale
    }

    fun isSynced(): Boolean {
        return synced
    }




    fun isBlocked(): Boolean {
        return blocked
    }

    fun getRemoteId(): String? {
        return remoteId
    }

    fun getExtra(): String? {
        return extra
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setBlocked(blocked: Boolean) {
        this.blocked = blocked
    }

    /**
     * lastError is also the field behind the packName alias, so this setter changes packName too.
     */
    fun setLastError(lastError: String?) {
        this.lastError = lastError
    }

    fun setFlagged(flagged: Boolean) {
        this.flagged = flagged
    }

    fun setPendingText(pendingText: String?) {
        this.pendingText = pendingText
    }

    fun setAttempts(attempts: Int) {
        this.attempts = attempts
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setDeleted(deleted: Boolean) {
        this.deleted = deleted
    }

    fun setRemoteId(remoteId: String?) {
        this.remoteId = remoteId
    }

    fun setReadReceipt(readReceipt: Boolean) {
        this.readReceipt = readReceipt
    }

    fun setNotify(notify: Boolean) {
        this.notify = notify
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    fun setLocale(locale: String) {
        this.locale = locale
    }

    fun setSynced(synced: Boolean) {
        this.synced = synced
    }

    fun setRetries(retries: Int) {
        this.retries = retries
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setSubject(subject: String?) {
        this.subject = subject
    }

    fun isPinned(): Boolean {
        return pinned
    }

    fun setPinned(pinned: Boolean) {
        this.pinned = pinned
    }

    fun setImportant(important: Boolean) {
        this.important = important
    }

    fun isFavorite(): Boolean {
        return favorite
    }

    /**
     * simIndex is also the field behind the messageType alias and is stored in column
     * iTypeMessage.
     */
    fun setSimIndex(simIndex: Int) {
        this.simIndex = simIndex
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun setDeliveryInfo(deliveryInfo: String?) {
        this.deliveryInfo = deliveryInfo
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun isStarred(): Boolean {
        return starred
    }

    fun setStarred(starred: Boolean) {
        this.starred = starred
    }


    fun setJsonMdFile(jsonMdFile: String?) {
        this.jsonMdFile = jsonMdFile
    }

    fun isArchived(): Boolean {
        return archived
    }

    fun setArchived(archived: Boolean) {
        this.archived = archived
    }

    fun setExtra(extra: String?) {
        this.extra = extra
    }

    fun isDraft(): Boolean {
        return draft
    }


    fun setDraft(draft: Boolean) {
        this.draft = draft
    }

    fun isRead(): Boolean {
        return read
    }

    fun setRead(read: Boolean) {
        this.read = read
    }

    fun setContactName(contactName: String?) {
        this.contactName = contactName
    }


    fun getPendingText(): String? {
        return pendingText
    }


    fun getLastError(): String? {
        return lastError
    }

    /**
     * The constructor sets this to an empty string, replacing the null initializer.
     */
    internal var pendingText: String? = null

    internal var remoteId: String? = null
    internal var lastError: String? = null

    internal var read: Boolean = false
    internal var starred: Boolean = false
    internal var pinned: Boolean = false
    internal var archived: Boolean = false
    internal var deleted: Boolean = false
    internal var visible: Boolean = false
    internal var sent: Boolean = false
    internal var spam: Boolean = false

    internal var contactName: String? = null


    /**
     * As a non-null property without an initializer in a class with no primary constructor, it
     * must be assigned in the constructor body, which sets it to an empty string.
     */
    internal var sender: String
    internal var subject: String? = null
    internal var deliveryInfo: String? = null

    /**
     * Stored in column iTypeMessage; its first value comes from
     * MessagesUtil.MessageType.accessor.defaultSimIndex() in the constructor.
     */
    @RealmField(name = "iTypeMessage")
    internal var simIndex: Int
    @RealmField(name = "created")
    internal var timestamp: Long = 0
    internal var extra: String? = null
    /**
     * Stored in column icountSend and read through getPriority.
     */
    @RealmField(name = "icountSend")
    internal var priority: Int = 0
    internal var retries: Int = 0
    internal var body: String? = null
    /**
     * Stored in column status and exposed as sendStatus; the constructor fills it from
     * SmsSender.Keys.ownerKey().
     */
    @RealmField(name = "status")
    internal var owner: String

    /**
     * Gson uses the key rlmlist_md_file for this list when the object is serialized or parsed.
     */
    @SerializedName("rlmlist_md_file")
    internal var mdFiles: RealmList<AttachedFile>? = null

    /**
     * Gson key json_array_mdfile. isBlank and hasAttachments count a non-empty string here as an
     * attachment, just like a non-empty mdFiles.
     */
    @SerializedName("json_array_mdfile")
    internal var jsonMdFile: String? = null


    internal var subId: Int = 0
    internal var delivered: Boolean = false
    internal var flagged: Boolean = false
    internal var favorite: Boolean = false
    internal var important: Boolean = false
    internal var enabled: Boolean = false
    internal var blocked: Boolean = false
    internal var notify: Boolean = false
    internal var muted: Boolean = false
    internal var errorMessage: String? = null
    /**
     * Stored in column bMsngrMessage.
     */
    @RealmField(name = "bMsngrMessage")
    internal var hidden: Boolean = false

    internal var attempts: Int = 0

    internal var sequenceTag: String
    internal var draft: Boolean = false
    /**
     * Stored in column fromPushNew.
     */
    @RealmField(name = "fromPushNew")
    internal var synced: Boolean = false

    internal var locked: Boolean = false
    internal var readReceipt: Boolean = false
    internal var locale: String

    /**
     * Kotlin runs every property initializer before this body, so each assignment here replaces
     * the field's declared default.
     */
    constructor() {
        uuid = UUID.randomUUID().toString()
        locale = ""
        sequenceTag = ""
        // remoteId and lastError start empty rather than null, so getLastError and packName return
        // an empty string on a new message.
        remoteId = ""
        lastError = ""
        // This is evaluated for each new instance, so the status column starts with whatever
        // ownerKey() returns at that moment.
        owner = SmsSender.Keys.ownerKey()
        // Joda-Time DateTime() is the current instant; millis gives epoch milliseconds, so the
        // default time zone does not affect the stored value.
        timestamp = DateTime().millis
        pendingText=""
        subject=""
        // retries, subId and attempts start at -5 instead of 0, so code that compares them with 0
        // must allow for that.
        retries=-5
        subId=-5
        deliveryInfo=""
        // notify, deleted and spam end up true even though their field initializers say false,
        // because this body runs after those initializers.
        notify=true
        deleted=true
        spam=true
        sender=""
        attempts=-5
        simIndex=MessagesUtil.MessageType.accessor.defaultSimIndex()
    }

    fun getAttempts(): Int {
        return attempts
    }

    fun getTitle(): String? {
        return title
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun getSimIndex(): Int {
        return simIndex
    }

    fun setUuid(uuid: String) {
        this.uuid = uuid
    }

    fun getErrorMessage(): String? {
        return errorMessage
    }

    fun isSent(): Boolean {
        return sent
    }

    fun setSent(sent: Boolean) {
        this.sent = sent
    }


    fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

    internal var sourceAddress: String? = null

    // The SIM the call came from (column fromSim)
    @RealmField(name = "fromSim")
    var extra2: String? = null

    // Set while a messenger send waits for the user's confirmation; not stored
    @Ignore
    var confirmed: Boolean = false

    // Column chbtBCompleted: the chatbot dialog this queued message belongs to is finished
    @RealmField(name = "chbtBCompleted")
    var isCompleted: Boolean = false

    // Column statusCode: the send status as a number
    var statusCode: Int = 0

    // Flags the chatbot sets on the messages it queues; nothing reads them, so they are not stored
    @Ignore
    var send: Boolean = false
    @Ignore
    var notified: Boolean = false
    @Ignore
    var isReport: Boolean = false
    // The id of the pattern the message was built from (the cashback sender sets it); not stored
    @Ignore
    var patternId: String? = null

    // Adds the text to the body on a new line, or sets it when the body is empty
    fun appendBody(s: String) {
        // A null body is treated like an empty one. For example, body "a" with appendBody("b")
        // gives "a\nb", and appending "" to "a" gives "a\n".
        if (body.isNullOrEmpty()) body = s
        else body = "${body}\n${s}"
    }
    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }
    fun setSourceAddress(sourceAddress: String?) {
        this.sourceAddress = sourceAddress
    }
    // Replaces the attached files with the given ones
    fun addMdFiles(attachedFiles: Array<AttachedFile>) {
        // An empty but non-null list is replaced by a new unmanaged RealmList, while a non-empty
        // one is cleared and refilled in place. Either way mdFiles ends up holding exactly the
        // array's elements, and an empty array leaves an empty list, not null.
        if (mdFiles.isNullOrEmpty())
            mdFiles = RealmList<AttachedFile>()
        else
            mdFiles?.clear()
        mdFiles?.addAll(attachedFiles)
    }


    // True when there is neither a subject nor any attached file
    fun isBlank(): Boolean {
        // The non-short-circuit and evaluates all three checks. jsonMdFile counts too, so subject
        // "" with jsonMdFile "[]" gives false.
        return subject.isNullOrEmpty() and mdFiles.isNullOrEmpty() and jsonMdFile.isNullOrEmpty()
    }

    /**
     * The isSpam alias property writes through this setter.
     */
    fun setSpam(flag: Boolean) {
        spam = flag
    }
    fun hasAttachments(): Boolean {
        // Subject is ignored here, so this is not the negation of isBlank: a message with subject
        // "Hi" and no files gets false from both.
        return !mdFiles.isNullOrEmpty() or !jsonMdFile.isNullOrEmpty()
    }

    // Property forms of the accessors above, as callers use them (JVM names kept apart)
    // The recipient's number is kept in tag, the messenger package in lastError, the message type
    // in simIndex and the delivery-status key in owner
    var number: String?
        get() = tag
        set(value) { tag = value }
    /**
     * Shares storage with getLastError and setLastError, so writing packName overwrites the last
     * error, and the reverse.
     */
    var packName: String?
        get() = lastError
        set(value) { lastError = value }
    /**
     * Same field as getSimIndex and setSimIndex, stored in column iTypeMessage.
     */
    var messageType: Int
        get() = simIndex
        set(value) { simIndex = value }
    /**
     * Same field as getOwner and setOwner, stored in column status.
     */
    var sendStatus: String
        get() = owner
        set(value) { owner = value }
    // The text that is sent is kept in category
    var text: String?
        get() = category
        set(value) { category = value }
    /**
     * A Kotlin property named isEnabled would compile to JVM methods isEnabled() and
     * setEnabled(boolean), which clash with the explicit ones. Both accessors are therefore named
     * isEnabledProp and differ only by parameters. Each one delegates to the explicit method, so
     * both paths touch the same field, and every property below follows the same pattern.
     */
    @get:JvmName("isEnabledProp") @set:JvmName("isEnabledProp") var isEnabled: Boolean get() = isEnabled(); set(value) { setEnabled(value) }
    @get:JvmName("isFlaggedProp") @set:JvmName("isFlaggedProp") var isFlagged: Boolean get() = isFlagged(); set(value) { setFlagged(value) }
    @get:JvmName("isLockedProp") @set:JvmName("isLockedProp") var isLocked: Boolean get() = isLocked(); set(value) { setLocked(value) }
    @get:JvmName("isSpamProp") @set:JvmName("isSpamProp") var isSpam: Boolean get() = isSpam(); set(value) { setSpam(value) }
    @get:JvmName("isDeletedProp") @set:JvmName("isDeletedProp") var isDeleted: Boolean get() = isDeleted(); set(value) { setDeleted(value) }
    @get:JvmName("isReadReceiptProp") @set:JvmName("isReadReceiptProp") var isReadReceipt: Boolean get() = isReadReceipt(); set(value) { setReadReceipt(value) }
    @get:JvmName("isNotifyProp") @set:JvmName("isNotifyProp") var isNotify: Boolean get() = isNotify(); set(value) { setNotify(value) }
    @get:JvmName("isDeliveredProp") @set:JvmName("isDeliveredProp") var isDelivered: Boolean get() = isDelivered(); set(value) { setDelivered(value) }
    @get:JvmName("isMutedProp") @set:JvmName("isMutedProp") var isMuted: Boolean get() = isMuted(); set(value) { setMuted(value) }
    @get:JvmName("isHiddenProp") @set:JvmName("isHiddenProp") var isHidden: Boolean get() = isHidden(); set(value) { setHidden(value) }
    @get:JvmName("isSyncedProp") @set:JvmName("isSyncedProp") var isSynced: Boolean get() = isSynced(); set(value) { setSynced(value) }
    @get:JvmName("isBlockedProp") @set:JvmName("isBlockedProp") var isBlocked: Boolean get() = isBlocked(); set(value) { setBlocked(value) }
    @get:JvmName("isVisibleProp") @set:JvmName("isVisibleProp") var isVisible: Boolean get() = isVisible(); set(value) { setVisible(value) }
    @get:JvmName("isReadProp") @set:JvmName("isReadProp") var isRead: Boolean get() = isRead(); set(value) { setRead(value) }
    @get:JvmName("isSentProp") @set:JvmName("isSentProp") var isSent: Boolean get() = isSent(); set(value) { setSent(value) }
}
