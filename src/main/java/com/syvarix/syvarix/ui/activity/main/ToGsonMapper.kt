package com.syvarix.syvarix.ui.activity.main

import com.google.gson.Gson
import io.reactivex.functions.Function

object ToGsonMapper : Function<String, Gson> {
    /**
     * The input string is ignored; each call builds a fresh Gson.
     */
    override fun apply(it: String) = Gson()
}
