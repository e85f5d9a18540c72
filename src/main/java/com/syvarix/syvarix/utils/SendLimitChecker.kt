/*
 * Decides which sending, reporting and auto-reply features may run by combining the subscription
 * config from ConfigUtil, user preferences from PrefHelper, and today's message counts. Each
 * property recomputes its answer on every read, using a default SubscriptionInfo when no config is
 * loaded, so results follow config and preference changes with no caching and no required call
 * order. Most gates pair a licence, trial or test-flag check with a preference toggle, and the
 * limit checks compare a daily count against smsInDay, with a default chosen per property. Every
 * getter catches its own exceptions and returns a fallback after reporting or printing them.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2 as SubscriptionInfo
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyHistoryMsgUtils

object SendLimitChecker {

    /**
     * Returns the object itself, so callers written for a singleton-instance style get the same
     * shared object.
     */
    val instance get() = this
    @JvmName("instanceFun") fun getInstance() = this
    val recipientInfo get() = autoReplyAdState
    @JvmName("recipientInfoFun") fun getRecipientInfo() = autoReplyAdState
    /**
     * Recomputes the full auto-reply state on each call, including reading today's reply count,
     * and keeps only the flag.
     */
    fun isAutoReplyAvailable() = autoReplyAdState.first
    fun isTextMarkEnabled() = hasActiveSubscription
    fun markText(string: String) = appendZeroWidthSpace(string)
    fun isPremium() = isTariffActive
    fun hasActiveSubscription() = hasActiveSubscription
    fun hasExtraOption() = hasExtraOption
    @JvmName("isTariffActiveFun") fun isTariffActive() = isTariffActive
    @JvmName("isWithinCallLimitFun") fun isWithinCallLimit() = isWithinCallLimit
    @JvmName("isSpecialModeAllowedFun") fun isSpecialModeAllowed() = isSpecialModeAllowed
    @JvmName("isMessengerFallbackEnabledFun") fun isMessengerFallbackEnabled() = isMessengerFallbackEnabled
    @JvmName("isSmsEnabledFun") fun isSmsEnabled() = isSmsEnabled
    @JvmName("isWithinIntegrationLimitFun") fun isWithinIntegrationLimit() = isWithinIntegrationLimit
    @JvmName("isMaxTariffFun") fun isMaxTariff() = isMaxTariff
    @JvmName("isIntegrationSendAllowedFun") fun isIntegrationSendAllowed() = isIntegrationSendAllowed
    @JvmName("isFileSendAllowedFun") fun isFileSendAllowed() = isFileSendAllowed
    @JvmName("isAutoSendEnabledFun") fun isAutoSendEnabled() = isAutoSendEnabled
    @JvmName("getHasActiveSubscriptionFun") fun getHasActiveSubscription() = hasActiveSubscription
    @JvmName("getCashBackLimitStateFun") fun getCashBackLimitState() = cashBackLimitState

    // Within the daily limit and without a paid plan: the own text, else the advertisement text.
    val autoReplyAdState: Pair<Boolean, String>
        get() {
            // These are declared outside the try so the catch can return whatever was set before
            // the failure. For example, if reading the advertisement throws after withinLimit
            // became true, the result is (true, "").
            var text = ""
            var withinLimit = false
            return try {
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = config.hasAnyActiveSubscription()
                val trial = config.isTrialEligible
                // Reads the config again rather than using the defaulted copy, so a missing config
                // or a missing smsInDay gives a limit of 5.
                val limit = ConfigUtil.instance.config?.smsInDay ?: 5
                val count = AutoReplyHistoryMsgUtils.instance.countTodayReplies()
                val isPaid = hasAnySub || trial
                // The comparison is inclusive. With a limit of 5, five replies today still count
                // as within the limit and a sixth does not. Paid or trial users always skip this
                // branch.
                if (count <= limit && !isPaid) {
                    withinLimit = true
                    val ownText = config.advertisement?.personalAdv
                    text = if (ownText.isNullOrEmpty()) {
                        config.advertisement?.text ?: ""
                    } else {
                        ownText
                    }
                    Pair(true, text)
                } else {
                    // Paid or trial users get (true, ""). Unpaid users over the limit get (false,
                    // ""). Neither case carries advertisement text.
                    Pair(isPaid, text)
                }
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                Pair(withinLimit, text)
            }
        }

    fun appendZeroWidthSpace(string: String): String = "$string \u200B"

    /**
     * True when the config marks the ten-date test or current trial eligibility. Any exception
     * yields false, so unlicensed callers below are refused.
     */
    fun isConfigFlagSet(config: SubscriptionInfo): Boolean {
        return try {
            config.isTenDateTest || config.isTrialEligibleNow()
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * With a licence, only the messenger auto-send preference decides. Without one, the config
     * flag must also be set. Because result starts false, an exception returns false.
     */
    val isSmsEnabled: Boolean
        get() {
            var result = false
            try {
                val subscribeData = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = subscribeData.hasLicense()
                val isSendAutoWhatsapp = PrefHelper.instance.isAutoTicSendMessenger()
                result = if (hasAnySub) {
                    isSendAutoWhatsapp
                } else {
                    isSendAutoWhatsapp && isConfigFlagSet(subscribeData)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return result
        }

    /**
     * Same licence-or-flag pattern as isSmsEnabled, but it reads the preference for sending via
     * messenger when SMS is not sent.
     */
    val isMessengerFallbackEnabled: Boolean
        get() {
            var result = false
            try {
                val subscribeData = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = subscribeData.hasLicense()
                val isSendSms = PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS)
                result = if (hasAnySub) {
                    isSendSms
                } else {
                    isSendSms && isConfigFlagSet(subscribeData)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return result
        }

    /**
     * Same licence-or-flag pattern, driven by the save-messenger-message preference.
     */
    val isAutoSendEnabled: Boolean
        get() {
            var result = false
            try {
                val subscribeData = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = subscribeData.hasLicense()
                val isSendAuto = PrefHelper.instance.isSaveMsgMessenger()
                result = if (hasAnySub) {
                    isSendAuto
                } else {
                    isSendAuto && isConfigFlagSet(subscribeData)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return result
        }

    /**
     * A licence alone is enough, and otherwise the config flag decides. Unlike the gates above,
     * the preference read here does not affect the result.
     */
    val isTariffActive: Boolean
        get() {
            var result = false
            try {
                val subscribeData = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = subscribeData.hasLicense()
                PrefHelper.instance.isAutoTicSendMessenger()
                result = if (hasAnySub) {
                    true
                } else {
                    isConfigFlagSet(subscribeData)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return result
        }

    /**
     * Requires both the broad subscription check and the API report preference. A missing
     * preference therefore blocks reporting.
     */
    val isApiReportEnabled: Boolean
        get() = hasActiveSubscription && PrefHelper.instance.getBoolean(
            PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL,
        )

    val isSendReportEnabled: Boolean
        get() = hasActiveSubscription && PrefHelper.instance.getBoolean(
            PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_SMSSENDDED,
        )

    /**
     * The broad subscription check skips counting entirely. Otherwise today's messenger count is
     * compared with smsInDay, defaulting to 2.
     */
    val isWithinCallLimit: Boolean
        get() {
            var result = false
            return try {
                if (hasActiveSubscription) {
                    result = true
                    AppLog.logger.info(
                        "MessageHistory",
                        " - тариф бизнес плюс - ",
                    )
                    true
                } else {
                    val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                    val limitDay = config.smsInDay ?: 2
                    val today = MessagesUtil.instance.countTodayMessengerMessages()
                    AppLog.logger.info(
                        "MessageHistory",
                        " - today send CALL count = $today - limit = $limitDay",
                    )
                    // A strict comparison. With a limit of 2, counts of 0, 1 and 2 pass and 3
                    // fails.
                    if (today > limitDay) {
                        AppLog.logger.info(
                            "MessageHistory",
                            " - CALL Лимит превышен = $today - limit = $limitDay",
                        )
                        false
                    } else {
                        result = true
                        AppLog.logger.info(
                            "MessageHistory",
                            " - CALL Лимит не превышен = $today - limit = $limitDay",
                        )
                        true
                    }
                }
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                // Result is true only when the failure came after it was set in the subscription
                // or under-limit branch, such as inside logging. Otherwise it is false.
                result
            }
        }

    // Only the active-tariff path reports true; otherwise the flag stays false.
    val cashBackLimitState: Pair<Boolean, String?>
        get() {
            var result = false
            var rek: String? = null
            return try {
                if (isTariffActive) {
                    result = true
                    AppLog.logger.info(
                        "MessageHistory",
                        " - тариф максимальный - ",
                    )
                    Pair(true, null)
                } else {
                    val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                    val limitDay = config.smsInDay ?: 2
                    // The SMS allowance is three more than the daily setting. With the default of
                    // 2 it becomes 5, and since the check below uses >=, counts 0 through 4 pass.
                    val currentLimit = limitDay + 3
                    val countCashBack = MessagesUtil.instance.countTodaySmsMessages()
                    AppLog.logger.info(
                        "MessageHistory",
                        " - today send cashBack count = $countCashBack - limit = $currentLimit",
                    )
                    if (countCashBack >= currentLimit) {
                        AppLog.logger.info(
                            "MessageHistory",
                            " - Лимит превышен = $countCashBack - limit = $currentLimit",
                        )
                        Pair(false, null)
                    } else {
                        // Under the limit, the second element carries the advertisement text, or
                        // null when that text is missing or empty.
                        val advertisementText = config.advertisement?.text
                        if (advertisementText.isNullOrEmpty()) {
                            AppLog.logger.info(
                                "MessageHistory",
                                " - rek = isNullOrEmpty - ",
                            )
                        } else {
                            rek = advertisementText
                            AppLog.logger.info(
                                "MessageHistory",
                                " - rek = $rek - ",
                            )
                        }
                        AppLog.logger.info(
                            "MessageHistory",
                            " - Лимит не превышен = $countCashBack - limit = $currentLimit",
                        )
                        Pair(false, rek)
                    }
                }
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                Pair(result, rek)
            }
        }

    /**
     * isTariffActive already catches its own exceptions, so this returns the same value.
     */
    val isMaxTariff: Boolean
        get() {
            return try {
                isTariffActive
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                false
            }
        }

    /**
     * Allowed for a business licence, trial eligibility, either date-test flag, or a plain
     * licence, combined with the integration preference. That preference counts as true when it
     * has never been stored.
     */
    val isIntegrationSendAllowed: Boolean
        get() {
            var hasSub = false
            return try {
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = config.hasBusinessLicense() || config.isTrialEligible || config.isElevenDateTest || config.isTenDateTest
                hasSub = hasAnySub || config.hasLicense()
                hasSub && PrefHelper.instance.getBooleanDefaultTrue(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION)
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                // After a failure, the subscription result computed before the preference read is
                // returned without the preference applied.
                hasSub
            }
        }

    /**
     * Mirrors isWithinCallLimit, but counts today's type-I messages. The strict comparison with a
     * default limit of 2 lets counts up to 2 pass.
     */
    val isWithinIntegrationLimit: Boolean
        get() {
            var result = false
            return try {
                if (hasActiveSubscription) {
                    result = true
                    AppLog.logger.info(
                        "MessageHistory",
                        " - тариф бизнес плюс - ",
                    )
                    true
                } else {
                    val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                    val limitDay = config.smsInDay ?: 2
                    val today = MessagesUtil.instance.countTodayMessagesOfTypeI()
                    AppLog.logger.info(
                        "MessageHistory",
                        " - today send integration count = $today - limit = $limitDay",
                    )
                    if (today > limitDay) {
                        AppLog.logger.info(
                            "MessageHistory",
                            " - Лимит превышен = $today - limit = $limitDay",
                        )
                        false
                    } else {
                        result = true
                        AppLog.logger.info(
                            "MessageHistory",
                            " - Лимит не превышен = $today - limit = $limitDay",
                        )
                        true
                    }
                }
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                result
            }
        }

    val isAmoChatEnabled: Boolean
        get() {
            // This preference read sits outside the try, so an exception here reaches the caller
            // instead of being reported.
            val isAmoChatState = PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)
            return try {
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = config.hasBusinessLicense() || config.isTrialEligible || config.isElevenDateTest || config.isTenDateTest
                // Both the stored chat state and the broad subscription check must hold.
                isAmoChatState && (hasAnySub || config.hasLicense())
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                false
            }
        }

    val isSpecialModeAllowed: Boolean
        get() {
            return try {
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                // Requires the config to be enabled and trial-eligible.
                config.isEnabled && config.isTrialEligible
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                true
            }
        }

    /**
     * The broad subscription check combined with the messenger auto-send preference.
     */
    val isUserNotificationEnabled: Boolean
        get() {
            return try {
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = config.hasBusinessLicense() || config.isTrialEligible || config.isElevenDateTest || config.isTenDateTest
                (hasAnySub || config.hasLicense()) && PrefHelper.instance.isAutoTicSendMessenger()
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                false
            }
        }

    /**
     * The broadest subscription test. It passes for a business licence, trial eligibility, either
     * date-test flag, or any licence, and several gates above build on it.
     */
    val hasActiveSubscription: Boolean
        get() {
            return try {
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = config.hasBusinessLicense() || config.isTrialEligible || config.isElevenDateTest || config.isTenDateTest
                hasAnySub || config.hasLicense()
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                false
            }
        }

    /**
     * Narrower than hasActiveSubscription. It ignores the business licence and the eleven-date
     * test flag, accepting only trial eligibility, the ten-date test, or a licence.
     */
    val hasSubscriptionOrService: Boolean
        get() {
            return try {
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = config.isTrialEligible || config.isTenDateTest
                hasAnySub || config.hasLicense()
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                false
            }
        }

    /**
     * Simply reports the config's no-test-period state. Failures give false.
     */
    val hasExtraOption: Boolean
        get() {
            return try {
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                config.hasNoTestPeriod()
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                false
            }
        }

    val isFileSendAllowed: Boolean
        get() {
            return try {
                // The limit defaults to 5 when the config or smsInDay is missing.
                val limit = ConfigUtil.instance.config?.smsInDay ?: 5
                val config = ConfigUtil.instance.config ?: SubscriptionInfo()
                val hasAnySub = config.hasAnyActiveSubscription()
                val trial = config.isTrialEligible
                // A missing stored count is treated as 0, so a fresh install passes.
                val count = PrefHelper.instance.getInteger(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FILE) ?: 0
                // Any one condition is enough. For example, with a limit of 5 and a stored count
                // of 7, sending is still allowed for trial-eligible users or those with an active
                // subscription.
                count <= limit || trial || hasAnySub
            } catch (e: Exception) {
                ErrorReporter.report("TestedDDD", e)
                false
            }
        }
}
