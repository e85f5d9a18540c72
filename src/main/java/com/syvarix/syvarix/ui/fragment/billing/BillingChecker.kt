/*
 * Works out which Google Play purchase or subscription gives the user's license, stores or clears
 * it locally, reports it to the server, and supplies product listings for the three plan types.
 * refreshPurchases runs checkPurchases, which asks the billing processor about every hard-coded
 * SKU and then every tariff from BillingConfig, turning each hit into a Tariff through addLicense
 * and isLicenseActive. The active candidates are narrowed to the one with the highest cost, and
 * that transaction goes to processLicense. licensesBySku is the state they share: processLicense
 * reads each purchase's period from it, so it only finds one after checkPurchases has filled the
 * map. getSkuDetails is separate and chooses between config-driven and fixed SKU lists.
 */
package com.syvarix.syvarix.ui.fragment.billing

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.syvarix.syvarix.billing.subscription.GoogleSubscription
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.LicenseChecker
import io.reactivex.functions.Consumer
import io.realm.Realm
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * A null billingProcessor is allowed; every billing call goes through ?., so with null no
 * purchases are found and listings come back empty.
 */
class BillingChecker(private val billingProcessor: BillingProcessor?) {

    private val logTag = "BillingInitializer"

    /**
     * Read-only getters over the private SKU constants for other classes; SKU_HALF_YEAR has no
     * getter.
     */
    companion object SkuIds {
        /**
         * Returns the companion object itself, so callers can hold the whole set as one value.
         */
        val skuIds: SkuIds get() = this
        val skuMonthPurchase get() = SKU_MONTH_PURCHASE
        val skuHalfYearPurchase get() = SKU_HALF_YEAR_PURCHASE
        val skuUnlimited get() = SKU_UNLIMITED
        val skuUnlimitedDiscount get() = SKU_UNLIMITED_DISCOUNT
        val skuUnlimitedPurchase get() = SKU_UNLIMITED_PURCHASE
        val skuOneYearPurchase get() = SKU_ONE_YEAR_PURCHASE
        val skuMonthBusiness2 get() = SKU_MONTH_BUSINESS2
        val skuQuarterBusiness2 get() = SKU_QUARTER_BUSINESS2
        val skuQuarterBusiness3 get() = SKU_QUARTER_BUSINESS3
        val skuYearBusiness2 get() = SKU_YEAR_BUSINESS2
        val skuYearBusiness3 get() = SKU_YEAR_BUSINESS3
        val skuDiscount get() = SKU_DISCOUNT
        val skuMonthSubMaximum2 get() = SKU_MONTH_SUB_MAXIMUM2
        val skuQuarterSubMaximum2 get() = SKU_QUARTER_SUB_MAXIMUM2
        val skuQuarterSubMaximum3 get() = SKU_QUARTER_SUB_MAXIMUM3
        val skuYearSubMaximum2 get() = SKU_YEAR_SUB_MAXIMUM2
        val skuYearSubMaximum3 get() = SKU_YEAR_SUB_MAXIMUM3
        val skuMonth get() = SKU_MONTH
        val skuMonth99 get() = SKU_MONTH_99
        val skuMonthSubMaximum get() = SKU_MONTH_SUB_MAXIMUM
        val skuHalfYearSubMaximum get() = SKU_HALF_YEAR_SUB_MAXIMUM
        val skuMonthBusiness get() = SKU_MONTH_BUSINESS
        val skuYear get() = SKU_YEAR
        val skuYearSubMaximum get() = SKU_YEAR_SUB_MAXIMUM

        private const val SKU_MONTH = "com.syvarix.onemonth"
        private const val SKU_MONTH_99 = "com.syvarix.onemonth_99"
        private const val SKU_HALF_YEAR = "com.syvarix.sixmonth"
        private const val SKU_YEAR = "com.syvarix.oneyear"
        private const val SKU_DISCOUNT = "com.syvarix.discount"

        private const val SKU_MONTH_BUSINESS = "com.syvarix.onemonth_business"

        private const val SKU_MONTH_SUB_MAXIMUM = "com.syvarix.onemonth_sub_maximum"
        private const val SKU_HALF_YEAR_SUB_MAXIMUM = "com.syvarix.sixmonth_sub_maximum"
        private const val SKU_YEAR_SUB_MAXIMUM = "com.syvarix.oneyear_sub_maximum"

        private const val SKU_MONTH_SUB_MAXIMUM2 = "com.syvarix.1month_sub_maximum2"
        private const val SKU_QUARTER_SUB_MAXIMUM2 = "com.syvarix.3month_sub_maximum2"
        private const val SKU_YEAR_SUB_MAXIMUM2 = "com.syvarix.12month_sub_maximum2"

        private const val SKU_MONTH_BUSINESS2 = "com.syvarix.1month_business2"
        private const val SKU_QUARTER_BUSINESS2 = "com.syvarix.3month_business2"
        private const val SKU_YEAR_BUSINESS2 = "com.syvarix.12month_business2"

        private const val SKU_QUARTER_BUSINESS3 = "com.syvarix.3month_business3"
        private const val SKU_YEAR_BUSINESS3 = "com.syvarix.12month_business3"
        private const val SKU_QUARTER_SUB_MAXIMUM3 = "com.syvarix.3month_sub_maximum3"
        private const val SKU_YEAR_SUB_MAXIMUM3 = "com.syvarix.12month_sub_maximum3"

        private const val SKU_MONTH_PURCHASE = "com.syvarix.onemonth_purchase"
        private const val SKU_HALF_YEAR_PURCHASE = "com.syvarix.sixmonth_purchase"
        private const val SKU_ONE_YEAR_PURCHASE = "com.syvarix.one_year"
        private const val SKU_UNLIMITED = "com.syvarix.unlim"
        private const val SKU_UNLIMITED_PURCHASE = "com.syvarix.unlim_purchase"
        private const val SKU_UNLIMITED_DISCOUNT = "com.syvarix.unlim_discount"
    }

