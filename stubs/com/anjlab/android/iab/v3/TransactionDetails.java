// Stand-in for anjlab Android In-App Billing v3 (com.anjlab.android.iab.v3): a purchase or subscription.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final String productId;
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo info) {
        purchaseInfo = info;
        productId = info.purchaseData.productId;
    }
}
