package com.syvarix.syvarix.billing.subscription

/**
 * One entry of the key/values list the config carries in the bracket block of its update text.
 */
class KeyValues {
    var key: String? = null
    var values: Array<String?>? = null
}