    /**
     * Plan type 0 inputs for diffTariffs in loadSkuDetailsForPlan; despite the name it also holds
     * the half-year, year and discount subscriptions.
     */
    private val monthlySkus = arrayListOf(
        SKU_MONTH,
        SKU_MONTH_99,
        SKU_HALF_YEAR,
        SKU_YEAR,
        SKU_DISCOUNT
    )

    /**
     * One-time purchase SKUs for plan type 0, passed as the second list to diffTariffs.
     */
    private val purchaseSkus = arrayListOf(
        SKU_MONTH_PURCHASE,
        SKU_HALF_YEAR_PURCHASE,
        SKU_ONE_YEAR_PURCHASE,
        SKU_UNLIMITED,
        SKU_UNLIMITED_PURCHASE,
        SKU_UNLIMITED_DISCOUNT
    )

    /**
     * Business subscription SKUs for plan type 1, paired with businessRestoredSkus in diffTariffs.
     */
    private val businessSkus: ArrayList<String> = arrayListOf(
        SKU_MONTH_BUSINESS,
        SKU_MONTH_BUSINESS2,
        SKU_QUARTER_BUSINESS2,
        SKU_YEAR_BUSINESS2,
        SKU_QUARTER_BUSINESS3,
        SKU_YEAR_BUSINESS3
    )
    /**
     * Starts empty; it is passed to diffTariffs as the plan type 1 counterpart of purchaseSkus.
     */
    private val businessRestoredSkus = ArrayList<String>()

    /**
     * Sub-maximum subscription SKUs for plan type 2, paired with subMaximumRestoredSkus.
     */
    private val subMaximumSkus: ArrayList<String> = arrayListOf(
        SKU_MONTH_SUB_MAXIMUM,
        SKU_HALF_YEAR_SUB_MAXIMUM,
        SKU_YEAR_SUB_MAXIMUM,
        SKU_MONTH_SUB_MAXIMUM2,
        SKU_QUARTER_SUB_MAXIMUM2,
        SKU_YEAR_SUB_MAXIMUM2,
        SKU_QUARTER_SUB_MAXIMUM3,
        SKU_YEAR_SUB_MAXIMUM3
    )
    /**
     * Starts empty; passed to diffTariffs for plan type 2.
     */
    private val subMaximumRestoredSkus = ArrayList<String>()

