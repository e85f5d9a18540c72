/*
 * Consumes a JSONObject and discards it; a null object is accepted and ignored.
 */
package com.syvarix.syvarix.service

import io.reactivex.functions.Consumer
import org.json.JSONObject

object EmptyJsonConsumer : Consumer<JSONObject> {
    override fun accept(t: JSONObject?) {}
}
