/*
 * Gson model for a JSON object whose only mapped key is card_merge, which is read into a
 * CardMerge.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardConfigBean {

    /**
     * Stays null when the card_merge key is absent, so callers must check it before reading merge
     * settings.
     */
    @SerializedName("card_merge")
    @Expose
    private CardMerge cardMerge;

    public CardMerge getCardMerge() {
        return cardMerge;
    }

    public void setCardMerge(CardMerge cardMerge) {
        this.cardMerge = cardMerge;
    }
}
