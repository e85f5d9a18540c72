/*
 * Passes a profile pair only when its card is non-null, so loadProfile skips an empty local result
 * and queries the server.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Predicate

object ProfileLoadedFilter : Predicate<Pair<Int, BusinessCard?>> {
   override fun test(it: Pair<Int, BusinessCard?>): Boolean{
      AppLog.e("API28TestST2"," - filter load profile - it.regCardLink = ${it.second?.regCardLink} ")
      return it.second != null
   }
   
}