    /**
     * Every tariff found in the latest check, whether active or expired, keyed by its tariff
     * string; a later entry with the same key replaces the earlier one. processLicense reads it by
     * product id.
     */
    private val licensesBySku: MutableMap<String, Tariff> =
        mutableMapOf()

    /**
     * Builds a Tariff from one transaction and adds it to activePurchases if still valid. type 0
     * marks a one-time purchase and 1 a subscription; level is 0, 1 or 2 at the call sites below;
     * month is the license length in months, with 999 used for the unlimited purchases.
     */
    private fun addLicense(
        transactionDetails: TransactionDetails,
        type: Int,
        level: Int,
        month: Int,
        activePurchases: ArrayList<Pair<Tariff, TransactionDetails?>>
    ) {
        // The product id, the month count as text and the type and level are passed in this order;
        // processLicense later parses the month text back with toInt.
        val license = Tariff(
            transactionDetails.purchaseInfo.purchaseData.productId,
            month.toString(),
            type,
            level
        )

        // Only one-time purchases are checked for expiry here, since nothing renews them;
        // subscriptions are added as found. Example: a six-month purchase made on 10 March stays
        // active until 10 September.
        if (type == 0) {
            if (isLicenseActive(transactionDetails, month))
                activePurchases.add(Pair(license, transactionDetails))
            else
                AppLog.logger.info("TestBilling", " - была покупка бизнеса на 1 месяц - устарела - ")
        } else
            activePurchases.add(Pair(license, transactionDetails))

        // Recorded even when the license is expired, so the map also lists stale tariffs.
        licensesBySku[license.tariff] = license
    }

    /**
     * Fetches listings when BillingConfig has active tariffs. For the plan type it hands the
     * built-in subscription and purchase lists plus the config's name lists to diffTariffs; the
     * first list of the result is queried as subscriptions, the second as one-time purchases. A
     * type other than 0, 1 or 2 returns an empty list.
     */
    private fun loadSkuDetailsForPlan(type: Int): List<SkuDetails> {
        val skuDetailsList: MutableList<SkuDetails> = mutableListOf()

        when (type) {
            0 -> {
                val diff = BillingConfig.requireInstance().diffTariffs(
                    monthlySkus,
                    purchaseSkus,
                    BillingConfig.requireInstance().subTariff1Names,
                    BillingConfig.requireInstance().purTariff1Names
                )

                // A null processor or a null result just leaves that half out of the list.
                billingProcessor?.getSubscriptionListingDetails(diff.first)?.let {
                    skuDetailsList.addAll(it)
                }

                billingProcessor?.getPurchaseListingDetails(diff.second)?.let {
                    skuDetailsList.addAll(it)
                }
            }
            1 -> {
                val diff = BillingConfig.requireInstance().diffTariffs(
                    businessSkus,
                    businessRestoredSkus,
                    BillingConfig.requireInstance().subTariff2Names,
                    BillingConfig.requireInstance().purTariff2Names
                )

                billingProcessor?.getSubscriptionListingDetails(diff.first)?.let {
                    skuDetailsList.addAll(it)
                }

                billingProcessor?.getPurchaseListingDetails(diff.second)?.let {
                    skuDetailsList.addAll(it)
                }
            }
            2 -> {
                val diff = BillingConfig.requireInstance().diffTariffs(
                    subMaximumSkus,
                    subMaximumRestoredSkus,
                    BillingConfig.requireInstance().subTariff3Names,
                    BillingConfig.requireInstance().purTariff3Names
                )

                billingProcessor?.getSubscriptionListingDetails(diff.first)?.let {
                    skuDetailsList.addAll(it)
                }

                billingProcessor?.getPurchaseListingDetails(diff.second)?.let {
                    skuDetailsList.addAll(it)
                }
            }
        }

        return skuDetailsList
    }

