/*
 * Maps a BusinessCard to the Observable from the API's createProfile2 call, so a flatMap replaces
 * the local card with that call's result; it logs first.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.Observable
import io.reactivex.functions.Function

object CreateProfileMapper : Function<BusinessCard, Observable<BusinessCard>> {
   override fun apply(it: BusinessCard): Observable<BusinessCard> {
      AppLog.e("API28TestST2"," - create profile fltmp retro create -")
      return ApiClient.getApi().createProfile2(it)
   }
}
