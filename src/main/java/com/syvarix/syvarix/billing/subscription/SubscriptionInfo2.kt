package com.syvarix.syvarix.billing.subscription

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.data.model.country.CountryInfo
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.billing.BillingChecker
import com.syvarix.syvarix.ui.fragment.billing.BillingConfig
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.PatternUtil
import io.realm.Realm
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class SubscriptionInfo2 {

    @SerializedName("test_period")
    internal var testPeriod: SubscriptionStatus? = null
        private set

    @SerializedName("test_period2")
    internal var testPeriod2: SubscriptionStatus? = null
        private set

    @SerializedName("license")
    internal var license: LicenseInfo? = null
        private set

    @SerializedName("reklama")
    internal var advertisement: AdvertResponse? = null
        private set

    @SerializedName("country")
    internal var country: CountryInfo? = null
        private set

    @SerializedName("version")
    internal var version: String? = null
        private set

    @SerializedName("build")
    internal var build: Int? = null
        private set

    @SerializedName("sms_in_day")
    internal var smsInDay: Int? = null
        private set

    @SerializedName("text_update")
    var textUpdate: String? = null
        private set

    @SerializedName("count_sms")
    var countSms: String? = null
        private set

    @SerializedName("text_whatsapp")
    internal var textWhatsapp: String? = null
        private set

    @SerializedName("created")
    private var created: String? = null

    @SerializedName("promocode")
    var promocode: String? = null
        private set

    @SerializedName("subs")
    private var subs: Int? = null

    // Once the day's limit is reached, messages still go out with the ad line
    @SerializedName("show_ad_on_limit")
    internal var showAdOnLimit: Boolean? = null
        private set

    val isEnabled: Boolean
        get() = true

    // Getter forms callers use; the properties above are internal so the JVM names stay apart.
    fun getTestPeriod() = testPeriod
    fun getTestPeriod2() = testPeriod2
    fun getLicense() = license
    fun getAdvertisement() = advertisement
    fun getCountry() = country
    fun getVersion() = version
    fun getBuild() = build
    fun getSmsInDay() = smsInDay
    fun getTextWhatsapp() = textWhatsapp
    fun getShowAdOnLimit() = showAdOnLimit

    // The trial state a trial activation leaves in the config
    fun getSubscriptionStatus() = testPeriod2

    // The country data the phone-prefix helpers take
    fun getPrefixData() = country

    // Property forms of getFullUrl, getDomain and getBracketText; text_update is textUpdate's JSON name
    @get:JvmName("fullUrlProp") val fullUrl: String get() = getFullUrl()
    @get:JvmName("domainProp") val domain: String get() = getDomain()
    @get:JvmName("bracketTextProp") val bracketText: String get() = getBracketText()
    val text_update: String? get() = textUpdate

    /**
     * Each read opens the default Realm and copies the first GoogleSubscription out, so the result
     * stays usable after the instance is closed. It is null when no record is stored. Every access
     * queries again, so callers keep it in a local.
     */
    private val purchaseRecord: GoogleSubscription?
        get() {
            val realm = Realm.getDefaultInstance()
            var result: GoogleSubscription? = null
            realm.use { r ->
                val managed = r.where(GoogleSubscription::class.java).findFirst() ?: return@use
                result = r.copyFromRealm(managed)
            }
            return result
        }

    val isCreatedOver5DaysAgo: Boolean
        get() {
            // With no created value a fixed past date is used, so the result is then true.
            val created = this.created ?: "2010-02-13T18:20:30"
            // True only once created plus 5 days lies before now; a record created 4 days ago
            // gives false.
            val dt = DateTime(created).plusDays(5)
            return dt.millis < DateTime().millis
        }

    /**
     * Any active, unexpired period is enough. Failing that, a stored Google Play record counts
     * whatever its dates.
     */
    fun hasAnyActiveSubscription(): Boolean {
        testPeriod?.let { if (it.isActive && !it.isExpired) return true }
        license?.let { if (it.isActive && !it.isExpired) return true }
        testPeriod2?.let { if (it.isActive && !it.isExpired) return true }
        return purchaseRecord != null
    }

    fun hasActiveSubscription(): Boolean {
        val l = license ?: return false
        return l.isActive && !l.isExpired
    }

    fun hasActiveTrial(): Boolean {
        val t = testPeriod ?: return false
        return t.isActive && !t.isExpired
    }

    val isTrialEligible: Boolean
        get() {
            val t = testPeriod2
            if (t != null && t.isActive && !t.isExpired) {
                return true
            }
            // eligible only while testPeriod2 is active and not expired
            return false
        }

    val isElevenDateTest: Boolean
        get() {
            // Needs testPeriod2 with a non-empty dateEnd; the active state is not checked here.
            val t = testPeriod2 ?: return false
            if (t.dateEnd.isNullOrEmpty()) return false
            val d = DateTime(t.dateEnd ?: "02-13-2010 18:20:30")
            val m = d.dayOfMonth().get()
            val day = d.monthOfYear().get()
            val y = d.year().get()
            // All three values must equal 11, and isTrialEligible must also hold.
            return m == 11 && day == 11 && y == 11 && isTrialEligible
        }

    /**
     * Trial is eligible AND it's currently not one of the special test-date windows.
     */
    fun isTrialEligibleNow(): Boolean {
        if (isElevenDateTest || isTenDateTest) return false
        return isTrialEligible
    }

    val isTenDateTest: Boolean
        get() {
            val t = testPeriod2 ?: return false
            if (t.dateEnd.isNullOrEmpty()) return false
            val d = DateTime(t.dateEnd ?: "02-13-2010 18:20:30")
            val m = d.dayOfMonth().get()
            val day = d.monthOfYear().get()
            val y = d.year().get()
            // True when all three values are 22, or all three are 10.
            return (m == 22 && day == 22 && y == 22
                    || m == 10 && day == 10 && y == 10) && isTrialEligible
        }

    /**
     * Returns a short code of the trial, the site license and the Google Play purchase,
     * joined as "trial - site - google".
     */
    fun getLicenseSummary(context: Context): String {
        // "0" stays when no trial is active.
        var finalTZ = "0"
        testPeriod?.let { if (it.isActive && !it.isExpired) finalTZ = "TB" }

        testPeriod2?.let {
            // The order gives precedence: TM overrides TB+, and TB+ overrides TB from testPeriod.
            // A possible result is "TB+ - SB - GB".
            if (it.isActive && !it.isExpired) finalTZ = "TB+"
            // the special test dates are shown as TM
            if (isElevenDateTest || isTenDateTest) {
                finalTZ = "TM"
            }
        }

        var finalSB = "-"
        license?.let {
            if (it.isActive && !it.isExpired) {
                context.resources.getString(R.string.fragment_billing_subscribe)
                val prod = it.productName ?: ""
                finalSB = when {
                    // The match is a case-insensitive substring check. "максимальный" is tested
                    // before "бизнес+", so a name holding both gives SM.
                    prod.contains("максимальный", true) -> "SM"
                    prod.contains("бизнес+", true)      -> "SB+"
                    else                                -> "SB"
                }
            }
        }

        var finalGB = "-"
        val purchase = purchaseRecord
        if (purchase != null) {
            val sku = purchase.label
            val skuIds = BillingChecker
            finalGB = when (sku) {
                // ── GB ──
                skuIds.skuMonthPurchase,
                skuIds.skuHalfYearPurchase,
                skuIds.skuOneYearPurchase,
                skuIds.skuUnlimitedPurchase,
                skuIds.skuUnlimited,
                skuIds.skuUnlimitedDiscount,
                skuIds.skuYear,
                skuIds.skuMonth,
                skuIds.skuDiscount                     -> "GB"
                // ── GM ──
                skuIds.skuMonthSubMaximum,  // gpsub_busness_plan_maxi_month
                skuIds.skuHalfYearSubMaximum,  // gpsub_busness_plan_maxi_sixmonth
                skuIds.skuYearSubMaximum                -> "GM"
                // ── GB+ ──
                skuIds.skuMonthBusiness                 -> "GB+"
                // ── GB2+ ──
                skuIds.skuMonthBusiness2,   // gpsub_busness_plus_plan_1_month
                skuIds.skuQuarterBusiness2,
                skuIds.skuYearBusiness2                 -> "GB2+"
                // ── GM2 ──
                skuIds.skuMonthSubMaximum2,  // gpsub_busness_plan_maxi_month
                skuIds.skuQuarterSubMaximum2,
                skuIds.skuYearSubMaximum2               -> "GM2"
                // ── GB3+ / GM3 ──
                skuIds.skuQuarterBusiness3,
                skuIds.skuYearBusiness3                 -> "GB3+"
                skuIds.skuQuarterSubMaximum3,
                skuIds.skuYearSubMaximum3               -> "GM3"
                else -> BillingConfig.instance().getTariffCode(sku)
            }
        }
        return "$finalTZ - $finalSB - $finalGB"
    }

    /**
     * Returns Pair<title, description> of the current license state for UI display.
     *
     * The trial (testPeriod2), the site license and the Google Play purchase each get a weight;
     * the one with the highest weight decides which texts are shown.
     */
    fun getLicenseDescription(context: Context): Pair<String, String> {
        // ── defaults (free state) ─────────────────────────────
        var finalTag = context.resources.getString(R.string.fragment_billing_free_info)
        var finalDesc = context.resources.getString(R.string.fragment_billing_free_2)
        // When smsInDay is present, the title becomes the cannot-send text. If there is ad text,
        // that text is inserted instead. A formatting exception keeps the text set just before.
        smsInDay?.let {
            finalTag = context.resources.getString(R.string.msg_after_call_not_can_send) + "\n\n" +
                    context.getString(R.string.available_15proc)
            try {
                if (hasAdText()) {
                    val adText = advertisement?.text
                    finalTag = if (adText.isNullOrEmpty()) {
                        context.resources.getString(R.string.msg_after_call_not_can_send) + "\n\n" + context.getString(R.string.available_15proc)
                    } else {
                        (context.getString(R.string.no_premium_to_msg_add_ad, advertisement?.text)) + "\n\n" + context.getString(R.string.available_15proc)
                    }
                }
            } catch (_: Exception) {}
        }

        // ── zone: testPeriod ───────────────────
        testPeriod?.let {
            // An active testPeriod overrides both the free title and the free description.
            if (it.isActive && !it.isExpired) {
                finalTag = context.resources.getString(R.string.iab_trial_period_info,
                    DateTime(it.dateEnd).toString("dd-MM-yyyy"))
            }
            if (it.isActive && !it.isExpired) {
                finalDesc = context.resources.getString(R.string.iab_trial_period)
            }
        }

        // ── zone: testPeriod2 ───────────────
        var purchaseWeightTZ = 0   // weight from testPeriod2
        var labelTZ = ""           // title while testPeriod2 is active
        var labelTB = ""           // description of testPeriod2
        testPeriod2?.let {
            if (it.isActive && !it.isExpired) {
                labelTB = context.resources.getString(R.string.iab_trial_period_info_test_maximal,
                    DateTime(it.dateEnd).toString("dd-MM-yyyy"))
                // Weights: 3 for an active testPeriod2, 2 on the eleven date, 3 on the ten or
                // twenty-two date. The later checks override the earlier ones.
                purchaseWeightTZ = 3
            }
            // This can set weight 2 and its label even when testPeriod2 is inactive.
            if (isElevenDateTest) {
                labelTB = context.resources.getString(R.string.iab_trial_period_info_test_bplus,
                    DateTime(it.dateEnd).toString("dd-MM-yyyy"))
                purchaseWeightTZ = 2
            }
            if (isTenDateTest) {
                labelTB = context.resources.getString(R.string.iab_trial_period_info_test_maximal,
                    DateTime(it.dateEnd).toString("dd-MM-yyyy"))
                purchaseWeightTZ = 3
            }
            // The title is set only while testPeriod2 is active, so a date-only weight comes with
            // an empty title.
            labelTZ = if (it.isActive && !it.isExpired) {
                context.resources.getString(R.string.iab_trial_period_busness_plus)
            } else ""
        }

        // ── zone: license (site) ────────────────────────
        var labelSB = ""          // description of the site license
        var labelSBDesc = ""      // title of the site license
        var purchaseWeightSB = 0
        license?.let {
            if (it.isActive && !it.isExpired) {
                val prod = it.productName ?: ""
                when {
                    prod.contains("максимальный", true) -> {
                        labelSB = context.resources.getString(R.string.fragment_billing_subscribe_info_maximal,
                            DateTime(it.paymentDateEnd).toString("dd-MM-yyyy"))
                        labelSBDesc = context.resources.getString(R.string.fragment_billing_subscribe_maximum)
                        // Site weights: 3 for maximal, 2 for business+, 1 for anything else that
                        // is active.
                        purchaseWeightSB = 3
                    }
                    prod.contains("бизнес+", true) -> {
                        labelSB = context.resources.getString(R.string.fragment_billing_subscribe_info_bussnes_plus,
                            DateTime(it.paymentDateEnd).toString("dd-MM-yyyy"))
                        labelSBDesc = context.resources.getString(R.string.fragment_billing_subscribe_bussnes_plus)
                        purchaseWeightSB = 2
                    }
                    else -> {
                        labelSB = context.resources.getString(R.string.fragment_billing_subscribe_info,
                            DateTime(it.paymentDateEnd).toString("dd-MM-yyyy"))
                        labelSBDesc = context.resources.getString(R.string.fragment_billing_subscribe_bussnes_prosto)
                        purchaseWeightSB = 1
                    }
                }
            }
        }

        // ── zone: purchaseRecord (Google Play) ───────────
        var labelGB = ""         // description of the Google Play purchase
        var gbDesc = ""          // title of the Google Play purchase
        var purchaseWeightGB = 0
        val purchase = purchaseRecord
        if (purchase != null) {
            val sku = purchase.label
            val skuIds = BillingChecker
            // Google weights: 1 for plain purchases, 2 for business plans, 3 for maximal plans. An
            // unknown SKU gets 0 here, and the else branch below may replace it.
            purchaseWeightGB = when (sku) {
                skuIds.skuMonthPurchase,
                skuIds.skuHalfYearPurchase,
                skuIds.skuOneYearPurchase,
                skuIds.skuUnlimitedPurchase,
                skuIds.skuUnlimited,
                skuIds.skuUnlimitedDiscount,
                skuIds.skuYear,
                skuIds.skuDiscount,
                skuIds.skuMonth                        -> 1
                skuIds.skuMonthBusiness                -> 2
                // ── GM / GM2 / GM3 ──
                skuIds.skuMonthSubMaximum,         // gpsub_busness_plan_maxi_month
                skuIds.skuHalfYearSubMaximum,      // gpsub_busness_plan_maxi_sixmonth
                skuIds.skuYearSubMaximum,
                skuIds.skuMonthSubMaximum2,
                skuIds.skuQuarterSubMaximum2,      // gpsub_busness_plan_maxi_3_month
                skuIds.skuYearSubMaximum2,
                skuIds.skuQuarterSubMaximum3,
                skuIds.skuYearSubMaximum3              -> 3
                // ── GB2+ / GB3+ ──
                skuIds.skuMonthBusiness2,
                skuIds.skuQuarterBusiness2,        // gpsub_busness_plus_plan_3_month
                skuIds.skuYearBusiness2,
                skuIds.skuQuarterBusiness3,
                skuIds.skuYearBusiness3                -> 2
                else -> 0
            }
            labelGB = when (sku) {
                // GB
                skuIds.skuMonthPurchase -> context.resources.getString(R.string.one_month_pur)
                skuIds.skuHalfYearPurchase -> context.resources.getString(R.string.six_months_pur)
                skuIds.skuOneYearPurchase -> context.resources.getString(R.string.one_year_pur)
                skuIds.skuUnlimitedPurchase -> context.resources.getString(R.string.unlim_pur)
                skuIds.skuUnlimited -> context.resources.getString(R.string.fragment_billing_purchase_unlim)
                skuIds.skuUnlimitedDiscount -> context.resources.getString(R.string.unlim_discount_pur)
                skuIds.skuYear, skuIds.skuDiscount -> context.resources.getString(R.string.fragment_billing_subscribe_info_year)
                skuIds.skuMonth -> context.resources.getString(R.string.fragment_billing_subscribe_info_month)
                // GB2+
                skuIds.skuQuarterBusiness2 -> context.resources.getString(R.string.gpsub_busness_plus_plan_3_month)
                skuIds.skuMonthBusiness2 -> context.resources.getString(R.string.gpsub_busness_plus_plan_1_month)
                skuIds.skuYearBusiness2 -> context.resources.getString(R.string.gpsub_busness_plus_plan_year)
                // GM2
                skuIds.skuQuarterSubMaximum2 -> context.resources.getString(R.string.gpsub_busness_plan_maxi_3_month)
                skuIds.skuMonthSubMaximum2 -> context.resources.getString(R.string.gpsub_busness_plan_maxi_month)
                skuIds.skuYearSubMaximum2 -> context.resources.getString(R.string.gpsub_busness_plan_maxi_year)
                // GM
                skuIds.skuMonthSubMaximum -> context.resources.getString(R.string.gpsub_busness_plan_maxi_month)
                skuIds.skuHalfYearSubMaximum -> context.resources.getString(R.string.gpsub_busness_plan_maxi_sixmonth)
                skuIds.skuYearSubMaximum -> context.resources.getString(R.string.gpsub_busness_plan_maxi_year)
                // GB+
                skuIds.skuMonthBusiness -> context.resources.getString(R.string.pur_sub_busness_plan)
                // GB3+ / GM3
                skuIds.skuQuarterBusiness3 -> context.resources.getString(R.string.gpsub_busness_plus_plan_3_month)
                skuIds.skuYearBusiness3 -> context.resources.getString(R.string.gpsub_busness_plus_plan_year)
                skuIds.skuQuarterSubMaximum3 -> context.resources.getString(R.string.gpsub_busness_plan_maxi_3_month)
                skuIds.skuYearSubMaximum3 -> context.resources.getString(R.string.gpsub_busness_plan_maxi_year)
                else -> {
                    val tariff = BillingConfig.instance().getTariffName(sku)
                    // For an unknown SKU both the label and the weight come from BillingConfig.
                    // This overrides the 0 set above.
                    purchaseWeightGB = tariff.second
                    tariff.first
                }
            }
            // A period of exactly 1000000 marks a one-time purchase; any other value gets the
            // subscription text.
            val sub2 = purchase.period != 1000000
            gbDesc = if (sub2) context.resources.getString(R.string.fragment_billing_subscribe_google)
                else context.resources.getString(R.string.fragment_billing_purchase_google)
        }

        // ── collect winner by weight  ──────────────────────────────
        if (purchaseWeightGB <= purchaseWeightTZ && purchaseWeightTZ >= purchaseWeightSB && purchaseWeightTZ != 0) {
            // Reached when the testPeriod2 weight is nonzero and not below the others. Any active
            // Google or site license is then appended to its text.
            if (purchaseWeightGB > 0) {
                val gbFull = context.getString(R.string.have_google_license) ?: "Имеется гугл лицензия:"
                labelTB = labelTB + "\n\n" + gbFull + "\n" + gbDesc + "\n" + labelGB
            }
            if (purchaseWeightSB > 0) {
                val siteFull = context.getString(R.string.have_site_license) ?: "Имеется лицензия:"
                labelTB = labelTB + "\n\n" + siteFull + "\n" + labelSBDesc + "\n" + labelSB
            }
            finalDesc = labelTZ
        } else {
            // Otherwise the testPeriod2 slot carries the free or testPeriod title, which the next
            // steps may pass down.
            labelTB = finalTag
        }
        // The site license keeps its own texts only if its weight is nonzero and not below the
        // others. Otherwise it inherits the previous stage.
        if (!(purchaseWeightGB <= purchaseWeightSB && purchaseWeightSB >= purchaseWeightTZ) || purchaseWeightSB == 0) {
            labelSB = labelTB
            labelSBDesc = finalDesc
        }
        // The same rule applies to Google, so ties resolve toward Google, then site, then
        // testPeriod2. Example: with TZ=2 and GB=2, the Google texts are returned.
        if (!(purchaseWeightSB <= purchaseWeightGB && purchaseWeightGB >= purchaseWeightTZ) || purchaseWeightGB == 0) {
            labelGB = labelSB
            gbDesc = labelSBDesc
        }

        // The first element is the title and the second the description.
        return Pair(gbDesc, labelGB)
    }

    /**
     * Returns the start and end dates of the stored Google Play purchase.
     */
    fun getPurchaseDates(): Pair<String, String> {
        val purchase = purchaseRecord
        if (purchase == null) {
            // Both dates read "Не известно" when no purchase is stored.
            return Pair("Не известно", "Не известно")
        }
        // The pattern puts the time first, then day.month and a two-digit year.
        val dateFmt = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy")
        val dateStart = dateFmt.print(purchase.date)
        val dateEnd = dateFmt.print(purchase.endDate.millis)
        return Pair(dateStart, dateEnd)
    }

    /**
     * Returns textUpdate from the first '[' to the last ']', brackets included.
     */
    fun getBracketText(): String {
        val text = textUpdate ?: ""
        val start = text.indexOf('[')
        val end = text.lastIndexOf(']')
        var result = ""
        // "Update [v2] now" gives "[v2]". With no '[' the result is empty.
        if (start != -1) result = text.substring(start, end + 1)
        return result
    }

    /**
     * Returns the text of textUpdate before "https://", with the bracket block removed.
     */
    fun getDomain(): String {
        var text = textUpdate ?: ""
        text.length
        val start = text.indexOf('[')
        val end = text.lastIndexOf(']')
        if (start != -1) {
            text.substring(start + 1, end)
            text = text.removeRange(start - 1..end)
        }
        val parts = text.split("https://")
        var domainResult = parts[0]
        val link = parts[1]
        return domainResult
    }

    /**
     * Returns the "https://" link of textUpdate, with the bracket block removed.
     */
    fun getFullUrl(): String {
        var text = textUpdate ?: ""
        text.length
        val start = text.indexOf('[')
        val end = text.lastIndexOf(']')
        var urlStr = ""
        if (start != -1) {
            text.substring(start + 1, end)
            text = text.removeRange(start - 1..end)
        }
        val parts = text.split("https://")
        urlStr = parts[0]
        urlStr = "https://" + parts[1]
        return urlStr
    }

    /**
     * Returns contact/ad text to be appended to a message of the given category.
     *
     *   1. If there is an active subscription → the card link when promotion is on, else nothing
     *   2. Otherwise → the server ad text (advert text / textWhatsapp), with the card link if known
     */
    fun getContactText(category: Int): String? {
        val isSms = category == PatternUtil.PatternType.smsType
        val isWhatsApp = category == PatternUtil.PatternType.whatsAppType
        // Only the WhatsApp link gets the scheme prefix; SMS gets the bare host and path.
        val pre = if (!isSms && isWhatsApp) "https://" else ""
        val domain = pre + "contacts.example/"
        // Loads the first stored business card
        var businessCard: BusinessCard? = null
        val realm = Realm.getDefaultInstance()
        realm.use { r ->
            r.executeTransaction(ConfigLoader(r) { card -> businessCard = card })
        }

        val configLocal = ConfigUtil.instanceLazy.config
        // The subscription state comes from the globally loaded config, not from this instance.
        if (configLocal != null && configLocal.hasAnyActiveSubscription()) {
            // A subscriber gets the card link only with promotion on. Otherwise the result is
            // empty, never null.
            if (PrefHelper.instance.isPromotion && businessCard?.getUrl() != null) {
                return "\n$domain${businessCard?.getUrl()}"
            }
            return ""
        }

        var serverText: String? = null
        when {
            isSms -> serverText = advertisement?.text
            isWhatsApp -> {
                val text = textWhatsapp
                if (!text.isNullOrEmpty() &&
                    PrefHelper.instance.getBooleanDefaultTrue(PrefHelper.Key.KEY_CAN_SEND_SOCMSNGR_IFNPRM)) {
                    serverText = textWhatsapp
                }
            }
        }

        // A null result means there is nothing to append: an unknown category, or no server text.
        if (!serverText.isNullOrEmpty()) {
            serverText = if (businessCard?.getUrl() != null) {
                "\n$domain${businessCard?.getUrl()}\n\n$serverText"
            } else {
                "\n$serverText"
            }
        }
        return serverText
    }

    /**
     * Returns the personal advert text up to the "hhhttps://" marker, if there is one.
     */
    fun getAdUrl(): String? {
        try {
            val streamed = advertisement?.personalAdv ?: ""
            var splitted = streamed.split("hhhttps://")
            return if (splitted.size > 1) splitted[0] else advertisement?.personalAdv
        } catch (_: Throwable) {
            return null
        }
    }

    fun hasLicense(): Boolean = hasMaximalPurchase()
    fun hasBusinessLicense(): Boolean = hasBusinessPurchase()

    fun hasNoTestPeriod(): Boolean {
        val date = testPeriod2?.dateEnd
        // True when testPeriod2 is absent or has no end date.
        return date.isNullOrEmpty()
    }

    fun isRecordFlagged(): Boolean {
        // False when no purchase record is stored.
        return purchaseRecord?.isValid == true
    }

    fun hasAdText(): Boolean = !advertisement?.text.isNullOrBlank()

    private fun hasMaximalPurchase(): Boolean {
        val purchase = purchaseRecord
        val maximalPlan = isMaximalPlan()
        var hasPurchase = false
        if (purchase != null) {
            val sku = purchase.label
            val skuIds = BillingChecker
            hasPurchase = (sku == skuIds.skuYearSubMaximum
                    || sku == skuIds.skuHalfYearSubMaximum
                    || sku == skuIds.skuMonthSubMaximum
                    || sku == skuIds.skuMonthSubMaximum2
                    || sku == skuIds.skuQuarterSubMaximum2
                    || sku == skuIds.skuYearSubMaximum2
                    || sku == skuIds.skuQuarterSubMaximum3
                    || sku == skuIds.skuYearSubMaximum3)
            // A SKU outside the fixed maximal list falls back to BillingConfig.isSubscribed.
            if (!hasPurchase) {
                hasPurchase = BillingConfig.instance().isSubscribed(purchase.label)
            }
        }
        // A site license named "максимальный" also counts, even without a purchase.
        return hasPurchase || maximalPlan
    }

    private fun hasBusinessPurchase(): Boolean {
        val purchase = purchaseRecord
        val businessPlan = isBusinessPlan()
        var hasPurchase = false
        if (purchase != null) {
            val sku = purchase.label
            val skuIds = BillingChecker
            hasPurchase = (sku == skuIds.skuMonthBusiness
                    || sku == skuIds.skuMonthBusiness2
                    || sku == skuIds.skuQuarterBusiness2
                    || sku == skuIds.skuYearBusiness2
                    || sku == skuIds.skuQuarterBusiness3
                    || sku == skuIds.skuYearBusiness3)
            if (!hasPurchase) {
                // A SKU outside the fixed business list falls back to BillingConfig.isPurchased.
                hasPurchase = BillingConfig.instance().isPurchased(purchase.label)
            }
        }
        return hasPurchase || businessPlan
    }

    private fun isMaximalPlan(): Boolean =
        license?.let { (it.productName ?: "").contains("максимальный", true) } ?: false

    private fun isBusinessPlan(): Boolean =
        license?.let { (it.productName ?: "").contains("бизнес+", true) } ?: false
}
