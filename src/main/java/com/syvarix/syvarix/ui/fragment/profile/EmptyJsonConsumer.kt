package com.syvarix.syvarix.ui.fragment.profile

import org.json.JSONObject

internal object EmptyJsonConsumer : io.reactivex.r.c_2<JSONObject> {

    /**
     * Every JSONObject is discarded; nothing is read, logged or stored.
     */
    override fun a(obj: JSONObject) {}
}
