// Stand-in for Google Analytics (com.google.android.gms.analytics; the served AAR needs Play services at run
// time): GoogleAnalytics, Tracker and HitBuilders accept the calls and send nothing.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {
    fun newTracker(configResId: Int): Tracker = Tracker()

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(context: Context?): GoogleAnalytics = instance
    }
}

class Tracker internal constructor() {
    fun send(params: Map<String, String>?) {}

    fun setScreenName(screenName: String?) {}

    fun setAppId(appId: String?) {}
}

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = HashMap()
    }

    class EventBuilder {
        fun setCategory(category: String?): EventBuilder = this

        fun setAction(action: String?): EventBuilder = this

        fun build(): Map<String, String> = HashMap()
    }
}
