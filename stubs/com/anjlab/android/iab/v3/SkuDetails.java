// Stand-in for anjlab Android In-App Billing v3 (com.anjlab.android.iab.v3): a product listing, read from a
// Play listing JSON (productId, price, price_amount_micros). The stand-in BillingProcessor returns none.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final String productId;
    public final Double priceValue;
    public final long priceLong;
    public final String priceText;

    public SkuDetails(JSONObject source) throws JSONException {
        productId = source.getString("productId");
        priceLong = source.optLong("price_amount_micros");
        priceValue = priceLong / 1000000d;
        priceText = source.optString("price");
    }
}
