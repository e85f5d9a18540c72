/*
 * First-run screen. The country button opens CountriesFragment. The next button marks first run as
 * done, then shows RecommendationFragment or launches MainActivity, and in both cases starts
 * loading the profile. onResume reads the saved country code from PrefHelper to label the country
 * button and to enable the next button. Loading reads Realm first and the server second, and takes
 * the first non-null card. A 404 or an unknown host leads to createProfile, which posts the shared
 * prof card with its text fields blanked.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.country.CountriesFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_first_run.view.*
import org.jetbrains.anko.startActivity

class IntroFragment : Fragment() {
   
   companion object {
      private val TAG = "IntroFragment"
      
      fun getTag(): String = TAG
   }
   
   /**
    * Card reused by createProfile. emptyProfile blanks its text fields in place, so any other
    * fields keep their earlier values.
    */
   private var prof = BusinessCard()
   
   override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
   ): View? {
      val result = inflater.inflate(R.layout.fragment_first_run, container, false)
      // Disabled until a country is chosen. onResume enables it only when a country code is saved.
      result?.nextButton?.isEnabled = false
      
      FirstRunSettingsFragment()
      
      result?.countryButton?.setOnClickListener(object : View.OnClickListener {
         override fun onClick(v: View?) {
   
            // Enabled on click, before any country is picked. When this fragment resumes, onResume
            // sets the state again from prefs.
            result.nextButton?.isEnabled = true
            result.nextButton?.setBackgroundColor(Color.parseColor("#175FB9"))
            
            fragmentManager?.apply {
      
               val addIntroFragment = CountriesFragment.newInstance(null)
      
               // Added to the back stack so Back returns here, and onResume then refreshes the
               // button label.
               beginTransaction()?.apply {
                  replace(R.id.empty_container, addIntroFragment)
                  addToBackStack(CountriesFragment.getTag())
            
                  commit()
               }
            }
         }
      })
      
      result?.nextButton?.setOnClickListener(object : View.OnClickListener {
         override fun onClick(v: View?) {
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.FIRST_RUN, true) // the next start goes to MainActivity
            // Countries of the list that match the country of the saved config
            val recommendationCountryList = mutableListOf("RU", "UA", "KZ", "BY").filter {
               // Defaults to false, so any exception below leaves the code out. The codes are
               // distinct and are matched against one name, so the list gets at most one entry.
               var v2 = false
               try {
                  AppLog.e("TestErrorNew"," - 1 - ")
                  
                  var cfg = PrefHelper.getInstance().getBaseConfig()
                  
                  AppLog.e("TestErrorNew"," - configIsNull = ${cfg == null} - ")
                  
                  var country = cfg?.country
                  
                  AppLog.e("TestErrorNew"," - bCountryIsNull = ${country == null} - ")
                  
                  var bCountyName = country?.name
                  
                  AppLog.e("TestErrorNew"," - bCountyName = ${bCountyName.isNullOrEmpty()}  - ")
      
                  var v1 = bCountyName.isNullOrEmpty()
                  
                  AppLog.e("TestErrorNew"," - 3 - v2 = ${v2} - ")
                  
                  if (v1) {
                     v2 = false
                  } else {
                     // Compares with the name read fresh from the config. For example, a saved
                     // name "UA" keeps only "UA"; any other name keeps none.
                     v2 = it == PrefHelper.getInstance().getBaseConfig()?.country?.name ?: ""
                  }
      
                  AppLog.e("TestErrorNew"," - 4 - v2 = ${v2} - ")
      
               } catch (e: Exception) {
                  // The error is only logged; v2 stays false for this code.
                  AppLog.e("TestErrorNew"," - 5 error = ${e.message} - ")
               }
               v2
            }
            
            // A match shows the recommendation screen; no match goes straight to MainActivity.
            if ((recommendationCountryList ?: emptyList()).size > 0) {
               fragmentManager?.apply {
                  beginTransaction()?.apply {
                     val recommendationFragment = RecommendationFragment()
                     // The tag passed here is the same string used for the back-stack entry.
                     replace(R.id.empty_container, recommendationFragment, RecommendationFragment.getTag())
                     addToBackStack(RecommendationFragment.getTag())
                     commit()
                  }
               }
            } else {
               // The first-run activity is finished after launching, so Back does not return to
               // it.
               activity?.let {
                  it.startActivity<MainActivity>()
               }
               activity?.finish()
            }
            // Runs on both paths, after navigation has been requested; its work is on the io
            // scheduler, not tied to the screen shown.
            loadProfile()
         }
      })
      return result
   }
   
   override fun onResume() {
      super.onResume()
      
      view
            ?.countryButton
            ?.let {
               // A null code means no country saved yet. Otherwise Locale("", code).displayName
               // gives the country in the device language, e.g. "DE" gives "Germany" on an English
               // device.
               val countryCode = PrefHelper.getInstance().getString2(PrefHelper.Key.COUNTRIES)
               val countryName = countryCode?.let { Locale("", it).displayName } ?: getString(R.string.select_country)
               it.text = countryName
            }
      
      view?.nextButton?.run {
         // This overrides the enabling done by the country click: enabled exactly when a code is
         // stored.
         isEnabled = PrefHelper.getInstance().getString2(PrefHelper.Key.COUNTRIES) != null
      }
      
      
      // The colour is only set when enabled; a disabled button keeps its current background.
      if (view?.nextButton?.isEnabled as Boolean) {
         view?.nextButton?.setBackgroundColor(Color.parseColor("#175FB9"))
      }
   }
   
   override fun onDestroyView() {
      super.onDestroyView()
   }
   
   
   
   
   /**
    * Sets six text fields of prof to empty and returns the same object, not a copy.
    */
   private fun emptyProfile(): BusinessCard {
      prof.company = ""
      prof.description = ""
      prof.phone = ""
      prof.site = ""
      prof.whatsapp = ""
      prof.viber = ""
   
      return prof
   }
   
   private fun fetchRemoteProfile(): Single<Pair<Int, BusinessCard?>> {
      AppLog.e("API28TestST2"," - getProfileFromServ - ")
      // The "s" only triggers the chain; RemoteProfileFetcher ignores it. firstOrError turns the
      // stream into a Single.
      return Observable
            .just("s")
            .flatMapSingle(RemoteProfileFetcher)
            .firstOrError()
   }
   
   private fun loadLocalProfile(): Observable<Pair<Int, BusinessCard?>> {
      // The 1 is ignored by RealmProfileLoader; the Realm read runs on whatever thread subscribes.
      return Observable.just(1)
            .map(RealmProfileLoader)
   }
   
   /**
    * The request runs on io and the result is delivered on the main thread. The try only catches
    * errors raised while building the chain; request errors go to CreateProfileErrorHandler.
    */
   fun createProfile() {
      try {
         AppLog.e("API28TestST2"," - create profile start -")
         prof = emptyProfile()
         Observable
               .just(prof)
               .flatMap(CreateProfileMapper)
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(ProfileCreatedLogger, CreateProfileErrorHandler)
      } catch (ex: Exception) {
         AppLog.e("API28TestST2"," - create profile err = ${ex.message} - ")
         AppLog.e("CountriesPresenter", "Профиль УЖЕ создан = $ex")
      }
   }
   
   /**
    * concat subscribes to the server Single only if the local result fails the filter. A stored
    * card gives Pair(1, card), and the server is never called. An empty Realm gives Pair(0, null),
    * which is filtered out, so the fetch runs. If both are null, firstOrError emits
    * NoSuchElementException, which reaches the else branch below.
    */
   fun loadProfile() {
      try {
         AppLog.e("API28TestST2"," - load profile introfrg start -")
         
         // The local profile is tried first, then the server's; the first one that exists is taken
         Single.concat(
               loadLocalProfile().firstOrError(),
               fetchRemoteProfile()
         )
               .filter(ProfileLoadedFilter)
               .firstOrError()
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(
                     ProfileLoadConsumer,
                     object : Consumer<Throwable> {
                        override fun accept(error: Throwable) {
                           AppLog.e("API28TestST2"," - load profile introfrg error - ${error.message} - ")
                           
                           if (error is HttpException) {
                              // Only 404 starts profile creation; other HTTP codes are just logged
                              // above.
                              if (error.code() == 404) createProfile()
                           } else if (error is UnknownHostException) {
                              // With no host reachable, creation is still attempted, and the flag
                              // records the server error in prefs.
                              createProfile()
                              PrefHelper.getInstance().setProfileSaveServerError(true)
                           } else {
                              error.printStackTrace()
                              ErrorReporter.report("ProfileContract.loadProfile", error)
                           }
                        }
                     })
      } catch (ex: Exception) {
         // Reached only by exceptions thrown while building the chain, not by stream errors.
         AppLog.e("API28TestST2"," - load profile introfrg - err = ${ex.message} - ")
         ex.printStackTrace()
      }
   }
}
