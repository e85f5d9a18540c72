/*
 * Copies each emitted ArrayList into a new mutable list, leaving the source untouched.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Function

val CopyToMutableList: Function<ArrayList<String>, List<String>> = Function { it.toMutableList() }
