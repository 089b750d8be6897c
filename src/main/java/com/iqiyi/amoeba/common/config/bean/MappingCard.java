/*
 * Gson-mapped pair read from the locale and card_name keys; a field stays null when its key is
 * missing from the JSON.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A card name for a locale pattern ("*" matches anything).
 */
public class MappingCard {

    /**
     * Kept as the raw pattern, so any matching, wildcard included, is done by callers.
     */
    @SerializedName("locale")
    @Expose
    private String locale;

    @SerializedName("card_name")
    @Expose
    private String cardName;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

}