    /**
     * Fallback listings used when the config has no active tariffs: two fixed SKUs per plan type,
     * one-time purchases for type 0 and subscriptions for types 1 and 2. Any other type returns an
     * empty list.
     */
    private fun loadDefaultSkuDetails(type: Int): List<SkuDetails> {
        val skuDetailsList: MutableList<SkuDetails> = mutableListOf()

        when (type) {
            0 -> {
                val skuList = arrayListOf(
                    SKU_ONE_YEAR_PURCHASE,
                    SKU_HALF_YEAR_PURCHASE
                )

                billingProcessor?.getPurchaseListingDetails(skuList)?.let {
                    skuDetailsList.addAll(it)
                }
            }
            1 -> {
                val skuList = arrayListOf(
                    SKU_QUARTER_BUSINESS3,
                    SKU_YEAR_BUSINESS3
                )

                billingProcessor?.getSubscriptionListingDetails(skuList)?.let {
                    skuDetailsList.addAll(it)
                }
            }
            2 -> {
                val skuList = arrayListOf(
                    SKU_QUARTER_SUB_MAXIMUM3,
                    SKU_YEAR_SUB_MAXIMUM3
                )

                billingProcessor?.getSubscriptionListingDetails(skuList)?.let {
                    skuDetailsList.addAll(it)
                }
            }
        }

        return skuDetailsList
    }

    /**
     * Recomputes the user's best license from scratch and hands it to processLicense. The
     * hard-coded SKUs are queried first, then config tariffs, all adding to one activePurchases
     * list; with no hits processLicense receives null and the stored subscription is cleared.
     */
    private fun checkPurchases() {
        // Reused for every lookup, and at the end set to the chosen transaction.
        var transactionDetails: TransactionDetails?

        billingProcessor?.release()

        // Candidate licenses with their transactions; the order of the checks below sets which one
        // wins when costs tie.
        val activePurchases: ArrayList<Pair<Tariff, TransactionDetails?>> =
            arrayListOf()

        // Receives every transaction found; nothing in this method reads it afterwards.
        val usedTransactions = ArrayList<TransactionDetails>()

        //***************** month ********************************************
        // на месяц ПОДПИСКА безлим
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_MONTH)
        // Basic subscriptions are added as type 1, level 0; the month count (1 or 12) only sets
        // the stored period.
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 0, 1, activePurchases)
        }
        //на год ПОДПИСКА безлим
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_YEAR)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 0, 12, activePurchases)
        }
        // на год ПОДПИСКА безлим - со скидкой
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_DISCOUNT)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 0, 12, activePurchases)
        }
        // SKU_MONTH_99 ПОДПИСКА на месяц
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_MONTH_99)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 0, 1, activePurchases)
        }

        //***************** purchase ********************************************
        //покупка навсегда #SKU_UNLIMITED
        transactionDetails = billingProcessor?.getPurchaseTransactionDetails(SKU_UNLIMITED)
        // The three unlimited purchases use 999 months, so isLicenseActive treats them as valid
        // for about 83 years, and processLicense skips its expiry check for them.
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 0, 0, 999, activePurchases)
        }
        //покупка навсегда #SKU_UNLIMITED_PURCHASE
        transactionDetails = billingProcessor?.getPurchaseTransactionDetails(SKU_UNLIMITED_PURCHASE)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 0, 0, 999, activePurchases)
        }
        // SKU_UNLIMITED_DISCOUNT - со скидкой
        transactionDetails = billingProcessor?.getPurchaseTransactionDetails(SKU_UNLIMITED_DISCOUNT)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 0, 0, 999, activePurchases)
        }

        //на месяц ПОКУПКА
        transactionDetails = billingProcessor?.getPurchaseTransactionDetails(SKU_MONTH_PURCHASE)
        // Timed one-time purchases; addLicense drops them from the active list once purchase time
        // plus 1, 6 or 12 months has passed.
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 0, 0, 1, activePurchases)
        }
        //на пол года ПОКУПКА
        transactionDetails = billingProcessor?.getPurchaseTransactionDetails(SKU_HALF_YEAR_PURCHASE)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 0, 0, 6, activePurchases)
        }
        //на год ПОКУПКА
        transactionDetails = billingProcessor?.getPurchaseTransactionDetails(SKU_ONE_YEAR_PURCHASE)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 0, 0, 12, activePurchases)
        }

        //***************** ПОДПИСКИ ************************************
        //на месяц БИЗНЕСА - полный
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_MONTH_SUB_MAXIMUM)
        // Sub-maximum subscriptions carry level 2; the business ones further down carry level 1.
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 2, 1, activePurchases)
        }
        //на пол года БИЗНЕСА - полный
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_HALF_YEAR_SUB_MAXIMUM)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 2, 6, activePurchases)
        }
        //на год БИЗНЕСА - полный
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_YEAR_SUB_MAXIMUM)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 2, 12, activePurchases)
        }

        // Business subscription lookups, all type 1 and level 1 with 1, 3 or 12 months.
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_MONTH_BUSINESS)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 1, 1, activePurchases)
        }

        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_MONTH_SUB_MAXIMUM2)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 2, 1, activePurchases)
        }

        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_QUARTER_SUB_MAXIMUM2)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 2, 3, activePurchases)
        }

        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_YEAR_SUB_MAXIMUM2)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 2, 12, activePurchases)
        }

        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_MONTH_BUSINESS2)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 1, 1, activePurchases)
        }

        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_QUARTER_BUSINESS2)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 1, 3, activePurchases)
        }

        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_YEAR_BUSINESS2)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 1, 12, activePurchases)
        }

        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_QUARTER_BUSINESS3)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 1, 3, activePurchases)
        }

        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_YEAR_BUSINESS3)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 1, 12, activePurchases)
        }

        //SKU_YEAR_SUB_MAXIMUM3 - на год БИЗНЕСА 2 - полный
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_YEAR_SUB_MAXIMUM3)
        // Level 2 subscriptions, like the earlier sub-maximum SKUs.
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 2, 12, activePurchases)
        }

        //SKU_QUARTER_SUB_MAXIMUM3 - на 3 месяца БИЗНЕСА 2 - полный
        transactionDetails = billingProcessor?.getSubscriptionTransactionDetails(SKU_QUARTER_SUB_MAXIMUM3)
        transactionDetails?.let {
            usedTransactions.add(it)
            addLicense(it, 1, 2, 3, activePurchases)
        }

