/*
 * Maps each Unit to true, whatever the step before it did.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Function

val UnitToTrueFilter: Function<Unit, Boolean> = Function { true }
