package com.syvarix.syvarix.model.receiver

/**
 * Holds the state of the current call (number, type, started/ended) for the accessibility side;
 * active from start() until finishCall().
 */
class AccessibilityController private constructor() {
    private var active = false
    private var number: String? = null
    private var callState = 0
    private var callType = 0

    fun start() {
        active = true
    }

    fun setNumber(number: String) {
        this.number = number
    }

    fun setCallState(state: Int) {
        callState = state
    }

    fun setCallType(callType: Int) {
        this.callType = callType
    }

    fun finishCall() {
        active = false
    }

    fun isActive(): Boolean = active

    companion object {
        private val controller = AccessibilityController()

        fun getInstance(): AccessibilityController = controller
        fun instance(): AccessibilityController = controller
        fun callStartedState(): Int = 1
        fun callEndedState(): Int = 2
    }
}
