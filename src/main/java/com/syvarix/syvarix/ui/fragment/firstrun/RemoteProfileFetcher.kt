/*
 * Ignores its trigger value and returns the API's getProfileWithStatus call, narrowed with
 * firstOrError to a single profile pair.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.Single
import io.reactivex.functions.Function

object RemoteProfileFetcher : Function<String, Single<Pair<Int, BusinessCard?>>> {
   override fun apply(it: String): Single<Pair<Int, BusinessCard?>> {
      return ApiClient.getApi().getProfileWithStatus().firstOrError()
   }
   
}
