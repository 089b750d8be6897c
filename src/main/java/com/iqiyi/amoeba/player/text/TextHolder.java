/*
 * Wraps one string given at construction; no setter changes it.
 */
package com.iqiyi.amoeba.player.text;

public class TextHolder {
    private String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
