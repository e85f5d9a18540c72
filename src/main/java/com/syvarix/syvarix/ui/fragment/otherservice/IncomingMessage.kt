package com.syvarix.syvarix.ui.fragment.otherservice

/**
 * A messenger message received on the phone, as it is passed on to the user's services.
 */
class IncomingMessage(val name: String, val number: String, val text: String, val time: Long)
