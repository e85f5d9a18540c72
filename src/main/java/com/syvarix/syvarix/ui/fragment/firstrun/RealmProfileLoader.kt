/*
 * Returns the first BusinessCard stored in the default Realm as Pair(1, card), or Pair(0, null)
 * when none is stored; the input number is ignored.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import io.realm.Realm

object RealmProfileLoader : Function<Int, Pair<Int, BusinessCard?>> {
   override fun apply(it: Int): Pair<Int, BusinessCard?> {
      AppLog.e("API28TestST2"," - getProfileFromRealm - ")
   
      var res: Pair<Int, BusinessCard?>? = null
   
      // use closes this Realm after the block, which is why results are copied out of Realm before
      // being returned.
      Realm.getDefaultInstance().use {
         val bc = it.where(BusinessCard::class.java).findAll()
         if (bc == null) {
            res = Pair(0, null)
         } else {
            val infoList = it.copyFromRealm(bc)
            if (infoList.isNullOrEmpty()) {
               res = Pair(0, null)
            } else {
               // Takes the first element in findAll's result order, which has no explicit sort.
               res = Pair(1, infoList.first())
            }
         }
      }
   
      return res!!
   }
}
