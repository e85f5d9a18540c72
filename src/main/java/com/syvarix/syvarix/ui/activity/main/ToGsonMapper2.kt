package com.syvarix.syvarix.ui.activity.main

import com.google.gson.e_2
import io.reactivex.functions.Function

object ToGsonMapper2 : Function<String, e_2> {
    /**
     * Same as ToGsonMapper: input ignored, a new e_2 each call.
     */
    override fun apply(it: String) = e_2()
}
