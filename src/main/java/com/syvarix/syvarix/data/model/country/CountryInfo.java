package com.syvarix.syvarix.data.model.country;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's country as the server's config carries it: its name, the international and the
 * in-country dialling codes, and the patterns of its mobile numbers.
 */
public class CountryInfo {

    @SerializedName("name")
    private String name;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("inner_code")
    private String innerCode;

    @SerializedName("prefixes")
    private List<String> prefixes;

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getInnerCode() {
        return innerCode;
    }

    public List<String> getPrefixes() {
        return prefixes;
    }
}
