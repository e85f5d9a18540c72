/*
 * Shows purchasable products as a list of price cards in a RecyclerView. At construction it
 * fetches product details for one billing type through BillingChecker, sorts them from highest to
 * lowest price, and loads that type's tariffs from BillingConfig. Neither list changes afterwards.
 * Binding a row fills in the full price, a per-month price and a period label. It picks the month
 * count by matching the product id against the fixed ids in BillingChecker.skuIds, and falls back
 * to the tariff's own time for any other id. Tapping a row passes that product id to the
 * activity's showMessage.
 */
package com.syvarix.syvarix.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.anjlab.android.iab.v3.SkuDetails
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.billing.BillingChecker
import com.syvarix.syvarix.ui.fragment.billing.BillingConfig
import com.syvarix.syvarix.ui.fragment.billing.Tariff

/**
 * listener may be null, in which case the checker gets no billing processor and taps do nothing.
 * billingType is read only in init, so the rows always reflect the type given to the constructor.
 */
class BillingAdapter(val listener: MainActivity2?, val context: Context, private var billingType: Int = 0) : RecyclerView.Adapter<BillingAdapter.BillingViewHolder>() {
    /**
     * Rows in display order. Stays the initial empty list when the checker returns null or an
     * empty list, so the adapter then shows no rows.
     */
    private var skus: List<SkuDetails> = ArrayList()
    /**
     * Text struck through on the discount row. It is a val, so every discount row shows the same
     * text.
     */
    val discountText: String = ""
    /**
     * Tariffs for the same billingType. bind reads them only for product ids that match none of
     * the fixed ids.
     */
    private var purchases: List<Tariff> = ArrayList()

    // Drops digits, commas and whitespace, leaving the currency part of a price text
    fun stripNumbers(text: String): String {
        // Each character is tested on its own against a one-character pattern, so letters, dots
        // and symbols survive. For example, "12,50 USD" becomes "USD".
        val regex = "(\\d|,|\\s)".toRegex()
        return text.toCharArray().filter { !it.toString().matches(regex) }.joinToString("")
    }

    /**
     * Runs after the property initializers above, so the values it assigns are not replaced by the
     * empty defaults.
     */
    init {
        val billingChecker = BillingChecker(listener?.billingProcessor)
        billingChecker.getSkuDetails(billingType)?.let { listSkus ->
            if (!listSkus.isEmpty()) {
                // With SkuPriceComparator the highest priceLong comes first. For example, with
                // 2999000 and 999000, the 2999000 product becomes row 0.
                skus = listSkus.sortedWith(SkuPriceComparator()).toMutableList()
            }
        }
        // Loaded even when no product details came back, but then no row is bound and the tariffs
        // go unused.
        purchases = BillingConfig.instance.getTariffsByType(billingType)
    }

    override fun getItemCount(): Int {
        // The row count follows skus alone, so tariffs without a matching product detail never
        // appear.
        return skus.size
    }

