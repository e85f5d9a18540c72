package com.syvarix.syvarix.billing.country

/**
 * One country of the country list: its display name and its ISO code.
 */
class NamedCode {
    var name: String? = null
    var code: String? = null
}
