/*
 * Success handler for loadProfile: receives the first non-null profile pair, local or remote, and
 * logs its arrival.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object ProfileLoadConsumer : Consumer<Pair<Int, BusinessCard?>> {
   override fun accept(it: Pair<Int, BusinessCard?>) {
      AppLog.e("API28TestST2"," - load profile introfrg subs -")
      if (it.second?.regCardLink.equals("")) {
      
      } else {
      
      }
   }
}
