/*
 * Holds one SMS row as SmsThreadLoader reads it from the provider. The head item of a thread also
 * collects every message of that thread in children. It is Serializable, so children travel with
 * it.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact

class SmsMessageItem : java.io.Serializable {

    var messageId: String? = null
    var address: String? = null
    private var personNameValue: String? = null
    val personName: String? get() = personNameValue
    var read: Boolean = true
    var date: Long? = 0
    var folderType: Int = 0
    var body: String = ""
    var type: Int = 10
    var subId: Int = 202
    var simSlotName: String = "99"
    var threadId: String? = null
    var seen: Boolean = false
    val children = mutableListOf<SmsMessageItem>()

    // Эти значения принимаются, но не сохраняются
    fun setStatusText(s: String) {}
    fun setCreator(s: String?) {}
    fun setBoxName(s: String?) {}
    fun setBodyRaw(s: String?) {}
    /**
     * This is the only setter in the class that keeps its value. personName reads back whatever
     * was passed here last, including null.
     */
    fun setPersonNameRaw(s: String?) {
        personNameValue = s
    }

    fun setPersonName(s: String?) {}
    fun setReadText(s: String?) {}
}
