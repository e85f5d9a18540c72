/*
 * Identity function returning the given observable of Int and BusinessCard pairs unchanged,
 * without adding operators.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.functions.Function
import io.reactivex.Observable

object PatternPairPassThrough : Function<Observable<Pair<Int, BusinessCard?>>, Observable<Pair<Int, BusinessCard?>>> {

    override fun apply(it: Observable<Pair<Int, BusinessCard?>>): Observable<Pair<Int, BusinessCard?>> = it
}
