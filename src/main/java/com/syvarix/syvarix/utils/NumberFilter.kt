package com.syvarix.syvarix.utils

/**
 * The number check of a CRM push: only numbers with one of the country's mobile prefixes pass.
 */
class NumberFilter {
    fun isAllowed(number: String): Boolean = PrefixUtil.instance.isMobile(number)
}
