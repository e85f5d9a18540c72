/*
 * Success handler for createProfile: logs the created card's company, phone and regCardLink
 * between separator lines, at error level under fixed tags, and changes no state.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object ProfileCreatedLogger : Consumer<BusinessCard> {
   override fun accept(it: BusinessCard) {
      AppLog.e("API28TestST2"," - create profile subs -")
      
      AppLog.e("CountriesPresenter", "-----------------------------------")
      AppLog.e("CountriesPresenter", "Профиль создан = ${it.company}")
      AppLog.e("CountriesPresenter", "Профиль создан = ${it.phone}")
      AppLog.e("CountriesPresenter", "Профиль создан = ${it.regCardLink}")
      AppLog.e("CountriesPresenter", "-----------------------------------")
   }
}