    override fun onBindViewHolder(holder: BillingViewHolder, position: Int) {
        // position indexes the price-sorted list, so row 0 is the most expensive product.
        val skud: SkuDetails = skus[position]
        holder.bind(skud)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillingViewHolder {
        val layoutId: Int = R.layout.item_billing
        // attachToRoot is false because RecyclerView adds the item view itself.
        val view: View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return BillingViewHolder(view)
    }

    /**
     * Inner so that bind can read the adapter's context, discountText, purchases and listener.
     */
    inner class BillingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(skud: SkuDetails) {
            // Only the currency part is kept; it fills the second argument of every pay_by_month
            // text below.
            val priceValue = stripNumbers(skud.priceText)
            itemView?.findViewById<TextView>(R.id.price_text)?.text = skud.priceText
            // The color and background are reset on every bind because a recycled view may still
            // carry the red styling set by the discount branch.
            itemView?.findViewById<TextView>(R.id.price_text)?.setTextColor(ContextCompat.getColor(context, R.color.blueSwitch))
            itemView.findViewById<RelativeLayout>(R.id.price_layout).background = ContextCompat.getDrawable(context, R.drawable.price_oval)
            // Each period divides skud.priceValue by its month count before rounding. For example, 1200 /
            // 12 = 100 for a year, 1200 / 6 = 200 for six months, and 1200 / 3 = 400 for a
            // quarter.
            if (skud.productId == BillingChecker.skuIds.skuOneYearPurchase) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 12), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_year_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuHalfYearPurchase) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 6), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.six_months_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuMonthPurchase) {
                // Single-month products divide by 1, so rounding only drops the fraction. For
                // example, 4.99 shows as 5 per month.
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 1), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuMonth99) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 1), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuMonth) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 1), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuUnlimitedPurchase) {
                // The unlimited product always shows 0 per month. The SDK check picks one label
                // text for API 22 and newer and another for older versions.
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, 0, priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = if (android.os.Build.VERSION.SDK_INT >= 22) context.getString(R.string.unlim_pur) else context.getString(R.string.unlim_pur_v4)
            } else if (skud.productId == BillingChecker.skuIds.skuUnlimitedDiscount) {
                val wss = StrikethroughSpan()
                // BufferType.SPANNABLE makes the view hold a Spannable, which the cast on the next
                // line relies on. The span then covers the whole of discountText.
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.setText(discountText, TextView.BufferType.SPANNABLE)
                (itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text as Spannable).setSpan(wss, 0, discountText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The discount row turns the period and price texts red and swaps in the red oval
                // background.
                itemView.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.unlim_discount_pur)
                itemView.findViewById<TextView>(R.id.period_text)?.setTextColor(Color.RED)
                itemView.findViewById<TextView>(R.id.price_text)?.setTextColor(Color.RED)
                itemView.findViewById<RelativeLayout>(R.id.price_layout).background = ContextCompat.getDrawable(context, R.drawable.price_oval_red)
            } else if (skud.productId == BillingChecker.skuIds.skuMonthBusiness) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 1), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuMonthSubMaximum) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 1), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuHalfYearSubMaximum) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 6), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.six_months_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuYearSubMaximum) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 12), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_year_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuMonthSubMaximum2) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 1), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuQuarterSubMaximum2) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 3), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.three_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuYearSubMaximum2) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 12), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_year_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuMonthBusiness2) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 1), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuQuarterBusiness2) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 3), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.three_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuYearBusiness2) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 12), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_year_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuYearBusiness3) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 12), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_year_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuQuarterBusiness3) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 3), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.three_month_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuYearSubMaximum3) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 12), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_year_pur)
            } else if (skud.productId == BillingChecker.skuIds.skuQuarterSubMaximum3) {
                itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / 3), priceValue)
                itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.three_month_pur)
            } else {
                // For an unknown product id, the first tariff whose tariff field equals that id
                // supplies the month count.
                val tariff = purchases.find { it.tariff == skud.productId }
                if(tariff != null){
                    val months = tariff.tariffTime?.toInt()
                    // months both divides the price and selects the period label. For example,
                    // tariffTime "3" with price 29.97 gives round(9.99) = 10 per month and the
                    // three-month label.
                    itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.pay_by_month, Math.round(skud.priceValue / months!!), priceValue)
                    // Only 0, 1, 3, 6 and 12 set a period label, and 0 maps to the unlimited text
                    // with the same SDK split used above.
                    when(months) {
                         0 -> {
                            itemView?.findViewById<TextView>(R.id.period_text)?.text = if (android.os.Build.VERSION.SDK_INT >= 22) context.getString(R.string.unlim_pur) else context.getString(R.string.unlim_pur_v4)
                        }
                        1 -> {
                            itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_month_pur)
                        }
                        3 -> {
                            itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.three_month_pur)
                        }
                        6 -> {
                            itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.six_months_pur)
                        }
                        12 -> {
                            itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.one_year_pur)
                        }
                    }
                }else{
                    // With no matching tariff, both the monthly and the period texts show the
                    // error_304 string.
                    itemView?.findViewById<TextView>(R.id.monthly_price_text)?.text = context.getString(R.string.error_304)
                    itemView?.findViewById<TextView>(R.id.period_text)?.text = context.getString(R.string.error_304)
                }
            }
            // Each bind installs a new listener that replaces the one from the view's previous
            // row, so a tap always reports the product currently bound to that row.
            itemView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener?.showMessage(skud.productId)
                }
            })
        }
    }
}
