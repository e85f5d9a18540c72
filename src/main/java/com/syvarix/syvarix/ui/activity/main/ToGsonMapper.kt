package com.syvarix.syvarix.ui.activity.main

import com.google.gson.e_2
import io.reactivex.functions.Function

object ToGsonMapper : Function<String, e_2> {
    /**
     * The input string is ignored; each call builds a fresh e_2.
     */
    override fun apply(it: String) = e_2()
}
