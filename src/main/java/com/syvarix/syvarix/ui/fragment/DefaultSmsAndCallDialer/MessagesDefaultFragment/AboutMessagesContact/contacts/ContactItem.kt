/*
 * Holds one contact's name and number, plus a view type that the list adapter reads to pick either
 * a contact row or a loading placeholder row; only the view type can change after construction.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts

class ContactItem(name: String? = "" , number: String? = ""){

    private val name: String? = name
    private val number: String? = number
    /**
     * Display fields take the constructor values unchanged, so a null passed in stays null; the
     * defaults are empty strings.
     */
    private val displayName: String? = name
    private val displayNumber: String? = number
    fun getDisplayName(): String? {
        return displayName
    }
    fun getDisplayNumber(): String? {
        return displayNumber
    }

    fun getNumber(): String? {
        return number
    }
    // 1 = contact row, 2 = loading placeholder row
    private var viewType: Int = 1

    fun getViewType(): Int {
        return viewType
    }

    fun setViewType(viewType: Int) {
        this.viewType = viewType
    }

}
