// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics, not served): accepts the calls and
// reports nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable?) {}

    fun log(message: String?) {}

    fun setUserId(identifier: String?) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
