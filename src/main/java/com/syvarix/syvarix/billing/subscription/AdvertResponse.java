package com.syvarix.syvarix.billing.subscription;

import com.google.gson.annotations.SerializedName;

/**
 * The advertising texts of the server's config: the text added to a free user's messages and the
 * personal advert.
 */
public class AdvertResponse {

    @SerializedName("text")
    private String text;

    @SerializedName("personal_adv")
    private String personalAdv;

    public String getText() {
        return text;
    }

    public String getPersonalAdv() {
        return personalAdv;
    }
}
