/*
 * Returns a new mutable list holding the input's strings in the same order.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Function

object  MutableCopyMapper : Function<ArrayList<String>, List<String>>{
	override fun apply(it: ArrayList<String>): List<String> {
		return it.toMutableList()
	}
}
