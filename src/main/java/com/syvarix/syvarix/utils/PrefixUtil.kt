/*
 * Phone number helpers driven by the country in ConfigUtil's config. They check numbers against
 * the country's regex prefixes, convert between inner-code and country-code forms, and log numbers
 * that fail the check. The variants taking a CountryInfo fall back to the config when it is null.
 * Without a country the check returns false and the formatters only strip dashes, spaces and
 * parentheses.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.data.model.country.CountryInfo
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import java.util.Locale
import org.jetbrains.anko.longToast

class PrefixUtil {
	private object PrefixUtilInstanceHolder {val instance = PrefixUtil()}

	companion object {
		/**
		 * One lazily created instance; instance, instanceLazy and both getter functions all return
		 * it.
		 */
		private val instanceLazyRef : Lazy<PrefixUtil> = lazy{PrefixUtilInstanceHolder.instance}
		val instance: PrefixUtil get() = instanceLazyRef.value
		val instanceLazy: PrefixUtil get() = instance
		/**
		 * JvmName keeps these functions from clashing with the JVM getters getInstance and
		 * getInstanceLazy that the properties above already generate.
		 */
		@JvmName("instanceFun") fun getInstance() = instance
		@JvmName("instanceLazyFun") fun getInstanceLazy() = instance
		private const val TAG = "PrefixUtil"
	}
	fun getPrefix(): String {
		val country = ConfigUtil.instance.config?.country
		return country?.countryCode ?: ""
	}
	fun isMobile(number: String?): Boolean {
		var isMobile: Boolean = false
		val country = ConfigUtil.instance.config?.country
		country?.prefixes?.forEach({
			// Regex.matches needs the whole number to fit a prefix pattern; one matching pattern
			// is enough, and a null number never matches.
			if ((number != null) && Regex(it).matches(number)) {
				isMobile = true
			}
		})
		AppLog.logger.info(TAG, "Number ${number}, is mobile = ${isMobile}")
		return isMobile
	}


	fun isMobileWithConfig(number: String?, countryInfo: CountryInfo?): Boolean {
		var isMobile = false
		var country = countryInfo
		if (countryInfo == null) {
		    country = ConfigUtil.instance.config?.country
		}
		country?.prefixes?.forEach({
			if ((number != null) && Regex(it).matches(number)) {
				isMobile = true
			}
		})
		AppLog.logger.info(TAG, "Number ${number}, is mobile = ${isMobile}")
		return isMobile
	}


	fun checkMobileAndLog(call: JournalCallEntry, context: Context?, showPrompt: Boolean): Boolean {
		// The stored country code, "RU" when unset, only feeds Locale("", code).displayName, the
		// country name shown in the toast and event text.
		val code = PrefHelper.instance.getString2(PrefHelper.Key.COUNTRIES) ?: "RU"
		val result = isMobile(call.sender)
		if (!result && PrefHelper.instance.isHelpToastEnabled() && showPrompt && context != null){
			val stringForToast: String = context.resources.getString(R.string.error_send_ismobile, call.sender, Locale("", code).displayName)
			context.longToast(stringForToast)
		}
		// The event is logged for every failed check, even when showPrompt is false; with a null
		// context its description is empty.
		if (!result){
			var resourceName = ""
			if (context != null){
			    resourceName = context.resources?.getString(R.string.event_error_send_ismobile, Locale("", code).displayName) ?: ""
			}
			EventLogger.instance.logEvent(call.subtitle, EventLogger.statusNone, resourceName)
		}
		return result
	}

	fun phoneNumWithPrefix(number: String?, countryInfo: CountryInfo?) = isMobileWithConfig(number, countryInfo)
	fun cleanPrefix(number: String, countryInfo: CountryInfo?) = normalizeNumberWith(number, countryInfo)
	fun isPhoneNumber(number: String?) = isMobile(number)
	fun cleanNumber(number: String) = removeFormatting(number)

	fun removeFormatting(number: String): String {
		var n: String = number.replace("-", "")
		n = n.replace(" ", "")
		n = n.replace(")", "")
		n = n.replace("(", "")
		return n
	}


	fun normalizeNumber(number: String): String {
		val country = ConfigUtil.instance.config?.country
		var n = number.replace("-", "")
		n = n.replace(" ", "")
		n = n.replace(")", "")
		n = n.replace("(", "")
		if (country != null) {
			// The "*"+innerCode swap must run before the remaining stars turn into "+". E.g. with
			// innerCode "8" and countryCode "+7", "8 (912) 345-67-89" becomes "89123456789", then
			// loses one leading character and gets the code prepended: "+79123456789".
			n = n.replace("*${country.innerCode}", "${country.countryCode}")
			n = n.replace("*","+")
			if (n.startsWith("${country.innerCode}"))
			{
				n = n.substring(1)
				n = country.countryCode + n
			}
		}

		return n
	}


	fun normalizeNumberWith(number: String, countryInfo: CountryInfo?): String {
		var country = countryInfo
		if (countryInfo == null) {
			country = ConfigUtil.instance.config?.country
		}
		var n = number.replace("-", "")
		n = n.replace(" ", "")
		n = n.replace(")", "")
		n = n.replace("(", "")
		if (country != null) {
			n = n.replace("*${country.innerCode}", "${country.countryCode}")
			n = n.replace("*","+")
			if (n.startsWith("${country.innerCode}"))
			{
				n = n.substring(1)
				n = country.countryCode + n
			}
		}

		return n
	}


	fun toLocalFormat(number: String): String {
		val country = ConfigUtil.instance.config?.country
		var n = number.replace("-", "")
		n = n.replace(" ", "")
		n = n.replace(")", "")
		n = n.replace("(", "")
		if (country != null) {
			val countryCode: String? = country.countryCode
			n = n.replace("*${countryCode}", "${country.innerCode}")
			n = n.replace("*","+")
			val code = countryCode?.replace("+", "")
			// The full code with "+" is tried before its bare digits; with countryCode "+7" and
			// innerCode "8", both "+79123456789" and "79123456789" become "89123456789".
			if (n.startsWith("${country.countryCode}"))
			{
				val length = country.countryCode?.length ?: 1
				n = n.substring(length)
				n = country.innerCode + n
			} else {
				if (n.startsWith("${code}")){
					val length = code?.length ?: 1
					n = n.substring(length)
					n = country.innerCode + n
				}
			}
		}

		return n
	}

	fun addPlusPrefix(number: String): String {
		val country = ConfigUtil.instance.config?.country
		var n = number.replace("-", "")
		n = n.replace(" ", "")
		n = n.replace(")", "")
		n = n.replace("(", "")
		if (country != null) {
			val countryCode: String? = country.countryCode
			// Adds "+" only when the number starts with the code's digits, e.g. "79123456789"
			// becomes "+79123456789"; a number already starting with "+" keeps only the stripped
			// formatting.
			if (n.startsWith("${countryCode?.replace("+", "")}"))
			{
				n = "+${n}"
			}
		}
		return n
	}

}
