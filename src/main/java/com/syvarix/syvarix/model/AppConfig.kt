package com.syvarix.syvarix.model

import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2

/**
 * The server config under the name some callers use for it.
 */
typealias AppConfig = SubscriptionInfo2
