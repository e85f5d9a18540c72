/*
 * Turns any Unit emission into true for Boolean steps downstream.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Function

val UnitToTrueMapper: Function<Unit, Boolean> = Function { true }
