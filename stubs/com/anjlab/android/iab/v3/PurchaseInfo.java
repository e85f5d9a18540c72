// Stand-in for anjlab Android In-App Billing v3 (com.anjlab.android.iab.v3): the purchase JSON and its
// parsed PurchaseData.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class PurchaseInfo {
    public final String responseData;
    public final String signature;
    public final PurchaseData purchaseData;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
        this.purchaseData = parseResponseData();
    }

    /** Null when responseData is not a purchase JSON. */
    public PurchaseData parseResponseData() {
        try {
            JSONObject json = new JSONObject(responseData);
            PurchaseData data = new PurchaseData();
            data.orderId = json.optString("orderId", null);
            data.productId = json.optString("productId", null);
            data.purchaseTime = new Date(json.optLong("purchaseTime", 0));
            data.purchaseToken = json.optString("purchaseToken", null);
            return data;
        } catch (JSONException e) {
            return null;
        }
    }
}
