/*
 * Gson-mapped card with a Long id and title, footer and icon strings, each under the JSON key of
 * the same name; only id has a getter, so the three strings have setters only.
 */
package com.iqiyi.amoeba.sdk.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageCard {
    @Expose
    @SerializedName(value = "id")
    private Long id;

    @Expose
    @SerializedName(value = "title")
    private String title;

    @Expose
    @SerializedName(value = "footer")
    private String footer;

    @Expose
    @SerializedName(value = "icon")
    private String icon;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
