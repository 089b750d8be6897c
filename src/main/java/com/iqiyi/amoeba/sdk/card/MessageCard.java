package com.iqiyi.amoeba.sdk.card;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

/**
 * Only id can be read back through this class; title, footer and icon have setters but no getters.
 */
public class MessageCard {
    @a_2
    @c_2(a = "id")
    private Long id;

    @a_2
    @c_2(a = "title")
    private String title;

    @a_2
    @c_2(a = "footer")
    private String footer;

    @a_2
    @c_2(a = "icon")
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
