package com.syvarix.syvarix.ui.activity.main

import com.google.gson.Gson
import io.reactivex.functions.Function

object ToGsonMapper2 : Function<String, Gson> {
    /**
     * Same as ToGsonMapper: input ignored, a new Gson each call.
     */
    override fun apply(it: String) = Gson()
}