//****************** Проверка покупок/подписок по тарифам из конфига ****************************

        try {
            // Config tariffs are checked after the hard-coded SKUs, so a config entry for an SKU
            // already seen replaces its licensesBySku entry but adds a second candidate to
            // activePurchases.
            if (BillingConfig.requireInstance().hasAnyTariffs()) {

                AppLog.logger.info(
                    "TestBilling",
                    " - В конфиге есть тарифы требуется чекнуть - "
                )
                // term decides how each tariff is queried: 0 as a one-time purchase with an expiry
                // check, 1 as a subscription with none; other values are skipped.
                BillingConfig.requireInstance().allTariffList.forEach { tariff ->
                    val sku = tariff.tariff

                    AppLog.logger.info(
                        "TestBilling",
                        " - fGetArraySku - forEach- sku = $sku - "
                    )

                    when (tariff.term) {
                        0 -> {
                            AppLog.logger.info(
                                "TestBilling",
                                " - getPurchaseTransactionDetails - forEach- sku = $sku - "
                            )

                            billingProcessor?.getPurchaseTransactionDetails(sku)?.let {
                                // tariffTime is parsed with toInt; text that is not a number
                                // throws, and the catch below ends the config pass, keeping
                                // candidates already added.
                                if (isLicenseActive(it, tariff.tariffTime.toInt())) {
                                    activePurchases.add(Pair(tariff, it))
                                } else
                                    AppLog.logger.info(
                                        "TestBilling",
                                        " - была покупка бизнеса на год - устарела - "
                                    )

                                // Stored even when expired, as in addLicense.
                                licensesBySku[tariff.tariff] = tariff
                            }
                        }

                        1 -> {
                            AppLog.logger.info(
                                "TestBilling",
                                " - getSubscriptionTransactionDetails - forEach- sku = $sku - "
                            )

                            // Subscriptions from config join the list without a date check,
                            // matching how addLicense treats type 1.
                            billingProcessor?.getSubscriptionTransactionDetails(sku)?.let {
                                usedTransactions.add(it)
                                activePurchases.add(Pair(tariff, it))

                                licensesBySku[tariff.tariff] = tariff
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure here only costs the config tariffs; the hard-coded results already
            // collected still go on to selection.
            AppLog.logger.error("TestBilling", e.message ?: "")
            ErrorReporter.report(logTag + "_checkTRC", e)
        }

        // Counts every tariff seen, expired ones included.
        AppLog.logger.info(
            "TestBilling",
            " - в итоге доступно лицензий = ${licensesBySku.size} - "
        )

        AppLog.logger.info(
            "TestBilling",
            " - в итоге активных лицензий = ${activePurchases.size} - "
        )
        //выбираем самую-самую лицензию
        var tariffs2: Tariff? = null
        // Picks the candidate with the highest cost. The first is taken outright, and a later one
        // replaces it only on a strictly higher cost, so ties keep the earlier one; costs 5, 8, 8
        // pick the second entry. An empty list leaves both values null.
        var transactionDetails2: TransactionDetails? = null
        activePurchases.forEachIndexed { index, pair ->
            if (index == 0) {
                tariffs2 = pair.first
                transactionDetails2 = pair.second
            } else if ((tariffs2?.cost ?: 0) < pair.first.cost) {
                tariffs2 = pair.first
                transactionDetails2 = pair.second
            }
        }

        transactionDetails = transactionDetails2
        // Runs on every check, even with null, which makes processLicense clear the stored
        // license.
        processLicense(transactionDetails)
    }

    /**
     * Adds period months to the purchase time and compares with now. Joda's plusMonths clamps to
     * month end, so a one-month purchase made on 31 January runs until 28 or 29 February. The
     * boundary itself counts as expired because the comparison is strict.
     */
    private fun isLicenseActive(tran: TransactionDetails?, period: Int): Boolean {
        // получается что получаем дату в millis, до которой лицензия действительна
        // преобразовываем дату покупки в datetime
        val purchaseAt = DateTime(tran?.purchaseInfo?.purchaseData?.purchaseTime).millis
        //преобразуем в datetime прибавляем нужный период - лицензия действительна до...
        // и получаем эту лицензию в millis
        val licenseExpired = DateTime(purchaseAt).plusMonths(period).millis
        // преобразовываем текущее время в мильис
        val currentTime = DateTime.now().millis
        return currentTime < licenseExpired
    }

    //Функция для получения данных о товарах
    fun getSkuDetails(type: Int): List<SkuDetails>? {
        // Public entry for listings; the choice between config and default lists is made again on
        // each call from hasActiveTariffs.
        val skuDetailsList: MutableList<SkuDetails> = mutableListOf()

        if (BillingConfig.requireInstance().hasActiveTariffs())
            skuDetailsList.addAll(loadSkuDetailsForPlan(type))
        else
            skuDetailsList.addAll(loadDefaultSkuDetails(type))

        return skuDetailsList
    }

    //Функция для проверки покупок
    fun refreshPurchases() = checkPurchases()

    //Функция для сохранения данных о подписке и отправки их на сервер
    fun processLicense(transactionDetails: TransactionDetails?) {
        transactionDetails?.let {
            // A missing order id becomes an empty string, which fails the prefix test and goes to
            // LicenseChecker.
            val orderId = it.purchaseInfo.purchaseData.orderId ?: ""

            // The prefix test ignores case. It runs before saving, and does not stop the save or
            // send below.
            if (orderId.startsWith("GPA", true)) {
                //Если номер заказа начинается с GPA, отмечаем настройку как валидную
                PrefHelper.getInstance()
                    .setBooleanValue(PrefHelper.Key.KEY_B_VALID_SETTING, true)

                AppLog.logger.info("BCheckUtil", " - нормальня вроде лицензия - ")
            } else {
                AppLog.logger.info("BCheckUtil", " - НЕ известная лицензия - ")
                LicenseChecker().check()
            }
        }

        // saving and sending to server
        if (transactionDetails == null) {
            // With no license, the first stored GoogleSubscription is deleted and the server is
            // notified with the false flag and no purchase data. The Realm instance is closed when
            // use ends.
            val realm = Realm.getDefaultInstance()
            realm.use {
                it.where(GoogleSubscription::class.java)
                    .findFirst()?.let { current ->
                        it.executeTransaction(LicenseClearTransaction(it, current))
                    }

                // The request is subscribed inside the use block; the success handler ignores the
                // response, and errors are only logged and reported.
                ApiClient.getInstance().sendGoogleSubs2(false)
                    .subscribe(
                        SendSubsFromRealmCallback,
                        Consumer { throwable ->
                            throwable?.printStackTrace()
                            ErrorReporter.report(logTag + ".sendGoogleSubsFromRealm", throwable)
                        }
                    )
            }
        } else {
            // Finds the tariff by product id; with no match, period falls to 0 and type to 0.
            val tariff: Tariff? =
                licensesBySku[transactionDetails.purchaseInfo.purchaseData.productId] //Выбор структуры Tariff в зависимости от ID покупки

            // Example: tariffTime "12" gives 12; a missing tariff gives "0" and so 0. Text that is
            // not a number throws out of this method.
            val period = (tariff?.tariffTime ?: "0").toInt()

            // Holds the purchase token as code, the order id as status, the product id as label
            // and the purchase time in millis as date.
            val subscription = GoogleSubscription().apply {
                this.period = period
                code = transactionDetails.purchaseInfo.purchaseData.purchaseToken
                status = transactionDetails.purchaseInfo.purchaseData.orderId
                label = transactionDetails.purchaseInfo.purchaseData.productId
                date = DateTime(transactionDetails.purchaseInfo.purchaseData.purchaseTime).millis
                type = tariff?.term ?: 0
            }

            // Period 999 marks an unlimited purchase and is treated as live without asking the
            // subscription; any other period relies on GoogleSubscription's own isLicenseActive.
            val isLicenseLive =
                if (period != 999) subscription.isLicenseActive
                else true

            val purchaseState = transactionDetails.purchaseInfo.purchaseData.purchaseState

            // An expired license is neither saved nor sent, and anything already stored stays in
            // place.
            if (isLicenseLive) {
                AppLog.logger.info("TestBilling", "- setSku - license not expired - ")

                val realm = Realm.getDefaultInstance()
                realm.use {
                    // executeTransaction runs the write synchronously, so the row is stored before
                    // the request below is sent.
                    it.executeTransaction(LicenseSaveTransaction(subscription))
                }

                // Sends the stored fields with the true flag; as in the clear path, the response
                // is ignored and errors are only reported.
                ApiClient.getInstance().sendGoogleSubs2(
                    true,
                    subscription.label,
                    subscription.date,
                    subscription.code,
                    subscription.status
                )
                    .subscribe(
                        SendSubsCallback,
                        Consumer { throwable ->
                            throwable?.printStackTrace()
                            ErrorReporter.report(logTag + ".sendGoogleSubs", throwable)
                        }
                    )
            } else
                AppLog.logger.info("TestBilling", "- setSku - license expired - ")
        }
    }

    /**
     * Success handler for the send after a save; it does nothing with the response.
     */
    private object SendSubsCallback : Consumer<JSONObject> {
        override fun accept(response: JSONObject?) {}
    }

    /**
     * Deletes the given managed subscription; it must run inside the same Realm instance's
     * transaction that found the object, which is how processLicense calls it.
     */
    private class LicenseClearTransaction(
        private val realm: Realm,
        private val subscription: GoogleSubscription
    ) : Realm.Transaction {
        override fun execute(transactionRealm: Realm) {
            subscription.deleteFromRealm()
        }
    }

    /**
     * Success handler for the send after a clear; it also ignores the response.
     */
    private object SendSubsFromRealmCallback : Consumer<JSONObject> {
        override fun accept(response: JSONObject?) {}
    }

    /**
     * Writes the unmanaged subscription built in processLicense into Realm.
     */
    private class LicenseSaveTransaction(private val subscription: GoogleSubscription) :
        Realm.Transaction {
        override fun execute(realm1: Realm) {
            // Updates the stored row with the same primary key, or inserts a new one.
            realm1.copyToRealmOrUpdate(subscription)
        }
    }
}
