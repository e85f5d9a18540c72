/*
 * Checks whether the country in a subscription config matches a stored setting, logging each step
 * under one tag. The comparison runs only when the config's country name is non-empty. It checks
 * the given code against the country name in the stored base config. The outcome is only logged,
 * not returned, and any exception is caught and logged as well.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog

class CountyChecker {

    fun checkCounty(config: SubscriptionInfo2, code: String) {
        AppLog.logger.info("TestErrorNew"," - goCheckCounty - code = $code - ")
        try {
            // This flag and v2 are fixed at false and serve only the log lines.
            val bConfigIsNull = false
            AppLog.logger.info("TestErrorNew"," - configIsNull = $bConfigIsNull - ")
            val country = config.country
            val bCountryIsNull = country == null
            AppLog.logger.info("TestErrorNew"," - bCountryIsNull = $bCountryIsNull - ")
            val sCountryName = country?.name
            AppLog.logger.info("TestErrorNew"," - country_code = ${country?.countryCode} - ")
            // True when the subscription config has no country, or a null or empty name; this
            // skips the comparison.
            val bCountyName = sCountryName == null || sCountryName.isEmpty()
            AppLog.logger.info("TestErrorNew"," - bCountyName = $bCountyName - sCountryName = $sCountryName - ")
            val v2 = false
            AppLog.logger.info("TestErrorNew"," - 3 - v2 = $v2 - ")
            var value = false
            if (!bCountyName) {
                // This local config shadows the parameter, so from here on it means the stored
                // base config.
                val config = PrefHelper.getInstance().baseConfig
                val vv = config?.country?.name ?: ""
                // Exact, case-sensitive equality; a missing stored name falls back to the default
                // on the line above.
                value = code == vv
            }
            AppLog.logger.info("TestErrorNew"," - 4 - v2 = $value - ")
        } catch (ex: Exception) {
            AppLog.logger.info("TestErrorNew"," - 5 error = ${ex.message} - ")
        }
    }

}
