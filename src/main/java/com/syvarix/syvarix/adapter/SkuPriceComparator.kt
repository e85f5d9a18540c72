/*
 * Orders SkuDetails by priceLong descending, so sorting puts higher prices first.
 */
package com.syvarix.syvarix.adapter

import com.anjlab.android.iab.v3.SkuDetails

class SkuPriceComparator : Comparator<SkuDetails> {
    override fun compare(sku1: SkuDetails, sku2: SkuDetails): Int {
        return compareValues(sku2.priceLong, sku1.priceLong)
    }
}
