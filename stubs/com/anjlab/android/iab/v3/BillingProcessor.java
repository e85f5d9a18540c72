// Stand-in for anjlab Android In-App Billing v3 (com.anjlab.android.iab.v3; there is no Play billing service
// here). It answers unpaid: initialize() reports ready, there are no listings, no purchases and no owned
// subscriptions, and purchase()/subscribe() end in onBillingError. Only a test's own call to
// setTestTransaction may make a product owned.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** The error code given for a purchase: Play's "billing unavailable". */
    private static final int BILLING_UNAVAILABLE = 3;

    private static final Map<String, TransactionDetails> testPurchases = new HashMap<>();
    private static final Map<String, TransactionDetails> testSubscriptions = new HashMap<>();

    private final IBillingHandler eventHandler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.eventHandler = handler;
    }

    /** For tests only: owns [productId] as a purchase or subscription; null details removes it. */
    public static synchronized void setTestTransaction(String productId, boolean subscription, TransactionDetails details) {
        Map<String, TransactionDetails> map = subscription ? testSubscriptions : testPurchases;
        if (details == null) {
            map.remove(productId);
        } else {
            map.put(productId, details);
        }
    }

    /** Reports onBillingInitialized from the main thread's queue. */
    public void initialize() {
        if (eventHandler != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onBillingInitialized();
                }
            });
        }
    }

    public void release() {
    }

    public boolean purchase(Activity activity, String productId) {
        return fail();
    }

    public boolean subscribe(Activity activity, String productId) {
        return fail();
    }

    private boolean fail() {
        if (eventHandler != null) {
            eventHandler.onBillingError(BILLING_UNAVAILABLE, null);
        }
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIdList) {
        return new ArrayList<>();
    }

    public List<SkuDetails> getSubscriptionListingDetails(ArrayList<String> productIdList) {
        return new ArrayList<>();
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        synchronized (BillingProcessor.class) {
            return testPurchases.get(productId);
        }
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        synchronized (BillingProcessor.class) {
            return testSubscriptions.get(productId);
        }
    }
}
