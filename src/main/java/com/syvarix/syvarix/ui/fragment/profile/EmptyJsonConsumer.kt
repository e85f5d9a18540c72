/*
 * Consumer that accepts any JSONObject and discards it with no side effects.
 */
package com.syvarix.syvarix.ui.fragment.profile

import org.json.JSONObject
import io.reactivex.functions.Consumer

internal object EmptyJsonConsumer : Consumer<JSONObject> {

    override fun accept(obj: JSONObject) {}
}
