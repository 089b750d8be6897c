/*
 * Play sources mapped to fixed codes from zero to five; value() yields the int form in which
 * CupidEpisodeParam stores playSource.
 */
package com.velreren.cupid.constant;

public enum CupidPlaySource {
    PLAY_SOURCE_NORNAL(0),
    PLAY_SOURCE_PAOPAO(1),
    PLAY_SOURCE_HOT_CHANNEL(2),
    PLAY_SOURCE_UGC_LIVE(3),
    PLAY_SOURCE_CAROUSEL_STATION(4),
    PLAY_SOURCE_QISHOW_INDIVIDUAL_APP(5);

    private int value;

    private CupidPlaySource(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }
}
