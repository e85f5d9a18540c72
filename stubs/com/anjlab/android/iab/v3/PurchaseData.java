// Stand-in for anjlab Android In-App Billing v3 (com.anjlab.android.iab.v3): the fields of a purchase.
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseData {
    public String orderId;
    public String productId;
    public Date purchaseTime;
    public String purchaseToken;
    public PurchaseState purchaseState;
}
