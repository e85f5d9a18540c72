package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.functions.Function
import io.reactivex.j

object PatternPairPassThrough : Function<j<Pair<Int, BusinessCard>>, j<Pair<Int, BusinessCard>>> {

    /**
     * Returns its argument unchanged.
     */
    override fun apply(it: j<Pair<Int, BusinessCard>>): j<Pair<Int, BusinessCard>> = it
}
