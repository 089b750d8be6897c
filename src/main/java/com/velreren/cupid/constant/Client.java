/*
 * Client kinds mapped to fixed integer codes from one to four, exposed through value().
 */
package com.velreren.cupid.constant;

public enum Client {
    CLIENT_PPS(1),
    CLIENT_IQIYI(2),
    CLIENT_XIAOMI(3),
    CLIENT_IQIYI_CARTOON(4);

    private int value;

    private Client(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }
}
