/*
 * Gson-mapped card holding a Long id under the JSON key "id" and a thumbnail string under "thumb";
 * thumb can be set but has no getter here.
 */
package com.iqiyi.amoeba.sdk.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageCard {
    @Expose
    @SerializedName(value = "id")
    private Long id;

    @Expose
    @SerializedName(value = "thumb")
    private String thumb;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
