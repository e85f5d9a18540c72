package com.syvarix.syvarix.billing.subscription;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * A licence bought on the site, as the server's config carries it. It counts as expired unless its
 * paid-up date lies ahead.
 */
public class LicenseInfo {

    @SerializedName("state")
    private boolean active;

    @SerializedName("product_name")
    private String productName;

    @SerializedName("payment_date_end")
    private String paymentDateEnd;

    public boolean isActive() {
        return active;
    }

    public boolean isExpired() {
        try {
            return paymentDateEnd == null || !new DateTime(paymentDateEnd).isAfterNow();
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    public String getProductName() {
        return productName;
    }

    public String getPaymentDateEnd() {
        return paymentDateEnd;
    }
}
