package com.iqiyi.amoeba.sdk.card;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

/**
 * thumb has a setter but no getter, so only id can be read back through this class.
 */
public class ImageCard {
    @a_2
    @c_2(a = "id")
    private Long id;

    @a_2
    @c_2(a = "thumb")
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
