package com.syvarix.syvarix.billing.subscription;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * A trial period as the server sends it (in the config's test periods and as the answer to a trial
 * activation). It counts as expired unless its end date lies ahead.
 */
public class SubscriptionStatus {

    @SerializedName("state")
    private boolean active;

    @SerializedName("date_end")
    private String dateEnd;

    public boolean isActive() {
        return active;
    }

    public boolean isExpired() {
        try {
            return dateEnd == null || !new DateTime(dateEnd).isAfterNow();
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    public String getDateEnd() {
        return dateEnd;
    }
}
